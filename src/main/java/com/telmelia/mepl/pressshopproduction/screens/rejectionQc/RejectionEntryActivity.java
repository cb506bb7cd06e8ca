/*
 * Loads the batch JSON and production hour passed in the Intent, shows batch number, part number
 * and hour, and fills the reason list. When the mandatory check passes, a RejectionData task sends
 * the entry. mJsnBatchDet and mStrProdDateTime are set in onCreate and read by the task, so the
 * task depends on onCreate having parsed them.
 */
package com.telmelia.mepl.pressshopproduction.screens.rejectionQc;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telmelia.mepl.pressshopproduction.Apis.WSPSAPI;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.CustomButton;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.LoginInfo;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.cCtrlAutoTextView;
import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.screens.dashboard.DashBoardActivity;

import org.json.JSONObject;

/**
 * Records rejections with their reason for a production hour of a batch. Opened from the hourly
 * production screen with the batch ("JsnBatchDetails") and the hour ("ProdDateTime"); Back and a
 * successful save return to that screen.
 */
public class RejectionEntryActivity extends DashBoardActivity {

    private TextView txt_BatchNo, txt_PartNo, txt_ProdHour;
    private cCtrlAutoTextView spn_RejReason;
    private EditText edt_RejQty;
    private CustomButton btn_RejectionSubmit;
    private JSONObject mJsnBatchDet;
    /**
     * Stays empty when the Intent has no usable "ProdDateTime"; the empty string is then shown and
     * also sent to the service.
     */
    private String mStrProdDateTime = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_rejection_entry);
        setHeader(getString(R.string.title_activity_rejection_entry), true, true);

        txt_BatchNo = findViewById(R.id.txt_BatchNo);
        txt_PartNo = findViewById(R.id.txt_PartNo);
        txt_ProdHour = findViewById(R.id.txt_ProdHour);
        spn_RejReason = (cCtrlAutoTextView) findViewById(R.id.spn_RejReason);
        edt_RejQty = findViewById(R.id.edt_RejQty);
        btn_RejectionSubmit = findViewById(R.id.btn_RejectionSubmit);

        try {
            Intent lIntent = getIntent();
            // If the extra cannot be parsed, the catch leaves the labels blank and mJsnBatchDet
            // unset, so RejectionData cannot read a batch id and sends its default 0.
            mJsnBatchDet = new JSONObject(lIntent.getStringExtra("JsnBatchDetails"));
            if (lIntent.hasExtra("ProdDateTime") && lIntent.getStringExtra("ProdDateTime") != null)
                mStrProdDateTime = lIntent.getStringExtra("ProdDateTime");

            txt_BatchNo.setText(mJsnBatchDet.getString("BatchNo"));
            txt_PartNo.setText(mJsnBatchDet.getString("PartNo"));
            txt_ProdHour.setText(mStrProdDateTime);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Rejection reasons from the service; the list shows (and sends) the reason code.
        spn_RejReason.setAdapter(this, android.R.layout.simple_spinner_dropdown_item);

        btn_RejectionSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CheckMandatory (from DashBoardActivity) gets this layout and its scroll view;
                // the task starts only when it returns true.
                if (CheckMandatory(R.layout.activity_rejection_entry, R.id.svRejectionEntry)) {
                    new RejectionData().execute();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back to the hourly production screen that opened this one.
        finish();
    }

    /**
     * Sends the reason and quantity for the batch and hour through "BatchHourRejectionEntry".
     */
    private class RejectionData extends AsyncTask<Void, Void, Void> {
        /**
         * Written in onPreExecute on the UI thread and read in doInBackground, which AsyncTask
         * runs after it; the defaults are what is sent if reading fails.
         */
        String status, msg, lStrReasonCode = "", lStrUserCode = "";
        int lIntBatchId = 0, lIntRejQty = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(RejectionEntryActivity.this, "Sending Data To Server....", 0, false);
            try {
                lIntBatchId = mJsnBatchDet.getInt("BatchId");
                lStrReasonCode = spn_RejReason.getText().toString().trim();
                lStrUserCode = String.valueOf(LoginInfo.gStrUserCode);
                // Values are read in order, so a failure leaves that value and the later ones at
                // their defaults. For example, a quantity of "12a" makes Integer.valueOf throw,
                // and the entry is sent with quantity 0.
                lIntRejQty = Integer.valueOf(edt_RejQty.getText().toString().trim());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Keys and values pair by index (pIntBatchId with lIntBatchId, through
                // pStrUserCode with lStrUserCode), so both arrays must keep the same order.
                String[] lArrKeys = {"pIntBatchId", "pStrProdDateTime", "pStrReasonCode", "pIntRejQty", "pStrUserCode"};
                Object[] lArrValues = {lIntBatchId, mStrProdDateTime, lStrReasonCode, lIntRejQty, lStrUserCode};

                JSONObject lJsnResult = WSPSAPI.Instance().InsertData("BatchHourRejectionEntry", lArrKeys, lArrValues);

                status = lJsnResult.getString("Status");
                msg = lJsnResult.getString("ErrorMessage");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            closeProgressDialog();
            // The service's message shows for both success and failure.
            Toast.makeText(RejectionEntryActivity.this, msg, Toast.LENGTH_LONG).show();
            // Only a saved rejection leaves the screen; otherwise the entry stays for correction.
            if (status != null && status.equalsIgnoreCase("Success")) {
                finish();
            }
        }
    }
}
