/*
 * Signs the user in and opens the main menu. onCreate copies the stored "websrevicelink" value
 * into GlVars.Api_Link, checks that both fields are filled and then starts the Login task. That
 * task calls ValidateUser and then GetEmpInfo off the main thread. On success it fills the
 * LoginInfo globals, stores the employee row through DatabaseHelper and replaces this screen with
 * MainMenuActivity. On failure it shows an alert and leaves the form as it was.
 */
package com.telmelia.mepl.pressshopproduction.screens.login;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.telmelia.mepl.pressshopproduction.Apis.WSPSAPI;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.GlVars;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.LoginInfo;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.SystemSession;
import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.database.DatabaseHelper;
import com.telmelia.mepl.pressshopproduction.screens.dashboard.DashBoardActivity;
import com.telmelia.mepl.pressshopproduction.screens.mainmenu.MainMenuActivity;
import com.telmelia.mepl.pressshopproduction.screens.settings.SettingsActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's start: takes the service address saved by Settings, checks the user code and
 * password with the service, keeps the user's employee row on the device and opens the main menu.
 */
public class LoginScreenActivity extends DashBoardActivity {

    EditText edt_UserCode, edt_Password;
    Button btn_Login, btn_Settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login_screen);

        GlVars.Api_Link = new SystemSession(this).getData("websrevicelink");

        edt_UserCode = findViewById(R.id.edt_UserCode);
        edt_Password = findViewById(R.id.edt_Password);
        btn_Login = findViewById(R.id.btn_Login);
        btn_Settings = findViewById(R.id.btn_Settings);

        btn_Login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user code is trimmed but the password is not, so spaces in a password are
                // sent as typed. The user code is checked first, so with both fields empty only
                // the user code field shows an error.
                String userCode = edt_UserCode.getText().toString().trim();
                String password = edt_Password.getText().toString();
                if (userCode.isEmpty()) {
                    edt_UserCode.setError("Enter User Code");
                    edt_UserCode.requestFocus();
                } else if (password.isEmpty()) {
                    edt_Password.setError("Enter Password");
                    edt_Password.requestFocus();
                } else {
                    // A new task is built on each tap, because an AsyncTask instance can run only
                    // once.
                    new Login(userCode, password).execute();
                }
            }
        });

        btn_Settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginScreenActivity.this, SettingsActivity.class));
            }
        });
    }

    /**
     * ValidateUser gives the user's site; GetEmpInfo gives the employee row kept on the device.
     */
    private class Login extends AsyncTask<Void, Void, Void> {
        /**
         * The inputs are fixed at construction; mStrSiteCode, mStrMessage and mJsnEmployee are
         * written in doInBackground and read in onPostExecute.
         */
        private final String mStrUserCode, mStrPassword;
        private String mStrSiteCode, mStrMessage;
        private JSONObject mJsnEmployee;

        Login(String userCode, String password) {
            mStrUserCode = userCode;
            mStrPassword = password;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(LoginScreenActivity.this, "Logging In....", 0, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject response = WSPSAPI.Instance().GetData("ValidateUser",
                        new String[]{"pStrUserCode", "pStrPassword"}, new Object[]{mStrUserCode, mStrPassword});
                // The status is compared ignoring case. Any other status returns before
                // GetEmpInfo, so mJsnEmployee stays null and onPostExecute shows ErrorMessage.
                if (!response.getString("Status").equalsIgnoreCase("Success")) {
                    mStrMessage = response.getString("ErrorMessage");
                    return null;
                }
                // Only the first Data row's SiteCode is used; an empty Data array throws here and
                // ends in the catch below.
                mStrSiteCode = response.getJSONArray("Data").getJSONObject(0).getString("SiteCode");
                response = WSPSAPI.Instance().GetData("GetEmpInfo", "pStrEmpCode", mStrUserCode);
                JSONArray rows = response.optJSONArray("Data");
                // A success status alone is not enough: a missing or empty Data array also counts
                // as failure and shows the service's ErrorMessage.
                if (response.getString("Status").equalsIgnoreCase("Success") && rows != null && rows.length() > 0) {
                    mJsnEmployee = rows.getJSONObject(0);
                } else {
                    mStrMessage = response.getString("ErrorMessage");
                }
            } catch (Exception e) {
                // Any exception, such as a network failure or a missing JSON key, becomes the
                // alert text through toString.
                mStrMessage = e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            closeProgressDialog();
            // mJsnEmployee is the only success flag, set only when both calls succeed.
            if (mJsnEmployee == null) {
                showAlertDialog(LoginScreenActivity.this, "Login Failed", mStrMessage, false);
                return;
            }
            LoginInfo.gStrUserCode = mStrUserCode;
            LoginInfo.gStrSiteCode = mStrSiteCode;
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null ANDROID_ID is stored as "" so the global is never null after a login.
            LoginInfo.gStrDeviceID = deviceId == null ? "" : deviceId;
            DatabaseHelper dbHelper = new DatabaseHelper(LoginScreenActivity.this);
            // The employee row is stored before the main menu opens, so that screen can read it.
            dbHelper.saveEmployee(mJsnEmployee);
            dbHelper.close();
            startActivity(new Intent(LoginScreenActivity.this, MainMenuActivity.class));
            // Finishing removes the login screen from the back stack, so Back from the main menu
            // does not return here.
            finish();
        }
    }
}
