/*
 * Drives the Rejections For QC screen, where entries are built up as rows and saved together in
 * one submit into ItemRejection. openScreen logs in and opens the task from the New Entry menu.
 * add picks part, operation and reason and taps Add, rows lays out the list and reads each row
 * back, and describe flattens each stored row into one string. The tests cover a full add, remove
 * and submit round, the order in which empty fields are flagged, and how the input/output toggle
 * picks the item code, the stock check and the transfer flag.
 */
package com.telmelia.mepl.pressshopproduction.screens.rejectionQc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.telmelia.mepl.pressshopproduction.AppTestCase;
import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.screens.submenu.SubMenuActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Job: "Rejections For QC" of the New Entry menu, against the stand-in. */
public class RejectionsForQcTest extends AppTestCase {

    private RejectionQcActivity openScreen() throws Exception {
        loggedInAs("E1001");
        SubMenuActivity menu = start(SubMenuActivity.class, new Intent(RuntimeEnvironment.getApplication(), SubMenuActivity.class));
        tapMenu(menu, "Rejections For QC");
        return next(menu, RejectionQcActivity.class);
    }

    /** Picks part, operation (when it has more than one) and reason, types the quantity and taps Add. */
    private static void add(RejectionQcActivity screen, String part, String operation, String reason, String qty) {
        pick(screen, R.id.spn_partno, part);
        // A null operation leaves the pick to the screen, which takes a part's single operation by
        // itself.
        if (operation != null) {
            pick(screen, R.id.spn_operation, operation);
        }
        pick(screen, R.id.spn_rjctreson, reason);
        type(screen, R.id.edt_RejectionQty, qty);
        click(screen, R.id.btn_Add);
    }

