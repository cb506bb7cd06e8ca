/*
 * Opens the profile from the settings screen's header and checks which employee details it shows.
 * openProfile starts settings, taps the profile icon and returns the profile screen that opens.
 * One test changes the work mobile on the service side before opening and expects the new number.
 * The other points the API link where no service answers and expects the number stored on the
 * device.
 */
package com.telmelia.mepl.pressshopproduction.screens.profile;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.telmelia.mepl.pressshopproduction.AppTestCase;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.GlVars;
import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.screens.settings.SettingsActivity;

import org.junit.Test;

/** Job: the header leads to the user's profile, shown from the device's row and refreshed from the service. */
public class ProfileTest extends AppTestCase {

    private ProfileActivity openProfile() {
        SettingsActivity screen = start(SettingsActivity.class, new Intent());
        click(screen, R.id.img_HeaderProfile);
        return next(screen, ProfileActivity.class);
    }

    @Test
    public void showsTheStoredEmployeeRefreshedFromTheService() throws Exception {
        loggedInAs("E1001");
        // The change is made before the profile opens, so seeing the new number shows the screen
        // took it from the service.
        service.query("UPDATE Employee SET WorkMobile = ? WHERE EmpCode = ?", "9811111111", "E1001");

        ProfileActivity profile = openProfile();

        assertEquals("E1001", text(profile, R.id.txt_Empecode));
        assertEquals("Ravi Kumar", text(profile, R.id.txt_EmpName));
        assertEquals("Press Shop", text(profile, R.id.txt_EmpDptName));
        assertEquals("Vikram Rao", text(profile, R.id.txt_EmpReportsToName));
        assertEquals("9811111111", text(profile, R.id.txt_EmpWorkMobile));
    }

    @Test
    public void withoutTheServiceTheStoredRowStays() throws Exception {
        loggedInAs("E1001");
        // The link is changed before the screen opens, so its refresh has no service to reach.
        GlVars.Api_Link = "127.0.0.1:1/api/handler.ashx";

        ProfileActivity profile = openProfile();

        assertEquals("Ravi Kumar", text(profile, R.id.txt_title));
        assertEquals("9800000001", text(profile, R.id.txt_EmpWorkMobile));
    }
}
