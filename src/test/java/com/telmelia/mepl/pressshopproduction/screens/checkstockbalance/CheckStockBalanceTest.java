/*
 * Drives the Check Stock Balance screen, opened from the New Entry menu as user E1001, and checks
 * both the balance lookup and the field checks. Each test starts from openScreen, which logs in,
 * starts the submenu, taps the task and returns the screen it opened. The first test picks a work
 * station, then a part from the list that station fills, and reads the alert after submitting. It
 * then deletes the stock row behind another part to reach the failure alert. The second test
 * checks which inputs count as picked, and that changing the station drops the part.
 */
package com.telmelia.mepl.pressshopproduction.screens.checkstockbalance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AutoCompleteTextView;

import com.telmelia.mepl.pressshopproduction.AppTestCase;
import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.screens.submenu.SubMenuActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Job: "Check Stock Balance" of the New Entry menu, against the stand-in. */
public class CheckStockBalanceTest extends AppTestCase {

    private CheckStockBalanceActivity openScreen() throws Exception {
        loggedInAs("E1001");
        SubMenuActivity menu = start(SubMenuActivity.class, new Intent(RuntimeEnvironment.getApplication(), SubMenuActivity.class));
        tapMenu(menu, "Check Stock Balance");
        return next(menu, CheckStockBalanceActivity.class);
    }

    private static void submit(CheckStockBalanceActivity screen) {
        click(screen, R.id.btn_submit);
    }

    @Test
    public void showsTheStockOfThePickedPartAtTheWorkStation() throws Exception {
        CheckStockBalanceActivity screen = openScreen();
        assertEquals("Check Stock Balance", text(screen, R.id.txt_HeaderTitle));
        // The station list is read before any pick; picking PS-B below narrows the part list to
        // the two parts asserted after it.
        assertEquals(List.of("PS-A", "PS-B"), listed(screen, R.id.act_workstation));

        pick(screen, R.id.act_workstation, "PS-B");
        assertEquals(List.of("PN-1003", "PN-1004"), listed(screen, R.id.act_part_no));
        pick(screen, R.id.act_part_no, "PN-1004");
        // After the pick the field shows the part number, even though the lookup goes by the
        // part's item code.
        assertEquals("PN-1004", text(screen, R.id.act_part_no));
        submit(screen);
        // OP1004 at PS-B holds 25 / 100: the lookup went by the part's item code.
        assertEquals("Stock Balance as of now\n\nMain Quantity : 25.0\nAlt Quantity  : 100.0", latestAlert());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The part field is emptied before the next pick, the same clear-then-pick order the other
        // test uses to replace a pick.
        type(screen, R.id.act_part_no, "");
        // With the OP1003 row at PS-B deleted, PN-1003 has no stock row to read, so this submit
        // must end in the failure alert.
        service.query("DELETE FROM Stock WHERE StoreCode = ? AND ItemCode = ?", "PS-B", "OP1003");
        pick(screen, R.id.act_part_no, "PN-1003");
        submit(screen);
        assertEquals("Failed to fetch stock balance", latestAlert());
    }

    @Test
    public void flagsAMissingWorkStationOrAPartNotPicked() throws Exception {
        CheckStockBalanceActivity screen = openScreen();
        AutoCompleteTextView station = screen.findViewById(R.id.act_workstation);
        AutoCompleteTextView part = screen.findViewById(R.id.act_part_no);

        // With nothing picked, the station is the field that gets the error.
        submit(screen);
        assertEquals("Select a work station", String.valueOf(station.getError()));

        pick(screen, R.id.act_workstation, "PS-A");
        // Typed text that matches a listed part still fails; only a pick from the dropdown is
        // accepted.
        type(screen, R.id.act_part_no, "PN-1001");
        submit(screen);
        assertEquals("Select a part no from the list", String.valueOf(part.getError()));

        // A picked part or work station whose text is then edited counts as not picked.
        pick(screen, R.id.act_part_no, "PN-1001");
        type(screen, R.id.act_part_no, "PN-1002");
        // The error is cleared before each submit, so the assertion after it passes only if this
        // submit set the error again.
        part.setError(null);
        submit(screen);
        assertEquals("Select a part no from the list", String.valueOf(part.getError()));
        pick(screen, R.id.act_part_no, "PN-1001");
        // Typing over the station after a valid part pick leaves the station as the field not
        // picked.
        type(screen, R.id.act_workstation, "PS-B");
        station.setError(null);
        submit(screen);
        assertEquals("Select a work station", String.valueOf(station.getError()));
        // None of these submits got past the checks, so no alert was shown.
        assertNull(latestAlert());

        // A part picked for one work station is dropped when another is picked.
        pick(screen, R.id.act_part_no, "PN-1001");
        // The station text is emptied before picking another, in the clear-then-pick order used
        // for the part field.
        type(screen, R.id.act_workstation, "");
        pick(screen, R.id.act_workstation, "PS-B");
        // The old part's text is gone, and the submit below shows that its pick was dropped as
        // well, not just its text.
        assertEquals("", text(screen, R.id.act_part_no));
        part.setError(null);
        submit(screen);
        assertEquals("Select a part no from the list", String.valueOf(part.getError()));
        assertNull(latestAlert());
    }
}
