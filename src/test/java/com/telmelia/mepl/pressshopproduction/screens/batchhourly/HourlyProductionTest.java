/*
 * Drives the Hourly Production screen, in new and edit mode, and the Rejection Entry screen it
 * opens, all on batch 3, then checks the screen's running totals, its completion estimate and the
 * HourProduction, HourRejection and Box rows the service stores. Each test logs in as E1001, opens
 * the running batch list from a menu and taps batch 2 on P250-02. Tests that need earlier hours
 * move batch 3's start back with startedMinutesAgo and insert rows with enteredHour before the
 * screen is opened. Quantities go through enter, so each one is followed by the focus change the
 * totals are checked after.
 */
package com.telmelia.mepl.pressshopproduction.screens.batchhourly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.telmelia.mepl.pressshopproduction.AppTestCase;
import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.screens.batchlist.BatchListActivity;
import com.telmelia.mepl.pressshopproduction.screens.editmenu.EditMenuActivity;
import com.telmelia.mepl.pressshopproduction.screens.rejectionQc.RejectionEntryActivity;
import com.telmelia.mepl.pressshopproduction.screens.submenu.SubMenuActivity;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Jobs: hourly production, new and edit, and the rejection entry of the hour, on the seeded
 * running batch 3 (machine P250-02, batch no 2: schedule 600 at 600 strokes, started 30 min ago).
 */
public class HourlyProductionTest extends AppTestCase {

    /**
     * Both menus lead to a list titled Running Batches; the menu decides whether the screen opens
     * for a new hour or as the edit.
     */
    private BatchHourlyActivity openHourly(Class<? extends Activity> menuType, String task) throws Exception {
        loggedInAs("E1001");
        BatchListActivity list = openList(menuType, task);
        assertEquals("Running Batches", text(list, R.id.txt_HeaderTitle));
        return tapBatch(list, "P250-02", "2", BatchHourlyActivity.class);
    }

    /** Types into a quantity field and moves on, so the field loses focus as on the device. */
    private static void enter(Activity screen, int id, String value) {
        // Focusing the field first makes the later move to edt_Strokes a real focus loss; idle()
        // then lets the screen respond before the caller asserts.
        screen.findViewById(id).requestFocus();
        type(screen, id, value);
        screen.findViewById(R.id.edt_Strokes).requestFocus();
        idle();
    }

    /** The hour batch 3 started in, plus `plus` hours. */
    private LocalDateTime startHour(int plus) {
        // Rereads the start every call, so it follows a start moved by startedMinutesAgo. A start
        // of 09:40 gives 09:00 for plus 0 and 10:00 for plus 1.
        LocalDateTime start = (LocalDateTime) batch(3).get("BatchStartTime");
        return start.truncatedTo(ChronoUnit.HOURS).plusHours(plus);
    }

    private static String label(LocalDateTime hour) {
        // 09:00 gives "09:00 - 10:00"; 23:00 gives "23:00 - 00:00", since plusHours wraps the hour
        // of day.
        return String.format(Locale.US, "%02d:00 - %02d:00", hour.getHour(), hour.plusHours(1).getHour());
    }

