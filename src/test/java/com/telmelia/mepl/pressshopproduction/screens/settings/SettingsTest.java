package com.telmelia.mepl.pressshopproduction.screens.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telmelia.mepl.pressshopproduction.AppTestCase;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.GlVars;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.SystemSession;
import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.screens.login.LoginScreenActivity;
import com.telmelia.mepl.pressshopproduction.screens.mainmenu.MainMenuActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs: the app starts at the login screen, whose Settings sets the service address. */
public class SettingsTest extends AppTestCase {

    private final SystemSession session = new SystemSession(RuntimeEnvironment.getApplication());

    /** The app starts at the login screen; its Settings button opens Settings. */
    private SettingsActivity openSettings() {
        session.addData("websrevicelink", "");
        LoginScreenActivity login = start(LoginScreenActivity.class, new Intent());
        for (int id : new int[]{R.id.edt_UserCode, R.id.edt_Password, R.id.btn_Login, R.id.btn_Settings}) {
            assertTrue(login.findViewById(id).isShown());
        }
        click(login, R.id.btn_Settings);
        return next(login, SettingsActivity.class);
    }

    @Test
    public void savedAddressIsStoredShownAndUsedByTheLogin() {
        SettingsActivity settings = openSettings();
        String[] parts = service.link().split("/");
        click(settings, R.id.Img_ipaddress);
        type(settings, R.id.edt_ipaddress, parts[0]);
        click(settings, R.id.Img_api_name);
        type(settings, R.id.edt_api_name, "api");
        click(settings, R.id.Img_Handler);
        type(settings, R.id.edt_Handler, "handler");
        click(settings, R.id.btnSave);

        assertEquals(service.link(), session.getData("websrevicelink"));
        assertEquals("Settings Save SucessFully " + service.link(), latestToast());
        LoginScreenActivity login = next(settings, LoginScreenActivity.class);
        assertEquals(service.link(), GlVars.Api_Link);
        type(login, R.id.edt_UserCode, "E1001");
        type(login, R.id.edt_Password, "pass123");
        click(login, R.id.btn_Login);
        next(login, MainMenuActivity.class);
    }

    @Test
    public void cancelStoresNothing() {
        SettingsActivity settings = openSettings();
        click(settings, R.id.Img_ipaddress);
        type(settings, R.id.edt_ipaddress, "10.0.0.9");
        click(settings, R.id.btnCancel);

        assertEquals("", session.getData("websrevicelink"));
        assertEquals("", session.getData("IpAddress"));
        assertNull(shadowOf(settings).getNextStartedActivity());
    }
}
