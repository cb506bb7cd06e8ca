/*
 * Shows one batch's details, taken from a JSON string in the launching intent, lets the user pick
 * a batch start time, and sends it to the server as a running batch. The submit handler checks the
 * picked time against the device clock and the batch's preparation end time. It then runs one of
 * two background tasks: a new-entry call, or an update call when the intent asked for edit mode.
 * Both tasks read the batch ids from the same JSON and the time from the start-time button's text,
 * so that text doubles as the form's value. On success, and on back, the screen opens the main
 * menu and finishes itself.
 */
package com.telmelia.mepl.pressshopproduction.screens.batchstart;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.telmelia.mepl.pressshopproduction.Apis.WSPSAPI;
import com.telmelia.mepl.pressshopproduction.Commons.Commons;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.CustomButton;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.GlVars;
import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.screens.dashboard.DashBoardActivity;
import com.telmelia.mepl.pressshopproduction.screens.mainmenu.MainMenuActivity;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BatchStartActivity extends DashBoardActivity {
    int pressed = 0;
    private TextView txt_CreatedOn, txt_BatchNo, txt_ScheduleNo, txt_SchdDate, txt_PartNo, txt_PartDesc, txt_Operation, txt_prep_complete;
    private CustomButton btn_BatchStartTime, btn_BatchStart_Submit, btn_BatchStart_Edit;
    /**
     * Batch details parsed from the "JsnBatchDetails" intent extra. The background tasks read
     * BatchId and SchdBatchId from it, and the submit checks read PrepEndTime.
     */
    private JSONObject mJsnBatchDet;
    /**
     * Set only from the "InEditMode" extra. It picks the title suffix, whether the start time is
     * prefilled, and which background task submit runs.
     */
    private boolean mBlIsEditMode = false;
    private Commons common;
    /**
     * Start time stored in the batch JSON, used only to decide whether edit mode prefills the
     * button. It stays null when the key is missing, because getString throws before the
     * assignment.
     */
    String lStrBatchStartTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before content is set, so this call
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_batch_start);

        common = new Commons(this);
        txt_CreatedOn = findViewById(R.id.txt_CreatedOn);
        txt_BatchNo = findViewById(R.id.txt_BatchNo);
        txt_ScheduleNo = findViewById(R.id.txt_ScheduleNo);
        txt_SchdDate = findViewById(R.id.txt_SchdDate);
        txt_PartNo = findViewById(R.id.txt_PartNo);
        txt_PartDesc = findViewById(R.id.txt_PartDesc);
        txt_Operation = findViewById(R.id.txt_Operation);
        txt_prep_complete = findViewById(R.id.txt_prep_complete);

        btn_BatchStartTime = findViewById(R.id.btn_BatchStartTime);
        btn_BatchStart_Submit = findViewById(R.id.btn_BatchStart_Submit);
        btn_BatchStart_Edit = findViewById(R.id.btn_BatchStart_Edit);

        try {
            Intent lIntent = getIntent();
            // If the extra is missing or is not valid JSON, the catch below swallows the error and
            // the text views keep their layout text.
            mJsnBatchDet = new JSONObject(lIntent.getStringExtra("JsnBatchDetails"));
            if (lIntent.hasExtra("InEditMode"))
                mBlIsEditMode = lIntent.getBooleanExtra("InEditMode", false);

            String lStrTitle = getString(R.string.title_activity_batch_start);
            setHeader(mBlIsEditMode ? (lStrTitle + " (Edit)") : lStrTitle, true, true);

            // An empty object leaves the views as laid out. The getString below then throws, which
            // ends this try block.
            if (mJsnBatchDet != null && mJsnBatchDet.length() > 0) {
                txt_BatchNo.setText(mJsnBatchDet.getString("BatchNo"));
                txt_ScheduleNo.setText(mJsnBatchDet.getString("SchdBatchNo"));
                txt_SchdDate.setText(mJsnBatchDet.getString("BatchDate"));
                txt_PartNo.setText(mJsnBatchDet.getString("PartNo"));
                txt_PartDesc.setText(mJsnBatchDet.getString("PartName"));
                txt_Operation.setText(mJsnBatchDet.getString("Operation"));
                txt_prep_complete.setText(mJsnBatchDet.getString("PrepEndTime"));
            }

            // getString throws JSONException on a missing key, which leaves the field null and
            // skips the edit-mode prefill.
            lStrBatchStartTime = mJsnBatchDet.getString("BatchStartTime");
        } catch (Exception ex) {ex.printStackTrace();}

        try {
            // In edit mode the button shows the stored start time. In new mode it keeps its layout
            // text until the picker changes it.
            if (mBlIsEditMode &&
                    lStrBatchStartTime != null)
                btn_BatchStartTime.setText(mJsnBatchDet.getString("BatchStartTime"));

            DateFormat dateFormat = DateFormat.getDateTimeInstance();
            Date date = new Date();
            // Created-on is set once at creation to the device's current date and time, in the
            // default locale's date-time format.
            String lStrCreatedOn = dateFormat.format(date);
            txt_CreatedOn.setText(lStrCreatedOn);
            btn_BatchStartTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 3 = date and time picker mode
                    DateTimePickerShow(3, "dd/MM/yyyy HH:mm", R.layout.activity_batch_start, R.id.btn_BatchStartTime, btn_BatchStartTime.getText().toString());
                }
            });

            btn_BatchStart_Submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The time checks and the request run only when CheckMandatory passes;
                    // otherwise the click does nothing here.
                    if (CheckMandatory(R.layout.activity_batch_start, 0)) {
                        //        1st Validation = Current Date Time always must be greater than Batch Start Time
                        //        2nd Validation = Batch Item Preparation Completion Time always must be less than Batch Start Time
                        String lStrCurrTime = common.GetDeviceDateTimeString();
                        Date dCurrDate = common.ConvertStringToDate(lStrCurrTime , "dd/MM/yyyy HH:mm:ss");

                        // The picker is opened with a minute-only pattern, so ":00" is appended to
                        // fit the seconds pattern: "14:30" becomes "14:30:00".
                        String lStrStartTime = btn_BatchStartTime.getText().toString()+":00";
                        Date dStartTime = common.ConvertStringToDate(lStrStartTime , "dd/MM/yyyy HH:mm:ss");

                        // New-entry path, which ends in StartBatchData and the new-entry service
                        // operation.
                        if (!mBlIsEditMode) {
                            String lStrPrepTime = "";
                            Date dPrepTime = null;
                            try {
                                // A missing PrepEndTime key lands in the catch and leaves
                                // dPrepTime null.
                                lStrPrepTime = mJsnBatchDet.getString("PrepEndTime");
                                dPrepTime = common.ConvertStringToDate(lStrPrepTime , "dd/MM/yyyy HH:mm:ss");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }



                            // The start time must lie between prep completion and now. The checks
                            // use strict before/after, so a start equal to either bound passes. A
                            // batch without a prep completion time is checked against now only.
                            if (dCurrDate.before(dStartTime) )
                                Toast.makeText(BatchStartActivity.this, "Batch Start-Time should not be greater than Current Date & Time", Toast.LENGTH_LONG).show();
                            else if (dPrepTime != null && dPrepTime.after(dStartTime) )
                                Toast.makeText(BatchStartActivity.this, "Batch Start-Time should not be less than Batch Preparation Complete-Time", Toast.LENGTH_LONG).show();
                            else
                                new StartBatchData().execute();
                        } else {
                            // Edit path: the same two checks as the new-entry path, with a shorter
                            // first message. Passing them runs the update task instead.
                            String lStrPrepTime = "";
                            Date dPrepTime = null;
                            try {
                                lStrPrepTime = mJsnBatchDet.getString("PrepEndTime");
                                dPrepTime = common.ConvertStringToDate(lStrPrepTime , "dd/MM/yyyy HH:mm:ss");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (dCurrDate.before(dStartTime) )
                                Toast.makeText(BatchStartActivity.this, "Batch Start-Time should not be greater than Current Time", Toast.LENGTH_LONG).show();
                            else if (dPrepTime != null && dPrepTime.after(dStartTime) )
                                Toast.makeText(BatchStartActivity.this, "Batch Start-Time should not be less than Batch Preparation Complete-Time", Toast.LENGTH_LONG).show();
                            else
                                new StartBatchDataOnEdit().execute();
                        }
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        // Back always returns to the main menu and finishes this screen, rather than popping back
        // to whatever opened it.
        Intent intent = new Intent(this,MainMenuActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Submits a new batch start. Its fields are filled on the UI thread in onPreExecute and read
     * on the worker thread in doInBackground, and AsyncTask runs those two in that order. Its
     * lStrBatchStartTime hides the activity field of the same name.
     */
    private class StartBatchData extends AsyncTask<Void, Void, Void> {
        /**
         * status stays null if the request throws before Status is read. msg holds the server's
         * ErrorMessage or, after an exception, the exception text.
         */
        String status,msg,lStrStatus ="",lStrBatchStartTime="";
        int lIntBatchId = 0,lIntSchdBatchId=0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(BatchStartActivity.this,"Sending Data To Server....",0,false);
            try {
                // The ids arrive as JSON strings and are parsed to int. If either is missing or
                // not numeric, the catch skips the remaining assignments, and the request goes out
                // with the defaults 0 and "".
                lIntBatchId = Integer.valueOf(mJsnBatchDet.getString("BatchId"));
                lIntSchdBatchId = Integer.valueOf(mJsnBatchDet.getString("SchdBatchId"));
                // The time is read straight from the button, without the ":00" added for
                // validation, so the server receives the minute-only form.
                lStrBatchStartTime = btn_BatchStartTime.getText().toString();

                lStrStatus = GlVars.BATCH_STATUS_RUNNING;
            }catch (Exception ex){ex.printStackTrace();}
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Each key sits at the same index as its value in the array below, so both arrays
                // must keep the same order and length.
                String[] lStrResultKey = {"pIntBatchId","pDtmBatchStartTime","pStrStatus","pIntSchdBatchId"};
                Object[] lObjResultValue = {lIntBatchId,lStrBatchStartTime,lStrStatus,lIntSchdBatchId};

                // The operation name selects the new-entry call; the edit task differs only in
                // this name.
                JSONObject lJsonRequestSubmition = WSPSAPI.Instance().InsertData("BatchDataStartBatchNewEntry", lStrResultKey, lObjResultValue);

                // Both branches keep ErrorMessage, so the toast shows the server's text on success
                // as well as on failure. If ErrorMessage is missing, msg becomes the exception
                // text while status keeps the value already read.
                status = lJsonRequestSubmition.getString("Status");
                if (status.equalsIgnoreCase("Success")) {
                    msg = lJsonRequestSubmition.getString("ErrorMessage");
                } else {
                    msg = lJsonRequestSubmition.getString("ErrorMessage");
                }
            } catch (Exception e) {
                e.printStackTrace();
                msg = e.toString();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the request. The dialog opened in onPreExecute closes
            // first, whatever the result.
            closeProgressDialog();
            Toast.makeText(BatchStartActivity.this, msg, Toast.LENGTH_LONG).show();
            // status stays null when the request or the parse threw. In that case the toast shows
            // the error, nothing navigates and the screen stays open.
            if (status != null && !status.equals("")) {

                // Only a case-insensitive "Success" navigates away. Any other non-empty status
                // keeps the user on this screen to submit again.
                if (status.equalsIgnoreCase("Success")) {
                    Intent intent = new Intent(BatchStartActivity.this,MainMenuActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(BatchStartActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Same flow as StartBatchData but for a batch already started, and reached only in edit mode.
     */
    private class StartBatchDataOnEdit extends AsyncTask<Void, Void, Void> {
        String status,msg,lStrStatus ="",lStrBatchStartTime="";
        int lIntBatchId = 0,lIntSchdBatchId=0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(BatchStartActivity.this,"Sending Data To Server....",0,false);
            try {
                lIntBatchId = Integer.valueOf(mJsnBatchDet.getString("BatchId"));
                lIntSchdBatchId = Integer.valueOf(mJsnBatchDet.getString("SchdBatchId"));
                lStrBatchStartTime = btn_BatchStartTime.getText().toString();

                lStrStatus = GlVars.BATCH_STATUS_RUNNING;
            }catch (Exception ex){ex.printStackTrace();}
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                String[] lStrResultKey = {"pIntBatchId","pDtmBatchStartTime","pStrStatus","pIntSchdBatchId"};
                Object[] lObjResultValue = {lIntBatchId,lStrBatchStartTime,lStrStatus,lIntSchdBatchId};

                // The only difference from the new-entry task is this operation name.
                JSONObject lJsonRequestSubmition = WSPSAPI.Instance().InsertData("BatchDataStartBatchUpdateEntry", lStrResultKey, lObjResultValue);

                status = lJsonRequestSubmition.getString("Status");
                if (status.equalsIgnoreCase("Success")) {
                    msg = lJsonRequestSubmition.getString("ErrorMessage");
                } else {
                    msg = lJsonRequestSubmition.getString("ErrorMessage");
                }
            } catch (Exception e) {
                e.printStackTrace();
                msg = e.toString();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            closeProgressDialog();
            Toast.makeText(BatchStartActivity.this, msg, Toast.LENGTH_LONG).show();
            // Same outcome handling as the new-entry task: a null status stays on screen, and
            // "Success" goes to the main menu.
            if (status != null && !status.equals("")) {

                if (status.equalsIgnoreCase("Success")) {
                    Intent intent = new Intent(BatchStartActivity.this,MainMenuActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(BatchStartActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


}
