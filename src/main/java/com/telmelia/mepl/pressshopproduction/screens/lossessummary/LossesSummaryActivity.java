/*
 * Shows the loss entries recorded for one production batch. onCreate parses the batch JSON passed
 * in the launching intent under JsnBatchDetails, fills the batch, schedule and part number headers
 * from it, and then starts GetBatchLossesSummary. That task asks the GetBatchLossesSummary service
 * for the losses of the batch's BatchId on a background thread. Back on the UI thread, it inflates
 * one row per entry into lyt_frst or shows the server's error message. Pressing back opens the
 * main menu and finishes this screen.
 */
package com.telmelia.mepl.pressshopproduction.screens.lossessummary;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telmelia.mepl.pressshopproduction.Apis.WSPSAPI;
import com.telmelia.mepl.pressshopproduction.Commons.Commons;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.CustomText;
import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.screens.dashboard.DashBoardActivity;
import com.telmelia.mepl.pressshopproduction.screens.mainmenu.MainMenuActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LossesSummaryActivity extends DashBoardActivity
{
    /**
     * Parsed from the intent in onCreate and read again by the background task for BatchId, so it
     * has to be set before the task starts.
     */
    private JSONObject mJsnBatchDet;
    private CustomText txt_BatchNo;
    private CustomText txt_ScheduleNo;
    private CustomText txt_PartNo;
    private LayoutInflater layoutInflater;
    private LinearLayout lyt_frst;
    private Commons common;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_losses__summary);
        setHeader("Losses Summary",true,true);
        Intent intent = getIntent();
        try {
            // If the extra is not valid JSON, or any header key below is missing, the
            // JSONException is caught at the end of this method and the losses are never fetched.
            mJsnBatchDet = new JSONObject(intent.getStringExtra("JsnBatchDetails"));

            common = new Commons(this);
            layoutInflater = getLayoutInflater();
            lyt_frst = findViewById(R.id.lyt_frst);
            txt_BatchNo = findViewById(R.id.txt_BatchNo);
            txt_ScheduleNo = findViewById(R.id.txt_ScheduleNo);
            txt_PartNo = findViewById(R.id.txt_PartNo);

            if(mJsnBatchDet != null){
                txt_BatchNo.setText(mJsnBatchDet.getString("BatchNo"));
            }
            txt_ScheduleNo.setText(mJsnBatchDet.getString("SchdBatchNo"));
            txt_PartNo.setText(mJsnBatchDet.getString("PartNo"));
            int lintBatchId = mJsnBatchDet.getInt("BatchId");

            // Reached only when every header field parsed without error.
            new GetBatchLossesSummary().execute();
        }
        catch(JSONException e){
            e.printStackTrace();
        }
    }
    /**
     * Fetches the loss rows off the UI thread and renders them in onPostExecute. It holds the
     * outcome in status, msg and jsonLossesInfo in between.
     */
    private class GetBatchLossesSummary extends AsyncTask<Void, Void, Void>
    {
        /**
         * Set only when the reply's Status is Success and stays null otherwise.
         */
        JSONArray jsonLossesInfo;
        String status;String msg;
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Opened here and closed at the start of onPostExecute, whatever the outcome.
            showProgressDialog(LossesSummaryActivity.this, "Loading....", 0, false);

        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                int lintBatchId = mJsnBatchDet.getInt("BatchId");
                // The batch id is sent as the single parameter pIntBatchId. The reply is read for
                // Status and then either Data or ErrorMessage.
                JSONObject pjObject = WSPSAPI.Instance().GetData("GetBatchLossesSummary", "pIntBatchId", lintBatchId);

                // If the call or the Status read throws, the catch marks it a failure with the
                // exception's text, which onPostExecute shows as a toast.
                status=pjObject.getString("Status");
                if(status.equalsIgnoreCase("Success"))
                {

                    jsonLossesInfo=pjObject.getJSONArray("Data");
                }
                else
                {
                    msg=pjObject.getString("ErrorMessage");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                status = "Failure";
                msg = e.toString();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Closed first so the dialog goes away on success, on a server error and on an
            // exception.
            closeProgressDialog();

            if(status != null && !status.equals(""))
            {
                if(status.equalsIgnoreCase("Success"))
                {
                    try
                    {
                        // An empty Data array adds no rows and shows no message.
                        if (jsonLossesInfo != null && jsonLossesInfo.length() > 0)
                        {
                            int rows = jsonLossesInfo.length();
                            for (int I = 0; I < rows; I++)
                            {

                                // If getJSONObject or any getString below throws, the loop stops,
                                // and the rows already added stay on screen.
                                JSONObject JsnDetails=jsonLossesInfo.getJSONObject(I);
                                // one row view per loss entry
                                View child = layoutInflater.inflate(R.layout.test, null);

                                // Each row id is paired with the loss field written to it below.
                                // For example, txt_estmtdperiod receives LossReason and
                                // txt_schduledqty receives LossMin.
                                CustomText txt_LossReason=child.findViewById(R.id.txt_estmtdperiod);
                                CustomText txt_ToTime=child.findViewById(R.id.txt_balance);
                                CustomText txt_FromTime=child.findViewById(R.id.txt_prdfar);
                                CustomText txt_LossMin=child.findViewById(R.id.txt_schduledqty);
                                CustomText txt_Remarks=child.findViewById(R.id.txt_estcompletion);


                                txt_LossReason.setText(JsnDetails.getString("LossReason"));
                                txt_ToTime.setText(JsnDetails.getString("ToTime"));
                                txt_FromTime.setText(JsnDetails.getString("FromTime"));
                                txt_LossMin.setText(JsnDetails.getString("LossMin"));
                                txt_Remarks.setText(JsnDetails.getString("Remarks"));

                                lyt_frst.addView(child);
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                }
                else
                {
                    // On a non-Success status the server's ErrorMessage is shown. If reading it
                    // threw, the exception's text is shown.
                    Toast.makeText(LossesSummaryActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Replaces the default back behaviour: it always opens the main menu as a new activity and
        // finishes this screen.
        Intent intent =new Intent(LossesSummaryActivity.this,MainMenuActivity.class);
        startActivity(intent);
        LossesSummaryActivity.this.finish();
    }
}
