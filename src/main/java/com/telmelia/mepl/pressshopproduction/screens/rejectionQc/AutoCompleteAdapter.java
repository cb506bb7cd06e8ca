package com.telmelia.mepl.pressshopproduction.screens.rejectionQc;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * The part numbers of the QC screen, listed in the given row layout and filtered as typed.
 */
public class AutoCompleteAdapter extends ArrayAdapter<String> {

    public AutoCompleteAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> items) {
        super(context, resource, textViewResourceId, items);
    }
}
