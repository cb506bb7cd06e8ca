/*
 * Covers recording, editing and reporting machine losses. Each screen is reached through the New
 * Entry or Edit menu and, for batch screens, through a batch picked from a list. open logs in as
 * E1001, then either taps the task and returns the screen it opened, or opens the batch list and
 * taps the named machine and batch. fill sets reason, from time, to time and remarks in that
 * order, and the times come from minutesAgo, relative to the one now captured per test. Each test
 * checks the screen, the BatchLoss rows read through service.query, and where control goes after
 * submit or back.
 */
package com.telmelia.mepl.pressshopproduction.screens.losses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telmelia.mepl.pressshopproduction.AppTestCase;
import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.screens.batchhourly.BatchHourlyActivity;
import com.telmelia.mepl.pressshopproduction.screens.batchlist.BatchListActivity;
import com.telmelia.mepl.pressshopproduction.screens.batchprepartion.BatchPrepartionActivity;
import com.telmelia.mepl.pressshopproduction.screens.editmenu.EditMenuActivity;
import com.telmelia.mepl.pressshopproduction.screens.lossessummary.LossesSummaryActivity;
import com.telmelia.mepl.pressshopproduction.screens.machine_wise_losses.MachineWiseLossesActivity;
import com.telmelia.mepl.pressshopproduction.screens.submenu.SubMenuActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Jobs: losses entry (new, from a batch screen, edit), losses summary, machine-wise losses. */
public class LossesTest extends AppTestCase {

