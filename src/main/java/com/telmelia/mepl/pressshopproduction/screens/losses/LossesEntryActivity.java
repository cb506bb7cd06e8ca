/*
 * Shows one batch from the "JsnBatchDetails" extra and records or changes a loss against it.
 * onCreate starts GetLossData, which loads the loss reasons and, in edit mode, the batch's
 * recorded losses. Picking a recorded loss goes through LossEntryOnItemClick, which fills the form
 * and sets mIntLossId. A single TextWatcher on both time buttons keeps the minutes label in step
 * through GetLossMin. Submit runs its checks in order, then SaveLossData builds the parameter
 * arrays on the main thread and sends them in the background. Both Back and a successful save
 * leave through GoBack.
 */
package com.telmelia.mepl.pressshopproduction.screens.losses;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telmelia.mepl.pressshopproduction.Apis.WSPSAPI;
import com.telmelia.mepl.pressshopproduction.Commons.Commons;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.CustomButton;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.LoginInfo;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.cCtrlAutoTextView;
import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.screens.dashboard.DashBoardActivity;
import com.telmelia.mepl.pressshopproduction.screens.mainmenu.MainMenuActivity;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Records a loss of production time for the batch in "JsnBatchDetails": loss reason, from and to
 * time, remarks; the loss minutes are the minutes between the two times. With "InEditMode" one of
 * the batch's recorded losses is picked and changed. "FrstVar" "1" (opened from a batch screen)
 * closes back to the screen below: the batch screen, or what lay under the preparation start
 * screen, which closes as it opens this one; "0" (from the batch list) returns to the main menu.
 */
