/*
 * Logs in through the login screen with typed credentials and checks where the app goes next.
 * logIn starts the screen, types the user code and password, taps Login and returns the screen for
 * the assertions. The right password must open the main menu and fill the shared login fields and
 * the stored employee row. A wrong password must show an alert, and an empty one an error on the
 * field; in both cases the user stays on the login screen.
 */
package com.telmelia.mepl.pressshopproduction.screens.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.telmelia.mepl.pressshopproduction.AppTestCase;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.LoginInfo;
import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.database.DatabaseHelper;
import com.telmelia.mepl.pressshopproduction.screens.mainmenu.MainMenuActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job: log in with a seeded user. */
public class LoginTest extends AppTestCase {

    private LoginScreenActivity logIn(String user, String password) {
        LoginScreenActivity login = start(LoginScreenActivity.class, new Intent());
        type(login, R.id.edt_UserCode, user);
        type(login, R.id.edt_Password, password);
        click(login, R.id.btn_Login);
        return login;
    }

    @Test
    public void aSeededUserOpensTheMainMenu() {
        LoginScreenActivity login = logIn("E1001", "pass123");

        next(login, MainMenuActivity.class);
        // Login leaves the user code and site code in LoginInfo's static fields.
        assertEquals("E1001", LoginInfo.gStrUserCode);
        assertEquals("MEPL1", LoginInfo.gStrSiteCode);
        // The employee row is read back through DatabaseHelper, so the test sees what the login
        // left on the device for E1001.
        Cursor row = new DatabaseHelper(RuntimeEnvironment.getApplication()).getEmployee("E1001");
        assertTrue(row.moveToFirst());
        assertEquals("Ravi Kumar", row.getString(row.getColumnIndex("EmpName")));
        // The cursor is closed once its one row has been read.
        row.close();
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldStaysOnTheLogin() {
        LoginScreenActivity login = logIn("E1001", "wrong");
        assertEquals("Invalid User Code Or Password", latestAlert());
        assertNull(shadowOf(login).getNextStartedActivity());

        // The reset clears the first attempt's alert, so the null check below sees only dialogs
        // from the empty-password attempt.
        ShadowDialog.reset();
        login = logIn("E1001", "");
        assertEquals("Enter Password", ((EditText) login.findViewById(R.id.edt_Password)).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
