/*
 * A ListView adapter over the caller's list of rejection items. Each row shows workstation, part
 * number, item code marked IN or OUT, quantity and operation. Its minus icon removes that item
 * from the same list and refreshes the view. getallrecords returns that list rather than a copy,
 * so the caller sees every removal.
 */
package com.telmelia.mepl.pressshopproduction.screens.rejectionQc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.model.RejectionQcModel;

import java.util.ArrayList;
import java.util.List;

public class RejectionNewAdapterList extends BaseAdapter {

    Context context;
    LinearLayout relativeLayout1;
    /**
     * These views are reassigned for every row built, so after getView they refer only to the last
     * row inflated.
     */
    private TextView lbl_txt_part_desc, lbl_txt_PartNo, lbl_txt_Quantity, txt_PartNo,
            txt_ItemCode, Edt_Quantity, txt_operation;
    private ImageView ivVoucherImage, img_signature, minus;
    ArrayList<RejectionQcModel> itemRejectionQcModelList;

    public RejectionNewAdapterList(Context context, ArrayList<RejectionQcModel> itemRejectionQcModelList) {
        this.context = context;
        this.itemRejectionQcModelList = itemRejectionQcModelList;
    }

    @Override
    public int getCount() {
        return itemRejectionQcModelList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemRejectionQcModelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so after a removal every later item's id drops by one.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(R.layout.new_row_list, null);

        lbl_txt_part_desc = rowView.findViewById(R.id.lbl_txt_part_desc);
        lbl_txt_PartNo = rowView.findViewById(R.id.lbl_txt_PartNo);
        lbl_txt_Quantity = rowView.findViewById(R.id.lbl_txt_Quantity);

        txt_PartNo = rowView.findViewById(R.id.txt_PartNo);
        txt_ItemCode = rowView.findViewById(R.id.txt_ItemCode);
        Edt_Quantity = rowView.findViewById(R.id.Edt_Quantity);

        txt_operation = rowView.findViewById(R.id.txt_operation);

        minus = rowView.findViewById(R.id.minus);
        relativeLayout1=rowView.findViewById(R.id.relativeLayout1);
        String sInputOrOutPut;

        RejectionQcModel rejitem = itemRejectionQcModelList.get(position);
        // "O" in any case gives OUT and any other code gives IN; for example "o" shows "OUT" and
        // "I" shows "IN".
        if (rejitem.getINputOrOutPut().equalsIgnoreCase("O")) {
            sInputOrOutPut="OUT";
        } else {
            sInputOrOutPut="IN";
        }

        lbl_txt_part_desc.setText(rejitem.getWorkStation());
        txt_PartNo.setText(rejitem.getPartno());
        txt_ItemCode.setText(rejitem.getItemCode()+" ( "+sInputOrOutPut+" )");
        Edt_Quantity.setText(rejitem.getQTY());
        txt_operation.setText(rejitem.getOperation());

        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position was fixed when the row was built. After the removal, later items
                // shift down one, and notifyDataSetChanged rebuilds the rows so each listener gets
                // its item's new position.
                itemRejectionQcModelList.remove(position);
                notifyDataSetChanged();

            }
        });

        return rowView;
    }

    public List<RejectionQcModel> getallrecords() {
        return itemRejectionQcModelList;
    }

}
