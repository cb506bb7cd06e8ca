/*
 * Lists the losses recorded for a chosen machine on a chosen date. onCreate sets the date label to
 * the device date, wires the date button, starts DownloadJSON to fill the workstation dropdown and
 * wires the Search button. WorkstationOnItemClick reloads the machine dropdown for the picked
 * workstation, and MachineNameOnItemClick copies the picked machine into a label. Search runs a
 * mandatory-field check, then GetMchineWiseLosses sends the machine text and the date text to the
 * server. It then replaces the rows in lyt_frst with one view per returned loss entry.
 */
package com.telmelia.mepl.pressshopproduction.screens.machine_wise_losses;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telmelia.mepl.pressshopproduction.Apis.WSPSAPI;
import com.telmelia.mepl.pressshopproduction.Commons.Commons;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.CustomButton;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.CustomText;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.GlVars;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.cCtrlAutoTextView;
import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.screens.dashboard.DashBoardActivity;
import com.telmelia.mepl.pressshopproduction.screens.mainmenu.MainMenuActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MachineWiseLossesActivity extends DashBoardActivity implements View.OnClickListener
{
    private String machine_family,wrk_station,machin_name;
    ArrayList<String> machineFamilyList;
    JSONArray jsonarray;
    /**
     * machinelist holds the machine names from the last workstation load, and
     * MachineNameOnItemClick indexes it by dropdown position.
     */
    ArrayList<String>machinelist;private String lstrMchinName;
    /**
     * Replaced with an empty map each time a workstation is picked.
     */
    HashMap<String,List<String>> mDctMachines;
    private Commons common;
    /**
     * Built by DownloadJSON from the WorkStation field of each row, and read by position in
     * WorkstationOnItemClick.
     */
    ArrayList<String>workStationList;
    private cCtrlAutoTextView spn_workstation,spn_MachineFamily,spn_MachineName;
    private ImageView btn_SelectDate;
    private TextView txt_workstation,txt_machine_name,txt_DisplayDate;
    ProgressDialog mProgressDialog;
    private JSONObject mJsnBatchDet;
    private LayoutInflater layoutInflater;
    private LinearLayout lyt_frst;
    private String datedisplay;
    private CustomButton btn_Search,btn_Submit;
    private int mHour, mMinute, mYear, mMonth,mDay;
    /**
     * These flags decide whether the selection handlers take values from the lists by position or
     * from the control's own text.
     */
    private boolean mBlIsNewEntry = true;
    private boolean mBlIsReschedule = false;
    private boolean mBlIsFirstTimeValueSet = true;

    CustomText txt_lossDate, txt_LossMachn,txt_LossReason,txt_totalLoss,txt_Remarks,txt_Reason;
    CustomText txt_shiftinchrg;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_machine_wise__losses_);
        setHeader(" Losses Machine Wise", true, true);
        btn_SelectDate = findViewById(R.id.btn_SelectDate);
        spn_workstation=(cCtrlAutoTextView)findViewById(R.id.spn_Workstation);
        spn_MachineName=(cCtrlAutoTextView)findViewById(R.id.spn_MachineName);
        layoutInflater = getLayoutInflater();
        lyt_frst = findViewById(R.id.lyt_frst);
        common = new Commons(this);
        txt_DisplayDate = findViewById(R.id.txt_DisplayDate);
        // The label starts at the device date, so a search can run without opening the picker.
        txt_DisplayDate.setText(common.GetDeviceDateString());
        btn_SelectDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                DateTimePickerShow(1, "dd/MM/yyyy", R.layout.activity_machine_wise__losses_, R.id.txt_DisplayDate);
            }
        });

        // The workstation dropdown loads in the background as soon as the screen opens.
        DownloadJSON objDownJSON = new DownloadJSON();
        objDownJSON.execute();


        // button click
        btn_Search=findViewById(R.id.btn_Search);
        btn_Search.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The click does nothing unless the mandatory check over the svMainCreateBatch
                // view passes.
                if(!CheckMandatory(R.layout.activity_machine_wise__losses_, R.id.svMainCreateBatch))
                {
                    return;
                }
                // Each click runs a new task, and each run clears the earlier rows before adding
                // its own.
                new GetMchineWiseLosses().execute();
            }
        });
    }
    @Override
    public void onClick(View view) {

        final TextView txt_DisplayDate = findViewById(R.id.txt_DisplayDate);

        // The picker opens on today's date, taken from the device calendar.
        if (view == btn_SelectDate) {
            // Get Current Date
            final Calendar c = Calendar.getInstance();
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                    new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // "%2d" left-pads to width two with a space, and the replace turns
                            // that space into zero. For example, day 5 becomes " 5" and then "05".
                            String strdayOfMonth = String.format("%2d", dayOfMonth).replace(' ', '0');
                            // The picker's month starts at zero, so 1 is added. For example, March
                            // arrives as 2 and is shown as "03".
                            String strmonthOfYear = String.format("%2d", (monthOfYear + 1)).replace(' ', '0');
                            txt_DisplayDate.setText(strdayOfMonth + "/" + strmonthOfYear + "/" + year);
                        }
                    }, mYear, mMonth, mDay);
            datePickerDialog.show();
        }

    }
    private class DownloadJSON extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected Void doInBackground(Void... void1)
        {
            // Reset before loading, so that after a failed load the list is empty rather than left
            // from an earlier load.
            workStationList=new ArrayList<String>();

            try
            {
                JSONObject pObjData = new JSONObject();
                // The request parameters are assigned before setAdapter, which fills the dropdown
                // and returns its rows, or null.
                pObjData.put("pIntParentId", GlVars.gIntPressShopParent);
                spn_workstation.mJSNDataSourceParams = pObjData;
                JSONArray lJsonarray = spn_workstation.setAdapter(MachineWiseLossesActivity.this, android.R.layout.simple_spinner_dropdown_item);

                if (lJsonarray != null)
                {
                    // Left empty when setAdapter returns null.
                    workStationList = common.GetArrayList(lJsonarray, "WorkStation");

                }
            }
            catch (Exception e)
            {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }


            return null;
        }

    }

    protected void onPostExecute(Void aVoid)
    {
        // For a new entry, this puts the device date back into the date label.
        if (mBlIsNewEntry)
            ((TextView)findViewById(R.id.txt_DisplayDate)).setText(common.GetDeviceDateString());
    }

    public void WorkstationOnItemClick(View view, int position, long id)
    {
        TextView txt_workstation = findViewById(R.id.txt_workstation);

        // Normally the name is taken from workStationList at the clicked position. On the first
        // set of an existing entry, the control's displayed text is used instead.
        String lstr = workStationList.get(position);
        if (!mBlIsNewEntry && mBlIsFirstTimeValueSet)
            lstr = spn_workstation.getText().toString();
        txt_workstation.setText(lstr);

        try
        {

            // When the workstation changes, the machine dropdown and its text are cleared, so a
            // machine from the previous workstation does not stay selected.
            if (spn_workstation.mBlIsItemChanged || (!mBlIsNewEntry && mBlIsFirstTimeValueSet))
            {
                spn_MachineName.setAdapter(null);
                spn_MachineName.setText("");
            }

            // reload the machine list for the selected workstation
            spn_MachineName.setAdapter(null);
            JSONObject pObjData = new JSONObject();
            // The chosen workstation name is sent as pStrStoreCode for the machine list request.
            pObjData.put("pStrStoreCode", lstr);
            spn_MachineName.mJSNDataSourceParams = pObjData;
            JSONArray lJsonarray = spn_MachineName.setAdapter(MachineWiseLossesActivity.this, android.R.layout.simple_spinner_dropdown_item);
            if (lJsonarray != null)
            {
                // If the load returns null, machinelist keeps its previous contents.
                machinelist = common.GetArrayList(lJsonarray, "MachineName");
            }
            // Emptied on every workstation pick, including when the machine load throws before
            // this line is reached; in that case the map keeps its old value.
            mDctMachines = new HashMap<String, List<String>>();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void MachineNameOnItemClick(View view, int position, long id)
    {
        TextView txt_lmachine_name = findViewById(R.id.txt_MachineName);

        // The name at the clicked position is copied to the label only when the label exists and
        // the list has entries.
        if (txt_lmachine_name != null && machinelist.size() > 0)
            txt_lmachine_name.setText(machinelist.get(position));



        // When the control reports a changed item, its displayed text overwrites the value taken
        // from the list.
        if (spn_MachineName.mBlIsItemChanged || (!mBlIsNewEntry && mBlIsFirstTimeValueSet))
            txt_lmachine_name.setText(spn_MachineName.getText().toString());
    }
    /**
     * Runs the losses query in the background and rebuilds the result rows. It keeps the outcome
     * in status, msg and jsonLossesInfo between the two phases.
     */
    private class GetMchineWiseLosses extends AsyncTask<Void, Void, Void>
    {
        JSONArray jsonLossesInfo;
        String status;String msg;
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showProgressDialog(MachineWiseLossesActivity.this, "Loading....", 0, false);

        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // The date is sent exactly as the label shows it, either in the picker's
                // dd/MM/yyyy form or as the device date string.
                String strFromDate = txt_DisplayDate.getText().toString();

                // Names and values pair up by index: the machine dropdown's displayed text goes as
                // pStrMachineCode, and the date goes as pStrFromDate.
                Object[]objparam = new Object[]{spn_MachineName.getText().toString(),strFromDate,};
                String[]strName = new String[]{"pStrMachineCode", "pStrFromDate"};
                JSONObject pjObject = WSPSAPI.Instance().GetData("GetLossesMachineAndDateWise",strName,objparam);
                // If the call or this read throws, the catch below records Failure together with
                // the exception text, which onPostExecute then shows.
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

        private void getText(String string) {
        }

        @Override
        protected void onPostExecute(Void result)
        {
            closeProgressDialog();
            // Clearing first means each search replaces the previous results, even when the new
            // one fails or returns no rows.
            lyt_frst.removeAllViews();


            // A non-Success status, or a call that threw, shows its message. "No Records Found"
            // appears only when the reply's Status is empty. An empty Data array shows no message.
            if(status != null && !status.equals(""))
            {
                if(status.equalsIgnoreCase("Success"))
                {
                    try
                    {
                        if (jsonLossesInfo != null && jsonLossesInfo.length() > 0)
                        {
                            int rows = jsonLossesInfo.length();
                            for (int I = 0; I < rows; I++)
                            {

                                // If getJSONObject or any getString below throws, the loop stops,
                                // and the rows added so far stay on screen.
                                JSONObject JsnDetails=jsonLossesInfo.getJSONObject(I);
                                // one row view per loss entry
                                View child = layoutInflater.inflate(R.layout.machine_wise_losses, null);


                                CustomText txt_lossDate=child.findViewById(R.id.txt_lossDate);
                                CustomText txt_LossMachn=child.findViewById(R.id.txt_LossMachn);
                                CustomText txt_LossReason=child.findViewById(R.id.txt_LossReason);
                                CustomText txt_totalLoss=child.findViewById(R.id.txt_totalLoss);
                                CustomText txt_Remarks=child.findViewById(R.id.txt_Remarks);

                                txt_lossDate.setText(JsnDetails.getString("BatchDate"));
                                txt_LossMachn.setText(JsnDetails.getString("Machine"));
                                txt_LossReason.setText(JsnDetails.getString("LossReason"));
                                txt_totalLoss.setText(JsnDetails.getString("TotalLoss"));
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
                    Toast.makeText(MachineWiseLossesActivity.this, msg, Toast.LENGTH_LONG).show();
                }

            }
            else
            {
                Toast.makeText(MachineWiseLossesActivity.this, "No Records Found", Toast.LENGTH_LONG).show();
            }

        }
    }
    @Override
    public void onBackPressed()
    {
        // Replaces the default back behaviour: it always opens the main menu as a new activity and
        // finishes this screen.
        Intent intent =new Intent(MachineWiseLossesActivity.this,MainMenuActivity.class);
        startActivity(intent);
        MachineWiseLossesActivity.this.finish();
    }
}
