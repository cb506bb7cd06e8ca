/*
 * Lets the user view and change three stored connection values (IP address, API name and handler)
 * and saves them back to the session. onCreate reads the values from SystemSession and shows each
 * one in both a label and a hidden-until-needed edit box. Tapping a value's image swaps its label
 * for the edit box. Save rebuilds the service link from the three boxes, stores it in GlVars and
 * the session, then opens the login screen. Cancel only closes the screen.
 */
package com.telmelia.mepl.pressshopproduction.screens.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telmelia.mepl.pressshopproduction.CustomTextUtil.GlVars;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.LoginInfo;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.SystemSession;
import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.screens.dashboard.DashBoardActivity;
import com.telmelia.mepl.pressshopproduction.screens.login.LoginScreenActivity;

public class SettingsActivity extends DashBoardActivity {

    TextView ipaddress, apiname, handlername, txt_ipaddress, txt_api_name, txt_Handler;
    EditText edt_ipaddress, edt_api_name, edt_Handler;
    String lStrHTTP="";
    ImageView Img_ipaddress, Img_api_name, Img_Handler;
    public SystemSession session;
    Button btnSave, btnCancel;
    /**
     * Values loaded from the session in onCreate. The same keys are written back by the save
     * handler, so a key renamed in one place and not the other makes the screen show an empty
     * value on its next open.
     */
    String lStrServiceLink, lStrIpAdress,lStrAPIName, lStrHandlerName,lStripAddress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings);

        setHeader("Settings", true, true);

        // Each getData key here must match the key passed to addData in the save handler below.
        session = new SystemSession( SettingsActivity.this);
        lStrServiceLink = session.getData("websrevicelink");
        lStrIpAdress = session.getData("IpAddress");
        lStrAPIName = session.getData("ApiName");
        lStrHandlerName=session.getData("Handler");

        btnSave = findViewById(R.id.btnSave);
        btnCancel = findViewById(R.id.btnCancel);

        ipaddress=findViewById(R.id.ipaddress);
        apiname=findViewById(R.id.apiname);
        handlername=findViewById(R.id.handlername);
        edt_ipaddress=findViewById(R.id.edt_ipaddress);
        txt_ipaddress=findViewById(R.id.txt_ipaddress);
        // The label and the edit box get the same stored value. The box therefore opens on the
        // current setting, and saving a field the user never touched writes the same value back.
        txt_ipaddress.setText(lStrIpAdress);
        edt_ipaddress.setText(lStrIpAdress);
        Img_ipaddress=findViewById(R.id.Img_ipaddress);

        edt_api_name=findViewById(R.id.edt_api_name);
        txt_api_name=findViewById(R.id.txt_api_name);
        txt_api_name.setText(lStrAPIName);
        edt_api_name.setText(lStrAPIName);
        Img_api_name=findViewById(R.id.Img_api_name);

        edt_Handler=findViewById(R.id.edt_Handler);
        txt_Handler=findViewById(R.id.txt_Handler);
        txt_Handler.setText(lStrHandlerName);
        edt_Handler.setText(lStrHandlerName);
        Img_Handler=findViewById(R.id.Img_Handler);

        // The editor is revealed and the caption, label and image are all set to GONE. Nothing
        // sets them visible again, so the field stays in edit mode until the screen closes.
        Img_ipaddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edt_ipaddress.setVisibility(View.VISIBLE);
                ipaddress.setVisibility(View.GONE);
                txt_ipaddress.setVisibility(View.GONE);
                Img_ipaddress.setVisibility(View.GONE);
            }
        });

        Img_api_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edt_api_name.setVisibility(View.VISIBLE);
                apiname.setVisibility(View.GONE);
                txt_api_name.setVisibility(View.GONE);
                Img_api_name.setVisibility(View.GONE);
            }
        });

        Img_Handler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edt_Handler.setVisibility(View.VISIBLE);
                handlername.setVisibility(View.GONE);
                txt_Handler.setVisibility(View.GONE);
                Img_Handler.setVisibility(View.GONE);
            }
        });

        // All three boxes are saved on every press, edited or not, because each box was pre-filled
        // with its stored value.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The values are trimmed so that leading or trailing spaces do not end up inside
                // the built link.
                String ipAddress = edt_ipaddress.getText().toString().trim();
                String apiName = edt_api_name.getText().toString().trim();
                String handlerName = edt_Handler.getText().toString().trim();

                // The link is the three parts joined as ip/api/handler plus ".ashx". For example,
                // "host", "api" and "h" give "host/api/h.ashx". No scheme is added here, and three
                // empty boxes give "//.ashx".
                String apiLink = ipAddress+ "/"+apiName+"/"+handlerName+".ashx";
                // The global is updated at once, so code that reads GlVars.Api_Link uses the new
                // link without reading the session again.
                GlVars.Api_Link=apiLink;
                session.addData("websrevicelink", apiLink);
                session.addData("IpAddress", ipAddress);
                session.addData("ApiName", apiName);
                session.addData("Handler",handlerName);
                Toast.makeText(getApplicationContext(),
                        "Settings Save SucessFully " + apiLink, Toast.LENGTH_SHORT).show();
                // Opens the login screen and passes on LoginInfo.gStrLaunchActivity.
                // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing login screen in
                // the task, and finish() closes this screen.
                Intent intent = new Intent(SettingsActivity.this, LoginScreenActivity.class);
                intent.putExtra("LaunchActivity", LoginInfo.gStrLaunchActivity);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        // Closes the screen without writing anything, so any edits in the boxes are discarded.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
