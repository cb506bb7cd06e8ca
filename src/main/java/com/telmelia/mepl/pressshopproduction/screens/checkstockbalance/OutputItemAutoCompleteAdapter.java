/*
 * Serves an auto-complete field over OutputItem objects. Rows show the part number, and the filter
 * keeps the items whose part number contains the typed text, ignoring case. A pick writes the part
 * number into the field. mAllItems keeps the full list, so each filter pass starts from all items,
 * while the adapter's own list holds only the current matches.
 */
package com.telmelia.mepl.pressshopproduction.screens.checkstockbalance;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.telmelia.mepl.pressshopproduction.model.OutputItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Output items listed by part number, filtered on the part number as typed.
 */
public class OutputItemAutoCompleteAdapter extends ArrayAdapter<OutputItem> {

    private final List<OutputItem> mAllItems;

    public OutputItemAutoCompleteAdapter(Context context, List<OutputItem> items) {
        // The adapter's copy is cleared and refilled by publishResults, while mAllItems stays as
        // built here.
        super(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<OutputItem>(items));
        mAllItems = new ArrayList<>(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass supplies the one-line text row; setText then shows the part number in it.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getPartNo());
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<OutputItem> matches = new ArrayList<>();
                // A null constraint becomes "", which every part number contains, so clearing the
                // field lists all items.
                String typed = constraint == null ? "" : constraint.toString().toLowerCase();
                for (OutputItem item : mAllItems) {
                    // Both sides are lowercased, so typing "ab" matches part number "XAB-12".
                    if (item.getPartNo().toLowerCase().contains(typed)) {
                        matches.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The shown list is replaced by the matches rather than added to.
                clear();
                addAll((List<OutputItem>) results.values);
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // This is the text put into the field when an item is picked.
                return ((OutputItem) resultValue).getPartNo();
            }
        };
    }
}
