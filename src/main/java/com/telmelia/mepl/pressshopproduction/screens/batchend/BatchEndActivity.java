/*
 * Lets an operator end a production batch, or correct an already ended one, from the JSON record
 * in the intent extra "JsnBatchDetails". onCreate fills the header, wires the date-time buttons
 * and the reason spinner, and in edit mode fetches stored tool timings. It then starts GetData,
 * which may hide the submit button, and fetches the batch quantities. The spinner writes the
 * chosen label into edt_BatchEndResons, which the submit tasks map through mDctResultStatus to a
 * status code. Submit checks the meter reading and times, then runs EndBatchData for a new end or
 * EndBatchDataOnEdit for an edit, returning to the main menu on success.
 */
package com.telmelia.mepl.pressshopproduction.screens.batchend;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telmelia.mepl.pressshopproduction.Apis.WSPSAPI;
import com.telmelia.mepl.pressshopproduction.Commons.Commons;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.CustomButton;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.CustomText;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.GlVars;
import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.screens.dashboard.DashBoardActivity;
import com.telmelia.mepl.pressshopproduction.screens.losses.LossesEntryActivity;
import com.telmelia.mepl.pressshopproduction.screens.mainmenu.MainMenuActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * setHeader, CheckMandatory, DateTimePickerShow, showProgressDialog and closeProgressDialog are
 * not defined in this class, so they resolve through DashBoardActivity. The activity is also the
 * listener for its own reason spinner.
 */
