/*
 * Screen that closes a batch's preparation stage: it shows batch details passed in as JSON text,
 * collects machine and tool condition with remarks, trial quantities, an end time and a resulting
 * preparation status, and sends them to a web service. onCreate builds a table from each
 * machine-plus-tool condition pair to the status descriptions allowed for it. The two condition
 * popups set that pair, and setBatchPrepStatusSpinnerAdapter then refills the status spinner from
 * the table; the spinner's listener turns the chosen description into a one-letter code in
 * mStrPrepStatus. The submit button checks quantities and times and then starts one of two
 * AsyncTasks, which read the views in onPreExecute on the UI thread, post the data in
 * doInBackground and return to the main menu on success. In edit mode the form is prefilled from
 * the same JSON, and the edit task sends only the change in each trial quantity against the saved
 * values.
 */
package com.telmelia.mepl.pressshopproduction.screens.batchprepartionend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telmelia.mepl.pressshopproduction.Apis.WSPSAPI;
import com.telmelia.mepl.pressshopproduction.Commons.Commons;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.CustomButton;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.GlVars;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.LoginInfo;
import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.screens.dashboard.DashBoardActivity;
import com.telmelia.mepl.pressshopproduction.screens.losses.LossesEntryActivity;
import com.telmelia.mepl.pressshopproduction.screens.mainmenu.MainMenuActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers such as setHeader, CheckMandatory, DateTimePickerShow, showAlertDialog and the progress
 * dialog calls are not defined in this class and are inherited through DashBoardActivity.
 */
public class BatchPrepartionEndActivity extends DashBoardActivity {
    private TextView txt_BatchNo, txt_ScheduleNo, txt_IMEI, txt_prep_start, txt_SchdDate, txt_HiddenDateTime, txt_Operation, txt_ToolSettingTimeStart, txt_ToolSettingTimeEnd, txt_PartNo, txt_PartDesc;
    Button btn, btnSearch, btnCancel;
    private View layoutTool;
    private EditText edt_ToolConditionRemarks, edt_MachineConditionRemarks;
    private LinearLayout lyt_toolok, lyt_toolnotok, lyt_toolreplacement, lyt_toolbatchcanceled, lyt_toolunderdevation, lyt_Machineok, lyt_Machinenotok, lyt_MachineCondition, lyt_ToolCondition, lyt_Machineunderdevation, lyt_Machinebatchcanceled, lyt_Losses, lyt_ChngReason;
    private PopupWindow pwindo;
    private Button btn_MachineCondition, btn_ToolCondition, btn_ToolConditionSubmit, btn_BatchPrepartionEnd_Submit, btn_PreparationTime;
    private View layoutMachine;
    private ImageView img_toolclose, img_machineclose;
    private Button btn_MachineConditionSubmit;

    /**
     * Batch record parsed from the JsnBatchDetails extra. Its fields fill the header texts and are
     * copied into every upload; in edit mode they also supply the saved values that the edit task
     * subtracts.
     */
    private JSONObject mJsnBatchDet;
    /**
     * One-letter status code (S, H, R, D or C) for the spinner choice. It is empty until the
     * listener maps an item, and in edit mode it is first taken straight from the saved
     * PrepStatus.
     */
    private String mStrPrepStatus;
    /**
     * Maps each status description shown in the spinner to its code; the spinner listener only
     * accepts items found here.
     */
    private Map<String, String> mDctResultStatus;
    EditText etSearch;
    /**
     * Keyed by the machine condition text followed directly by the tool condition text. Each value
     * holds the status descriptions allowed for that pair, with their codes.
     */
    private Map<String, Map<String, String>> mDctMachineToolForResult;
    private Commons common;
    private JSONObject mJsnEmpDetails;
    private EditText edt_TrialInputQty, edt_TrialInputRejQty, edt_TrialStrokes, edt_TrialPartsQty, edt_TrialPartsAcptQty, edt_ChngReason;
    private Spinner spn_batchPrepStatus;
    private CustomButton btn_BatchHourly_Losses;
    /**
     * Pending condition texts from the popups; together they form the lookup key for the allowed
     * statuses. They stay null until set, so before both are chosen the key holds the text "null"
     * in place of a condition.
     */
    private String mStrMachineConditionSelectedButton,mStrToolConditionSelectedButton;
    /**
     * Remarks sent with the upload. An OK choice clears them, and a submitted not-OK or deviation
     * choice takes them from the popup's text box. The end time is read from the time button on
     * each submit.
     */
    private String mStrMachineConditionRemarks, mStrToolConditionRemarks, mStrBatchPreparationEndTime;
    int pressed = 0;
    /**
     * Status codes stored in PrepStatus. The upload tasks treat R and C as a cancelled batch and
     * any other code as still under preparation.
     */
    private String mStrBatchStart = "S";
    private String mStrBatchHold = "H";
    private String mStrBatchReschedule = "R";
    private String mStrBatchDeviation = "D";
    private String mStrBatchCancelled = "C";
    /**
     * Spinner texts, which are the keys of both status maps. Changing one text changes what the
     * spinner shows and what GetIndexOfBatchStatus has to find.
     */
    private String mStrBatchStartDesc = "Start Batch";
    private String mStrBatchHoldDesc = "Hold Batch";
    private String mStrBatchRescheduleDesc = "Re-Schedule Batch";
    private String mStrBatchDeviationDesc = "Start Batch With Deviation";
    private String mStrBatchCancelledDesc = "Cancel Batch";
    Dialog dialog;
    /**
     * Set from the InEditMode extra. It decides whether the form is prefilled from saved values
     * and whether submit runs the update task instead of the new-entry task.
     */
    private boolean mBlIsEditMode = false;
    private int mIntBatchId = 0;

