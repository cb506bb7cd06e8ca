/*
 * Drives the Batch End screen through the app's own menus and batch list, then checks what the
 * screen shows and the Batch rows the service stores. Each test logs in as E1001, opens a list
 * from SubMenuActivity or EditMenuActivity, taps a batch by machine and batch number and works on
 * the BatchEndActivity that opens. Picked times are built from one minute-truncated clock reading,
 * so the text handed to the pickers and the times read back from the service compare equal. Rows
 * are read through the inherited batch helper and changed directly through service where a test
 * needs a different start.
 */
package com.telmelia.mepl.pressshopproduction.screens.batchend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.telmelia.mepl.pressshopproduction.AppTestCase;
import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.screens.batchlist.BatchListActivity;
import com.telmelia.mepl.pressshopproduction.screens.editmenu.EditMenuActivity;
import com.telmelia.mepl.pressshopproduction.screens.submenu.SubMenuActivity;

import org.junit.Test;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Map;

/**
 * Jobs: ending the seeded running batch 3 (P250-02, batch no 2, started 30 min ago, meter 5200.5)
 * and editing the end of the seeded completed batch 4 (P100-01, batch no 1).
 */
public class BatchEndTest extends AppTestCase {

    /**
     * Text handed to pickTime has minute precision, matching the truncation of now, so a stored
     * time parsed from it equals atMinute(n) exactly.
     */
    private static final DateTimeFormatter PICKED = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    /**
     * JUnit makes a new instance for each test, so every atMinute in one test counts from the same
     * minute; dropping seconds and nanos lets it equal times stored from minute-precision text.
     */
    private final LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);

    /**
     * Logs in before every list is opened and checks the list's header, so a wrong menu entry
     * fails here rather than at the tap. Calling it again after a submit reopens the list from the
     * menu with fresh data.
     */
    private BatchListActivity openList(Class<? extends Activity> menuType, String task, String title) throws Exception {
        loggedInAs("E1001");
        BatchListActivity list = openList(menuType, task);
        assertEquals(title, text(list, R.id.txt_HeaderTitle));
        return list;
    }

    /**
     * Batch 3's row is found by machine P250-02 together with batch no 2.
     */
    private BatchEndActivity openRunningBatch3() throws Exception {
        BatchListActivity list = openList(SubMenuActivity.class, "Batch End", "Running Batches");
        return tapBatch(list, "P250-02", "2", BatchEndActivity.class);
    }

    /** Minutes from the test's start, at the minute, as the pickers give it. */
    private LocalDateTime atMinute(int minutes) {
        // Negative minutes give past times: atMinute(-10) is ten minutes before the test began,
        // still after batch 3's seeded start thirty minutes back.
        return now.plusMinutes(minutes);
    }

    /**
     * Selects the first item equal to the label and runs idle() before returning, so the caller's
     * next assertion sees what the selection changed. A label that is not an item fails the test
     * instead of leaving the old status selected.
     */
    private static void chooseStatus(Activity screen, String label) {
        Spinner spinner = screen.findViewById(R.id.spn_batchresons);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (label.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError(label + " is not a status");
    }

    /**
     * Arguments are minutes from now for the four pickers in screen order. The valid set used
     * below, -10, -8, -6, -4, puts end, unload start, unload end and received two minutes apart,
     * all after the start and before now.
     */
    private void pickTimes(Activity screen, int end, int unloadStart, int unloadEnd, int received) {
        pickTime(screen, R.id.btn_BatchEndTime, atMinute(end).format(PICKED));
        pickTime(screen, R.id.btn_ToolUnloadTimeStart, atMinute(unloadStart).format(PICKED));
        pickTime(screen, R.id.btn_ToolUnloadTimeEnd, atMinute(unloadEnd).format(PICKED));
        pickTime(screen, R.id.btn_ToolReceivedTime, atMinute(received).format(PICKED));
    }

    @Test
    public void runningBatchIsEndedAndMovesToTheCompletedList() throws Exception {
        BatchEndActivity screen = openRunningBatch3();

        assertEquals("Batch End", text(screen, R.id.txt_HeaderTitle));
        assertEquals("2", text(screen, R.id.txt_BatchNo));
        assertEquals("PN-1004", text(screen, R.id.txt_PartNo));
        assertEquals(shown(batch(3).get("BatchStartTime")), text(screen, R.id.txt_btch_start_time));
        assertEquals("5200.5", text(screen, R.id.txt_lastMSEBEndReading));
        // Nothing produced yet: scheduled 600, produced 0, balance 600 - 0 = 600.
        assertEquals("600.0", text(screen, R.id.txt_schduledqty));
        assertEquals("0.0", text(screen, R.id.txt_prdfar));
        assertEquals("600.0", text(screen, R.id.txt_balance));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_BatchEnd_Submit).getVisibility());

        chooseStatus(screen, "Batch Completed SucessFully");
        type(screen, R.id.edt_MSEBEndReading, "5280.5");
        pickTimes(screen, -10, -8, -6, -4);
        click(screen, R.id.btn_BatchEnd_Submit);

        assertEquals("Batch Ended Successfully", latestToast());
        backAtMainMenu(screen);
        Map<String, Object> b = batch(3);
        // 05 is the status a completed end stores; the cancel in the third test stores 06.
        assertEquals("05", b.get("Status"));
        assertEquals(atMinute(-10), b.get("BatchEndTime"));
        // The end reading is saved as typed and the start reading stays at the 5200.5 shown as the
        // last meter reading.
        assertEquals(5280.5, b.get("ElecEndReading"));
        assertEquals(5200.5, b.get("ElecStartReading"));
        assertEquals(atMinute(-8), b.get("ToolUnloadStartTime"));
        assertEquals(atMinute(-6), b.get("ToolUnloadEndTime"));
        assertEquals(atMinute(-4), b.get("ToolReceivedTime"));

        // The ended batch has left the running list, which now comes back empty with the
        // no-records toast, and appears in the edit list under the same machine and number.
        openList(SubMenuActivity.class, "Batch End", "Running Batches");
        assertEquals("No Records Fetched From Server...", latestToast());
        BatchListActivity ended = openList(EditMenuActivity.class, "Edit Batch End", "Completed / Cancelled Batches");
        tapBatch(ended, "P250-02", "2", BatchEndActivity.class);
    }

    @Test
    public void endOfACompletedBatchIsEdited() throws Exception {
        BatchListActivity list = openList(EditMenuActivity.class, "Edit Batch End", "Completed / Cancelled Batches");
        BatchEndActivity screen = tapBatch(list, "P100-01", "1", BatchEndActivity.class);

        // Read before the edit so the times that are not changed can be compared with it
        // afterwards.
        Map<String, Object> b = batch(4);
        assertEquals("Batch End (Edit)", text(screen, R.id.txt_HeaderTitle));
        // The edit screen fills the end reading and all four time buttons from the stored row,
        // with the previous reading 1800.0 beside them.
        assertEquals("1800.0", text(screen, R.id.txt_lastMSEBEndReading));
        assertEquals("1890", text(screen, R.id.edt_MSEBEndReading));
        assertEquals(shown(b.get("BatchEndTime")), text(screen, R.id.btn_BatchEndTime));
        assertEquals(shown(b.get("ToolUnloadStartTime")), text(screen, R.id.btn_ToolUnloadTimeStart));
        assertEquals(shown(b.get("ToolUnloadEndTime")), text(screen, R.id.btn_ToolUnloadTimeEnd));
        assertEquals(shown(b.get("ToolReceivedTime")), text(screen, R.id.btn_ToolReceivedTime));
        assertEquals("Batch Completed SucessFully", ((Spinner) screen.findViewById(R.id.spn_batchresons)).getSelectedItem());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_BatchHourly_Losses).getVisibility());
        assertEquals("295.0", text(screen, R.id.txt_prdfar));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_BatchEnd_Submit).getVisibility());

        // Only the reading and end time change; the status and the other times are submitted as
        // the screen filled them.
        type(screen, R.id.edt_MSEBEndReading, "1902.5");
        pickTime(screen, R.id.btn_BatchEndTime, atMinute(-50).format(PICKED));
        click(screen, R.id.btn_BatchEnd_Submit);

        assertEquals("Batch End Updated Successfully", latestToast());
        Map<String, Object> edited = batch(4);
        assertEquals(1902.5, edited.get("ElecEndReading"));
        assertEquals(atMinute(-50), edited.get("BatchEndTime"));
        // Fields the edit did not touch keep their stored values, the seeded remark included.
        assertEquals("05", edited.get("Status"));
        assertEquals("Completed as planned", edited.get("BatchEndRemarks"));
        assertEquals(b.get("ToolUnloadStartTime"), edited.get("ToolUnloadStartTime"));
        assertEquals(b.get("ToolReceivedTime"), edited.get("ToolReceivedTime"));
    }

    @Test
    public void wrongReadingsAndTimesAreRefusedAndACancelSavesItsRemark() throws Exception {
        BatchEndActivity screen = openRunningBatch3();
        // Both unload buttons are disabled before any time is picked and the end one is enabled
        // after pickTimes, whose first pick is the batch end time.
        assertFalse(screen.findViewById(R.id.btn_ToolUnloadTimeStart).isEnabled());
        assertFalse(screen.findViewById(R.id.btn_ToolUnloadTimeEnd).isEnabled());
        // An empty reading is refused first, as an error on the field rather than a toast.
        click(screen, R.id.btn_BatchEnd_Submit);
        assertEquals("This field is required", ((TextView) screen.findViewById(R.id.edt_MSEBEndReading)).getError());

        // 5100 is below the start reading 5200.5 and "." is no number; both get the same meter
        // error.
        type(screen, R.id.edt_MSEBEndReading, "5100");
        pickTimes(screen, -10, -8, -6, -4);
        assertTrue(screen.findViewById(R.id.btn_ToolUnloadTimeEnd).isEnabled());
        click(screen, R.id.btn_BatchEnd_Submit);
        assertEquals("End Meter Reading Should be Greater Than Start Meter Reading",
                ((TextView) screen.findViewById(R.id.edt_MSEBEndReading)).getError());
        type(screen, R.id.edt_MSEBEndReading, ".");
        click(screen, R.id.btn_BatchEnd_Submit);
        assertEquals("End Meter Reading Should be Greater Than Start Meter Reading",
                ((TextView) screen.findViewById(R.id.edt_MSEBEndReading)).getError());

        // A reading equal to the start gets past the meter check, since the next refusal is about
        // the end time.
        type(screen, R.id.edt_MSEBEndReading, "5200.5");
        // Ten minutes ahead is in the future; sixty minutes back is before batch 3's start thirty
        // minutes back.
        pickTime(screen, R.id.btn_BatchEndTime, atMinute(10).format(PICKED));
        click(screen, R.id.btn_BatchEnd_Submit);
        assertEquals("Batch End-Time should not be greater than Current Date & Time", latestToast());
        pickTime(screen, R.id.btn_BatchEndTime, atMinute(-60).format(PICKED));
        click(screen, R.id.btn_BatchEnd_Submit);
        assertEquals("Batch End-Time should not be less than Batch Start-Time", latestToast());
        // Unload start at -5 comes after unload end at -8, so the unload order is refused.
        pickTimes(screen, -10, -5, -8, -4);
        click(screen, R.id.btn_BatchEnd_Submit);
        assertEquals("Tool Unload End-Time should be greater than Tool Unload Start-Time", latestToast());
        // None of the refused submits wrote an end time.
        assertNull(batch(3).get("BatchEndTime"));

        // The remark field shows for Batch Cancelled and hides again when the status goes back.
        chooseStatus(screen, "Batch Cancelled");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.Lyt_remark).getVisibility());
        chooseStatus(screen, "Batch Completed SucessFully");
        assertEquals(View.GONE, screen.findViewById(R.id.Lyt_remark).getVisibility());
        chooseStatus(screen, "Batch Cancelled");
        type(screen, R.id.edt_Remark, "Die cracked");
        // Times are picked again because the last pickTimes left the unload times out of order.
        pickTimes(screen, -10, -8, -6, -4);
        click(screen, R.id.btn_BatchEnd_Submit);
        assertEquals("06", batch(3).get("Status"));
        assertEquals("Die cracked", batch(3).get("BatchEndRemarks"));
    }

    @Test
    public void submitShowsOnlyOnceEveryElapsedHourIsEntered() throws Exception {
        // 125 minutes is two hours and five minutes back with no hour entered, so Submit is
        // INVISIBLE, not GONE.
        LocalDateTime start = LocalDateTime.now().minusMinutes(125);
        service.query("UPDATE Batch SET BatchStartTime = ? WHERE BatchId = ?", start, 3);
        assertEquals(View.INVISIBLE, openRunningBatch3().findViewById(R.id.btn_BatchEnd_Submit).getVisibility());

        // Two rows of 100 each, at the start's hour and the hour after, give produced 2 × 100 =
        // 200.0.
        LocalDateTime first = start.truncatedTo(ChronoUnit.HOURS);
        for (int h = 0; h < 2; h++) {
            service.query("INSERT INTO HourProduction (BatchId, HourProdTime, AchievedQty) VALUES (?, ?, ?)", 3, first.plusHours(h), 100);
        }
        // Opened again so the screen reads the inserted rows.
        BatchEndActivity screen = openRunningBatch3();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_BatchEnd_Submit).getVisibility());
        assertEquals("200.0", text(screen, R.id.txt_prdfar));
    }
}