    /**
     * Same pattern the time pickers write, so values can be both picked and parsed back; Locale.US
     * keeps the format fixed whatever the device locale.
     */
    private static final SimpleDateFormat TIME = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);

    /** One "now" per test, so two picked times never straddle a minute's tick. */
    private final long now = System.currentTimeMillis();

    /** Now minus these minutes, as the pickers write it. */
    private String minutesAgo(int minutes) {
        // The long constant makes the product a long, so large minute counts cannot overflow int;
        // 120 gives now minus 7,200,000 ms.
        return TIME.format(new Date(now - minutes * 60000L));
    }

    /** Logs in, taps the task in the New Entry (or Edit) menu and, if a batch is named, taps it. */
    private <T extends Activity> T open(Class<? extends Activity> menuType, String task, String machine,
                                        String batchNo, Class<T> screen) throws Exception {
        loggedInAs("E1001");
        // A null machine means the screen opens straight from the menu; otherwise batchNo names
        // the batch to tap in that machine's list.
        if (machine == null) {
            Activity menu = start(menuType, new Intent(RuntimeEnvironment.getApplication(), menuType));
            tapMenu(menu, task);
            return next(menu, screen);
        }
        BatchListActivity list = openList(menuType, task);
        return tapBatch(list, machine, batchNo, screen);
    }

    /**
     * Reads the text of one view inside the given child row of a row layout.
     */
    private static String rowText(LinearLayout rows, int row, int id) {
        return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static void fill(Activity screen, String reason, String from, String to, String remarks) {
        pick(screen, R.id.spn_LossReason, reason);
        pickTime(screen, R.id.btn_FromTime, from);
        pickTime(screen, R.id.btn_ToTime, to);
        type(screen, R.id.edt_Remarks, remarks);
    }

    @Test
    public void lossOfARunningBatchFromTheMenu() throws Exception {
        LossesEntryActivity entry = open(SubMenuActivity.class, "Losses", "P250-02", "2", LossesEntryActivity.class);
        assertEquals("SCH-0006", text(entry, R.id.txt_ScheduleNo));
        assertEquals("P250-02", text(entry, R.id.txt_MachineName));
        // The loss picker is hidden on a new entry; the edit test expects it to be visible.
        assertEquals(View.GONE, entry.findViewById(R.id.spn_LossEntry).getVisibility());

        fill(entry, "Material Shortage", minutesAgo(120), minutesAgo(95), "Coil late");
        // The minutes are worked out from the two picked times before anything is saved: 120 minus
        // 95 minutes ago gives 25.
        assertEquals("25", text(entry, R.id.txt_LossMin));
        click(entry, R.id.btn_LossesSubmit);

        // The LossId bound keeps the batch's existing loss (id 1, used by the edit test) out of
        // the count.
        List<Map<String, Object>> rows = service.query("SELECT * FROM BatchLoss WHERE BatchId = ? AND LossId >= ?", 3, 100);
        assertEquals(1, rows.size());
        // The picked reason is stored by its code, L03, not by its text.
        assertEquals("L03", rows.get(0).get("LossReasonCode"));
        assertEquals(25, rows.get(0).get("LossMin"));
        assertEquals("Coil late", rows.get(0).get("Remarks"));
        assertEquals("P250-02", rows.get(0).get("MachineName"));
        assertEquals("Loss Saved Successfully", latestToast());
        backAtMainMenu(entry);
    }

    @Test
    public void lossFromThePreparationStartScreenReturnsToTheScreenBelow() throws Exception {
        BatchPrepartionActivity prep = open(SubMenuActivity.class, "Batch Preparation Start", "P200-01", "SCH-0001",
                BatchPrepartionActivity.class);
        click(prep, R.id.btn_BatchHourly_Losses);
        // Tapping Losses finishes the preparation screen as the entry opens.
        assertTrue(prep.isFinishing());
        LossesEntryActivity entry = next(prep, LossesEntryActivity.class);
        assertEquals("P200-01", text(entry, R.id.txt_MachineName));

        // From 30 to 20 minutes ago gives the 10 minutes asserted below; empty remarks are
        // accepted.
        fill(entry, "Die Breakdown", minutesAgo(30), minutesAgo(20), "");
        click(entry, R.id.btn_LossesSubmit);

        // a planned schedule has no batch yet: the loss waits under the schedule
        List<Map<String, Object>> rows = service.query("SELECT * FROM BatchLoss WHERE SchdBatchId = ?", 1);
        assertEquals(1, rows.size());
        assertNull(rows.get(0).get("BatchId"));
        assertEquals("P200-01", rows.get(0).get("MachineName"));
        assertEquals(10, rows.get(0).get("LossMin"));
        // After saving, the entry finishes without starting another screen, unlike the menu path,
        // which goes back to the main menu.
        assertTrue(entry.isFinishing());
        assertNull(shadowOf(entry).getNextStartedActivity());
    }

    @Test
    public void editARecordedLoss() throws Exception {
        LossesEntryActivity entry = open(EditMenuActivity.class, "Edit Losses", "P250-02", "2", LossesEntryActivity.class);
        assertEquals(View.VISIBLE, entry.findViewById(R.id.spn_LossEntry).getVisibility());
        // the batch's only loss is shown picked, with its values in the form
        assertEquals("Power Failure", text(entry, R.id.spn_LossReason));
        assertEquals("10", text(entry, R.id.txt_LossMin));
        assertEquals("Grid trip", text(entry, R.id.edt_Remarks));

        // The to time is set 30 minutes after the from time read from the button, so the saved
        // minutes are 30 whatever the seeded time is.
        String from = text(entry, R.id.btn_FromTime);
        String to = TIME.format(new Date(TIME.parse(from).getTime() + 30 * 60000L));
        pick(entry, R.id.spn_LossReason, "Machine Breakdown");
        pickTime(entry, R.id.btn_ToTime, to);
        click(entry, R.id.btn_LossesSubmit);

        // The edit overwrites loss 1 in place rather than adding a row.
        Map<String, Object> loss = service.query("SELECT * FROM BatchLoss WHERE LossId = ?", 1).get(0);
        assertEquals("L04", loss.get("LossReasonCode"));
        assertEquals(30, loss.get("LossMin"));
        assertEquals(1, service.query("SELECT * FROM BatchLoss WHERE BatchId = ?", 3).size());
        backAtMainMenu(entry);
    }

    @Test
    public void lossesSummaryListsTheBatchLosses() throws Exception {
        LossesSummaryActivity summary = open(SubMenuActivity.class, "Losses Summary", "P250-02", "2", LossesSummaryActivity.class);
        assertEquals("2", text(summary, R.id.txt_BatchNo));
        LinearLayout rows = summary.findViewById(R.id.lyt_frst);
        assertEquals(1, rows.getChildCount());
        Map<String, Object> loss = service.query("SELECT * FROM BatchLoss WHERE LossId = ?", 1).get(0);
        assertEquals("Power Failure", rowText(rows, 0, R.id.txt_estmtdperiod));
        // The row's times are checked against the stored times passed through shown.
        assertEquals(shown(loss.get("FromTime")), rowText(rows, 0, R.id.txt_prdfar));
        assertEquals(shown(loss.get("ToTime")), rowText(rows, 0, R.id.txt_balance));
        assertEquals("10", rowText(rows, 0, R.id.txt_schduledqty));
        assertEquals("Grid trip", rowText(rows, 0, R.id.txt_estcompletion));

        // Deleting the batch's losses and reopening the screen checks that an empty result builds
        // no rows.
        service.query("DELETE FROM BatchLoss WHERE BatchId = ?", 3);
        summary = open(SubMenuActivity.class, "Losses Summary", "P250-02", "2", LossesSummaryActivity.class);
        assertEquals(0, ((LinearLayout) summary.findViewById(R.id.lyt_frst)).getChildCount());
    }

    @Test
    public void machineWiseLossesOfAMachineAndDate() throws Exception {
        MachineWiseLossesActivity report = open(SubMenuActivity.class, "Machine Wise Losses Summary", null, null,
                MachineWiseLossesActivity.class);
        LinearLayout rows = report.findViewById(R.id.lyt_frst);
        click(report, R.id.btn_Search);
        // Searching without a machine flags the machine field and adds no rows.
        assertEquals("This field is required", ((TextView) report.findViewById(R.id.spn_MachineName)).getError());
        assertEquals(0, rows.getChildCount());

        // The work station is picked first because the machine list depends on it.
        pick(report, R.id.spn_Workstation, "PS-B");
        pick(report, R.id.spn_MachineName, "P250-02");
        click(report, R.id.btn_Search);
        assertEquals(1, rows.getChildCount());
        assertEquals("P250-02", rowText(rows, 0, R.id.txt_LossMachn));
        assertEquals("Power Failure", rowText(rows, 0, R.id.txt_LossReason));
        assertEquals("10", rowText(rows, 0, R.id.txt_totalLoss));

        // the machine list follows the work station; a new search replaces the rows
        pick(report, R.id.spn_Workstation, "PS-A");
        AutoCompleteTextView machines = report.findViewById(R.id.spn_MachineName);
        assertEquals("", machines.getText().toString());
        // Switching to PS-A empties the machine field and offers three machines.
        assertEquals(3, machines.getAdapter().getCount());
        pick(report, R.id.spn_MachineName, "P100-01");
        click(report, R.id.btn_Search);
        assertEquals(1, rows.getChildCount());
        assertEquals("Die Breakdown", rowText(rows, 0, R.id.txt_LossReason));
        assertEquals("20", rowText(rows, 0, R.id.txt_totalLoss));

        // The same machine on yesterday's date returns no rows, so the search filters by day too;
        // 86400000 ms is one day.
        pickTime(report, R.id.btn_SelectDate, new SimpleDateFormat("dd/MM/yyyy", Locale.US)
                .format(new Date(now - 86400000L)));
        click(report, R.id.btn_Search);
        assertEquals(0, rows.getChildCount());
    }

    @Test
    public void mandatoryFieldsAndToTimeAfterFromTime() throws Exception {
        LossesEntryActivity entry = open(SubMenuActivity.class, "Losses", "P250-02", "2", LossesEntryActivity.class);
        click(entry, R.id.btn_LossesSubmit);
        // Each submit flags only the first empty field, in the order reason, from time, to time.
        assertEquals("This field is required", ((TextView) entry.findViewById(R.id.spn_LossReason)).getError());
        pick(entry, R.id.spn_LossReason, "Power Failure");
        click(entry, R.id.btn_LossesSubmit);
        assertEquals("This field is required", ((TextView) entry.findViewById(R.id.btn_FromTime)).getError());
        pickTime(entry, R.id.btn_FromTime, minutesAgo(60));
        click(entry, R.id.btn_LossesSubmit);
        assertEquals("This field is required", ((TextView) entry.findViewById(R.id.btn_ToTime)).getError());

        pickTime(entry, R.id.btn_ToTime, minutesAgo(60));
        // Equal from and to times give no minute count.
        assertEquals("", text(entry, R.id.txt_LossMin));
        click(entry, R.id.btn_LossesSubmit);
        assertEquals("Loss To-Time should be greater than From-Time", latestToast());
        // Only the two seeded rows remain, so the rejected entry saved nothing, and the screen
        // stays open.
        assertEquals(2, service.query("SELECT * FROM BatchLoss").size());
        assertFalse(entry.isFinishing());
    }

    @Test
    public void backReturnsToTheBatchScreenOrToTheMenu() throws Exception {
        BatchHourlyActivity hourly = open(SubMenuActivity.class, "Hourly Production", "P250-02", "2", BatchHourlyActivity.class);
        click(hourly, R.id.btn_BatchHourly_Losses);
        LossesEntryActivity entry = next(hourly, LossesEntryActivity.class);
        // Back from an entry opened over the hourly screen just finishes the entry and leaves the
        // hourly screen open.
        click(entry, R.id.img_HeaderBack);
        assertTrue(entry.isFinishing());
        assertNull(shadowOf(entry).getNextStartedActivity());
        assertFalse(hourly.isFinishing());

        entry = open(SubMenuActivity.class, "Losses", "P250-02", "2", LossesEntryActivity.class);
        // Back from an entry opened through the menu goes to the main menu instead.
        click(entry, R.id.img_HeaderBack);
        backAtMainMenu(entry);
    }
}