    /**
     * Parses the batch JSON, builds the status tables, binds views and listeners and, in edit
     * mode, fills the form from saved values. Any exception, such as a missing JSON key, is
     * printed and leaves the rest of the setup undone.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android refuses window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_batch_prepartion_end);
        try {
            common = new Commons(this);
            Intent intentBatch = getIntent();
            // The extra must hold JSON text; text that does not parse throws, and the catch then
            // skips all later setup including listeners.
            mJsnBatchDet = new JSONObject(intentBatch.getStringExtra("JsnBatchDetails"));
            if (intentBatch.hasExtra("InEditMode"))
                mBlIsEditMode = intentBatch.getBooleanExtra("InEditMode", false);
            // The header title gets an " (Edit)" suffix in edit mode.
            String lstrPageName = getString(R.string.activity_batch_Preparation_end);
            if (mBlIsEditMode)
                lstrPageName = lstrPageName + " (Edit)";
            setHeader(lstrPageName, true, true);
            Log.d("BatchPrepEnd", mJsnBatchDet.toString());
            mStrPrepStatus = "";
            // Description-to-code table. The same description strings become the spinner items, so
            // the listener can map a selection back to its code.
            mDctResultStatus = new HashMap<>();
            mDctResultStatus.put(mStrBatchStartDesc, mStrBatchStart);
            mDctResultStatus.put(mStrBatchHoldDesc, mStrBatchHold);
            mDctResultStatus.put(mStrBatchRescheduleDesc, mStrBatchReschedule);
            mDctResultStatus.put(mStrBatchCancelledDesc, mStrBatchCancelled);
            mDctResultStatus.put(mStrBatchDeviationDesc, mStrBatchDeviation);
            btn_BatchHourly_Losses = findViewById(R.id.btn_BatchHourly_Losses);
            mDctMachineToolForResult = new HashMap<>();

            //Create in the dictionary all the combination **********************************************************************
            // Machine Ok Cases **********************************************************************************************
            Map<String, String> lDctTempMachineToolForResult;
            // Machine OK with tool OK is the only pair that allows a plain start. The key is the
            // two condition texts joined with no separator, exactly as
            // setBatchPrepStatusSpinnerAdapter rebuilds it from the popup selections.
            String lStrKey = getString(R.string.MachineOK) + getString(R.string.ToolOK);
            lDctTempMachineToolForResult = new HashMap<String, String>();
            lDctTempMachineToolForResult.put(mStrBatchStartDesc, mDctResultStatus.get(mStrBatchStartDesc));
            lDctTempMachineToolForResult.put(mStrBatchHoldDesc, mDctResultStatus.get(mStrBatchHoldDesc));
            lDctTempMachineToolForResult.put(mStrBatchRescheduleDesc, mDctResultStatus.get(mStrBatchRescheduleDesc));
            lDctTempMachineToolForResult.put(mStrBatchCancelledDesc, mDctResultStatus.get(mStrBatchCancelledDesc));
            mDctMachineToolForResult.put(lStrKey, lDctTempMachineToolForResult);

            // A tool that is not OK takes away the start choice, leaving hold, reschedule and
            // cancel.
            lStrKey = getString(R.string.MachineOK) + getString(R.string.ToolNotOK);
            lDctTempMachineToolForResult = new HashMap<String, String>();
            lDctTempMachineToolForResult.put(mStrBatchHoldDesc, mDctResultStatus.get(mStrBatchHoldDesc));
            lDctTempMachineToolForResult.put(mStrBatchRescheduleDesc, mDctResultStatus.get(mStrBatchRescheduleDesc));
            lDctTempMachineToolForResult.put(mStrBatchCancelledDesc, mDctResultStatus.get(mStrBatchCancelledDesc));
            mDctMachineToolForResult.put(lStrKey, lDctTempMachineToolForResult);

            // A tool deviation on a sound machine allows starting with deviation in place of a
            // plain start.
            lStrKey = getString(R.string.MachineOK) + getString(R.string.ToolDeviation);
            lDctTempMachineToolForResult = new HashMap<String, String>();
            lDctTempMachineToolForResult.put(mStrBatchHoldDesc, mDctResultStatus.get(mStrBatchHoldDesc));
            lDctTempMachineToolForResult.put(mStrBatchRescheduleDesc, mDctResultStatus.get(mStrBatchRescheduleDesc));
            lDctTempMachineToolForResult.put(mStrBatchCancelledDesc, mDctResultStatus.get(mStrBatchCancelledDesc));
            lDctTempMachineToolForResult.put(mStrBatchDeviationDesc, mDctResultStatus.get(mStrBatchDeviationDesc));
            mDctMachineToolForResult.put(lStrKey, lDctTempMachineToolForResult);

            // Machine Not Ok Cases ********************************************************************************************
            lStrKey = getString(R.string.MachineNotOK) + getString(R.string.ToolOK);
            // A machine that is not OK gives hold, reschedule and cancel whatever the tool
            // condition, as this entry and the next two show.
            lDctTempMachineToolForResult = new HashMap<String, String>();
            lDctTempMachineToolForResult.put(mStrBatchHoldDesc, mDctResultStatus.get(mStrBatchHoldDesc));
            lDctTempMachineToolForResult.put(mStrBatchRescheduleDesc, mDctResultStatus.get(mStrBatchRescheduleDesc));
            lDctTempMachineToolForResult.put(mStrBatchCancelledDesc, mDctResultStatus.get(mStrBatchCancelledDesc));
            mDctMachineToolForResult.put(lStrKey, lDctTempMachineToolForResult);

            lStrKey = getString(R.string.MachineNotOK) + getString(R.string.ToolNotOK);
            lDctTempMachineToolForResult = new HashMap<String, String>();
            lDctTempMachineToolForResult.put(mStrBatchHoldDesc, mDctResultStatus.get(mStrBatchHoldDesc));
            lDctTempMachineToolForResult.put(mStrBatchRescheduleDesc, mDctResultStatus.get(mStrBatchRescheduleDesc));
            lDctTempMachineToolForResult.put(mStrBatchCancelledDesc, mDctResultStatus.get(mStrBatchCancelledDesc));
            mDctMachineToolForResult.put(lStrKey, lDctTempMachineToolForResult);


            lStrKey = getString(R.string.MachineNotOK) + getString(R.string.ToolDeviation);
            lDctTempMachineToolForResult = new HashMap<String, String>();
            lDctTempMachineToolForResult.put(mStrBatchHoldDesc, mDctResultStatus.get(mStrBatchHoldDesc));
            lDctTempMachineToolForResult.put(mStrBatchRescheduleDesc, mDctResultStatus.get(mStrBatchRescheduleDesc));
            lDctTempMachineToolForResult.put(mStrBatchCancelledDesc, mDctResultStatus.get(mStrBatchCancelledDesc));
            mDctMachineToolForResult.put(lStrKey, lDctTempMachineToolForResult);

            // Machine Deviation Cases *****************************************************************************************
            lStrKey = getString(R.string.MachineDeviation) + getString(R.string.ToolOK);
            // A machine deviation allows only hold, reschedule and cancel unless the tool is also
            // under deviation.
            lDctTempMachineToolForResult = new HashMap<String, String>();
            lDctTempMachineToolForResult.put(mStrBatchHoldDesc, mDctResultStatus.get(mStrBatchHoldDesc));
            lDctTempMachineToolForResult.put(mStrBatchRescheduleDesc, mDctResultStatus.get(mStrBatchRescheduleDesc));
            lDctTempMachineToolForResult.put(mStrBatchCancelledDesc, mDctResultStatus.get(mStrBatchCancelledDesc));
            mDctMachineToolForResult.put(lStrKey, lDctTempMachineToolForResult);

            lStrKey = getString(R.string.MachineDeviation) + getString(R.string.ToolNotOK);
            lDctTempMachineToolForResult = new HashMap<String, String>();
            lDctTempMachineToolForResult.put(mStrBatchHoldDesc, mDctResultStatus.get(mStrBatchHoldDesc));
            lDctTempMachineToolForResult.put(mStrBatchRescheduleDesc, mDctResultStatus.get(mStrBatchRescheduleDesc));
            lDctTempMachineToolForResult.put(mStrBatchCancelledDesc, mDctResultStatus.get(mStrBatchCancelledDesc));
            mDctMachineToolForResult.put(lStrKey, lDctTempMachineToolForResult);

            // Both under deviation is the second pair that allows starting with deviation.
            lStrKey = getString(R.string.MachineDeviation) + getString(R.string.ToolDeviation);
            lDctTempMachineToolForResult = new HashMap<String, String>();
            lDctTempMachineToolForResult.put(mStrBatchHoldDesc, mDctResultStatus.get(mStrBatchHoldDesc));
            lDctTempMachineToolForResult.put(mStrBatchRescheduleDesc, mDctResultStatus.get(mStrBatchRescheduleDesc));
            lDctTempMachineToolForResult.put(mStrBatchCancelledDesc, mDctResultStatus.get(mStrBatchCancelledDesc));
            lDctTempMachineToolForResult.put(mStrBatchDeviationDesc, mDctResultStatus.get(mStrBatchDeviationDesc));
            mDctMachineToolForResult.put(lStrKey, lDctTempMachineToolForResult);


            txt_prep_start = findViewById(R.id.txt_prep_start);
            txt_ScheduleNo = findViewById(R.id.txt_ScheduleNo);
            txt_SchdDate = findViewById(R.id.txt_SchdDate);
            txt_PartNo = findViewById(R.id.txt_PartNo);
            txt_PartDesc = findViewById(R.id.txt_PartDesc);
            txt_Operation = findViewById(R.id.txt_Operation);
            btn_ToolCondition = findViewById(R.id.btn_ToolCondition);
            btn_MachineCondition = findViewById(R.id.btn_MachineCondition);
            btn_BatchPrepartionEnd_Submit = findViewById(R.id.btn_BatchPrepartionEnd_Submit);
            btn_PreparationTime = findViewById(R.id.btn_PreparationTime);
            // The end time starts as the device's current date-time. The picker or the edit-mode
            // prefill may replace it, and submit reads whatever text the button then holds.
            btn_PreparationTime.setText(common.GetDeviceDateTimeString());

            txt_BatchNo = findViewById(R.id.txt_BatchNo);
            // Header fields come from the batch JSON, and getString throws on a missing key, which
            // ends setup in the catch. PrepStartTime is also kept in lStPrepStartTime for the
            // end-time check on submit.
            if (mJsnBatchDet != null && mJsnBatchDet.length() > 0) {
                txt_BatchNo.setText(mJsnBatchDet.getString("BatchNo"));
                txt_ScheduleNo.setText(mJsnBatchDet.getString("SchdBatchNo"));
                txt_SchdDate.setText(mJsnBatchDet.getString("SchdDate"));
                txt_PartNo.setText(mJsnBatchDet.getString("PartNo"));
                txt_PartDesc.setText(mJsnBatchDet.getString("PartName"));
                txt_Operation.setText(mJsnBatchDet.getString("Operation"));
                lStPrepStartTime = mJsnBatchDet.getString("PrepStartTime");
                txt_prep_start.setText(mJsnBatchDet.getString("PrepStartTime"));
            }
            edt_TrialInputQty = findViewById(R.id.edt_TrialInputQty);
            edt_TrialInputRejQty = findViewById(R.id.edt_TrialInputRejQty);
            edt_TrialStrokes = findViewById(R.id.edt_TrialStrokesQty);
            edt_TrialPartsQty = findViewById(R.id.edt_TrialPartsQty);
            edt_TrialPartsAcptQty = findViewById(R.id.edt_TrialPartsAcptQty);

            lyt_ChngReason = findViewById(R.id.lyt_ChngReason);
            edt_ChngReason = findViewById(R.id.edt_ChngReason);
            spn_batchPrepStatus = findViewById(R.id.spn_batchPrepStatus);
            // Besides the edit prefill, this listener is the only place that sets mStrPrepStatus,
            // translating the chosen description into its code.
            spn_batchPrepStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                    // Items are the status descriptions put in by
                    // setBatchPrepStatusSpinnerAdapter. An item not found in mDctResultStatus
                    // leaves the previous code in place.
                    String lStrItem = spn_batchPrepStatus.getItemAtPosition(position).toString();
                    if (mDctResultStatus.containsKey(lStrItem)) {
                        mStrPrepStatus = mDctResultStatus.get(lStrItem);
                    }
                    // Reschedule and cancel show the reason box. Other choices hide the box but
                    // keep its text, and the upload reads that text whether the box is visible or
                    // not.
                    if (lStrItem == mStrBatchRescheduleDesc || lStrItem == mStrBatchCancelledDesc){
                        lyt_ChngReason.setVisibility(View.VISIBLE);
                        edt_ChngReason.setHint("Enter Reason For Cancel / Reschedule Batch");
                        edt_ChngReason.setVisibility(View.VISIBLE);
                    }else{
                        lyt_ChngReason.setVisibility(View.GONE);
                        edt_ChngReason.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            // Passes the batch JSON and an FrstVar extra of "1" to LossesEntryActivity. This
            // screen is not finished, so it stays underneath with its input.
            btn_BatchHourly_Losses.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(BatchPrepartionEndActivity.this, LossesEntryActivity.class);
                    intent.putExtra("JsnBatchDetails", mJsnBatchDet.toString());
                    intent.putExtra("FrstVar", "1");
                    startActivity(intent);
                }
            });
            btn_PreparationTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the date-time picker seeded with the button's text, in the same
                    // dd/MM/yyyy HH:mm form that submit later extends with seconds.
                    DateTimePickerShow(3, "dd/MM/yyyy HH:mm", R.layout.activity_batch_prepartion, R.id.btn_PreparationTime, btn_PreparationTime.getText().toString());
                }
            });
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            // Each popup's content is inflated once here and reused for every opening, so a remark
            // typed earlier is still in the text box the next time the popup opens.
            layoutMachine = inflater.inflate(R.layout.activity_machine_condition, (ViewGroup) findViewById(R.id.popup_element));
            lyt_Machineok = layoutMachine.findViewById(R.id.Lyt_MachineOK);
            // Machine OK applies at once. Not-OK and deviation only record a pending choice, which
            // the submit button applies once remarks are entered.
            lyt_Machineok.setOnClickListener(machineOKClickListner);
            lyt_Machinenotok = layoutMachine.findViewById(R.id.Lyt_MachineNotOK);
            lyt_Machinenotok.setOnClickListener(machineNotOKClickListner);
            lyt_Machineunderdevation = layoutMachine.findViewById(R.id.Lyt_MachineDeviation);
            lyt_Machineunderdevation.setOnClickListener(machineDeviationClickListner);
            edt_MachineConditionRemarks = layoutMachine.findViewById(R.id.edt_MachineRemarks);
            img_machineclose = layoutMachine.findViewById(R.id.img_close);
            btn_MachineConditionSubmit = layoutMachine.findViewById(R.id.btn_MachineSubmit);
            btn_MachineConditionSubmit.setOnClickListener(machineSubmitClickListener);

            // pwindo is shared by both popups and replaced on each opening, so dismissing it
            // closes whichever popup is currently shown.
            img_machineclose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Drops the pending choice: the selection goes back to the condition the button
                    // shows, so the status list still follows a later change of the tool.
                    mStrMachineConditionSelectedButton = btn_MachineCondition.getText().toString();
                    pwindo.dismiss();
                }
            });
            btn_ToolCondition.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toolsettingPopupWindow();
                }
            });

            // The tool popup mirrors the machine one: OK applies at once, while not-OK and
            // deviation wait for submit with remarks.
            layoutTool = inflater.inflate(R.layout.tool_condition, (ViewGroup) findViewById(R.id.lyt_popup));
            lyt_toolok = layoutTool.findViewById(R.id.lyt_toolok);
            lyt_toolok.setOnClickListener(toolOKClickListener);

            lyt_toolnotok = layoutTool.findViewById(R.id.lyt_toolnotok);
            lyt_toolnotok.setOnClickListener(toolNotOKClickListener);

            lyt_toolunderdevation = layoutTool.findViewById(R.id.lyt_toolunderdevation);
            lyt_toolunderdevation.setOnClickListener(toolDeviationClickListener);

            edt_ToolConditionRemarks = layoutTool.findViewById(R.id.edt_ToolRemarks);

            btn_ToolConditionSubmit = layoutTool.findViewById(R.id.btn_ToolSubmit);
            btn_ToolConditionSubmit.setOnClickListener(toolSubmitClickListener);
            img_toolclose = layoutTool.findViewById(R.id.img_toolclose);
            img_toolclose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // As with the machine popup, closing drops only the pending choice and goes back
                    // to the condition the button shows.
                    mStrToolConditionSelectedButton = btn_ToolCondition.getText().toString();
                    pwindo.dismiss();
                }
            });
            btn_MachineCondition.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    initiatePopupWindow();
                }
            });
            btn_BatchPrepartionEnd_Submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The end time is captured at this click, before validation, and both tasks
                    // send this value rather than rereading the button later.
                    mStrBatchPreparationEndTime = btn_PreparationTime.getText().toString();
                    // CheckMandatory receives this layout and the scroll view id; nothing is sent
                    // unless it returns true.
                    if (CheckMandatory(R.layout.activity_batch_prepartion_end, R.id.svBatchPreparationEnd)) {
                        // Empty boxes count as 0. Strokes are parsed as a double and the other
                        // quantities as whole numbers.
                        int lIntTrialInputQty = 0;
                        int lIntTrialInputRejQty = 0;
                        double lIntTrialStrokesQty = 0;
                        int lIntTrialPartsQty = 0;
                        int lIntTrialPartsAcptQty = 0;
                        if (edt_TrialInputQty.getText().toString().trim().length() > 0)
                            lIntTrialInputQty = Integer.valueOf(edt_TrialInputQty.getText().toString());
                        if (edt_TrialInputRejQty.getText().toString().trim().length() > 0)
                            lIntTrialInputRejQty = Integer.valueOf(edt_TrialInputRejQty.getText().toString());
                        if (edt_TrialStrokes.getText().toString().trim().length() > 0)
                            lIntTrialStrokesQty = Double.valueOf(edt_TrialStrokes.getText().toString());
                        if (edt_TrialPartsQty.getText().toString().trim().length() > 0)
                            lIntTrialPartsQty = Integer.valueOf(edt_TrialPartsQty.getText().toString());
                        if (edt_TrialPartsAcptQty.getText().toString().trim().length() > 0)
                            lIntTrialPartsAcptQty = Integer.valueOf(edt_TrialPartsAcptQty.getText().toString());
                        // Rejected blanks may not exceed trial blanks, and accepted parts may not
                        // exceed trial parts. For example, 10 input with 12 rejected stops here
                        // and focuses the rejection box. Both checks use the totals as typed, in
                        // edit mode as well.
                        if (lIntTrialInputRejQty > lIntTrialInputQty) {
                            showAlertDialog(BatchPrepartionEndActivity.this, "Wrong Input Rejection Qty", "Input Rejection Qty Cannot be Greater Than Input Qty", false);
                            edt_TrialInputRejQty.requestFocus();

                            return;
                        } else if (lIntTrialPartsAcptQty > lIntTrialPartsQty) {
                            showAlertDialog(BatchPrepartionEndActivity.this, "Wrong Trial Accepted Parts Qty", "Accepted Parts Qty Cannot be Greater Than Trial Parts Qty", false);
                            edt_TrialPartsAcptQty.requestFocus();

                            return;
                        }
                        // Both branches append ":00" so the button's dd/MM/yyyy HH:mm text matches
                        // the seconds format used for the start time. An end equal to the start
                        // passes; only an earlier end is refused, with a toast and nothing sent.
                        if (!mBlIsEditMode) {

                            String prepEndDateTime = btn_PreparationTime.getText().toString()+":00";
                            Date prepEndTime = common.ConvertStringToDate(prepEndDateTime,"dd/MM/yyyy HH:mm:ss");
                            Date prepStartTime = common.ConvertStringToDate(lStPrepStartTime,"dd/MM/yyyy HH:mm:ss");
                            if (prepEndTime.before(prepStartTime)) {
                                Toast.makeText(BatchPrepartionEndActivity.this, "Batch Preparation Complete-Time :- " + prepEndDateTime +
                                        " should not be Less than Batch Preparation Start-Time  :- " + lStPrepStartTime, Toast.LENGTH_LONG).show();
                            } else {
                                // New-entry path: the full trial quantities are sent.
                                new UpdateBatchData().execute();
                            }
                        } else {
                            String prepEndDateTime = btn_PreparationTime.getText().toString()+":00";
                            Date prepEndTime = common.ConvertStringToDate(prepEndDateTime,"dd/MM/yyyy HH:mm:ss");
                            Date prepStartTime = common.ConvertStringToDate(lStPrepStartTime,"dd/MM/yyyy HH:mm:ss");
                            if (prepEndTime.before(prepStartTime)) {
                                Toast.makeText(BatchPrepartionEndActivity.this, "Batch Preparation Complete-Time :- " + prepEndDateTime +
                                        " should not be Less than Batch Preparation Start-Time  :- " + lStPrepStartTime, Toast.LENGTH_LONG).show();
                            } else {
                                // Edit path: the task sends the differences from the saved
                                // quantities.
                                new UpdateBatchDataOnEdit().execute();
                            }
                        }
                    }
                }
            });
            if (mBlIsEditMode) {
                if (mJsnBatchDet != null && mJsnBatchDet.length() > 0) {
                    // Saved quantities go into the boxes, so if they are left untouched the edit
                    // task computes zero change for each.
                    edt_TrialInputQty.setText(mJsnBatchDet.getString("NoOfTrialBlanks"));
                    edt_TrialInputRejQty.setText(mJsnBatchDet.getString("NoOfTrialBlanksRej"));
                    edt_TrialPartsAcptQty.setText(mJsnBatchDet.getString("NoOfTrialAccptPart"));
                    edt_TrialPartsQty.setText(mJsnBatchDet.getString("NoOfTrialParts"));
                    edt_TrialStrokes.setText(mJsnBatchDet.getString("NoOfTrialStrokes"));
                    lStPrepStartTime = mJsnBatchDet.getString("PrepStartTime");
                    btn_PreparationTime.setText(mJsnBatchDet.getString("PrepEndTime"));
                    // The losses button and its layout are hidden when editing.
                    btn_BatchHourly_Losses.setVisibility(View.GONE);
                    lyt_Losses = findViewById(R.id.lyt_Losses);
                    lyt_Losses.setVisibility(View.GONE);

                    mStrMachineConditionRemarks = mJsnBatchDet.getString("MachineConditionRem");
                    edt_MachineConditionRemarks.setText(mStrMachineConditionRemarks);

                    mStrToolConditionRemarks = mJsnBatchDet.getString("ToolConditionRem");
                    edt_ToolConditionRemarks.setText(mStrToolConditionRemarks);


                    // Saved condition codes O, N and D map back to the texts the popups use. Any
                    // other code leaves both the selection and the button text unset.
                    String lStrMachCondn = mJsnBatchDet.getString("MachineCondition");

                    if (lStrMachCondn.equalsIgnoreCase("O")) {
                        mStrMachineConditionSelectedButton = getString(R.string.MachineOK);
                        btn_MachineCondition.setText(getString(R.string.MachineOK));
                    } else if (lStrMachCondn.equalsIgnoreCase("N")) {
                        mStrMachineConditionSelectedButton = getString(R.string.MachineNotOK);
                        btn_MachineCondition.setText(getString(R.string.MachineNotOK));
                    } else if (lStrMachCondn.equalsIgnoreCase("D")) {
                        mStrMachineConditionSelectedButton = getString(R.string.MachineDeviation);
                        btn_MachineCondition.setText(getString(R.string.MachineDeviation));
                    }
                    String lStrToolCondn = mJsnBatchDet.getString("ToolCondition");

                    if (lStrToolCondn.equalsIgnoreCase("O")) {
                        mStrToolConditionSelectedButton = getString(R.string.ToolOK);
                        btn_ToolCondition.setText(getString(R.string.ToolOK));
                    } else if (lStrToolCondn.equalsIgnoreCase("N")) {
                        mStrToolConditionSelectedButton = getString(R.string.ToolNotOK);
                        btn_ToolCondition.setText(getString(R.string.ToolNotOK));
                    } else if (lStrToolCondn.equalsIgnoreCase("D")) {
                        mStrToolConditionSelectedButton = getString(R.string.ToolDeviation);
                        btn_ToolCondition.setText(getString(R.string.ToolDeviation));
                    }

                    // This needs both selections set above. The refill must also come before
                    // setSelection, which looks up positions in the new adapter.
                    setBatchPrepStatusSpinnerAdapter();
                    // PrepStatus is copied as saved; the spinner listener may later replace it
                    // with the code for the item it reports.
                    mStrPrepStatus = mJsnBatchDet.getString("PrepStatus");
                    edt_ChngReason.setText(mJsnBatchDet.getString("ChngReason"));
                    // Each saved code selects its description, and only cancel and reschedule show
                    // the reason box, as the listener does for a user choice.
                    if (mStrPrepStatus.equalsIgnoreCase(mStrBatchStart)) {
                        lStrKey = mStrBatchStartDesc;
                        lyt_ChngReason.setVisibility(View.GONE);
                        edt_ChngReason.setVisibility(View.GONE);
                        spn_batchPrepStatus.setSelection(GetIndexOfBatchStatus(lStrKey));
                    } else if (mStrPrepStatus.equalsIgnoreCase(mStrBatchDeviation)) {
                        lStrKey = mStrBatchDeviationDesc;
                        lyt_ChngReason.setVisibility(View.GONE);
                        edt_ChngReason.setVisibility(View.GONE);
                        spn_batchPrepStatus.setSelection(GetIndexOfBatchStatus(lStrKey));
                    } else if (mStrPrepStatus.equalsIgnoreCase(mStrBatchHold)) {
                        lStrKey = mStrBatchHoldDesc;
                        lyt_ChngReason.setVisibility(View.GONE);
                        edt_ChngReason.setVisibility(View.GONE);
                        spn_batchPrepStatus.setSelection(GetIndexOfBatchStatus(lStrKey));
                    } else if (mStrPrepStatus.equalsIgnoreCase(mStrBatchCancelled)) {
                        lStrKey = mStrBatchCancelledDesc;
                        lyt_ChngReason.setVisibility(View.VISIBLE);
                        edt_ChngReason.setHint("Enter Reason For Cancel / Reschedule Batch");
                        edt_ChngReason.setVisibility(View.VISIBLE);
                        spn_batchPrepStatus.setSelection(GetIndexOfBatchStatus(lStrKey));
                    } else if (mStrPrepStatus.equalsIgnoreCase(mStrBatchReschedule)) {
                        lStrKey = mStrBatchRescheduleDesc;
                        lyt_ChngReason.setVisibility(View.VISIBLE);
                        edt_ChngReason.setHint("Enter Reason For Cancel / Reschedule Batch");
                        edt_ChngReason.setVisibility(View.VISIBLE);
                        spn_batchPrepStatus.setSelection(GetIndexOfBatchStatus(lStrKey));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts a new preparation-complete entry. Values are gathered in onPreExecute on the UI thread
     * because they come from views; doInBackground only builds the request from these fields and
     * makes the network call.
     */
    private class UpdateBatchData extends AsyncTask<Void, Void, Void> {
        String status, msg;
        int lIntBatchId = 0;
        int lIntSchdBatchId = 0;
        int lIntNoOfTrialParts = 0;
        int lIntNoOfTrialAccptPart = 0;
        private double lIntNoOfTrialStrokes = 0;
        int lIntNoOfTrialInput = 0;
        int lIntNoOfTrialInputRej = 0;
        int lIntSchdQty = 0;
        int lIntInputQtyRecd = 0;
        String lStrBatchNo = "";
        String lStrDeviceDateTime = "";
        String lStrMachineCondition = "";
        String lStrToolCondition = "";
        String lStrStatus = "";
        String lStrChngReason = "";