public class LossesEntryActivity extends DashBoardActivity {
    private TextView txt_BatchNo, txt_ScheduleNo, txt_PartNo, txt_MachineName, txt_LossMin;
    private cCtrlAutoTextView spn_LossEntry, spn_LossReason;
    private Button btn_FromTime, btn_ToTime;
    private EditText edt_Remarks;
    private CustomButton btn_LossesSubmit;
    private JSONObject mJsnBatchDet;
    /**
     * Both arrays start empty until GetLossData replaces them, so GetLossReasonCode returns ""
     * before the reasons have loaded.
     */
    private JSONArray mJsnLossReasons = new JSONArray(), mJsnLosses = new JSONArray();
    /**
     * "0" is kept when the extra is absent, which makes GoBack return to the main menu.
     */
    private String mStrFrstVar = "0", mStrMachineCode = "";
    private boolean mBlIsEditMode = false;
    /**
     * 0 means no recorded loss has been picked; the edit-mode submit check relies on this.
     */
    private int mIntLossId = 0;
    private Commons common;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_losses_entry);

        common = new Commons(this);
        txt_BatchNo = findViewById(R.id.txt_BatchNo);
        txt_ScheduleNo = findViewById(R.id.txt_ScheduleNo);
        txt_PartNo = findViewById(R.id.txt_PartNo);
        txt_MachineName = findViewById(R.id.txt_MachineName);
        txt_LossMin = findViewById(R.id.txt_LossMin);
        spn_LossEntry = (cCtrlAutoTextView) findViewById(R.id.spn_LossEntry);
        spn_LossReason = (cCtrlAutoTextView) findViewById(R.id.spn_LossReason);
        btn_FromTime = findViewById(R.id.btn_FromTime);
        btn_ToTime = findViewById(R.id.btn_ToTime);
        edt_Remarks = findViewById(R.id.edt_Remarks);
        btn_LossesSubmit = findViewById(R.id.btn_LossesSubmit);

        String lStrTitle = getString(R.string.title_activity_losses_entry);
        // A missing extra or bad JSON is only printed; the labels after the failing step stay
        // unset.
        try {
            Intent lIntent = getIntent();
            if (lIntent.hasExtra("FrstVar"))
                mStrFrstVar = lIntent.getStringExtra("FrstVar");
            mBlIsEditMode = lIntent.getBooleanExtra("InEditMode", false);
            mJsnBatchDet = new JSONObject(lIntent.getStringExtra("JsnBatchDetails"));
            // The list sends the machine (its group header); a batch screen does not, so the
            // batch's own machine is used.
            mStrMachineCode = lIntent.hasExtra("MachineCode") ? lIntent.getStringExtra("MachineCode")
                    : mJsnBatchDet.optString("MachineName");

            txt_BatchNo.setText(mJsnBatchDet.getString("BatchNo"));
            txt_ScheduleNo.setText(mJsnBatchDet.getString("SchdBatchNo"));
            txt_PartNo.setText(mJsnBatchDet.getString("PartNo"));
            txt_MachineName.setText(mStrMachineCode);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        setHeader(mBlIsEditMode ? (lStrTitle + " (Edit)") : lStrTitle, true, true);
        // The recorded-loss picker appears only in edit mode; in new mode mIntLossId stays 0 and
        // is never sent.
        spn_LossEntry.setVisibility(mBlIsEditMode ? View.VISIBLE : View.GONE);

        btn_FromTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pattern dd/MM/yyyy HH:mm matches what GetLossMin parses after it appends
                // ":00". The button's current text is passed in as the starting value.
                DateTimePickerShow(3, "dd/MM/yyyy HH:mm", R.layout.activity_losses_entry, R.id.btn_FromTime, btn_FromTime.getText().toString());
            }
        });
        btn_ToTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateTimePickerShow(3, "dd/MM/yyyy HH:mm", R.layout.activity_losses_entry, R.id.btn_ToTime, btn_ToTime.getText().toString());
            }
        });

        // The minutes follow every change of either time.
        TextWatcher lTimeWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                int lIntLossMin = GetLossMin();
                // A result of zero or less clears the label. This covers a to time not after the
                // from time, and the -1 returned while a time is unpicked.
                txt_LossMin.setText(lIntLossMin > 0 ? String.valueOf(lIntLossMin) : "");
            }
        };
        btn_FromTime.addTextChangedListener(lTimeWatcher);
        btn_ToTime.addTextChangedListener(lTimeWatcher);

        btn_LossesSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the first failing check shows, in this order: mandatory fields, a recorded
                // loss (edit mode), a listed reason, positive minutes.
                if (!CheckMandatory(R.layout.activity_losses_entry, R.id.svLossesEntry))
                    return;
                if (mBlIsEditMode && mIntLossId == 0) {
                    spn_LossEntry.setError("Select Recorded Loss");
                    spn_LossEntry.requestFocus();
                } else if (GetLossReasonCode().isEmpty()) {
                    spn_LossReason.setError("Select Loss Reason");
                    spn_LossReason.requestFocus();
                } else if (GetLossMin() <= 0)
                    Toast.makeText(LossesEntryActivity.this, "Loss To-Time should be greater than From-Time", Toast.LENGTH_LONG).show();
                else
                    new SaveLossData().execute();
            }
        });

        new GetLossData().execute();
    }

    /** Minutes from the from time to the to time; -1 while either is not picked. */
    private int GetLossMin() {
        // Appending ":00" lets the minute text parse with a seconds pattern. For example, from
        // 08:00 to 09:30 on the same day gives 5,400,000 ms / 60000 = 90.
        Date dFromTime = common.ConvertStringToDate(btn_FromTime.getText().toString() + ":00", "dd/MM/yyyy HH:mm:ss");
        Date dToTime = common.ConvertStringToDate(btn_ToTime.getText().toString() + ":00", "dd/MM/yyyy HH:mm:ss");
        // A null from either parse gives -1, which both the label and the submit check treat as
        // not positive.
        if (dFromTime == null || dToTime == null)
            return -1;
        // Full dates are compared, so a span across midnight counts: 23:30 to 00:15 the next day
        // gives 45. Integer division drops any remainder.
        return (int) ((dToTime.getTime() - dFromTime.getTime()) / 60000);
    }

    /** The code of the reason shown in spn_LossReason, or "" when it is none of the list. */
    private String GetLossReasonCode() {
        String lStrReason = spn_LossReason.getText().toString();
        // The search is linear and matches on exact shown text, so when two reasons share a name,
        // the first one's code wins.
        for (int i = 0; i < mJsnLossReasons.length(); i++) {
            JSONObject lJsnReason = mJsnLossReasons.optJSONObject(i);
            if (lJsnReason.optString("LossReason").equals(lStrReason))
                return lJsnReason.optString("LossReasonCode");
        }
        return "";
    }

    /** A pick of a recorded loss (edit mode) fills the form with it. */
    public void LossEntryOnItemClick(View view, int position, long id) {
        try {
            JSONObject lJsnLoss = mJsnLosses.getJSONObject(position);
            mIntLossId = lJsnLoss.getInt("LossId");
            // Passing false sets the text without running the control's filter.
            spn_LossReason.setText(lJsnLoss.getString("LossReason"), false);
            // Clears any error left from an earlier failed submit.
            spn_LossReason.setError(null);
            // Times come as dd/MM/yyyy HH:mm:ss; the pickers hold minutes.
            btn_FromTime.setText(lJsnLoss.getString("FromTime").substring(0, 16));
            // Each setText fires lTimeWatcher, so the minutes label follows the loaded times.
            btn_ToTime.setText(lJsnLoss.getString("ToTime").substring(0, 16));
            edt_Remarks.setText(lJsnLoss.getString("Remarks"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    /** Back to the batch screen that opened this one, else to the main menu. */
    private void GoBack() {
        // Any value other than "1", including a null extra, goes to the main menu.
        // FLAG_ACTIVITY_CLEAR_TOP closes the activities above a main menu that is already in the
        // task.
        if (!"1".equals(mStrFrstVar)) {
            Intent intent = new Intent(LossesEntryActivity.this, MainMenuActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // The screen finishes in both cases; with "1" this reveals the screen beneath.
        finish();
    }

    /**
     * Loads the loss reasons and, in edit mode, the batch's recorded losses into spn_LossEntry.
     */
    private class GetLossData extends AsyncTask<Void, Void, Void> {
        String status, msg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(LossesEntryActivity.this, "Loading....", 0, false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The control's setAdapter returns the rows behind its list, which are kept for
                // GetLossReasonCode's name-to-code lookup.
                mJsnLossReasons = spn_LossReason.setAdapter(LossesEntryActivity.this, android.R.layout.simple_spinner_dropdown_item);
                if (mBlIsEditMode) {
                    // Recorded losses are fetched only in edit mode, by the batch's BatchId.
                    JSONObject pjObject = WSPSAPI.Instance().GetData("GetBatchLossesSummary", "pIntBatchId", mJsnBatchDet.getInt("BatchId"));
                    status = pjObject.getString("Status");
                    if (status.equalsIgnoreCase("Success"))
                        mJsnLosses = pjObject.getJSONArray("Data");
                    else
                        msg = pjObject.getString("ErrorMessage");
                }
            } catch (Exception e) {
                // An exception is only printed; msg stays null, so onPostExecute lists whatever
                // mJsnLosses holds.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            closeProgressDialog();
            // In new mode nothing more follows: the reason list was filled in the background.
            if (!mBlIsEditMode)
                return;
            if (msg != null) {
                Toast.makeText(LossesEntryActivity.this, msg, Toast.LENGTH_LONG).show();
                return;
            }
            ArrayList<String> lLstLosses = new ArrayList<>();
            for (int i = 0; i < mJsnLosses.length(); i++) {
                JSONObject lJsnLoss = mJsnLosses.optJSONObject(i);
                // Each label reads "reason (from - to)", added in the same order as mJsnLosses so
                // positions line up.
                lLstLosses.add(lJsnLoss.optString("LossReason") + " (" + lJsnLoss.optString("FromTime") + " - " + lJsnLoss.optString("ToTime") + ")");
            }
            // A single loss is picked at once by the control, which fills the form with it.
            spn_LossEntry.setAdapter(LossesEntryActivity.this, android.R.layout.simple_spinner_dropdown_item, lLstLosses);
            if (lLstLosses.isEmpty())
                Toast.makeText(LossesEntryActivity.this, "No Losses Recorded For This Batch", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the loss through "BatchLossesNewEntry", or in edit mode "BatchLossesUpdateEntry"; on
     * success goes back as Back does.
     */
    private class SaveLossData extends AsyncTask<Void, Void, Void> {
        String status, msg;
        String[] lStrResultKey;
        Object[] lObjResultValue;

        /**
         * The view values are read here on the main thread before doInBackground runs, so the sent
         * values are those at the moment of submit.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(LossesEntryActivity.this, "Sending Data To Server....", 0, false);
            String lStrFromTime = btn_FromTime.getText().toString();
            String lStrToTime = btn_ToTime.getText().toString();
            String lStrRemarks = edt_Remarks.getText().toString();
            if (mBlIsEditMode) {
                lStrResultKey = new String[]{"pIntLossId", "pStrLossReasonCode", "pDtmFromTime", "pDtmToTime", "pIntLossMin", "pStrRemarks", "pStrUserCode"};
                // An edit sends the LossId in place of the batch, schedule and machine, with the
                // minutes computed again from the current times.
                lObjResultValue = new Object[]{mIntLossId, GetLossReasonCode(), lStrFromTime, lStrToTime, GetLossMin(), lStrRemarks, LoginInfo.gStrUserCode};
            } else {
                // A planned schedule (BatchId 0) has its loss filed under the schedule until its
                // batch is created.
                lStrResultKey = new String[]{"pIntBatchId", "pIntSchdBatchId", "pStrMachineCode", "pStrLossReasonCode", "pDtmFromTime", "pDtmToTime", "pIntLossMin", "pStrRemarks", "pStrUserCode"};
                // optInt gives 0 for a missing BatchId or SchdBatchId.
                lObjResultValue = new Object[]{mJsnBatchDet.optInt("BatchId"), mJsnBatchDet.optInt("SchdBatchId"), mStrMachineCode, GetLossReasonCode(), lStrFromTime, lStrToTime, GetLossMin(), lStrRemarks, LoginInfo.gStrUserCode};
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                JSONObject lJsonRequestSubmition = WSPSAPI.Instance().InsertData(mBlIsEditMode ? "BatchLossesUpdateEntry" : "BatchLossesNewEntry", lStrResultKey, lObjResultValue);
                status = lJsonRequestSubmition.getString("Status");
                // ErrorMessage is read on success too and shown as the toast either way.
                msg = lJsonRequestSubmition.getString("ErrorMessage");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            closeProgressDialog();
            Toast.makeText(LossesEntryActivity.this, msg, Toast.LENGTH_LONG).show();
            // A null status after an exception keeps the screen open, so the form can be sent
            // again.
            if (status != null && status.equalsIgnoreCase("Success"))
                GoBack();
        }
    }
}
