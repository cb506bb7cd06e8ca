/*
 * Drives the batch start screen in both modes. The Batch Start list offers seeded batch 2, whose
 * preparation is complete, and the Edit Batch Start list offers batch 3, which is already running.
 * Each test logs in, taps the machine and batch, picks a start time, submits, and reads the Batch
 * row back through the service. A new start stores Status "03" and moves the batch to the running
 * list. A refused time leaves the stored start time as it was.
 */
package com.telmelia.mepl.pressshopproduction.screens.batchstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.telmelia.mepl.pressshopproduction.AppTestCase;
import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.screens.batchlist.BatchListActivity;
import com.telmelia.mepl.pressshopproduction.screens.editmenu.EditMenuActivity;
import com.telmelia.mepl.pressshopproduction.screens.submenu.SubMenuActivity;

import org.junit.Test;

/** Jobs: batch start, new (seeded batch 2, preparation complete) and edit (seeded batch 3, running). */
public class BatchStartTest extends AppTestCase {

    @Test
    public void newBatchStartRunsTheBatch() throws Exception {
        loggedInAs("E1001");
        BatchListActivity list = openList(SubMenuActivity.class, "Batch Start");
        assertEquals("Batches To Start", text(list, R.id.txt_HeaderTitle));
        BatchStartActivity screen = tapBatch(list, "P250-01", "1", BatchStartActivity.class);
        assertEquals("SCH-0005", text(screen, R.id.txt_ScheduleNo));
        assertEquals("PN-1004", text(screen, R.id.txt_PartNo));
        assertEquals("DRAWING", text(screen, R.id.txt_Operation));
        // The preparation end time is shown for reference; the start time may not lie before it.
        assertEquals(shown(batch(2).get("PrepEndTime")), text(screen, R.id.txt_prep_complete));

        String start = at(-30);
        pickTime(screen, R.id.btn_BatchStartTime, start);
        click(screen, R.id.btn_BatchStart_Submit);

        assertEquals("Batch Started Successfully", latestToast());
        backAtMainMenu(screen);
        // The picker gives minutes and the stored time has seconds, hence the appended ":00".
        assertEquals(start + ":00", shown(batch(2).get("BatchStartTime")));
        assertEquals("03", batch(2).get("Status"));
        list = openList(EditMenuActivity.class, "Edit Batch Start");
        assertEquals("Running Batches", text(list, R.id.txt_HeaderTitle));
        // The screen opening from the running list shows that the batch has moved there.
        tapBatch(list, "P250-01", "1", BatchStartActivity.class);
    }

    @Test
    public void editBatchStartSavesTheChangedTime() throws Exception {
        loggedInAs("E1001");
        BatchStartActivity screen = tapBatch(openList(EditMenuActivity.class, "Edit Batch Start"),
                "P250-02", "2", BatchStartActivity.class);
        assertEquals(shown(batch(3).get("BatchStartTime")), text(screen, R.id.btn_BatchStartTime));

        String start = at(-20);
        pickTime(screen, R.id.btn_BatchStartTime, start);
        click(screen, R.id.btn_BatchStart_Submit);

        assertEquals("Batch Start Updated Successfully", latestToast());
        backAtMainMenu(screen);
        assertEquals(start + ":00", shown(batch(3).get("BatchStartTime")));
        // The button shows seconds, so only its first sixteen characters, the date and the
        // minutes, are compared with the picked time.
        assertEquals(start, text(tapBatch(openList(EditMenuActivity.class, "Edit Batch Start"),
                "P250-02", "2", BatchStartActivity.class), R.id.btn_BatchStartTime)
                .substring(0, 16));
    }

    @Test
    public void editOfABatchWithoutPreparationEndTimeIsSaved() throws Exception {
        loggedInAs("E1001");
        // Clears batch 3's preparation end time, which must not block the edit from saving.
        service.query("UPDATE Batch SET PrepEndTime = NULL WHERE BatchId = ?", 3);
        BatchStartActivity screen = tapBatch(openList(EditMenuActivity.class, "Edit Batch Start"),
                "P250-02", "2", BatchStartActivity.class);

        String start = at(-20);
        pickTime(screen, R.id.btn_BatchStartTime, start);
        click(screen, R.id.btn_BatchStart_Submit);

        assertEquals("Batch Start Updated Successfully", latestToast());
        assertEquals(start + ":00", shown(batch(3).get("BatchStartTime")));
    }

    @Test
    public void startTimeMustLieBetweenPreparationEndAndNow() throws Exception {
        loggedInAs("E1001");
        BatchStartActivity screen = tapBatch(openList(SubMenuActivity.class, "Batch Start"),
                "P250-01", "1", BatchStartActivity.class);
        click(screen, R.id.btn_BatchStart_Submit);
        // An empty start time is refused first, with a field error rather than a toast.
        assertEquals("This field is required", ((TextView) screen.findViewById(R.id.btn_BatchStartTime)).getError());

        // In the new mode a future time and a time before the preparation end are both refused,
        // each with its own message.
        pickTime(screen, R.id.btn_BatchStartTime, at(5));
        click(screen, R.id.btn_BatchStart_Submit);
        assertEquals("Batch Start-Time should not be greater than Current Date & Time", latestToast());
        pickTime(screen, R.id.btn_BatchStartTime, at(-90));
        click(screen, R.id.btn_BatchStart_Submit);
        assertEquals("Batch Start-Time should not be less than Batch Preparation Complete-Time", latestToast());
        // After the refusals, batch 2 still has no start time.
        assertNull(batch(2).get("BatchStartTime"));

        Object before = batch(3).get("BatchStartTime");
        screen = tapBatch(openList(EditMenuActivity.class, "Edit Batch Start"),
                "P250-02", "2", BatchStartActivity.class);
        pickTime(screen, R.id.btn_BatchStartTime, at(5));
        click(screen, R.id.btn_BatchStart_Submit);
        // The edit mode words its future-time message with "Current Time" rather than "Current
        // Date & Time".
        assertEquals("Batch Start-Time should not be greater than Current Time", latestToast());
        // At -150 the start time falls before batch 3's preparation end time.
        pickTime(screen, R.id.btn_BatchStartTime, at(-150));
        click(screen, R.id.btn_BatchStart_Submit);
        assertEquals("Batch Start-Time should not be less than Batch Preparation Complete-Time", latestToast());
        // Both refusals leave batch 3's stored start time unchanged.
        assertEquals(before, batch(3).get("BatchStartTime"));
    }
}
