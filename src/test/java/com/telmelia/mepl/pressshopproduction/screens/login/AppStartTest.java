package com.telmelia.mepl.pressshopproduction.screens.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.screens.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job "the app starts": the login screen shows its fields, and Settings opens from it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void loginScreenShowsItsFieldsAndOpensSettings() {
        LoginScreenActivity activity = Robolectric.setupActivity(LoginScreenActivity.class);
        for (int id : new int[]{R.id.edt_UserCode, R.id.edt_Password, R.id.btn_Login, R.id.btn_Settings}) {
            assertTrue(activity.findViewById(id).isShown());
        }

        activity.findViewById(R.id.btn_Settings).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btnSave).getVisibility());
    }
}