public class BatchEndActivity extends DashBoardActivity implements
        AdapterView.OnItemSelectedListener {
    public ArrayList<HashMap<String, String>> arrtL_creatbatch_details;
    int pressed = 0;
    CustomText txt_ScheduleQty, txt_ProductionQty, txt_RejectionQty,
            txt_BalanceQty;
    private CustomButton btn_ToolUnloadTimeStart, btn_ToolReceivedTime,
            btn_ToolUnloadTimeEnd, btn_BatchEndTime, btn_BatchEnd_Submit,
            btn_BatchEnd_Edit, btn_BatchHourly_Losses;
    private Commons common;
    private TextView txt_BatchNo, txt_ScheduleNo, txt_SchdDate, txt_PartNo,
            txt_PartDesc, txt_lastMSEBEndReading, txt_ToolUnloadTimeStart,
            txt_ToolUnloadTimeEnd, txt_BatchEndTime, txt_BatchEndCreatedOn,
            txt_IMEI, txt_EmpCode, txt_Operation;
    private EditText edt_MSEBEndReading, edt_Remark;
    /**
     * Parsed in onCreate and read by key there and by all three tasks (BatchId, SchdBatchId,
     * BatchDate and others). If the extra fails to parse, it stays null.
     */
    private JSONObject mJsnBatchDet;
    private String btchrsn;
    /**
     * Maps each spinner label to the status code that is sent to the server. The strings below are
     * the labels the spinner shows, the keys of this map and the values onItemSelected compares
     * against, so one field change moves all three uses together.
     */
    private Map<String, String> mDctResultStatus;
    private String mStrBatchCompleted = "Batch Completed SucessFully",
            mStrBatchCancelled = "Batch Cancelled",
            mStrBatchRescheduled = "Batch Re-Scheduled";
    private Spinner spn_batchresons;
    /**
     * Holds the label of the current spinner choice. It is assigned only in onItemSelected, and
     * both submit tasks read its text to pick the status code.
     */
    private TextView edt_BatchEndResons;
    /**
     * Comes from the "InEditMode" extra. It decides the title suffix, whether stored values are
     * prefilled, and which task the submit button runs.
     */
    private boolean mBlIsEditMode = false;
    /**
     * Set by GetData from the "ht" value of its first row. Above 0 it hides the submit button; it
     * stays 0 when no row arrives.
     */
    int IntStatus = 0;
    double lDecEleStartReading;
    /**
     * Shared by the submit click, which parses the field into it, and EndBatchData, which parses
     * it again. EndBatchDataOnEdit keeps its own field of the same name.
     */
    double lDecEleEndReading = 0;
    /**
     * The batch's "ElecStartReading", the lower bound the end reading is checked against. It stays
     * 0 when the JSON is empty.
     */
    double mDecMSEBStartReading = 0;
    /**
     * Filled from "BatchStartTime" in onCreate and parsed on submit with the pattern "dd/MM/yyyy
     * HH:mm:ss", so the server value must carry seconds.
     */
    String lStrBatchStartTime = "";
    CustomText txt_btch_start_time;
    /**
     * Filled from the first row of "GetBatchProductionNew" and 0 until that call succeeds. Only
     * mDecBalance is put on screen here.
     */
    private double mDecBalance = 0, mDecBalStrokes = 0, mDecStrokesPerQty = 0,
            mDecStrokesPerHr = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android accepts window features only before content is set, so this call has to come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_batch_end_time);

        // Provides the device time string and the string-to-Date parsing the submit checks use.
        common = new Commons(this);
        try {
            Intent lObjIntent = getIntent();
            // The whole screen is driven by this JSON. getString throws on a missing key, and
            // inside this try one missing key stops setup of everything after it; the catch
            // below tells the user so.
            mJsnBatchDet = new JSONObject(lObjIntent.getStringExtra("JsnBatchDetails"));

            // Without the extra the flag stays false and the screen ends a new batch.
            if (lObjIntent.hasExtra("InEditMode")) {
                mBlIsEditMode = lObjIntent.getBooleanExtra("InEditMode", false);
            }

            String lStrTilte = getString(R.string.title_activity_batch_end_time);
            // In edit mode the title gets " (Edit)" added, e.g. the base title followed by "
            // (Edit)".
            lStrTilte = mBlIsEditMode ? (lStrTilte + " (Edit)") : lStrTilte;

            setHeader(lStrTilte, true, true);

            // A HashMap keeps no insertion order, so the spinner built from its keys lists the
            // three labels in the map's iteration order, not in the order of these puts. Index 0
            // is whichever label comes first. For that reason GetBatchStatusIndex finds positions
            // by text rather than by a fixed index.
            mDctResultStatus = new HashMap<String, String>();
            mDctResultStatus.put(mStrBatchCompleted, GlVars.BATCH_STATUS_COMPLETED);
            mDctResultStatus.put(mStrBatchCancelled, GlVars.BATCH_STATUS_CANCELLED);
            mDctResultStatus.put(mStrBatchRescheduled, GlVars.BATCH_STATUS_RESCHEDULED);

            txt_ScheduleQty = findViewById(R.id.txt_schduledqty);
            txt_ProductionQty = findViewById(R.id.txt_prdfar);
            txt_RejectionQty = findViewById(R.id.txt_RejectionQtySoFar);
            txt_BalanceQty = findViewById(R.id.txt_balance);
            txt_btch_start_time = findViewById(R.id.txt_btch_start_time);

            btn_ToolUnloadTimeStart = findViewById(R.id.btn_ToolUnloadTimeStart);
            btn_ToolUnloadTimeEnd = findViewById(R.id.btn_ToolUnloadTimeEnd);
            btn_ToolReceivedTime = findViewById(R.id.btn_ToolReceivedTime);
            btn_BatchEndTime = findViewById(R.id.btn_BatchEndTime);
            btn_BatchEnd_Submit = findViewById(R.id.btn_BatchEnd_Submit);
            btn_BatchHourly_Losses = findViewById(R.id.btn_BatchHourly_Losses);
            // "BatchStartTime" is shown here and read again further down into lStrBatchStartTime
            // for the submit checks.
            txt_btch_start_time.setText(mJsnBatchDet.getString("BatchStartTime"));


            btn_BatchEnd_Submit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // An empty end-reading field leaves lDecEleEndReading at whatever it last
                    // held. On a first click with an empty field that is 0, which passes the check
                    // below only when the start reading is 0 or less.
                    // A reading that is no number, such as a lone ".", is refused on the field.
                    if (!edt_MSEBEndReading.getText().toString().equalsIgnoreCase("")) {
                        try {
                            lDecEleEndReading = Double.valueOf(edt_MSEBEndReading
                                    .getText().toString());
                        } catch (NumberFormatException e) {
                            edt_MSEBEndReading
                                    .setError("End Meter Reading Should be Greater Than Start Meter Reading");
                            return;
                        }
                    }
                    // The checks below run only when CheckMandatory returns true for this layout
                    // and the lyt_BatchEnd container; otherwise the click stops here.
                    if (CheckMandatory(R.layout.activity_batch_end_time,
                            R.id.lyt_BatchEnd)) {

                        if (!mBlIsEditMode) {
                            // The comparison allows equality. With start 1520.0, an end of 1520.0
                            // goes on to the time checks, while 1519.9 puts the error on the
                            // field.
                            if (lDecEleEndReading >= mDecMSEBStartReading) {

                                String lStrDeviceDateTime = common
                                        .GetDeviceDateTimeString();

                                // The picker writes "dd/MM/yyyy HH:mm" into each button, so ":00"
                                // is appended to match the parse pattern with seconds. For
                                // example, a time of 14:30 is parsed as 14:30:00.
                                String lStrBatchEndTime = btn_BatchEndTime
                                        .getText().toString() + ":00";
                                String lStrTollReceivedTime = btn_ToolReceivedTime
                                        .getText().toString() + ":00";
                                Date dateTollReceivedTime = common.ConvertStringToDate(
                                        lStrTollReceivedTime, "dd/MM/yyyy HH:mm:ss");

                                Date dateDeviceTime = common.ConvertStringToDate(
                                        lStrDeviceDateTime, "dd/MM/yyyy HH:mm:ss");

                                Date dateBatchEndTime = common.ConvertStringToDate(lStrBatchEndTime, "dd/MM/yyyy HH:mm:ss");


                                Date dateBatchStartTime = common.ConvertStringToDate(
                                        lStrBatchStartTime, "dd/MM/yyyy HH:mm:ss");
                                // The result is start minus end, so it is negative for a normal
                                // batch. For a start at 10:00 and an end at 12:30, mills is
                                // -9,000,000 and Diffminutes is -150.
                                long mills = dateBatchStartTime.getTime() - dateBatchEndTime.getTime();
                                int Diffminutes = (int) TimeUnit.MILLISECONDS.toMinutes(mills);

                                String lStrToolUnloadEndTime = btn_ToolUnloadTimeEnd
                                        .getText().toString() + ":00";
                                String lStrToolUnloadStartTime = btn_ToolUnloadTimeStart.getText()
                                        .toString() + ":00";
                                Date dateToollStartTime = common.ConvertStringToDate(
                                        lStrToolUnloadStartTime, "dd/MM/yyyy HH:mm:ss");

                                Date dateToollEndTime = common.ConvertStringToDate(
                                        lStrToolUnloadEndTime, "dd/MM/yyyy HH:mm:ss");

                                // The checks run in this order and only the first one that fails
                                // shows a toast. before and after are strict, so an end time equal
                                // to the device time or to the start time passes, as do equal
                                // unload start and end times.
                                if (dateDeviceTime.before(dateBatchEndTime)) {

                                    Toast.makeText(
                                            BatchEndActivity.this,
                                            "Batch End-Time should not be greater than Current Date & Time",
                                            Toast.LENGTH_LONG).show();
                                } else if (dateBatchStartTime
                                        .after(dateBatchEndTime)) {
                                    Toast.makeText(
                                            BatchEndActivity.this,
                                            "Batch End-Time should not be less than Batch Start-Time",
                                            Toast.LENGTH_LONG).show();
                                } else if (dateToollStartTime
                                        .after(dateToollEndTime)) {
                                    Toast.makeText(
                                            BatchEndActivity.this,
                                            "Tool Unload End-Time should be greater than Tool Unload Start-Time",
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    // The request goes out only after all three time checks pass.
                                    // The task then reads the views again in its own onPreExecute.
                                    new EndBatchData().execute();
                                }

                            } else {
                                edt_MSEBEndReading
                                        .setError("End Meter Reading Should be Greater Than Start Meter Reading");
                            }

                        } else {
                            // The same reading and time checks as the branch above. Only the task
                            // differs: an edit sends EndBatchDataOnEdit.
                            if (lDecEleEndReading >= mDecMSEBStartReading) {

                                String lStrDeviceDateTime = common
                                        .GetDeviceDateTimeString();

                                String lStrBatchEndTime = btn_BatchEndTime
                                        .getText().toString() + ":00";
                                String lStrTollReceivedTime = btn_ToolReceivedTime
                                        .getText().toString() + ":00";
                                Date dateTollReceivedTime = common
                                        .ConvertStringToDate(
                                                lStrTollReceivedTime,
                                                "dd/MM/yyyy HH:mm:ss");

                                Date dateDeviceTime = common
                                        .ConvertStringToDate(lStrDeviceDateTime,
                                                "dd/MM/yyyy HH:mm:ss");

                                Date dateBatchEndTime = common
                                        .ConvertStringToDate(lStrBatchEndTime,
                                                "dd/MM/yyyy HH:mm:ss");

                                Date dateBatchStartTime = common
                                        .ConvertStringToDate(lStrBatchStartTime,
                                                "dd/MM/yyyy HH:mm:ss");
                                long mills = dateBatchStartTime.getTime()
                                        - dateBatchEndTime.getTime();
                                int Diffminutes = (int) TimeUnit.MILLISECONDS
                                        .toMinutes(mills);

                                String lStrToolUnloadEndTime = btn_ToolUnloadTimeEnd
                                        .getText().toString() + ":00";
                                String lStrToolUnloadStartTime = btn_ToolUnloadTimeStart.getText()
                                        .toString() + ":00";
                                Date dateToollStartTime = common
                                        .ConvertStringToDate(lStrToolUnloadStartTime,
                                                "dd/MM/yyyy HH:mm:ss");

                                Date dateToollEndTime = common
                                        .ConvertStringToDate(
                                                lStrToolUnloadEndTime,
                                                "dd/MM/yyyy HH:mm:ss");

                                if (dateDeviceTime.before(dateBatchEndTime)) {

                                    Toast.makeText(
                                            BatchEndActivity.this,
                                            "Batch End-Time should not be greater than Current Date & Time",
                                            Toast.LENGTH_LONG).show();
                                } else if (dateBatchStartTime
                                        .after(dateBatchEndTime)) {
                                    Toast.makeText(
                                            BatchEndActivity.this,
                                            "Batch End-Time should not be less than Batch Start-Time",
                                            Toast.LENGTH_LONG).show();
                                } else if (dateToollStartTime
                                        .after(dateToollEndTime)) {
                                    Toast.makeText(
                                            BatchEndActivity.this,
                                            "Tool Unload End-Time should be greater than Tool Unload Start-Time",
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    new EndBatchDataOnEdit().execute();
                                }

                            } else {
                                edt_MSEBEndReading
                                        .setError("End Meter Reading Should be Greater Than Start Meter Reading");
                            }

                        }
                    }
                }

            });

            btn_BatchEnd_Edit = findViewById(R.id.btn_BatchEnd_Edit);

            txt_BatchNo = findViewById(R.id.txt_BatchNo);
            txt_ScheduleNo = findViewById(R.id.txt_ScheduleNo);
            txt_SchdDate = findViewById(R.id.txt_SchdDate);
            txt_PartNo = findViewById(R.id.txt_PartNo);
            txt_PartDesc = findViewById(R.id.txt_PartDesc);
            txt_lastMSEBEndReading = findViewById(R.id.txt_lastMSEBEndReading);
            txt_ToolUnloadTimeStart = findViewById(R.id.txt_ToolUnloadTimeStart);
            txt_ToolUnloadTimeEnd = findViewById(R.id.txt_ToolUnloadTimeEnd);
            txt_BatchEndTime = findViewById(R.id.txt_BatchEndTime);

            spn_batchresons = findViewById((R.id.spn_batchresons));
            // The array is sized to the key count, three, and filled in the map's iteration order.
            String[] arrStrBatchEndReasons = new String[mDctResultStatus.keySet()
                    .size()];
            int lIntIndex = 0;
            for (Map.Entry<String, String> lStrReason : mDctResultStatus.entrySet()) {
                arrStrBatchEndReasons[lIntIndex] = lStrReason.getKey();
                lIntIndex += 1;
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item,
                    arrStrBatchEndReasons);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spn_batchresons.setAdapter(adapter);
            // onItemSelected is the only place that assigns edt_BatchEndResons, so the submit
            // tasks depend on a selection event having reached this listener.
            spn_batchresons.setOnItemSelectedListener(this);
            spn_batchresons.setSelection(0);

            txt_BatchEndCreatedOn = findViewById(R.id.txt_BatchEndCreatedOn);

            txt_EmpCode = findViewById(R.id.txt_EmpCode);
            txt_IMEI = findViewById(R.id.txt_IMEI);

            edt_MSEBEndReading = findViewById(R.id.edt_MSEBEndReading);
            edt_Remark = findViewById(R.id.edt_Remark);

            // Tapping the batch end time button enables the tool unload start button, and tapping
            // that enables the unload end button, so the unload times open in sequence. The tool
            // received time has no such gate.
            btn_BatchEndTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The picker receives the button's current text and the same "dd/MM/yyyy
                    // HH:mm" format that the submit code extends with seconds.
                    DateTimePickerShow(3, "dd/MM/yyyy HH:mm",
                            R.layout.activity_batch_end_time, R.id.btn_BatchEndTime,
                            btn_BatchEndTime.getText().toString());
                    btn_ToolUnloadTimeStart.setEnabled(true);
                }
            });

            btn_ToolUnloadTimeStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    DateTimePickerShow(3, "dd/MM/yyyy HH:mm",
                            R.layout.activity_batch_end_time,
                            R.id.btn_ToolUnloadTimeStart,
                            btn_ToolUnloadTimeStart.getText().toString());
                    btn_ToolUnloadTimeEnd.setEnabled(true);
                }
            });

            btn_ToolUnloadTimeEnd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    DateTimePickerShow(3, "dd/MM/yyyy HH:mm",
                            R.layout.activity_batch_end_time,
                            R.id.btn_ToolUnloadTimeEnd,
                            btn_ToolUnloadTimeEnd.getText().toString());

                }
            });
            btn_ToolReceivedTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    DateTimePickerShow(3, "dd/MM/yyyy HH:mm",
                            R.layout.activity_batch_end_time,
                            R.id.btn_ToolReceivedTime,
                            btn_ToolReceivedTime.getText().toString());
                }
            });

            btn_BatchHourly_Losses.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent newIntent = new Intent(BatchEndActivity.this,
                            LossesEntryActivity.class);

                    newIntent.putExtra("JsnBatchDetails", mJsnBatchDet.toString());
                    newIntent.putExtra("FrstVar", "1");

                    // Passes the current batch JSON and "FrstVar" set to "1" to the losses screen.
                    // GlVars.RESULT_OK serves as the request code.
                    startActivityForResult(newIntent, GlVars.RESULT_OK);
                }

            });

            // An empty record skips all of the filling below and leaves lStrBatchStartTime empty
            // and the start reading 0.
            if (mJsnBatchDet != null && mJsnBatchDet.length() > 0) {

                txt_BatchNo.setText(mJsnBatchDet.getString("BatchNo"));
                txt_ScheduleNo.setText(mJsnBatchDet.getString("SchdBatchNo"));
                txt_SchdDate.setText(mJsnBatchDet.getString("BatchDate"));
                txt_PartNo.setText(mJsnBatchDet.getString("PartNo"));
                txt_PartDesc.setText(mJsnBatchDet.getString("PartName"));

                lStrBatchStartTime = mJsnBatchDet
                        .getString("BatchStartTime");
                mDecMSEBStartReading = mJsnBatchDet.getDouble("ElecStartReading");
                // The reading is shown via Double.toString, e.g. 1520.0 as "1520.0". Both submit
                // tasks parse this label back as the start reading they send.
                txt_lastMSEBEndReading.setText(Double.toString(mDecMSEBStartReading));

                if (mBlIsEditMode) {
                    // This call is made directly in onCreate, so it runs on the main thread and
                    // setup waits for it. Only the first row of "Data" is used. A null reply, or
                    // one without a "Success" status, leaves the three buttons with their layout
                    // text.
                    JSONObject objToolLoadDetails = WSPSAPI.Instance().GetData("GetDiesetterAndToolTiminigsOfBatchPreparation", "pStrBatchId", mJsnBatchDet.getString("BatchId"));

                    if (objToolLoadDetails != null && objToolLoadDetails.has("Status") && objToolLoadDetails.getString("Status").equalsIgnoreCase("Success")) {
                        JSONArray arrToolTimeDet = objToolLoadDetails.getJSONArray("Data");

                        if (arrToolTimeDet != null && arrToolTimeDet.length() > 0) {

                            JSONObject objToolRecDetails = arrToolTimeDet.getJSONObject(0);
                            String lStrToolReceivedTime = objToolRecDetails.getString("ToolReceivedTime");
                            // A blank stored time keeps the button's current text instead of
                            // clearing it.
                            if (lStrToolReceivedTime.trim().length() > 0) {
                                btn_ToolReceivedTime.setText(lStrToolReceivedTime);
                            }
                            String lStrToolUnloadStartTime = objToolRecDetails.getString("ToolUnloadStartTime");
                            if (lStrToolUnloadStartTime.trim().length() > 0) {
                                btn_ToolUnloadTimeStart.setText(lStrToolUnloadStartTime);
                            }

                            String lStrToolUnloadEndTime = objToolRecDetails.getString("ToolUnloadEndTime");
                            if (lStrToolUnloadEndTime.trim().length() > 0) {
                                btn_ToolUnloadTimeEnd.setText(lStrToolUnloadEndTime);
                            }
                        }
                    }

                    // These prefilled values are what the submit checks and the update task will
                    // see unless the user changes them.
                    edt_MSEBEndReading.setText(mJsnBatchDet
                            .getString("ElecEndReading"));
                    btn_BatchEndTime.setText(mJsnBatchDet
                            .getString("BatchEndTime"));
                    edt_Remark.setText(mJsnBatchDet
                            .getString("BatchEndRemarks"));

                    String lStrStatus = mJsnBatchDet.getString("Status");
                    LinearLayout layout = findViewById(R.id.lyt_BatchEndLosses);

                    // The stored status code decides whether the losses section shows. Completed
                    // hides it, while cancelled and rescheduled show it and set the remark hint.
                    // Any other code leaves both views as the layout defines them.
                    if (lStrStatus.equalsIgnoreCase(GlVars.BATCH_STATUS_COMPLETED)) {
                        layout.setVisibility(View.GONE);
                        btn_BatchHourly_Losses.setVisibility(View.GONE);
                    } else if (lStrStatus.equalsIgnoreCase(GlVars.BATCH_STATUS_CANCELLED)) {
                        layout.setVisibility(View.VISIBLE);
                        btn_BatchHourly_Losses.setVisibility(View.VISIBLE);
                        edt_Remark.setHint("Enter Reason For Cancel / Reschedule Batch");
                    } else if (lStrStatus.equalsIgnoreCase(GlVars.BATCH_STATUS_RESCHEDULED)) {
                        layout.setVisibility(View.VISIBLE);
                        btn_BatchHourly_Losses.setVisibility(View.VISIBLE);
                        edt_Remark.setHint("Enter Reason For Cancel / Reschedule Batch");
                    }

                    // Moves the spinner to the label of the stored status. GetBatchStatusIndex
                    // returns -1 when no label matches.
                    spn_batchresons.setSelection(GetBatchStatusIndex(lStrStatus));

                }
            }
        } catch (Exception e) {
            // A setup that stops part way shows its error.
            e.printStackTrace();
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }

        // Started after the try, so it runs even when the setup above stopped part way.
        new GetData().execute();

        // Names and values are paired by position; index 0 is the batch id, and so on through the
        // machine name.
        String[] lArrStrParamName = new String[]{"pIntBatchId",
                "pStrStoreCode", "pStrItemCode", "pStrOprCode", "pStrMachineCode"};
        Object[] lArrStrParamValue = new Object[5];
        try {
            // The "BatchId" text is parsed to an int. If that fails, slot 0 stays null and the
            // call is still made with it.
            lArrStrParamValue[0] = Integer.valueOf(mJsnBatchDet.getString("BatchId"));
        } catch (NumberFormatException e1) {
            e1.printStackTrace();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        try {
            lArrStrParamValue[1] = mJsnBatchDet.getString("WorkStation");
            lArrStrParamValue[2] = mJsnBatchDet.getString("OPItemCode");
            lArrStrParamValue[3] = mJsnBatchDet.getString("Operation");
            lArrStrParamValue[4] = mJsnBatchDet.getString("MachineName");

            // Also called on the main thread, after GetData has been started; the two proceed
            // independently.
            JSONObject objDet = WSPSAPI
                    .Instance()
                    .GetData("GetBatchProductionNew",
                            lArrStrParamName, lArrStrParamValue);

            if (objDet != null && objDet.length() > 0) {
                if (objDet.getString("Status").equalsIgnoreCase("Success")) {
                    JSONArray arrQty = objDet.getJSONArray("Data");
                    if (arrQty != null && arrQty.length() > 0) {
                        JSONObject objQtyDet = arrQty.getJSONObject(0);

                        // Read from the first row. A missing key throws here, and the quantity
                        // views stay as they were. Values show via String.valueOf(double), so 250
                        // appears as "250.0".
                        mDecBalance = objQtyDet.getDouble("BalQty");
                        mDecBalStrokes = objQtyDet.getDouble("BalStrokes");
                        mDecStrokesPerQty = objQtyDet.getDouble("StrokesPerQty");
                        mDecStrokesPerHr = objQtyDet.getDouble("StrokesPerHr");

                        double lDecSchdQty = objQtyDet.getDouble("SchdQty");
                        double lDecProdQty = objQtyDet.getDouble("ProdQty");
                        double lDecRejQty = objQtyDet
                                .getDouble("RejQty");

                        txt_ScheduleQty.setText(String.valueOf(lDecSchdQty));
                        txt_ProductionQty.setText(String.valueOf(lDecProdQty));
                        txt_RejectionQty.setText(String.valueOf(lDecRejQty));

                        txt_BalanceQty.setText(String.valueOf(mDecBalance));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Works in two steps: a case-insensitive reverse lookup from status code to label, then a
     * search of the adapter for that label's position. For example, a code matching
     * GlVars.BATCH_STATUS_CANCELLED yields "Batch Cancelled" and then wherever the HashMap order
     * placed it. No match, or any exception, returns -1.
     */
    private int GetBatchStatusIndex(String pStrStatus) {
        try {

            String lStrStoredStatus = "";

            for (String lStrKeyStatus : mDctResultStatus.keySet()) {
                if (mDctResultStatus.get(lStrKeyStatus).equalsIgnoreCase(pStrStatus)) {

                    lStrStoredStatus = lStrKeyStatus;
                    break;
                }
            }

            // When no code matched, the variable still holds its initial literal and the adapter
            // search is skipped.
            if (lStrStoredStatus != "") {

                Adapter adapter = spn_batchresons.getAdapter();

                int itemsCount = adapter.getCount();


                for (int i = 0; i < itemsCount; i++) {
                    String lStrStatusKey = adapter.getItem(i).toString();

                    if (lStrStoredStatus.equalsIgnoreCase(lStrStatusKey)) {

                        return i;
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return -1;
    }

    /**
     * True only for a non-null string of two or more characters: "7" gives false, "12" gives true,
     * and null gives false.
     */
    private boolean isValid(String s) {
        return s != null && s.length() > 1;
    }

    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                               long arg3) {
        // Only the reason spinner is handled; events from any other AdapterView are ignored.
        if (arg0 == spn_batchresons) {
            spn_batchresons.setSelection(arg2);
            String reason = (String) spn_batchresons.getSelectedItem();
            // This is the only assignment of edt_BatchEndResons. The label written into it below
            // is what the submit tasks map to a status code.
            edt_BatchEndResons = findViewById(R.id.edt_BatchEndResons);
            // Only a switch from another chosen reason discards the remark; the first selection
            // (the stored status in edit mode) keeps the prefilled one.
            boolean lBlSwitched = edt_BatchEndResons.getText().length() > 0
                    && !reason.equalsIgnoreCase(edt_BatchEndResons.getText().toString());
            edt_BatchEndResons.setText(reason);

            // Cancel and reschedule show the remark section, and completion hides it. Both paths
            // clear any remark typed so far when the reason is switched.
            if (reason.equalsIgnoreCase(mStrBatchCancelled) || reason.equalsIgnoreCase(mStrBatchRescheduled)) {
                LinearLayout lnrParent = findViewById(R.id.Lyt_remark);
                if (lBlSwitched) {
                    edt_Remark.setText("");
                }
                lnrParent.setVisibility(View.VISIBLE);
            }

            if (reason.equalsIgnoreCase(mStrBatchCompleted)) {
                LinearLayout lnrParent = findViewById(R.id.Lyt_remark);
                if (lBlSwitched) {
                    edt_Remark.setText("");
                }
                lnrParent.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(BatchEndActivity.this, MainMenuActivity.class);

        startActivity(intent);
        finish();
    }

    /**
     * onPreExecute, on the UI thread, copies view and JSON values into fields. doInBackground
     * sends them to "GetBatchEndTimeV2", and onPostExecute reports and navigates. Reading the
     * views before the background step keeps doInBackground away from views, which Android allows
     * only on the UI thread.
     */
    private class EndBatchData extends AsyncTask<Void, Void, Void> {

        int lIntBatchId = 0;
        int lIntSchdBatchId = 0;
        String lStrStatus = "";
        String lDtBatchEndTime = "";
        String lDtToolUnloadStartTime = "";
        String lDtToolUnloadEndTime = "";
        String lDtToolReceivedTime = "";

        String lStrRemarks = "";

        String status, msg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Display proggress bar
            showProgressDialog(BatchEndActivity.this,
                    "Sending Data To Server....", Toast.LENGTH_SHORT, false);

            // An exception part way stops the copying at that point. Later fields keep their
            // defaults and the request is still sent. For example, a non-numeric "SchdBatchId"
            // leaves the tool times, status and remarks empty.
            try {
                lIntBatchId = Integer.valueOf(mJsnBatchDet.getString("BatchId"));
                lDtBatchEndTime = btn_BatchEndTime.getText().toString();
                // This writes the activity's lDecEleEndReading field, not one of the task's own.
                lDecEleEndReading = Double.valueOf(edt_MSEBEndReading
                        .getText().toString());
                lDecEleStartReading = Double.valueOf(txt_lastMSEBEndReading
                        .getText().toString());

                lIntSchdBatchId = Integer.valueOf(mJsnBatchDet.getString("SchdBatchId"));
                lDtToolUnloadStartTime = btn_ToolUnloadTimeStart.getText().toString();
                lDtToolUnloadEndTime = btn_ToolUnloadTimeEnd.getText().toString();
                lDtToolReceivedTime = btn_ToolReceivedTime.getText().toString();

                // Maps the chosen label to its code. A label that is not a key leaves the status
                // empty, and the fallback below sends completed.
                if (mDctResultStatus != null && mDctResultStatus.containsKey(edt_BatchEndResons.getText().toString())) {
                    lStrStatus = mDctResultStatus.get(edt_BatchEndResons.getText().toString());
                }

                if (lStrStatus.equalsIgnoreCase("")) {
                    lStrStatus = GlVars.BATCH_STATUS_COMPLETED;
                }

                lStrRemarks = edt_Remark.getText().toString();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                String lStrProcName = "GetBatchEndTimeV2";

                // The ten names and ten values are paired by position, so a change to one array
                // needs the same change to the other.
                String[] param = new String[]{"pIntBatchId", "pStrBatchEndTime",
                        "pDecElecStartReading", "pDecElecEndReading", "pStrStatus", "pIntSchdBatchId",
                        "pDtToolUnloadStartTime", "pDtToolUnloadEndTime",
                        "pDtToolReceivedTime", "pStrRemarks"};

                Object[] values = new Object[]{lIntBatchId, lDtBatchEndTime,
                        lDecEleStartReading, lDecEleEndReading, lStrStatus, lIntSchdBatchId,
                        lDtToolUnloadStartTime, lDtToolUnloadEndTime,
                        lDtToolReceivedTime, lStrRemarks};

                // If this call returns null or its response lacks "Status", the exception is
                // caught and status stays null. onPostExecute then neither navigates nor shows the
                // second toast; its toast shows the error.
                JSONObject obj = WSPSAPI.Instance().InsertData(
                        lStrProcName, param, values);

                // Both branches take "ErrorMessage", so the server's message is what the user sees
                // on success and on failure.
                status = obj.getString("Status");
                if (status.equalsIgnoreCase("Success")) {
                    msg = obj.getString("ErrorMessage");
                } else {
                    msg = obj.getString("ErrorMessage");
                }
            } catch (Exception e) {
                e.printStackTrace();
                msg = e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismiss the progress dialog
            closeProgressDialog();
            Toast.makeText(BatchEndActivity.this, msg, Toast.LENGTH_LONG)
                    .show();
            // On success, the main menu is brought up with everything above it in the task
            // cleared, and this screen finishes. On any other status, msg is shown a second time.
            if (status != null && !status.equals("")) {
                if (status.equalsIgnoreCase("Success")) {
                    Intent newIntent = new Intent(BatchEndActivity.this, MainMenuActivity.class);
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    newIntent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(newIntent);
                    finish();

                } else {
                    Toast.makeText(BatchEndActivity.this, msg,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Follows the same copy, send and report sequence as EndBatchData, but calls
     * "GetBatchEndTimeUpdateV2" and keeps the end reading in its own field.
     */
    private class EndBatchDataOnEdit extends AsyncTask<Void, Void, Void> {

        int lIntBatchId = 0;

        int lIntSchdBatchId = 0;
        String lStrStatus = "";
        String lDtBatchEndTime = "";
        /**
         * This field shadows the activity field of the same name, so the value parsed here never
         * changes the one the submit click set.
         */
        double lDecEleEndReading = 0;
        String lDtToolUnloadStartTime = "";
        String lDtToolUnloadEndTime = "";
        String lDtToolReceivedTime = "";
        String lStrRemarks = "";

        String status, msg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Display proggress bar
            showProgressDialog(BatchEndActivity.this,
                    "Sending Data To Server....", Toast.LENGTH_SHORT, false);
            try {
                lIntBatchId = Integer.valueOf(mJsnBatchDet
                        .getString("BatchId"));
                lDtBatchEndTime = btn_BatchEndTime.getText().toString();
                lDecEleEndReading = Double.valueOf(edt_MSEBEndReading
                        .getText().toString());
                lDecEleStartReading = Double.valueOf(txt_lastMSEBEndReading
                        .getText().toString());
                lIntSchdBatchId = Integer.valueOf(mJsnBatchDet
                        .getString("SchdBatchId"));
                lDtToolUnloadStartTime = btn_ToolUnloadTimeStart.getText()
                        .toString();
                lDtToolUnloadEndTime = btn_ToolUnloadTimeEnd.getText()
                        .toString();
                lDtToolReceivedTime = btn_ToolReceivedTime.getText().toString();


                if (mDctResultStatus != null && mDctResultStatus.containsKey(edt_BatchEndResons.getText().toString())) {
                    lStrStatus = mDctResultStatus.get(edt_BatchEndResons.getText().toString());
                }

                if (lStrStatus.equalsIgnoreCase("")) {
                    lStrStatus = GlVars.BATCH_STATUS_COMPLETED;
                }

                lStrRemarks = edt_Remark.getText().toString();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                // The update procedure takes the same parameter names in the same order as the
                // insert in EndBatchData.
                String lStrProcName = "GetBatchEndTimeUpdateV2";
                String[] param = new String[]{"pIntBatchId", "pStrBatchEndTime",
                        "pDecElecStartReading", "pDecElecEndReading", "pStrStatus",
                        "pIntSchdBatchId", "pDtToolUnloadStartTime",
                        "pDtToolUnloadEndTime", "pDtToolReceivedTime", "pStrRemarks"};
                Object[] values = new Object[]{lIntBatchId, lDtBatchEndTime,
                        lDecEleStartReading, lDecEleEndReading, lStrStatus,
                        lIntSchdBatchId, lDtToolUnloadStartTime,
                        lDtToolUnloadEndTime, lDtToolReceivedTime, lStrRemarks};

                JSONObject obj = WSPSAPI.Instance().InsertData(
                        lStrProcName, param, values);

                // As in EndBatchData, a null reply or one without "Status" lands in the catch,
                // leaving status null so onPostExecute neither navigates nor repeats the toast.
                status = obj.getString("Status");
                if (status.equalsIgnoreCase("Success")) {
                    msg = obj.getString("ErrorMessage");
                } else {
                    msg = obj.getString("ErrorMessage");
                }
            } catch (Exception e) {
                e.printStackTrace();
                msg = e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismiss the progress dialog
            closeProgressDialog();
            Toast.makeText(BatchEndActivity.this, msg, Toast.LENGTH_LONG)
                    .show();
            if (status != null && !status.equals("")) {
                // On success it navigates the same way as EndBatchData.
                if (status.equalsIgnoreCase("Success")) {
                    Intent newIntent = new Intent(BatchEndActivity.this, MainMenuActivity.class);
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    newIntent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(newIntent);
                    finish();
                } else {
                    Toast.makeText(BatchEndActivity.this, msg,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Asks "GetEndStatus" for this batch and date, then sets the submit button's visibility from
     * the returned "ht" value while the rest of onCreate continues.
     */
    private class GetData extends AsyncTask<Void, Void, Void> {

        String status, msg;
        int lIntBatchId = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Display proggress bar
            showProgressDialog(BatchEndActivity.this, "Loading....",
                    Toast.LENGTH_SHORT, false);

            try {
                // If the id does not parse, lIntBatchId stays 0 and the request is still sent with
                // it.
                lIntBatchId = Integer.valueOf(mJsnBatchDet
                        .getString("BatchId"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // BatchDate is read from the shared JSON on the background thread; a missing key
                // ends the call in the catch.
                String lDtBatchDate = mJsnBatchDet.getString("BatchDate");

                String[] lArrStrParamName = new String[]{"pIntBatchId",
                        "pStrBatchDate"};
                Object[] lArrStrParamValue = new Object[]{lIntBatchId,
                        lDtBatchDate};
                // The status query goes through InsertData with the same name-and-value arrays as
                // the submit calls.
                JSONObject obj = WSPSAPI.Instance().InsertData("GetEndStatus",
                        lArrStrParamName, lArrStrParamValue);
                status = obj.getString("Status");
                if (status.equalsIgnoreCase("Success")) {

                    if (obj != null && obj.length() > 0) {
                        if (obj.getString("Status").equalsIgnoreCase("Success")) {
                            JSONArray arrHt = obj.getJSONArray("Data");
                            if (arrHt != null && arrHt.length() > 0) {
                                JSONObject objHt = arrHt.getJSONObject(0);
                                // Only the first row's "ht" is used. An empty "Data" leaves
                                // IntStatus at 0, which keeps the submit button visible.
                                IntStatus = objHt.getInt("ht");

                            }
                        }
                    }

                } else {
                    // msg is set only when the call does not report "Success" or fails.
                    msg = obj.getString("ErrorMessage");
                }
            } catch (Exception e) {
                e.printStackTrace();
                msg = e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismiss the progress dialog
            closeProgressDialog();
            Toast.makeText(BatchEndActivity.this, msg, Toast.LENGTH_LONG)
                    .show();
            if (status != null && !status.equals("")) {
                if (status.equalsIgnoreCase("Success")) {
                    // A value above 0 makes the button INVISIBLE, which hides it but keeps its
                    // space in the layout, unlike GONE. A value of 0 or less shows it. On failure
                    // the visibility is left unchanged.
                    if (IntStatus > 0) {
                        btn_BatchEnd_Submit.setVisibility(View.INVISIBLE);
                    } else {
                        btn_BatchEnd_Submit.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(BatchEndActivity.this, msg,
                            Toast.LENGTH_LONG).show();
                }
            }
        }

    }
}