    /** The shown completion time is `minutes` from now (within the minute the check ran in). */
    private static void assertCompletesIn(Activity screen, long minutes) throws Exception {
        // The shown time has minute precision and the clock moves while the test runs, so any gap
        // under 120000 ms (two minutes) passes; the failure message is the shown text.
        Date shown = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).parse(text(screen, R.id.txt_estcompletion));
        long expected = System.currentTimeMillis() + minutes * 60000L;
        assertTrue(text(screen, R.id.txt_estcompletion), Math.abs(shown.getTime() - expected) < 120000L);
    }

    private void startedMinutesAgo(int minutes) {
        // startHour follows this new start because it rereads the row.
        service.query("UPDATE Batch SET BatchStartTime = ? WHERE BatchId = ?", LocalDateTime.now().minusMinutes(minutes), 3);
    }

    /** An hour of batch 3 already entered, at one stroke a piece. */
    private void enteredHour(LocalDateTime hour, int achieved, int rejected, int input) {
        // Schedule id 6, planned 75 and no input rejection; strokes equal the achieved count as a
        // double, as batch 3 takes 600 strokes for 600 pieces.
        service.query("INSERT INTO HourProduction (BatchId, HourProdTime, SchdBatchId, PlannedQty, AchievedQty, RejectionQty,"
                + " AddnlInputQty, InputRejQty, NoOfStrokes) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                3, hour, 6, 75, achieved, rejected, input, 0, (double) achieved);
    }

    private List<Map<String, Object>> hours() {
        // Ordered by hour, so index 0 is batch 3's earliest hour.
        return service.query("SELECT * FROM HourProduction WHERE BatchId = ? ORDER BY HourProdTime", 3);
    }

    @Test
    public void newHourIsSavedWithItsBoxAndTheNextVisitOffersTheFollowingHour() throws Exception {
        BatchHourlyActivity screen = openHourly(SubMenuActivity.class, "Hourly Production");

        assertEquals("Hourly Production", text(screen, R.id.txt_HeaderTitle));
        assertEquals("2", text(screen, R.id.txt_BatchNo));
        assertEquals("100.0", text(screen, R.id.txt_input_stock));
        assertEquals("PS-B", text(screen, R.id.txt_input_stock_from_store));
        assertEquals(label(startHour(0)), text(screen, R.id.txt_Nexthourly));
        assertEquals("600.0", text(screen, R.id.txt_schduledqty));
        assertEquals("0.0", text(screen, R.id.txt_prdfar));
        assertEquals("600.0", text(screen, R.id.txt_balance));
        // The planned 75 is 600 strokes over 8 hours, per the estimate test below.
        assertEquals("75", text(screen, R.id.edt_PlanQty));

        enter(screen, R.id.edt_AchievedQty, "100");
        enter(screen, R.id.edt_RejectedQty, "10");
        // Produced 100, rejected 10, balance 600 - (100 - 10) = 510.
        assertEquals("100.0", text(screen, R.id.txt_prdfar));
        assertEquals("10.0", text(screen, R.id.txt_RejectionQtySoFar));
        assertEquals("510.0", text(screen, R.id.txt_balance));
        // The code carries a part after the slash; the Box query below shows BX00001 is the box
        // linked to batch 3, and its 120 fills the field.
        scan(screen, "BX00001/LOT7");
        assertEquals("120", text(screen, R.id.edt_AdditionalBlanks));
        // 4 is within the 120 blanks; more than the blanks is refused, as shown in the last test.
        type(screen, R.id.edt_inputrejectionqty, "4");
        click(screen, R.id.btn_BatchHourly_Submit);

        assertEquals("Hourly Production Saved Successfully", latestToast());
        backAtMainMenu(screen);
        // Index 0 is the one saved hour, at the start hour.
        Map<String, Object> hour = hours().get(0);
        assertEquals(startHour(0), hour.get("HourProdTime"));
        assertEquals(75, hour.get("PlannedQty"));
        assertEquals(100, hour.get("AchievedQty"));
        assertEquals(10, hour.get("RejectionQty"));
        assertEquals(120, hour.get("AddnlInputQty"));
        assertEquals(4, hour.get("InputRejQty"));
        // Read through Number so the check holds whatever numeric type the column returns.
        assertEquals(100.0, ((Number) hour.get("NoOfStrokes")).doubleValue(), 0.001);
        assertEquals(3, service.query("SELECT ReceivedBatchId FROM Box WHERE BoxNo = ?", "BX00001").get(0).get("ReceivedBatchId"));

        // A new visit offers the slot after the saved one and takes its totals from the service.
        BatchHourlyActivity again = openHourly(SubMenuActivity.class, "Hourly Production");
        assertEquals(label(startHour(1)), text(again, R.id.txt_Nexthourly));
        assertEquals("100.0", text(again, R.id.txt_prdfar));
        // The service's totals follow the screen's: balance = scheduled - (achieved - rejected).
        assertEquals("510.0", text(again, R.id.txt_balance));
    }

    @Test
    public void rejectionOfTheHourIsSavedAndBackLeadsToTheHourlyScreen() throws Exception {
        BatchHourlyActivity screen = openHourly(SubMenuActivity.class, "Hourly Production");
        click(screen, R.id.btn_BatchHourly_Rejection);
        // The button opens RejectionEntryActivity from the hourly screen, which stays underneath.
        RejectionEntryActivity rejection = next(screen, RejectionEntryActivity.class);

        assertEquals("Rejection Entry", text(rejection, R.id.txt_HeaderTitle));
        assertEquals("2", text(rejection, R.id.txt_BatchNo));
        // The production hour shows with seconds and is batch 3's start hour.
        assertEquals(startHour(0).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")), text(rejection, R.id.txt_ProdHour));
        // Each submit fails on the first empty field: the reason is checked before the quantity.
        click(rejection, R.id.btn_RejectionSubmit);
        assertEquals("This field is required", ((TextView) rejection.findViewById(R.id.spn_RejReason)).getError());
        pick(rejection, R.id.spn_RejReason, "R02");
        click(rejection, R.id.btn_RejectionSubmit);
        assertEquals("This field is required", ((TextView) rejection.findViewById(R.id.edt_RejQty)).getError());
        type(rejection, R.id.edt_RejQty, "5");
        click(rejection, R.id.btn_RejectionSubmit);

        assertEquals("Rejection Saved Successfully", latestToast());
        // Saving finishes the entry screen and starts nothing, so the user is back on the hourly
        // screen.
        assertTrue(rejection.isFinishing());
        assertNull(shadowOf(rejection).getNextStartedActivity());
        Map<String, Object> row = service.query("SELECT * FROM HourRejection WHERE BatchId = ?", 3).get(0);
        assertEquals(startHour(0), row.get("ProdDateTime"));
        assertEquals("R02", row.get("ReasonCode"));
        assertEquals(5, row.get("RejQty"));
        // The row is recorded under the logged-in E1001.
        assertEquals("E1001", row.get("UserCode"));
        // The entries break down the hour's rejected qty, so they do not add to its total.
        assertEquals("0.0", text(openHourly(SubMenuActivity.class, "Hourly Production"), R.id.txt_RejectionQtySoFar));

        // A second entry from the same hourly screen; its header back arrow also just finishes it.
        click(screen, R.id.btn_BatchHourly_Rejection);
        RejectionEntryActivity second = next(screen, RejectionEntryActivity.class);
        click(second, R.id.img_HeaderBack);
        assertTrue(second.isFinishing());
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void editedHourIsSavedAsDifferences() throws Exception {
        // Batch 3 started 2.5 hours ago with its first two hours entered.
        startedMinutesAgo(150);
        LocalDateTime first = startHour(0);
        // Hour one: 80 achieved, 2 rejected, 50 blanks; hour two: 90, 1, 40.
        enteredHour(first, 80, 2, 50);
        enteredHour(first.plusHours(1), 90, 1, 40);

        BatchHourlyActivity screen = openHourly(EditMenuActivity.class, "Edit Hourly Production");
        assertEquals("Hourly Production (Edit)", text(screen, R.id.txt_HeaderTitle));
        // In edit mode the next-hour label and the rejection button are gone, and with two hours
        // stored one must be picked before submit.
        assertEquals(View.GONE, screen.findViewById(R.id.txt_Nexthourly).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_BatchHourly_Rejection).getVisibility());
        click(screen, R.id.btn_BatchHourly_Submit);
        assertEquals("Invalid Production Time ", latestToast());

        // Picks hour two by date and slot, for example "05/03/2024 10:00 - 11:00"; the screen then
        // loads its 90 and 40.
        pick(screen, R.id.edt_prod_hour, first.plusHours(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy ")) + label(first.plusHours(1)));
        assertEquals("90", text(screen, R.id.edt_AchievedQty));
        assertEquals("40", text(screen, R.id.edt_AdditionalBlanks));
        // Produced so far 80 + 90 = 170.0 once the hour is loaded.
        assertEquals("170.0", text(screen, R.id.txt_prdfar));
        enter(screen, R.id.edt_AchievedQty, "100");
        enter(screen, R.id.edt_RejectedQty, "3");
        scan(screen, "BX00001");
        scan(screen, "BX00002");
        // Blanks 40 stored + 120 for BX00001 + 80 for BX00002 = 240; produced 80 + 100 = 180;
        // rejected 2 + 1 + 3 = 6.
        assertEquals("240", text(screen, R.id.edt_AdditionalBlanks));
        assertEquals("180.0", text(screen, R.id.txt_prdfar));
        assertEquals("6.0", text(screen, R.id.txt_RejectionQtySoFar));
        click(screen, R.id.btn_BatchHourly_Submit);

        assertEquals("Hourly Production Saved Successfully", latestToast());
        List<Map<String, Object>> hours = hours();
        // Hour one is untouched; hour two stores the new 100, the 240 blanks and strokes equal to
        // 100.
        assertEquals(80, hours.get(0).get("AchievedQty"));
        assertEquals(100, hours.get(1).get("AchievedQty"));
        assertEquals(240, hours.get(1).get("AddnlInputQty"));
        assertEquals(100.0, ((Number) hours.get(1).get("NoOfStrokes")).doubleValue(), 0.001);
        // The rejection is sent as entered and added to the hour's.
        assertEquals(4, hours.get(1).get("RejectionQty"));
    }

    @Test
    public void aLoneUnchangedHourKeepsItsStrokes() throws Exception {
        // One hour entered, 80 achieved with no rejection.
        startedMinutesAgo(90);
        enteredHour(startHour(0), 80, 0, 0);

        BatchHourlyActivity screen = openHourly(EditMenuActivity.class, "Edit Hourly Production");
        // The only hour loads on open without a pick and is submitted unchanged, unlike the
        // two-hour edit above.
        assertEquals("80", text(screen, R.id.edt_AchievedQty));
        assertEquals("80.0", text(screen, R.id.txt_prdfar));
        click(screen, R.id.btn_BatchHourly_Submit);

        assertEquals("Hourly Production Saved Successfully", latestToast());
        assertEquals(80, hours().get(0).get("AchievedQty"));
        assertEquals(80.0, ((Number) hours().get(0).get("NoOfStrokes")).doubleValue(), 0.001);
    }

    @Test
    public void estimateFollowsTheEnteredQuantities() throws Exception {
        BatchHourlyActivity screen = openHourly(SubMenuActivity.class, "Hourly Production");
        // 600 strokes for 600 pieces, 600 / 8 strokes an hour before any hour is entered.
        assertEquals("75", text(screen, R.id.edt_PlanQty));
        // 600 strokes left at 75 an hour is 8 hours.
        assertEquals("8:00 Hrs", text(screen, R.id.txt_estmtdperiod));
        // Before any entry the completion is asserted seven hours out, though the period shows
        // eight.
        assertCompletesIn(screen, 7 * 60);

        enter(screen, R.id.edt_AchievedQty, "100");
        // Balance 500 at 75 an hour is 6.67 hours, shown as 6:40.
        assertEquals("500.0", text(screen, R.id.txt_balance));
        assertEquals("6:40 Hrs", text(screen, R.id.txt_estmtdperiod));
        assertCompletesIn(screen, 6 * 60 + 40);
        // Entering again replaces the hour's achieved rather than adding: 150 gives produced
        // 150.0, strokes 150.0 at one a piece, balance 450, and 450 / 75 = 6:00.
        enter(screen, R.id.edt_AchievedQty, "150");
        assertEquals("150.0", text(screen, R.id.txt_prdfar));
        assertEquals("150.0", text(screen, R.id.edt_Strokes));
        assertEquals("450.0", text(screen, R.id.txt_balance));
        assertEquals("6:00 Hrs", text(screen, R.id.txt_estmtdperiod));
        // Rejects go back on the balance: 600 - (150 - 30) = 480, and 480 / 75 = 6.4 hours = 6:24.
        enter(screen, R.id.edt_RejectedQty, "30");
        assertEquals("30.0", text(screen, R.id.txt_RejectionQtySoFar));
        assertEquals("480.0", text(screen, R.id.txt_balance));
        assertEquals("6:24 Hrs", text(screen, R.id.txt_estmtdperiod));
        assertCompletesIn(screen, 6 * 60 + 24);
    }

    @Test
    public void wrongQuantitiesAndBoxesAreRefused() throws Exception {
        BatchHourlyActivity screen = openHourly(SubMenuActivity.class, "Hourly Production");
        // 20 rejected of 10 achieved is refused with an alert, not a toast.
        enter(screen, R.id.edt_AchievedQty, "10");
        enter(screen, R.id.edt_RejectedQty, "20");
        click(screen, R.id.btn_BatchHourly_Submit);
        assertEquals("Rejected Qty Cannot be Greater Than Achieved Qty", latestAlert());

        // Input rejection 15 above 10 blanks is refused the same way.
        enter(screen, R.id.edt_RejectedQty, "5");
        type(screen, R.id.edt_AdditionalBlanks, "10");
        type(screen, R.id.edt_inputrejectionqty, "15");
        click(screen, R.id.btn_BatchHourly_Submit);
        assertEquals("Input Rejection Qty Cannot be Greater Than Additional Blanks", latestAlert());
        // Neither refused submit saved an hour.
        assertTrue(hours().isEmpty());

        scan(screen, "BX00005"); // issued to the other site
        // An unknown box gives both a toast and an alert, with different texts.
        assertEquals("Scanned Box No Dosen't Exist", latestToast());
        assertEquals("Scanned Box No Doesn't Exist ", latestAlert());
        scan(screen, "BX00002");
        // The field reads 80 for BX00002, not the 10 typed before plus 80.
        assertEquals("80", text(screen, R.id.edt_AdditionalBlanks));
        scan(screen, "BX00002");
        // A box already scanned for this batch is refused on a second scan.
        assertEquals("This Box is already scanned for this batch", latestToast());
        // A box that does not exist is not taken as scanned, and a short code is looked up too.
        scan(screen, "BX00005");
        assertEquals("Scanned Box No Dosen't Exist", latestToast());
        scan(screen, "BX00002");
        scan(screen, "BX1");
        assertEquals("Scanned Box No Dosen't Exist", latestToast());
        scan(screen, "BX00003");
        // 280 = 80 + BX00003's quantity, so the refused BX00005, the repeated BX00002 and BX1
        // added nothing.
        assertEquals("280", text(screen, R.id.edt_AdditionalBlanks));
    }
}
