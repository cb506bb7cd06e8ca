/*
 * Shows the signed-in user's employee details in two passes. onCreate first fills the views from
 * the local database row for LoginInfo.gStrUserCode, then starts GetEmpInfo, which asks the
 * "GetEmpInfo" service for the same user and overwrites the views on success. Both passes fill the
 * same text views and share ImageBase64. The picture is either decoded from Base64 bytes or, when
 * that text is empty, loaded by Glide from a remote placeholder image with a local drawable while
 * it loads.
 */
package com.telmelia.mepl.pressshopproduction.screens.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.telmelia.mepl.pressshopproduction.Apis.WSPSAPI;
import com.telmelia.mepl.pressshopproduction.Commons.Commons;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.LoginInfo;
import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.database.DatabaseHelper;
import com.telmelia.mepl.pressshopproduction.screens.dashboard.DashBoardActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends DashBoardActivity {
    private TextView txt_title;
    private TextView txt_sub_des;
    private TextView txt_Dealer_Code;
    private TextView txt_MSPIN;
    private TextView txt_phoneno;
    private TextView txt_Empecode;
    private TextView txt_EmpName;
    private TextView txt_EmpDptName;
    private TextView txt_EmpDesgName;
    private TextView txt_EmpWorkEmail;
    private TextView txt_EmpWorkMobile;
    private TextView txt_EmpPersonalMobile;
    private TextView txt_EmpReportsToName;
    private TextView txt_lblname;
    private Commons common;
    /**
     * Holds the picture text last read, first from the database row and later from the service
     * reply; null or empty selects the placeholder image.
     */
    String ImageBase64 = "";

    ImageView profile_image;
    private DatabaseHelper dbHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_account);
        setHeader("User Information", true, true);
        profile_image = findViewById(R.id.profile_image);
        txt_title = findViewById(R.id.txt_title);
        txt_sub_des = findViewById(R.id.txt_sub_des);
        txt_Dealer_Code = findViewById(R.id.txt_Dealer_Code);
        txt_MSPIN = findViewById(R.id.txt_MSPIN);
        txt_phoneno = findViewById(R.id.txt_phoneno);

        txt_Empecode = findViewById(R.id.txt_Empecode);
        txt_EmpName = findViewById(R.id.txt_EmpName);
        txt_EmpDptName = findViewById(R.id.txt_EmpDptName);
        txt_EmpDesgName = findViewById(R.id.txt_EmpDesgName);
        txt_EmpWorkEmail = findViewById(R.id.txt_EmpWorkEmail);
        txt_EmpWorkMobile = findViewById(R.id.txt_EmpWorkMobile);
        txt_EmpPersonalMobile = findViewById(R.id.txt_EmpPersonalMobile);
        txt_EmpReportsToName = findViewById(R.id.txt_EmpReportsToName);
        common = new Commons(this);

        dbHelper = new DatabaseHelper(this);
        // Only the first row is read. With a null or empty cursor the views keep their layout text
        // until the service reply arrives.
        Cursor cursor = dbHelper.getEmployee(LoginInfo.gStrUserCode);
        if (cursor != null && cursor.moveToFirst()) {
            try {
                // All values are read before any view is set, so if a column is missing and a read
                // throws, the catch leaves every view unfilled rather than half filled.
                String empcode = cursor.getString(cursor.getColumnIndex("EmpCode"));
                String empname = cursor.getString(cursor.getColumnIndex("EmpName"));
                String deptname = cursor.getString(cursor.getColumnIndex("DeptName"));
                String desgname = cursor.getString(cursor.getColumnIndex("DesgName"));
                String workmail = cursor.getString(cursor.getColumnIndex("WorkEmail"));
                String workmobile = cursor.getString(cursor.getColumnIndex("WorkMobile"));
                String personalmobile = cursor.getString(cursor.getColumnIndex("PersonalMobile"));
                String reportstoname = cursor.getString(cursor.getColumnIndex("ReportsToName"));
                ImageBase64 = cursor.getString(cursor.getColumnIndex("EmpImage"));
                txt_Empecode.setText(empcode);
                txt_EmpName.setText(empname);
                txt_EmpDptName.setText(deptname);
                txt_EmpDesgName.setText(desgname);
                txt_EmpWorkEmail.setText(workmail);
                txt_EmpWorkMobile.setText(workmobile);
                txt_EmpPersonalMobile.setText(personalmobile);
                txt_EmpReportsToName.setText(reportstoname);
                // The header views repeat values shown below: txt_Dealer_Code the code, txt_title
                // the name, txt_MSPIN the department, txt_sub_des the designation and txt_phoneno
                // the personal mobile.
                txt_Dealer_Code.setText(empcode);
                txt_title.setText(empname);
                txt_MSPIN.setText(deptname);
                txt_sub_des.setText(desgname);
                txt_phoneno.setText(personalmobile);

                if (ImageBase64 != null && !ImageBase64.isEmpty()) {
                    // EmpImage holds the picture as Base64 text
                    byte[] decodedByte = Base64.decode(ImageBase64, Base64.DEFAULT);
                    Glide.with(ProfileActivity.this).load(decodedByte).into(profile_image);
                } else {
                    Glide.with(ProfileActivity.this).load("https://daks2k3a4ib2z.cloudfront.net/587ea7dec4152d552e5fc40e/5893848a10e4983970766f4e_img_placeholder_male_v1%402x.png").placeholder(R.drawable.user_placeholder).into(profile_image);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Closes the cursor whether or not reading or image loading threw. This is reached
                // only when the cursor was non-null and had a first row.
                cursor.close();
            }
        }
        // The local row shows at once; the service's row then refreshes the screen.
        new GetEmpInfo().execute();
    }

    /**
     * onPreExecute shows a non-cancelable dialog on the UI thread. doInBackground calls the
     * service off that thread and keeps status, msg and jsonEmpInfo in fields. onPostExecute reads
     * those fields back on the UI thread, dismisses the dialog and updates the views.
     */
    private class GetEmpInfo extends AsyncTask<Void, Void, Void> {
        JSONObject jsonEmpInfo;
        String status;
        String msg;
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ProfileActivity.this, R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The reply is read for "Status", then either a "Data" array, of which only the
                // first element is used, or "ErrorMessage".
                JSONObject jsonResponse = WSPSAPI.Instance().GetData("GetEmpInfo", "pStrEmpCode", LoginInfo.gStrUserCode);
                status = jsonResponse.getString("Status");
                if (status.equalsIgnoreCase("Success")) {
                    JSONArray jsonArray = jsonResponse.getJSONArray("Data");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        jsonEmpInfo = jsonArray.getJSONObject(0);
                    }
                } else {
                    msg = jsonResponse.getString("ErrorMessage");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();

            // A null or empty status shows nothing; any other non-success value shows msg as a
            // toast.
            if (status != null && !status.equals("")) {
                if (status.equalsIgnoreCase("Success")) {
                    try {
                        // A success with an empty "Data" array leaves jsonEmpInfo null, so the
                        // screen keeps the local values.
                        if (jsonEmpInfo != null && jsonEmpInfo.length() > 0) {
                            // Each getString throws on a missing key. Views set before that key
                            // keep the new values, and later views keep the database values.
                            txt_Empecode.setText(jsonEmpInfo.getString("EmpCode"));
                            txt_EmpName.setText(jsonEmpInfo.getString("EmpName"));
                            txt_EmpDptName.setText(jsonEmpInfo.getString("DeptName"));
                            txt_EmpDesgName.setText(jsonEmpInfo.getString("DesgName"));
                            txt_EmpWorkEmail.setText(jsonEmpInfo.getString("WorkEmail"));
                            txt_EmpWorkMobile.setText(jsonEmpInfo.getString("WorkMobile"));
                            txt_EmpPersonalMobile.setText(jsonEmpInfo.getString("PersonalMobile"));
                            txt_EmpReportsToName.setText(jsonEmpInfo.getString("ReportsToName"));
                            txt_Dealer_Code.setText(jsonEmpInfo.getString("EmpCode"));
                            txt_title.setText(jsonEmpInfo.getString("EmpName"));
                            txt_MSPIN.setText(jsonEmpInfo.getString("DeptName"));
                            txt_sub_des.setText(jsonEmpInfo.getString("DesgName"));
                            txt_phoneno.setText(jsonEmpInfo.getString("PersonalMobile"));
                            ImageBase64 = jsonEmpInfo.getString("EmpImage");
                            // Unlike onCreate, only the empty string picks the placeholder.
                            // asBitmap makes Glide decode a still bitmap, and the drawable
                            // placeholder shows while loading.
                            if (ImageBase64.equalsIgnoreCase("")) {
                                Glide.with(ProfileActivity.this).load("https://daks2k3a4ib2z.cloudfront.net/587ea7dec4152d552e5fc40e/5893848a10e4983970766f4e_img_placeholder_male_v1%402x.png").asBitmap().placeholder(R.drawable.user_placeholder).into(profile_image);
                            } else {
                                byte[] decodedByte = Base64.decode(ImageBase64, Base64.DEFAULT);
                                Glide.with(ProfileActivity.this).load(decodedByte).asBitmap().placeholder(R.drawable.user_placeholder).into(profile_image);
                            }
                        }
                    } catch (JSONException jse) {
                        jse.printStackTrace();
                    }
                } else {
                    Toast.makeText(ProfileActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }

        /**
         * The icon follows status: true gives the success drawable and false the fail one. The OK
         * listener is empty, so pressing OK only closes the dialog.
         */
        public void showAlertDialog(Context context, String title, String message, Boolean status) {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setIcon((status) ? R.drawable.success : R.drawable.fail);
            alertDialog.setButton("OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });
            alertDialog.show();
        }
    }
}
