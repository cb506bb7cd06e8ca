/*
 * Shows batches grouped by machine, picked by which screen opened this list and whether edit mode
 * is on, and hands the tapped batch back to that screen. onCreate reads the "LaunchActivity" and
 * "InEditMode" extras, sets the header title from them, wires the list listeners and then starts
 * GetBatchesList. That task calls WSPSAPI GetData off the main thread with a method name and
 * filters chosen from the same two values, and keeps the "Data" array in mJsnArrBatches.
 * onPostExecute groups that array into header, workstation, title, status and detail maps for
 * ExpandableListViewAdapter. onChildClick finds a row's JSON by the "machine#position" key that
 * onPostExecute builds, so the two places must build that key the same way.
 */
package com.telmelia.mepl.pressshopproduction.screens.batchlist;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Toast;

import com.telmelia.mepl.pressshopproduction.Adapter.ExpandableListViewAdapter;
import com.telmelia.mepl.pressshopproduction.Apis.WSPSAPI;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.GlVars;
import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.screens.batchend.BatchEndActivity;
import com.telmelia.mepl.pressshopproduction.screens.batchhourly.BatchHourlyActivity;
import com.telmelia.mepl.pressshopproduction.screens.batchprepartion.BatchPrepartionActivity;
import com.telmelia.mepl.pressshopproduction.screens.batchprepartionend.BatchPrepartionEndActivity;
import com.telmelia.mepl.pressshopproduction.screens.batchstart.BatchStartActivity;
import com.telmelia.mepl.pressshopproduction.screens.dashboard.DashBoardActivity;
import com.telmelia.mepl.pressshopproduction.screens.losses.LossesEntryActivity;
import com.telmelia.mepl.pressshopproduction.screens.lossessummary.LossesSummaryActivity;
import com.telmelia.mepl.pressshopproduction.screens.mainmenu.MainMenuActivity;
import com.telmelia.mepl.pressshopproduction.screens.rejectionQc.RejectionEntryActivity;
import com.telmelia.mepl.pressshopproduction.screens.rejectionsummary.RejectionSummaryActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BatchListActivity extends DashBoardActivity
{
    /**
     * Simple class name of the screen that opened this list. Every branch compares it, ignoring
     * case, to some class's getSimpleName(). A value that matches none of them gives the "Sub
     * Menu" title, sends no request and opens no screen on a tap.
     */
    private String mStrLaunchActivitiy;
    /**
     * Together with the launch screen, this picks both the header title and the server filter. For
     * most launchers it is also passed on to the screen that opens when a row is tapped.
     */
    private boolean mBlIsEditMode = false;
    private ExpandableListView mLvBatches;
    private ProgressDialog pDialog;
    /**
     * Set in doInBackground only when the response Status is "Success". Otherwise it keeps its old
     * value, which is null on the first run, and onPostExecute reads null as a fetch problem.
     */
    private JSONArray mJsnArrBatches;
    /**
     * Parallel lists: index i of mLstWorkStations holds the WorkStation of the first row seen for
     * the machine at index i of mLstHeaderList. The adapter gets both lists in that order.
     */
    private ArrayList<String> mLstHeaderList, mLstWorkStations;
    /**
     * Both maps are keyed by machine name and fill their lists in the same row order. A child's
     * title and its status therefore share one index.
     */
    private HashMap<String, List<String>> mDctChildList, mDctBatchStatuses;
    /**
     * Keyed by machine name, "#" and the child's position under that machine.
     */
    private HashMap<String, JSONObject> mDctBatchDetails;
    View convertView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Requested before setContentView below, because a window feature has to be requested
        // before content is added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_batch_list_);
        Intent intent = getIntent();
        // The caller must supply this extra. Every comparison below calls equalsIgnoreCase on it.
        mStrLaunchActivitiy = intent.getStringExtra("LaunchActivity");
        // When the extra is absent, the field keeps its false default.
        if (intent.hasExtra("InEditMode"))
            mBlIsEditMode = intent.getBooleanExtra("InEditMode", false);

        String StrHeaderTitle = "";
        // For the batch-step launchers, edit mode switches the title to the list that the step's
        // own result lands in. For example, BatchStartActivity shows "Batches To Start" normally
        // and "Running Batches" in edit mode.
        if (mStrLaunchActivitiy.equalsIgnoreCase(BatchPrepartionActivity.class.getSimpleName()))
        {
            if (!mBlIsEditMode)
                StrHeaderTitle = "Planned Batches";
            else
                StrHeaderTitle = "Batches Under Preparation";
        }
        else if (mStrLaunchActivitiy.equalsIgnoreCase(BatchPrepartionEndActivity.class.getSimpleName()))
        {
            if (!mBlIsEditMode)
                StrHeaderTitle = "Batches Under Preparation";
            else
                StrHeaderTitle = "Batches To Start";
        }
        else if (mStrLaunchActivitiy.equalsIgnoreCase(BatchStartActivity.class.getSimpleName()))
        {
            if (!mBlIsEditMode)
                StrHeaderTitle = "Batches To Start";
            else
                StrHeaderTitle = "Running Batches";
        }
        else if (mStrLaunchActivitiy.equalsIgnoreCase(BatchHourlyActivity.class.getSimpleName()))
            StrHeaderTitle = "Running Batches";

        else if (mStrLaunchActivitiy.equalsIgnoreCase(BatchEndActivity.class.getSimpleName()))
        {
            if (!mBlIsEditMode)
                StrHeaderTitle = "Running Batches";
            else
                StrHeaderTitle = "Completed / Cancelled Batches";
        }
        else if (mStrLaunchActivitiy.equalsIgnoreCase(RejectionEntryActivity.class.getSimpleName())||
                    mStrLaunchActivitiy.equalsIgnoreCase(LossesEntryActivity.class.getSimpleName()) ||
                    mStrLaunchActivitiy.equalsIgnoreCase(LossesSummaryActivity.class.getSimpleName()) ||
                    mStrLaunchActivitiy.equalsIgnoreCase(RejectionSummaryActivity.class.getSimpleName()))
            {
                // The rejection and loss screens, both entry and summary, always list running
                // batches whatever the edit mode.
                StrHeaderTitle = "Running Batches";
            }
        else
            StrHeaderTitle = "Sub Menu";

        setHeader(StrHeaderTitle, true, true);

        // The list stays without an adapter until GetBatchesList finishes.
        mLvBatches = findViewById(R.id.lvBatches);
        mLvBatches.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
            {
                // Returning false leaves the group tap unhandled, so ExpandableListView does its
                // own expand or collapse.
                return false;
            }
        });

        mLvBatches.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
        {
            @Override
            public void onGroupExpand(int groupPosition)
            {
                LayoutInflater inflater = (LayoutInflater) BatchListActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
                BatchListActivity.this.convertView = inflater.inflate(R.layout.expandablelistviewgroup, null);
                ImageView iv = (ImageView)BatchListActivity.this.convertView.findViewById(R.id.imgvw);
                iv.setImageResource(R.drawable.ic_action_collapse);
            }
        });
        mLvBatches.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener()
        {
            @Override
            public void onGroupCollapse(int groupPosition)
            {
                LayoutInflater inflater = (LayoutInflater) BatchListActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
                BatchListActivity.this.convertView = inflater.inflate(R.layout.expandablelistviewgroup, null);
                ImageView iv = (ImageView)BatchListActivity.this.convertView.findViewById(R.id.imgvw);
                iv.setImageResource(R.drawable.ic_action_expand);
            }
        });
        // Maps the tapped child back to its row JSON and opens the launching screen with it.
        mLvBatches.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                try {
                    // Get the selected machine and batch information
                    String selectedMachine = mLstHeaderList.get(groupPosition);
                    // The machine name and the child's position are the key, so each child opens
                    // its own row even where two titles are the same.
                    JSONObject jsnBatchDetails = mDctBatchDetails.get(selectedMachine + "#" + childPosition);

                    // Each branch sends the row's JSON as a string in the "JsnBatchDetails" extra.
                    // The screen that receives it has to parse it back into JSON.
                    if (mStrLaunchActivitiy.equalsIgnoreCase(BatchPrepartionActivity.class.getSimpleName())) {
                        // Handle Batch Preparation activity
                        Intent intent = new Intent(BatchListActivity.this, BatchPrepartionActivity.class);
                        intent.putExtra("JsnBatchDetails", jsnBatchDetails.toString());
                        if (mBlIsEditMode) {
                            intent.putExtra("InEditMode", true);
                        }
                        // If the target already sits in the back stack, FLAG_ACTIVITY_CLEAR_TOP
                        // removes the activities above it instead of stacking a second copy.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        startActivity(intent);
                        // Closing the list here means it is built and fetched again the next time
                        // it is opened.
                        finish();
                    }
                    else if (mStrLaunchActivitiy.equalsIgnoreCase(BatchPrepartionEndActivity.class.getSimpleName())) {
                        // Handle Batch Preparation End activity
                        Intent intent = new Intent(BatchListActivity.this, BatchPrepartionEndActivity.class);
                        intent.putExtra("JsnBatchDetails", jsnBatchDetails.toString());
                        if (mBlIsEditMode) {
                            intent.putExtra("InEditMode", true);
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        startActivity(intent);
                        finish();
                    }
                    else if (mStrLaunchActivitiy.equalsIgnoreCase(BatchStartActivity.class.getSimpleName())) {
                        // Handle Batch Start activity
                        Intent intent = new Intent(BatchListActivity.this, BatchStartActivity.class);
                        intent.putExtra("JsnBatchDetails", jsnBatchDetails.toString());
                        if (mBlIsEditMode) {
                            intent.putExtra("InEditMode", true);
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        startActivity(intent);
                        finish();
                    }
                    else if (mStrLaunchActivitiy.equalsIgnoreCase(BatchHourlyActivity.class.getSimpleName())) {
                        // Handle Batch Hourly activity
                        Intent intent = new Intent(BatchListActivity.this, BatchHourlyActivity.class);
                        intent.putExtra("JsnBatchDetails", jsnBatchDetails.toString());
                        if (mBlIsEditMode) {
                            intent.putExtra("InEditMode", true);
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        startActivity(intent);
                        finish();
                    }
                    else if (mStrLaunchActivitiy.equalsIgnoreCase(BatchEndActivity.class.getSimpleName())) {
                        // Handle Batch End activity
                        Intent intent = new Intent(BatchListActivity.this, BatchEndActivity.class);
                        intent.putExtra("JsnBatchDetails", jsnBatchDetails.toString());
                        if (mBlIsEditMode) {
                            intent.putExtra("InEditMode", true);
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        startActivity(intent);
                        finish();
                    }
                    else if (mStrLaunchActivitiy.equalsIgnoreCase(RejectionEntryActivity.class.getSimpleName())) {
                        // Handle Rejection Entry activity
                        Intent intent = new Intent(BatchListActivity.this, RejectionEntryActivity.class);
                        intent.putExtra("JsnBatchDetails", jsnBatchDetails.toString());
                        if (mBlIsEditMode) {
                            intent.putExtra("InEditMode", true);
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        startActivity(intent);
                        finish();
                    }
                    else if (mStrLaunchActivitiy.equalsIgnoreCase(LossesEntryActivity.class.getSimpleName())) {
                        // Handle Losses Entry activity
                        Intent intent = new Intent(BatchListActivity.this, LossesEntryActivity.class);
                        // Losses Entry is the only target that also gets "FrstVar" set to "0" and
                        // the machine name as "MachineCode".
                        intent.putExtra("FrstVar","0");
                        intent.putExtra("JsnBatchDetails", jsnBatchDetails.toString());
                        if (mBlIsEditMode) {
                            intent.putExtra("InEditMode", true);
                        }
                        intent.putExtra("MachineCode",selectedMachine);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        startActivity(intent);
                        finish();
                    }
                    else if (mStrLaunchActivitiy.equalsIgnoreCase(RejectionSummaryActivity.class.getSimpleName())) {
                        // Handle Rejection Summary activity
                        Intent intent = new Intent(BatchListActivity.this, RejectionSummaryActivity.class);
                        // The two summary screens get only the batch JSON. Edit mode is not passed
                        // on to them.
                        intent.putExtra("JsnBatchDetails", jsnBatchDetails.toString());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        startActivity(intent);
                        finish();
                    }
                    else if (mStrLaunchActivitiy.equalsIgnoreCase(LossesSummaryActivity.class.getSimpleName())) {
                        // Handle Losses Summary activity
                        Intent intent = new Intent(BatchListActivity.this, LossesSummaryActivity.class);
                        intent.putExtra("JsnBatchDetails", jsnBatchDetails.toString());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        startActivity(intent);
                        finish();
                    }
                } catch (Exception e) {
                    // An exception here is only printed. This list stays open and no screen is
                    // started.
                    e.printStackTrace();
                }
                // Returning false reports the child click as unhandled to the list view.
                return false;
            }
        });

        mLvBatches.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {

            }
        });
        // Started after all listeners are set. The adapter is attached later, in onPostExecute, on
        // the main thread.
        new GetBatchesList().execute();
    }

    @Override
    public void onBackPressed()
    {
        // Back always opens MainMenuActivity rather than returning to the screen that launched
        // this list, and then closes the list.
        startActivity(new Intent(BatchListActivity.this, MainMenuActivity.class));
        finish();
    }

    /**
     * Fetches the batch rows in doInBackground, then builds and attaches the grouped adapter in
     * onPostExecute. It writes the activity's fields directly, so it has no result type of its
     * own.
     */
    private class GetBatchesList extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // The dialog cannot be cancelled, so it blocks input until onPostExecute dismisses it.
            pDialog = new ProgressDialog(BatchListActivity.this);
            pDialog.setMessage("Fetching Batches List Please Wait...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            try {
                // An empty method name means no launcher matched. The request below is then
                // skipped, and mJsnArrBatches keeps whatever it held.
                String strMethodName = "";
                String[] strParamsArr = new String[0];
                Object[] objParamValArr = new Object[0];

                // Each status filter is sent as text with its own single quotes, such as "'" +
                // status + "'". Every case sends "P" as pStrPSOrAssy.
                if (mStrLaunchActivitiy.equalsIgnoreCase(BatchPrepartionActivity.class.getSimpleName())) {
                    if (!mBlIsEditMode) {
                        // Only this case asks for schedules instead of batches. It lists schedule
                        // entries whose status is BATCH_STATUS_NEW.
                        strMethodName = "GetScheduleDetails";
                        strParamsArr = new String[]{"pStrScheduleFilter", "pStrPSOrAssy"};
                        objParamValArr = new Object[]{"'" + GlVars.BATCH_STATUS_NEW + "'", "P"};
                    } else {
                        strParamsArr = new String[]{"pStrBatchFilter", "pStrAddnFilter", "pStrPSOrAssy"};
                        // The extra filter is sent as raw condition text. Here "PrepEndTime is
                        // null" keeps only batches whose preparation has not ended.
                        objParamValArr = new Object[]{"'" + GlVars.BATCH_STATUS_UNDER_PREPARATION + "'", "PrepEndTime is null", "P"};
                        strMethodName = "GetBatchDetails";
                    }
                } else if (mStrLaunchActivitiy.equalsIgnoreCase(BatchPrepartionEndActivity.class.getSimpleName())) {
                    // Preparation End without edit mode lists batches whose preparation is still
                    // open. In edit mode it lists the same status with "PrepEndTime is not null",
                    // meaning preparation has ended but the batch has not started.
                    if (!mBlIsEditMode) {
                        strParamsArr = new String[]{"pStrBatchFilter", "pStrAddnFilter", "pStrPSOrAssy"};
                        objParamValArr = new Object[]{"'" + GlVars.BATCH_STATUS_UNDER_PREPARATION + "'", "PrepEndTime is null", "P"};
                    } else {
                        strParamsArr = new String[]{"pStrBatchFilter", "pStrAddnFilter", "pStrPSOrAssy"};
                        objParamValArr = new Object[]{"'" + GlVars.BATCH_STATUS_UNDER_PREPARATION + "'", "PrepEndTime is not null", "P"};
                    }
                    strMethodName = "GetBatchDetails";
                } else if (mStrLaunchActivitiy.equalsIgnoreCase(BatchStartActivity.class.getSimpleName())) {
                    // Batch Start without edit mode lists prepared batches, the same set that
                    // Preparation End shows in edit mode. In edit mode it lists running batches
                    // that have no BatchEndTime.
                    if (!mBlIsEditMode) {
                        strParamsArr = new String[]{"pStrBatchFilter", "pStrAddnFilter", "pStrPSOrAssy"};
                        objParamValArr = new Object[]{"'" + GlVars.BATCH_STATUS_UNDER_PREPARATION + "'", "PrepEndTime is not null", "P"};

                    } else {
                        strParamsArr = new String[]{"pStrBatchFilter", "pStrAddnFilter", "pStrPSOrAssy"};
                        objParamValArr = new Object[]{"'" + GlVars.BATCH_STATUS_RUNNING + "'", "BatchEndTime is null", "P"};
                    }
                    strMethodName = "GetBatchDetails";
                } else if (mStrLaunchActivitiy.equalsIgnoreCase(BatchHourlyActivity.class.getSimpleName())) {
                    strParamsArr = new String[]{"pStrBatchFilter", "pStrAddnFilter", "pStrPSOrAssy"};
                    objParamValArr = new Object[]{"'" + GlVars.BATCH_STATUS_RUNNING + "'", "BatchEndTime is null", "P"};
                    strMethodName = "GetBatchDetails";
                } else if (mStrLaunchActivitiy.equalsIgnoreCase(BatchEndActivity.class.getSimpleName())) {
                    if (!mBlIsEditMode) {
                        strParamsArr = new String[]{"pStrBatchFilter", "pStrAddnFilter", "pStrPSOrAssy"};
                        objParamValArr = new Object[]{"'" + GlVars.BATCH_STATUS_RUNNING + "'", "BatchEndTime is null", "P"};
                    } else {
                        strParamsArr = new String[]{"pStrBatchFilter", "pStrAddnFilter", "pStrPSOrAssy"};
                        // Several statuses are sent as one comma-joined list, each value in single
                        // quotes, in the form 'a','b','c', built from the completed, cancelled and
                        // rescheduled constants.
                        objParamValArr = new Object[]{"'" + GlVars.BATCH_STATUS_COMPLETED + "','" + GlVars.BATCH_STATUS_CANCELLED + "','" + GlVars.BATCH_STATUS_RESCHEDULED + "'", "BatchEndTime is not null", "P"};
                    }
                    strMethodName = "GetBatchDetails";
                } else if (mStrLaunchActivitiy.equalsIgnoreCase(RejectionEntryActivity.class.getSimpleName())) {
                    // Rejection Entry, Losses Entry and both summary screens send the same filter
                    // as the hourly screen: running batches with no BatchEndTime.
                    strParamsArr = new String[]{"pStrBatchFilter", "pStrAddnFilter", "pStrPSOrAssy"};
                    objParamValArr = new Object[]{"'" + GlVars.BATCH_STATUS_RUNNING + "'", "BatchEndTime is null", "P"};
                    strMethodName = "GetBatchDetails";
                } else if (mStrLaunchActivitiy.equalsIgnoreCase(LossesEntryActivity.class.getSimpleName())) {
                    strParamsArr = new String[]{"pStrBatchFilter", "pStrAddnFilter", "pStrPSOrAssy"};
                    objParamValArr = new Object[]{"'" + GlVars.BATCH_STATUS_RUNNING + "'", "BatchEndTime is null", "P"};
                    strMethodName = "GetBatchDetails";
                } else if (mStrLaunchActivitiy.equalsIgnoreCase(RejectionSummaryActivity.class.getSimpleName())) {
                    strParamsArr = new String[]{"pStrBatchFilter", "pStrAddnFilter", "pStrPSOrAssy"};
                    objParamValArr = new Object[]{"'" + GlVars.BATCH_STATUS_RUNNING + "'", "BatchEndTime is null", "P"};
                    strMethodName = "GetBatchDetails";
                } else if (mStrLaunchActivitiy.equalsIgnoreCase(LossesSummaryActivity.class.getSimpleName())) {
                    strParamsArr = new String[]{"pStrBatchFilter", "pStrAddnFilter", "pStrPSOrAssy"};
                    objParamValArr = new Object[]{"'" + GlVars.BATCH_STATUS_RUNNING + "'", "BatchEndTime is null", "P"};
                    strMethodName = "GetBatchDetails";
                }

                // The inner try logs request and parse errors with Log.e. The outer catch only
                // prints the stack trace.
                if (!strMethodName.isEmpty()) {
                    try {
                        // Fetch data from the API
                        JSONObject jsnResponse = WSPSAPI.Instance().GetData(strMethodName, strParamsArr, objParamValArr);
                        // This fails if GetData returns null, and the catch below logs it.
                        Log.d("BatchListResponse", jsnResponse.toString()); // Log the response

                        // Check status before parsing
                        String status = jsnResponse.optString("Status", "Unknown");
                        // optString gives "Unknown" when the response has no Status key, and that
                        // value is then treated as a failure.
                        Log.d("BatchListStatus", "Status: " + status); // Log the status

                        if (status.equalsIgnoreCase("Success")) {
                            // Safely parse the Data array
                            mJsnArrBatches = jsnResponse.optJSONArray("Data");
                            Log.d("BatchListData", "Number of batches: " + (mJsnArrBatches != null ? mJsnArrBatches.length() : 0)); // Log batch count
                        } else {
                            // On a non-success status the field is not cleared, so any earlier
                            // array is still used.
                            Log.w("BatchListWarning", "Failed to fetch batches. Status: " + status); // Log failure
                        }
                    } catch (Exception e) {
                        Log.e("BatchListError", "Error fetching batch list", e); // Log the error
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // The dialog is dismissed before the list is built, so a parse error below does not
            // leave it on screen.
            if (pDialog.isShowing())
                pDialog.dismiss();

            try
            {
                // There are three outcomes: a non-empty array builds the list, an empty array
                // shows "No Records", and a null array shows "Problem In Fetching".
                if (mJsnArrBatches != null && mJsnArrBatches.length() > 0)
                {
                    // Every collection is created fresh, so a rebuild never mixes in rows from an
                    // earlier result.
                    mLstHeaderList = new ArrayList<>();
                    mLstWorkStations = new ArrayList<>();
                    mDctChildList = new HashMap<>();
                    mDctBatchStatuses = new HashMap<>();
                    mDctBatchDetails = new HashMap<>();
                    // Holds the machine that rows are currently added under. It starts empty, so
                    // the first row always opens a group.
                    String strPrevMachineName = "";
                    for (int inCntr = 0; inCntr < mJsnArrBatches.length(); inCntr++)
                    {
                        JSONObject jsnBatchDetails = mJsnArrBatches.getJSONObject(inCntr);
                        // Rows without MachineName are skipped. A row that has it must also have
                        // WorkStation, BatchNo, Operation and Status, or getString throws and the
                        // catch below drops the whole list.
                        if (jsnBatchDetails.has("MachineName"))
                        {
                            String strMachineName = jsnBatchDetails.getString("MachineName");
                            String strWorkStation =  jsnBatchDetails.getString("WorkStation");
                            // Rows are usually grouped by machine, but a machine can appear again
                            // after another one. The contains check stops a second header, and
                            // strPrevMachineName switches back to it. For example, rows M1, M2, M1
                            // give headers [M1, M2], with two children under M1.
                            if (!strMachineName.equalsIgnoreCase(strPrevMachineName))
                            {
                                if (!mLstHeaderList.contains(strMachineName))
                                {
                                    mLstHeaderList.add(strMachineName);
                                    // The workstation is taken from the machine's first row only.
                                    // Later rows for that machine do not change it.
                                    mLstWorkStations.add(strWorkStation);
                                }
                                strPrevMachineName = strMachineName;
                            }
                            // The title list and the status list are created together, so their
                            // indexes stay equal for each machine.
                            if (!mDctChildList.containsKey(strPrevMachineName))
                            {
                                mDctChildList.put(strPrevMachineName, new ArrayList<String>());
                                mDctBatchStatuses.put(strPrevMachineName, new ArrayList<String>());
                            }
                            // For example, BatchNo "B7" with Operation "Blank" gives the title
                            // "BatchNo :-B7    (Operation :- Blank)". The gap before the bracket
                            // is four spaces.
                            String strBatchNoTitle = "BatchNo :-" + jsnBatchDetails.getString("BatchNo") + "    (Operation :- " + jsnBatchDetails.getString("Operation") + ")";
                            // The title is added before the detail put below, so size() - 1 is
                            // this row's position. For example, the third row under M1 is stored
                            // as "M1#2".
                            mDctChildList.get(strPrevMachineName).add(strBatchNoTitle);
                            mDctBatchStatuses.get(strPrevMachineName).add(jsnBatchDetails.getString("Status"));
                            // The row's JSON is keyed by machine name and child position, as
                            // onChildClick looks it up.
                            mDctBatchDetails.put(strPrevMachineName + "#" + (mDctChildList.get(strPrevMachineName).size() - 1), jsnBatchDetails);
                        }
                    }
                    // The adapter receives the header list and the workstation list in the same
                    // order that onChildClick uses to resolve groupPosition.
                    ExpandableListViewAdapter listAdapter = new ExpandableListViewAdapter(BatchListActivity.this,mLstHeaderList,mLstWorkStations, mDctChildList,mDctBatchStatuses);
                    mLvBatches.setAdapter(listAdapter);
                }
                else if (mJsnArrBatches != null && mJsnArrBatches.length() <= 0)
                    Toast.makeText(BatchListActivity.this, "No Records Fetched From Server...", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(BatchListActivity.this, "Problem In Fetching Data From Server...", Toast.LENGTH_LONG).show();
            }
            catch (Exception ex)
            {
                // A JSON error while grouping lands here after the dialog is gone. It shows no
                // toast, and the list gets no adapter.
                ex.printStackTrace();
            }
        }
    }
}