        String lStrOPItemCode = "", lStrOPRefItemCode = "", lStrOprCode = "", lStrMFCode = "", lStrMachineCode = "", lStrIPItemCode = "", lStrToolCode = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog stays up until onPostExecute closes it.
            showProgressDialog(BatchPrepartionEndActivity.this, "Sending Data To Server....", 0, false);
            try {
                // BatchId and SchdQty are stored as text and converted here. A failure is printed,
                // and the task still runs with the defaults left in the remaining fields.
                lIntBatchId = Integer.valueOf(mJsnBatchDet.getString("BatchId"));
                lStrBatchNo = txt_BatchNo.getText().toString();
                lStrDeviceDateTime = common.GetDeviceDateTimeString();

                lStrOPItemCode = mJsnBatchDet.getString("OPItemCode");
                // Part number and operation come from the header texts, which hold the JSON values
                // set in onCreate.
                lStrOPRefItemCode = txt_PartNo.getText().toString();
                lStrOprCode = txt_Operation.getText().toString();
                lStrMFCode = mJsnBatchDet.getString("MFCode");
                // MachineName from the batch JSON is sent under the MachineCode key.
                lStrMachineCode = mJsnBatchDet.getString("MachineName");
                lIntSchdQty = Integer.valueOf(mJsnBatchDet.getString("SchdQty"));
                lStrIPItemCode = mJsnBatchDet.getString("InputItemCode");
                lStrToolCode = mJsnBatchDet.getString("ToolCode");

                // Condition codes default to O. Only a button text equal to the not-OK or
                // deviation string changes them, so a button that was never set sends O.
                lStrMachineCondition = "O";
                if (btn_MachineCondition.getText().toString().equalsIgnoreCase(getString(R.string.MachineNotOK))) {
                    lStrMachineCondition = "N";
                } else if (btn_MachineCondition.getText().toString().equalsIgnoreCase(getString(R.string.MachineDeviation))) {
                    lStrMachineCondition = "D";
                }
                lStrToolCondition = "O";
                if (btn_ToolCondition.getText().toString().equalsIgnoreCase(getString(R.string.ToolNotOK))) {
                    lStrToolCondition = "N";
                } else if (btn_ToolCondition.getText().toString().equalsIgnoreCase(getString(R.string.ToolDeviation))) {
                    lStrToolCondition = "D";
                }

                if (edt_TrialInputQty.getText().toString().trim().length() > 0)
                    lIntNoOfTrialInput = Integer.valueOf(edt_TrialInputQty.getText().toString());
                if (edt_TrialInputRejQty.getText().toString().trim().length() > 0)
                    lIntNoOfTrialInputRej = Integer.valueOf(edt_TrialInputRejQty.getText().toString());
                if (edt_TrialStrokes.getText().toString().trim().length() > 0)
                    lIntNoOfTrialStrokes = Double.parseDouble(edt_TrialStrokes.getText().toString());
                if (edt_TrialPartsQty.getText().toString().trim().length() > 0)
                    lIntNoOfTrialParts = Integer.valueOf(edt_TrialPartsQty.getText().toString());
                if (edt_TrialPartsAcptQty.getText().toString().trim().length() > 0)
                    lIntNoOfTrialAccptPart = Integer.valueOf(edt_TrialPartsAcptQty.getText().toString());

                lIntSchdBatchId = mJsnBatchDet.getInt("SchdBatchId");
                // Cancel and reschedule mark the batch cancelled, and any other code leaves it
                // under preparation. With no status chosen, the Status field stays empty.
                if (mStrPrepStatus != null && mStrPrepStatus != "") {
                    if (mStrPrepStatus.equalsIgnoreCase(mStrBatchReschedule) || mStrPrepStatus.equalsIgnoreCase(mStrBatchCancelled)) {
                        lStrStatus = GlVars.BATCH_STATUS_CANCELLED;
                    } else {
                        lStrStatus = GlVars.BATCH_STATUS_UNDER_PREPARATION;
                    }

                }
                // Read even when the box is hidden, so text left from an earlier reschedule or
                // cancel choice is still sent, together with a cancel time and user.
                lStrChngReason = edt_ChngReason.getText().toString();

            } catch (Exception Ex) {
                Ex.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // One JSON object is wrapped in an array and sent as the pStrJSON parameter.
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("BatchId", lIntBatchId);
                jsonObject.put("BatchNo", lStrBatchNo);
                jsonObject.put("OPItemCode", lStrOPItemCode);
                jsonObject.put("OPRefItemCode", lStrOPRefItemCode);
                jsonObject.put("OprCode", lStrOprCode);
                jsonObject.put("MFCode", lStrMFCode);
                jsonObject.put("MachineCode", lStrMachineCode);
                jsonObject.put("SchdQty", lIntSchdQty);
                jsonObject.put("IPItemCode", lStrIPItemCode);
                jsonObject.put("ToolCode", lStrToolCode);
                jsonObject.put("MachineCondition", lStrMachineCondition);
                jsonObject.put("MachineConditionRem", mStrMachineConditionRemarks);
                jsonObject.put("ToolCondition", lStrToolCondition);
                jsonObject.put("ToolConditionRem", mStrToolConditionRemarks);
                jsonObject.put("NoOfTrailStrokes", lIntNoOfTrialStrokes);
                jsonObject.put("NoOfTrailParts", lIntNoOfTrialParts);
                jsonObject.put("NoOfTrailAccptParts", lIntNoOfTrialAccptPart);
                jsonObject.put("NoOfTrailBlanks", lIntNoOfTrialInput);
                jsonObject.put("NoOfTrailBlanksRej", lIntNoOfTrialInputRej);
                jsonObject.put("PrepStatus", mStrPrepStatus);
                jsonObject.put("PrepEndTime", mStrBatchPreparationEndTime);
                jsonObject.put("Status", lStrStatus);
                jsonObject.put("SchdBatchId", lIntSchdBatchId);
                jsonObject.put("UserCode", LoginInfo.gStrUserCode);
                jsonObject.put("DeviceID", LoginInfo.gStrDeviceID);
                jsonObject.put("CreatedOn", lStrDeviceDateTime);

                jsonArray.put(jsonObject);

                // Parameter names and values pair up by position, so both arrays must keep the
                // same order and length of five.
                Object[] lArlParamValues = {jsonArray.toString(), lStrChngReason, "", "", GlVars.gIntPressShopDieSetterDesgId};
                String[] lArlParamNames = {"pStrJSON", "pStrChngReason", "pDtmCancelOn", "pStrCancelBy", "pIntDieSetterDesgId"};

                // A change reason also records when and by whom the batch was cancelled
                if (!lStrChngReason.equals("")) {
                    lArlParamValues = new Object[]{jsonArray.toString(), lStrChngReason, lStrDeviceDateTime, LoginInfo.gStrUserCode, GlVars.gIntPressShopDieSetterDesgId};
                }

                // Server operation for a new entry. The edit task calls
                // BatchDataPrepCompleteUpdateEntry with the same parameter list.
                JSONObject result = WSPSAPI.Instance().InsertData("BatchDataPrepCompleteNewEntry", lArlParamNames, lArlParamValues);
                // If the call or the parsing throws, the catch reports it as a failure, so
                // onPostExecute shows the error dialog and stays on the screen.
                status = result.getString("Status");
                if (status.equalsIgnoreCase("Success")) {
                    msg = result.getString("ErrorMessage");
                } else {
                    msg = result.getString("ErrorMessage");
                }
                // Also kept in the activity field that ErrorDailogMessage displays.
                lStrErrorMessage = msg;
            } catch (Exception Ex) {
                Ex.printStackTrace();
                // Setting a failure status ensures onPostExecute reaches the error dialog instead
                // of skipping both outcomes.
                status = "Failure";
                msg = Ex.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The message is toasted whatever the outcome. Success then opens the main menu and
            // finishes this screen, so back does not return to it.
            closeProgressDialog();
            Toast.makeText(BatchPrepartionEndActivity.this, msg, Toast.LENGTH_LONG).show();
            if (status != null && !status.equals("")) {
                if (status.equalsIgnoreCase("Success")) {

                    Intent intent = new Intent(BatchPrepartionEndActivity.this, MainMenuActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    // A failure keeps the screen and its inputs so the user can correct them and
                    // resend.
                    lStrErrorMessage = msg;
                    ErrorDailogMessage();
                }
            }
        }
    }