    /** The listed rows as "item code (IN/OUT) operation qty", laid out as the list shows them. */
    private static List<String> rows(RejectionQcActivity screen) {
        ListView list = screen.findViewById(R.id.card_recycler_view);
        // Measuring and laying out at 1080 by 5000 makes the ListView create its child rows;
        // without layout getChildCount stays zero.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The item code text carries the "( OUT )" or "( IN )" mark, so each string reads
            // code, direction, operation, qty.
            shown.add(((TextView) row.findViewById(R.id.txt_ItemCode)).getText() + " "
                    + ((TextView) row.findViewById(R.id.txt_operation)).getText() + " "
                    + ((TextView) row.findViewById(R.id.Edt_Quantity)).getText());
        }
        return shown;
    }

    private static CharSequence error(RejectionQcActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getError();
    }

    @Test
    public void addsRowsAndSubmitsThemInOneEntry() throws Exception {
        RejectionQcActivity screen = openScreen();
        // A past date checks that the picked day, not today, is the one stored.
        LocalDate day = LocalDate.now().minusDays(1);
        String yesterday = day.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        pickTime(screen, R.id.btn_SelectDate, yesterday);
        assertEquals(yesterday, text(screen, R.id.txt_DisplayDate));

        pick(screen, R.id.spn_workstation, "PS-A");
        assertEquals("PS-A", text(screen, R.id.txt_workstation));
        pick(screen, R.id.spn_partno, "PN-1002");
        // The part field shows the part number, while its label shows the output item code.
        assertEquals("OP1002", text(screen, R.id.txt_partno));
        // PN-1002 has one operation: it is taken at once.
        assertEquals("BLANKING", text(screen, R.id.spn_operation));
        assertEquals("BLANKING", text(screen, R.id.txt_operation));
        pick(screen, R.id.spn_rjctreson, "R01");
        type(screen, R.id.edt_RejectionQty, "5");
        click(screen, R.id.btn_Add);

        assertEquals(List.of("OP1002 ( OUT ) BLANKING 5"), rows(screen));
        // After the first Add the station and date are locked, so every row of one entry shares
        // them.
        assertFalse(screen.findViewById(R.id.spn_workstation).isEnabled());
        assertFalse(screen.findViewById(R.id.btn_SelectDate).isEnabled());
        // The part is cleared after Add, ready for the next row.
        assertEquals("", text(screen, R.id.spn_partno));

        add(screen, "PN-1001", "PIERCING", "R02", "3");
        assertEquals(List.of("OP1002 ( OUT ) BLANKING 5", "OP1001 ( OUT ) PIERCING 3"), rows(screen));
        ((ListView) screen.findViewById(R.id.card_recycler_view)).getChildAt(1).findViewById(R.id.minus).performClick();
        // Tapping minus on the second row removes only that row.
        assertEquals(List.of("OP1002 ( OUT ) BLANKING 5"), rows(screen));

        click(screen, R.id.btn_Submit);
        assertEquals("Rejections Saved Successfully", latestAlert());
        List<Map<String, Object>> saved = service.query("SELECT * FROM ItemRejection");
        // Only the remaining row is saved: srNo 1, output O, no transfer, user E1001 and the
        // picked day.
        assertEquals(List.of("OP1002 1 PS-A R01 5.0 O false E1001 " + day), describe(saved));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the alert is confirmed the screen finishes and opens a fresh copy of itself, empty
        // and with the station unlocked.
        idle();
        assertTrue(screen.isFinishing());
        RejectionQcActivity fresh = next(screen, RejectionQcActivity.class);
        assertEquals("", text(fresh, R.id.spn_workstation));
        assertTrue(fresh.findViewById(R.id.spn_workstation).isEnabled());
        assertTrue(rows(fresh).isEmpty());
    }

    @Test
    public void flagsEachEmptyFieldInTurn() throws Exception {
        RejectionQcActivity screen = openScreen();
        click(screen, R.id.btn_Submit);
        assertEquals("Select Work Station", error(screen, R.id.spn_workstation));
        click(screen, R.id.btn_Add);
        // Add also checks the station first.
        assertEquals("Select Work Station", error(screen, R.id.spn_workstation));

        pick(screen, R.id.spn_workstation, "PS-A");
        click(screen, R.id.btn_Add);
        // Each error clears once its field is filled, and the next missing field is flagged.
        assertNull(error(screen, R.id.spn_workstation));
        assertEquals("Select Part No", error(screen, R.id.spn_partno));

        pick(screen, R.id.spn_partno, "PN-1001");
        assertEquals("", text(screen, R.id.spn_operation)); // two operations: none taken
        click(screen, R.id.btn_Add);
        assertNull(error(screen, R.id.spn_partno));
        assertEquals("Select Operation", error(screen, R.id.spn_operation));

        pick(screen, R.id.spn_operation, "PIERCING");
        click(screen, R.id.btn_Add);
        assertNull(error(screen, R.id.spn_operation));
        assertEquals("Select Rejection Reasons", error(screen, R.id.spn_rjctreson));

        pick(screen, R.id.spn_rjctreson, "R03");
        click(screen, R.id.btn_Add);
        assertNull(error(screen, R.id.spn_rjctreson));
        assertEquals("Enter Quantity", error(screen, R.id.edt_RejectionQty));

        type(screen, R.id.edt_RejectionQty, "0");
        click(screen, R.id.btn_Add);
        // Zero passes the empty check but fails the greater-than-zero check.
        assertEquals("QTY Should Be Greater Than 0", error(screen, R.id.edt_RejectionQty));
        type(screen, R.id.edt_RejectionQty, ".");
        click(screen, R.id.btn_Add);
        // A lone dot is not empty but is not a number, and it gets an alert instead of a field
        // error.
        assertEquals("Enter Valid Quantity", latestAlert());
        assertTrue(rows(screen).isEmpty());

        click(screen, R.id.btn_Submit);
        // Submitting with no rows shows an alert and saves nothing.
        assertEquals("Sorry , Empty items not allowed .\n Please add atleast one item. ", latestAlert());
        assertTrue(service.query("SELECT * FROM ItemRejection").isEmpty());
    }

    @Test
    public void sendsTheInputOrOutputItemCodeAsToggled() throws Exception {
        LocalDate today = LocalDate.now();
        RejectionQcActivity screen = openScreen();
        CheckBox transfer = screen.findViewById(R.id.chk_TransferTo);
        pick(screen, R.id.spn_workstation, "PS-A");
        add(screen, "PN-1001", "PIERCING", "R01", "200");
        // Output: OP1001, of which PS-A holds 120.
        assertEquals("Rejection Qty 200 Is More Than Stock 120", latestAlert());
        assertTrue(rows(screen).isEmpty());
        // The stock check blocks the row, and on output the transfer box stays unchecked.
        assertFalse(transfer.isChecked());

        click(screen, R.id.btn_inout);
        assertEquals("Input Rejection", text(screen, R.id.btn_inout));
        // Input: BL3001 (300 at PS-A), not raw material, so the transfer box is left to the user.
        assertFalse(transfer.isChecked());
        assertTrue(transfer.isEnabled());
        // Add is tapped again without picking anything again, so the fields kept their values
        // after the failed Add.
        click(screen, R.id.btn_Add);
        assertEquals(List.of("BL3001 ( IN ) PIERCING 200"), rows(screen));

        // PN-1002's input RM2001 is raw material: the transfer box is forced on.
        pick(screen, R.id.spn_partno, "PN-1002");
        assertTrue(transfer.isChecked());
        assertFalse(transfer.isEnabled());
        // The part is picked again and its operation left null, since PN-1002 has only one.
        add(screen, "PN-1002", null, "R02", "10");
        assertEquals(List.of("BL3001 ( IN ) PIERCING 200", "RM2001 ( IN ) BLANKING 10"), rows(screen));

        click(screen, R.id.btn_Submit);
        // Rows are numbered 1 and 2 in the order added, both marked input, with transfer true only
        // for the raw material row; the date defaults to today.
        assertEquals(List.of("BL3001 1 PS-A R01 200.0 I false E1001 " + today, "RM2001 2 PS-A R02 10.0 I true E1001 " + today),
                describe(service.query("SELECT * FROM ItemRejection ORDER BY ItemSrNo")));
    }

    /** Stored rows as "item srNo store reason qty I/O transfer user date". */
    private static List<String> describe(List<Map<String, Object>> saved) {
        // Fields are joined in a fixed order so each stored row compares as one string; a null
        // field prints as "null".
        List<String> out = new ArrayList<>();
        for (Map<String, Object> r : saved) {
            out.add(r.get("ItemCode") + " " + r.get("ItemSrNo") + " " + r.get("ProdStoreCode") + " " + r.get("ReasonCode")
                    + " " + r.get("RejQty") + " " + r.get("InputOutput") + " " + r.get("TrToSuppRejStore")
                    + " " + r.get("EntUserCode") + " " + r.get("RejDeviceEntryDate"));
        }
        return out;
    }
}