    /**
     * Builds the same request as UpdateBatchData but calls BatchDataPrepCompleteUpdateEntry, and
     * each trial quantity is sent as the typed value minus the saved one.
     */
    private class UpdateBatchDataOnEdit extends AsyncTask<Void, Void, Void> {
        String status, msg;
        int lIntBatchId = 0;
        int lIntSchdBatchId = 0;
        int lIntNoOfTrialParts = 0;
        int lIntNoOfTrialAccptPart = 0;
        private double lIntNoOfTrialStrokes = 0;
        int lIntNoOfTrialInput = 0;
        int lIntNoOfTrialInputRej = 0;
        int lIntSchdQty = 0;
        int lIntInputQtyRecd = 0;

        int lIntOldNoOfTrialParts = 0;
        int lIntOldNoOfTrialAccptPart = 0;
        private double lIntOldNoOfTrialStrokes = 0;
        int lIntOldNoOfTrialInput = 0;
        int lIntOldNoOfTrialInputRej = 0;

        String lStrBatchNo = "";
        String lStrDeviceDateTime = "";
        String lStrMachineCondition = "";
        String lStrToolCondition = "";
        String lStrStatus = "";
        String lStrChngReason = "";

        String lStrOPItemCode = "", lStrOPRefItemCode = "", lStrOprCode = "", lStrMFCode = "", lStrMachineCode = "", lStrIPItemCode = "", lStrToolCode = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(BatchPrepartionEndActivity.this, "Sending Data To Server....", 0, false);
            try {
                lIntBatchId = Integer.valueOf(mJsnBatchDet.getString("BatchId"));
                lStrBatchNo = txt_BatchNo.getText().toString();
                lStrDeviceDateTime = common.GetDeviceDateTimeString();

                lStrOPItemCode = mJsnBatchDet.getString("OPItemCode");
                lStrOPRefItemCode = txt_PartNo.getText().toString();
                lStrOprCode = txt_Operation.getText().toString();
                lStrMFCode = mJsnBatchDet.getString("MFCode");
                lStrMachineCode = mJsnBatchDet.getString("MachineName");
                lIntSchdQty = Integer.valueOf(mJsnBatchDet.getString("SchdQty"));
                lStrIPItemCode = mJsnBatchDet.getString("InputItemCode");
                lStrToolCode = mJsnBatchDet.getString("ToolCode");

                lStrMachineCondition = "O";
                if (btn_MachineCondition.getText().toString().equalsIgnoreCase(getString(R.string.MachineNotOK))) {
                    lStrMachineCondition = "N";
                } else if (btn_MachineCondition.getText().toString().equalsIgnoreCase(getString(R.string.MachineDeviation))) {
                    lStrMachineCondition = "D";
                }
                lStrToolCondition = "O";
                if (btn_ToolCondition.getText().toString().equalsIgnoreCase(getString(R.string.ToolNotOK))) {
                    lStrToolCondition = "N";
                } else if (btn_ToolCondition.getText().toString().equalsIgnoreCase(getString(R.string.ToolDeviation))) {
                    lStrToolCondition = "D";
                }

                // Saved totals from the batch JSON. If a key is missing or not numeric, getInt or
                // getDouble throws, which leaves the new quantities, status and change reason at
                // their defaults.
                lIntOldNoOfTrialInput = mJsnBatchDet.getInt("NoOfTrialBlanks");
                lIntOldNoOfTrialInputRej = mJsnBatchDet.getInt("NoOfTrialBlanksRej");
                lIntOldNoOfTrialStrokes = mJsnBatchDet.getDouble("NoOfTrialStrokes");
                lIntOldNoOfTrialParts = mJsnBatchDet.getInt("NoOfTrialParts");
                lIntOldNoOfTrialAccptPart = mJsnBatchDet.getInt("NoOfTrialAccptPart");

                if (edt_TrialInputQty.getText().toString().trim().length() > 0)
                    lIntNoOfTrialInput = Integer.valueOf(edt_TrialInputQty.getText().toString());
                if (edt_TrialInputRejQty.getText().toString().trim().length() > 0)
                    lIntNoOfTrialInputRej = Integer.valueOf(edt_TrialInputRejQty.getText().toString());
                if (edt_TrialStrokes.getText().toString().trim().length() > 0)
                    lIntNoOfTrialStrokes = Double.parseDouble(edt_TrialStrokes.getText().toString());
                if (edt_TrialPartsQty.getText().toString().trim().length() > 0)
                    lIntNoOfTrialParts = Integer.valueOf(edt_TrialPartsQty.getText().toString());
                if (edt_TrialPartsAcptQty.getText().toString().trim().length() > 0)
                    lIntNoOfTrialAccptPart = Integer.valueOf(edt_TrialPartsAcptQty.getText().toString());
                // Only the difference to the previously saved quantities is sent
                lIntNoOfTrialInput = lIntNoOfTrialInput - lIntOldNoOfTrialInput;
                // For example, 100 saved blanks and 120 typed sends 20. Typing 90 sends -30, and
                // an emptied box sends minus the saved value.
                lIntNoOfTrialInputRej = lIntNoOfTrialInputRej - lIntOldNoOfTrialInputRej;
                lIntNoOfTrialStrokes = lIntNoOfTrialStrokes - lIntOldNoOfTrialStrokes;
                lIntNoOfTrialParts = lIntNoOfTrialParts - lIntOldNoOfTrialParts;
                lIntNoOfTrialAccptPart = lIntNoOfTrialAccptPart - lIntOldNoOfTrialAccptPart;

                lIntSchdBatchId = mJsnBatchDet.getInt("SchdBatchId");
                if (mStrPrepStatus != null && mStrPrepStatus != "") {
                    if (mStrPrepStatus.equalsIgnoreCase(mStrBatchReschedule) || mStrPrepStatus.equalsIgnoreCase(mStrBatchCancelled)) {
                        lStrStatus = GlVars.BATCH_STATUS_CANCELLED;
                    } else {
                        lStrStatus = GlVars.BATCH_STATUS_UNDER_PREPARATION;
                    }

                }
                lStrChngReason = edt_ChngReason.getText().toString();

            } catch (Exception Ex) {
                Ex.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("BatchId", lIntBatchId);
                jsonObject.put("BatchNo", lStrBatchNo);
                jsonObject.put("OPItemCode", lStrOPItemCode);
                jsonObject.put("OPRefItemCode", lStrOPRefItemCode);
                jsonObject.put("OprCode", lStrOprCode);
                jsonObject.put("MFCode", lStrMFCode);
                jsonObject.put("MachineCode", lStrMachineCode);
                jsonObject.put("SchdQty", lIntSchdQty);
                jsonObject.put("IPItemCode", lStrIPItemCode);
                jsonObject.put("ToolCode", lStrToolCode);
                jsonObject.put("MachineCondition", lStrMachineCondition);
                jsonObject.put("MachineConditionRem", mStrMachineConditionRemarks);
                jsonObject.put("ToolCondition", lStrToolCondition);
                jsonObject.put("ToolConditionRem", mStrToolConditionRemarks);
                jsonObject.put("NoOfTrailStrokes", lIntNoOfTrialStrokes);
                jsonObject.put("NoOfTrailParts", lIntNoOfTrialParts);
                jsonObject.put("NoOfTrailAccptParts", lIntNoOfTrialAccptPart);
                jsonObject.put("NoOfTrailBlanks", lIntNoOfTrialInput);
                jsonObject.put("NoOfTrailBlanksRej", lIntNoOfTrialInputRej);
                jsonObject.put("PrepStatus", mStrPrepStatus);
                jsonObject.put("PrepEndTime", mStrBatchPreparationEndTime);
                jsonObject.put("Status", lStrStatus);
                jsonObject.put("SchdBatchId", lIntSchdBatchId);
                jsonObject.put("UserCode", LoginInfo.gStrUserCode);
                jsonObject.put("DeviceID", LoginInfo.gStrDeviceID);
                jsonObject.put("CreatedOn", lStrDeviceDateTime);

                jsonArray.put(jsonObject);

                Object[] lArlParamValues = {jsonArray.toString(), lStrChngReason, "", "", GlVars.gIntPressShopDieSetterDesgId};
                String[] lArlParamNames = {"pStrJSON", "pStrChngReason", "pDtmCancelOn", "pStrCancelBy", "pIntDieSetterDesgId"};

                // A change reason also records when and by whom the batch was cancelled
                if (!lStrChngReason.equals("")) {
                    lArlParamValues = new Object[]{jsonArray.toString(), lStrChngReason, lStrDeviceDateTime, LoginInfo.gStrUserCode, GlVars.gIntPressShopDieSetterDesgId};
                }

                JSONObject result = WSPSAPI.Instance().InsertData("BatchDataPrepCompleteUpdateEntry", lArlParamNames, lArlParamValues);
                // If the call throws, status stays null, so onPostExecute shows only the toast and
                // the screen stays open.
                status = result.getString("Status");
                if (status.equalsIgnoreCase("Success")) {
                    msg = result.getString("ErrorMessage");
                } else {
                    msg = result.getString("ErrorMessage");
                }
            } catch (Exception Ex) {
                Ex.printStackTrace();
                msg = Ex.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            closeProgressDialog();
            Toast.makeText(BatchPrepartionEndActivity.this, msg, Toast.LENGTH_LONG).show();
            if (status != null && !status.equals("")) {
                if (status.equalsIgnoreCase("Success")) {
                    Intent intent = new Intent(BatchPrepartionEndActivity.this, MainMenuActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(BatchPrepartionEndActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Case-insensitive linear search over the spinner's current items. It returns the first
     * matching position, or -1 when nothing matches or the spinner has no adapter yet, since that
     * exception is caught. For example, with items Hold Batch, Cancel Batch and Re-Schedule Batch,
     * "cancel batch" gives 1.
     */
    private int GetIndexOfBatchStatus(String pStrObj) {
        int lIntIndex = -1;
        try {
            int lIntCnt = spn_batchPrepStatus.getAdapter().getCount();
            if (lIntCnt > 0) {
                for (int i = 0; i < lIntCnt; i++) {
                    if (((String) spn_batchPrepStatus.getAdapter().getItem(i)).equalsIgnoreCase(pStrObj)) {
                        lIntIndex = i;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return lIntIndex;
    }

    /**
     * Opens the machine popup at 700 by 770 pixels, focusable and centred. Each call wraps the
     * same content view in a new PopupWindow and replaces pwindo.
     */
    private void initiatePopupWindow() {
        try {
            pwindo = new PopupWindow(layoutMachine, 700, 770, true);
            pwindo.showAtLocation(layoutMachine, Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as initiatePopupWindow, but for the tool content view.
     */
    private void toolsettingPopupWindow() {
        try {
            pwindo = new PopupWindow(layoutTool, 700, 770, true);
            pwindo.showAtLocation(layoutTool, Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies Machine OK at once, without remarks, and refreshes the allowed statuses. The stored
     * remarks are cleared, but the popup's text box keeps its contents.
     */
    private View.OnClickListener machineOKClickListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pwindo.dismiss();
            mStrMachineConditionRemarks = "";
            mStrMachineConditionSelectedButton = getString(R.string.MachineOK);
            btn_MachineCondition.setText(getString(R.string.MachineOK));
            setBatchPrepStatusSpinnerAdapter();
        }
    };
    /**
     * Records the choice only. The button text and status list change on submit, and closing the
     * popup reverts the choice.
     */
    private View.OnClickListener machineNotOKClickListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mStrMachineConditionSelectedButton = getString(R.string.MachineNotOK);
        }
    };
    private View.OnClickListener machineDeviationClickListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            mStrMachineConditionSelectedButton = getString(R.string.MachineDeviation);
        }
    };
    /**
     * Requires non-empty remarks. On success the pending choice becomes the button text, the
     * status list is rebuilt for the new pair, and the popup closes.
     */
    private View.OnClickListener machineSubmitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The field is overwritten before the check, so a refused empty submit leaves the
            // remarks empty until a later submit succeeds.
            mStrMachineConditionRemarks = edt_MachineConditionRemarks.getText().toString();
            if (mStrMachineConditionRemarks != null && mStrMachineConditionRemarks != "" && mStrMachineConditionRemarks.length() > 0) {
                btn_MachineCondition.setText(mStrMachineConditionSelectedButton);
                setBatchPrepStatusSpinnerAdapter();
                pwindo.dismiss();
            } else {
                Toast.makeText(BatchPrepartionEndActivity.this, "Please Enter Remarks...", Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Applies Tool OK at once, clears the stored tool remarks and refreshes the allowed statuses.
     */
    private View.OnClickListener toolOKClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pwindo.dismiss();
            mStrToolConditionRemarks = "";
            mStrToolConditionSelectedButton = getString(R.string.ToolOK);
            btn_ToolCondition.setText(getString(R.string.ToolOK));
            setBatchPrepStatusSpinnerAdapter();
        }
    };

    /**
     * Records the pending tool choice only; submit with remarks applies it.
     */
    private View.OnClickListener toolNotOKClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mStrToolConditionSelectedButton = getString(R.string.ToolNotOK);
        }
    };
    private View.OnClickListener toolDeviationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mStrToolConditionSelectedButton = getString(R.string.ToolDeviation);
        }
    };

    private View.OnClickListener toolSubmitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // As with the machine popup, remarks are stored before the check, and only a non-empty
            // text applies the pending choice.
            mStrToolConditionRemarks = edt_ToolConditionRemarks.getText().toString();
            if (mStrToolConditionRemarks != null && mStrToolConditionRemarks != "" && mStrToolConditionRemarks.length() > 0) {
                btn_ToolCondition.setText(mStrToolConditionSelectedButton);
                setBatchPrepStatusSpinnerAdapter();
                pwindo.dismiss();
            } else {
                Toast.makeText(BatchPrepartionEndActivity.this, "Please Enter Remarks...", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * True only for text of two or more characters; null and single characters fail.
     */
    private boolean isValid(String chng) {
        return chng != null && chng.length() > 1;
    }

    // to Set Batch Preparation Status
    private void setBatchPrepStatusSpinnerAdapter() {
        // Refills the spinner with the status descriptions allowed for the current machine and
        // tool pair. A key with no entry leaves the previous list in place.
        try {
            if (mStrMachineConditionSelectedButton != "" && mStrToolConditionSelectedButton != "") {
                String lStrKey;
                Map<String, String> lDctTempMachineToolForResult = new HashMap<>();
                // For example, the Machine OK text followed by the Tool OK text finds the entry
                // with start, hold, reschedule and cancel.
                lStrKey = mStrMachineConditionSelectedButton + mStrToolConditionSelectedButton;
                if (mDctMachineToolForResult.containsKey(lStrKey)) {
                    lDctTempMachineToolForResult = mDctMachineToolForResult.get(lStrKey);
                    int lIntCnt = 0;
                    // Items follow HashMap iteration order, not the order in which the entries
                    // were added, which is why positions are found by text rather than assumed.
                    String[] lLstItems = new String[lDctTempMachineToolForResult.keySet().size()];
                    for (Map.Entry<String, String> e : lDctTempMachineToolForResult.entrySet()) {
                        lLstItems[lIntCnt] = e.getKey();
                        lIntCnt++;
                    }
                    ArrayAdapter<String> lAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lLstItems);
                    lAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // A new adapter replaces the old list, so the earlier spinner choice no longer
                    // applies and the status has to come from the new items.
                    spn_batchPrepStatus.setAdapter(lAdapter);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows lStrErrorMessage, which the new-entry task sets, in an untitled dialog whose OK button
     * only closes it.
     */
    public void ErrorDailogMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage(lStrErrorMessage);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.create().show();
    }

    /**
     * The last server or exception message from the new-entry task.
     */
    String lStrErrorMessage;
    /**
     * Preparation start text from the batch JSON, parsed on submit in dd/MM/yyyy HH:mm:ss form.
     */
    String lStPrepStartTime = "";
    /**
     * Back always opens the main menu and finishes this screen, discarding any unsent input.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MainMenuActivity.class));
        finish();
    }
}
