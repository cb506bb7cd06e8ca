/*
 * Drives the batch preparation complete screen in its new mode (seeded batch 1, under preparation)
 * and its edit mode (seeded batch 2, ready to start). Machine and tool conditions are set through
 * popups, and the conditions chosen decide which statuses the spinner offers. A test then chooses
 * a status, fills the five trial quantities and an end time, submits, and checks the stored Batch
 * row and which lists still carry the machine. The helpers at the bottom find the popup window,
 * drive a condition popup, and read or fill the spinner and trial fields in a fixed order.
 */
package com.telmelia.mepl.pressshopproduction.screens.batchprepartionend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telmelia.mepl.pressshopproduction.AppTestCase;
import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.screens.batchlist.BatchListActivity;
import com.telmelia.mepl.pressshopproduction.screens.editmenu.EditMenuActivity;
import com.telmelia.mepl.pressshopproduction.screens.submenu.SubMenuActivity;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Jobs: batch preparation complete, new (seeded batch 1) and edit (seeded batch 2). */
public class PrepCompleteTest extends AppTestCase {

    /**
     * These are the exact labels shown in the status spinner; choose and the expected status sets
     * compare against them as text.
     */
    private static final String START = "Start Batch", HOLD = "Hold Batch", RESCHEDULE = "Re-Schedule Batch",
            DEVIATION = "Start Batch With Deviation", CANCEL = "Cancel Batch";

    @Test
    public void newPreparationCompleteMovesTheBatchToBatchesToStart() throws Exception {
        loggedInAs("E1001");
        BatchListActivity list = openList(SubMenuActivity.class, "Batch Preparation Complete");
        assertEquals("Batches Under Preparation", text(list, R.id.txt_HeaderTitle));
        BatchPrepartionEndActivity screen = tapBatch(list, "P200-02", "1", BatchPrepartionEndActivity.class);
        assertEquals("SCH-0004", text(screen, R.id.txt_ScheduleNo));
        assertEquals("PN-1001", text(screen, R.id.txt_PartNo));
        assertEquals("PIERCING", text(screen, R.id.txt_Operation));
        assertEquals(shown(batch(1).get("PrepStartTime")),
                text(screen, R.id.txt_prep_start));

        // Both conditions set to OK without remarks; this is the only pair that offers Start
        // Batch.
        condition(screen, R.id.Lyt_MachineOK, null);
        condition(screen, R.id.lyt_toolok, null);
        assertEquals("Machine OK", text(screen, R.id.btn_MachineCondition));
        assertEquals("Tool OK", text(screen, R.id.btn_ToolCondition));
        choose(screen, START);
        // The values follow the TRIALS order: input, input rejected, strokes, parts, parts
        // accepted.
        fillTrials(screen, "6", "1", "10", "5", "4");
        String end = at(-10);
        pickTime(screen, R.id.btn_PreparationTime, end);
        click(screen, R.id.btn_BatchPrepartionEnd_Submit);

        assertEquals("Batch Preparation Completed Successfully", latestToast());
        backAtMainMenu(screen);
        Map<String, Object> b = batch(1);
        // The picker gives minutes and the stored time has seconds, hence the appended ":00".
        assertEquals(end + ":00", shown(b.get("PrepEndTime")));
        // Conditions and statuses are stored as one-letter codes, O for OK and S for start.
        // Strokes come back as a double, while the other counts come back as integers.
        assertEquals(Arrays.asList("O", "O", "S", "02", 6, 1, 10.0, 5, 4), Arrays.asList(b.get("MachineCondition"),
                b.get("ToolCondition"), b.get("PrepStatus"), b.get("Status"), b.get("NoOfTrialBlanks"),
                b.get("NoOfTrialBlanksRej"), b.get("NoOfTrialStrokes"), b.get("NoOfTrialParts"), b.get("NoOfTrialAccptPart")));
        // Completing the batch takes P200-02 off the preparation-complete list and puts it on the
        // Batch Start list.
        assertFalse(machines(openList(SubMenuActivity.class, "Batch Preparation Complete")).contains("P200-02"));
        assertTrue(machines(openList(SubMenuActivity.class, "Batch Start")).contains("P200-02"));
    }

    @Test
    public void editPreparationCompleteSendsTheChangesAndShowsThemOnReopening() throws Exception {
        loggedInAs("E1001");
        BatchListActivity list = openList(EditMenuActivity.class, "Edit Batch Preparation Complete");
        assertEquals("Batches To Start", text(list, R.id.txt_HeaderTitle));
        BatchPrepartionEndActivity screen = tapBatch(list, "P250-01", "1", BatchPrepartionEndActivity.class);
        assertEquals("Machine OK", text(screen, R.id.btn_MachineCondition));
        assertEquals("Tool OK", text(screen, R.id.btn_ToolCondition));
        assertEquals(START, ((Spinner) screen.findViewById(R.id.spn_batchPrepStatus)).getSelectedItem());
        assertEquals(Arrays.asList("6", "1", "10", "5", "4"), trials(screen));
        assertEquals(shown(batch(2).get("PrepEndTime")),
                text(screen, R.id.btn_PreparationTime));
        // The losses layout is hidden when the screen opens in edit mode.
        assertEquals(View.GONE, screen.findViewById(R.id.lyt_Losses).getVisibility());

        // Only the tool condition, the status and two trial fields change here; the other trial
        // values stay as stored.
        condition(screen, R.id.lyt_toolunderdevation, "Punch worn");
        choose(screen, DEVIATION);
        type(screen, R.id.edt_TrialInputQty, "8");
        type(screen, R.id.edt_TrialPartsAcptQty, "5");
        click(screen, R.id.btn_BatchPrepartionEnd_Submit);

        assertEquals("Batch Preparation Complete Updated Successfully", latestToast());
        backAtMainMenu(screen);
        Map<String, Object> b = batch(2);
        // Tool deviation is stored as D together with its remark, and the deviation status as D.
        // Rejected trial blanks keeps its stored 1.
        assertEquals(Arrays.asList("D", "Punch worn", "D", 8, 5, 1), Arrays.asList(b.get("ToolCondition"),
                b.get("ToolConditionRem"), b.get("PrepStatus"), b.get("NoOfTrialBlanks"), b.get("NoOfTrialAccptPart"),
                b.get("NoOfTrialBlanksRej")));

        screen = tapBatch(openList(EditMenuActivity.class, "Edit Batch Preparation Complete"),
                "P250-01", "1", BatchPrepartionEndActivity.class);
        assertEquals("Tool Under Deviation", text(screen, R.id.btn_ToolCondition));
        assertEquals(DEVIATION, ((Spinner) screen.findViewById(R.id.spn_batchPrepStatus)).getSelectedItem());
        // Only input (8) and parts accepted (5) differ from the stored values; the other three
        // fields are reloaded unchanged.
        assertEquals(Arrays.asList("8", "1", "10", "5", "5"), trials(screen));
        click(screen, R.id.btn_ToolCondition);
        // The saved remark is loaded back into the tool popup's remarks field.
        assertEquals("Punch worn", ((TextView) popup(screen).findViewById(R.id.edt_ToolRemarks)).getText().toString());
    }

    @Test
    public void machineAndToolConditionsDecideTheStatusesOffered() throws Exception {
        loggedInAs("E1001");
        BatchPrepartionEndActivity screen = tapBatch(openList(SubMenuActivity.class, "Batch Preparation Complete"),
                "P200-02", "1", BatchPrepartionEndActivity.class);

        // An empty remark for Not OK is refused: a toast asks for remarks and the popup stays
        // open.
        condition(screen, R.id.Lyt_MachineNotOK, "");
        assertEquals("Please Enter Remarks...", latestToast());
        assertTrue(popupShown(screen));
        // Closing the popup without a valid remark leaves the machine condition unset.
        popup(screen).findViewById(R.id.img_close).performClick();
        idle();
        assertEquals("Select Machine Condition", text(screen, R.id.btn_MachineCondition));

        // Walks all nine machine and tool pairs, with OK chosen without remarks and the other
        // conditions with them. Hold, re-schedule and cancel are offered for every pair. Start is
        // offered only for OK with OK, and deviation only when the tool is under deviation and the
        // machine is not Not OK. For example, pair 2,2 offers deviation but pair 1,2 does not.
        int[] machine = {R.id.Lyt_MachineOK, R.id.Lyt_MachineNotOK, R.id.Lyt_MachineDeviation};
        int[] tool = {R.id.lyt_toolok, R.id.lyt_toolnotok, R.id.lyt_toolunderdevation};
        for (int m = 0; m < 3; m++) {
            condition(screen, machine[m], m == 0 ? null : "machine remark");
            for (int t = 0; t < 3; t++) {
                condition(screen, tool[t], t == 0 ? null : "tool remark");
                assertFalse(popupShown(screen));
                Set<String> expected = new HashSet<>(Arrays.asList(HOLD, RESCHEDULE, CANCEL));
                if (m == 0 && t == 0) expected.add(START);
                if (m != 1 && t == 2) expected.add(DEVIATION);
                assertEquals("machine " + m + ", tool " + t, expected, new HashSet<>(statuses(screen)));
            }
        }
        // The loop ends on the last pair, so both buttons show Under Deviation.
        assertEquals("Machine Under Deviation", text(screen, R.id.btn_MachineCondition));
        assertEquals("Tool Under Deviation", text(screen, R.id.btn_ToolCondition));

        // Closing a popup keeps its condition, so the list still follows a change of the other.
        click(screen, R.id.btn_MachineCondition);
        popup(screen).findViewById(R.id.img_close).performClick();
        condition(screen, R.id.lyt_toolok, null);
        // With the machine still under deviation and the tool now OK, neither Start nor deviation
        // is offered.
        assertEquals(new HashSet<>(Arrays.asList(HOLD, RESCHEDULE, CANCEL)), new HashSet<>(statuses(screen)));
    }

    @Test
    public void cancellingAsksForAReasonAndTakesTheBatchOffBothLists() throws Exception {
        loggedInAs("E1001");
        BatchPrepartionEndActivity screen = tapBatch(openList(SubMenuActivity.class, "Batch Preparation Complete"),
                "P200-02", "1", BatchPrepartionEndActivity.class);
        condition(screen, R.id.Lyt_MachineOK, null);
        condition(screen, R.id.lyt_toolnotok, "Tool cracked");

        // The change-reason field shows for re-schedule and cancel but not for hold.
        choose(screen, RESCHEDULE);
        assertTrue(screen.findViewById(R.id.edt_ChngReason).isShown());
        choose(screen, HOLD);
        assertFalse(screen.findViewById(R.id.edt_ChngReason).isShown());
        choose(screen, CANCEL);
        assertTrue(screen.findViewById(R.id.edt_ChngReason).isShown());
        type(screen, R.id.edt_ChngReason, "No spare tool");
        pickTime(screen, R.id.btn_PreparationTime, at(-5));
        click(screen, R.id.btn_BatchPrepartionEnd_Submit);

        backAtMainMenu(screen);
        Map<String, Object> b = batch(1);
        // Cancelling stores Status "06", prep status C, tool condition N with its remark, the
        // reason typed, and the logged-in user as CancelBy.
        assertEquals(Arrays.asList("06", "C", "N", "Tool cracked", "No spare tool", "E1001"), Arrays.asList(b.get("Status"),
                b.get("PrepStatus"), b.get("ToolCondition"), b.get("ToolConditionRem"), b.get("ChngReason"), b.get("CancelBy")));
        assertFalse(machines(openList(SubMenuActivity.class, "Batch Preparation Complete")).contains("P200-02"));
        assertFalse(machines(openList(SubMenuActivity.class, "Batch Start")).contains("P200-02"));
    }

    @Test
    public void trialQuantitiesEndTimeAndRefusedSaveAreReported() throws Exception {
        loggedInAs("E1001");
        // Two screens are opened on the same batch, so that completing it from the first makes a
        // later submit from the second find it already completed.
        BatchPrepartionEndActivity other = tapBatch(openList(SubMenuActivity.class, "Batch Preparation Complete"),
                "P200-02", "1", BatchPrepartionEndActivity.class);
        BatchPrepartionEndActivity screen = tapBatch(openList(SubMenuActivity.class, "Batch Preparation Complete"),
                "P200-02", "1", BatchPrepartionEndActivity.class);

        // Rejected input 6 exceeds input 5, and the submit is refused with an alert.
        fillTrials(screen, "5", "6", "10", "5", "4");
        click(screen, R.id.btn_BatchPrepartionEnd_Submit);
        assertEquals("Input Rejection Qty Cannot be Greater Than Input Qty", latestAlert());
        // Parts accepted 4 exceeds trial parts 3, and the submit is refused with an alert.
        fillTrials(screen, "5", "5", "10", "3", "4");
        click(screen, R.id.btn_BatchPrepartionEnd_Submit);
        assertEquals("Accepted Parts Qty Cannot be Greater Than Trial Parts Qty", latestAlert());
        fillTrials(screen, "5", "5", "10", "4", "4");
        String early = at(-70);
        // The quantities are now valid, but an end time of -70 lies before the preparation start;
        // the toast quotes the picked time with seconds.
        pickTime(screen, R.id.btn_PreparationTime, early);
        click(screen, R.id.btn_BatchPrepartionEnd_Submit);
        assertTrue(latestToast().startsWith("Batch Preparation Complete-Time :- " + early
                + ":00 should not be Less than Batch Preparation Start-Time"));
        // None of the three refused submits stored an end time.
        assertNull(batch(1).get("PrepEndTime"));

        click(other, R.id.btn_BatchPrepartionEnd_Submit);
        backAtMainMenu(other);
        pickTime(screen, R.id.btn_PreparationTime, at(-5));
        click(screen, R.id.btn_BatchPrepartionEnd_Submit);
        // The alert appears and the screen stays open, not finished.
        assertEquals("Batch Preparation Already Completed", latestAlert());
        assertFalse(screen.isFinishing());
    }

    private static List<String> machines(BatchListActivity list) {
        ExpandableListAdapter adapter = ((ExpandableListView) list.findViewById(R.id.lvBatches)).getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        // A null adapter gives an empty list, not an exception.
        for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
            names.add(adapter.getGroup(g).toString());
        }
        return names;
    }

    /** The popup shown over the screen, or null. */
    private static View popup(Activity screen) {
        // The window manager shadow lists every added view, and the last one is the topmost.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(screen.getWindowManager())).getViews();
        View last = views.isEmpty() ? null : views.get(views.size() - 1);
        // When the topmost view is the activity's own decor view, no popup is open.
        return last == screen.getWindow().getDecorView() ? null : last;
    }

    private static boolean popupShown(Activity screen) {
        return popup(screen) != null;
    }

    /** Opens the machine or tool popup, taps the choice and, for remarks, types them and submits. */
    private static void condition(Activity screen, int choice, String remarks) {
        // Only the three machine layout ids select the machine popup; any other id is treated as a
        // tool choice.
        boolean machine = choice == R.id.Lyt_MachineOK || choice == R.id.Lyt_MachineNotOK || choice == R.id.Lyt_MachineDeviation;
        click(screen, machine ? R.id.btn_MachineCondition : R.id.btn_ToolCondition);
        View popup = popup(screen);
        popup.findViewById(choice).performClick();
        // Null remarks means the tap alone ends the popup. An empty string is still typed and
        // submitted, which lets a test trip the remarks check.
        if (remarks != null) {
            ((TextView) popup.findViewById(machine ? R.id.edt_MachineRemarks : R.id.edt_ToolRemarks)).setText(remarks);
            popup.findViewById(machine ? R.id.btn_MachineSubmit : R.id.btn_ToolSubmit).performClick();
        }
        // Lets queued UI work finish, so the choice has taken effect before the caller checks the
        // screen.
        idle();
    }

    private static List<String> statuses(Activity screen) {
        Spinner spinner = screen.findViewById(R.id.spn_batchPrepStatus);
        List<String> items = new ArrayList<>();
        // With no adapter yet, nothing is offered and the list stays empty.
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
            items.add(spinner.getAdapter().getItem(i).toString());
        }
        return items;
    }

    /** Picks this status in the spinner, as a tap in its drop-down does. */
    private static void choose(Activity screen, String status) {
        Spinner spinner = screen.findViewById(R.id.spn_batchPrepStatus);
        int i = statuses(screen).indexOf(status);
        // Fails with the status named when it is not offered, rather than calling setSelection
        // with -1.
        assertTrue(status + " is not offered", i >= 0);
        spinner.setSelection(i);
        idle();
    }

    /**
     * This fixed order is shared by fillTrials and trials, so the values passed in and the values
     * read back line up by position.
     */
    private static final int[] TRIALS = {R.id.edt_TrialInputQty, R.id.edt_TrialInputRejQty, R.id.edt_TrialStrokesQty,
            R.id.edt_TrialPartsQty, R.id.edt_TrialPartsAcptQty};

    private static void fillTrials(Activity screen, String... values) {
        for (int i = 0; i < TRIALS.length; i++) {
            // The caller must pass at least five values; fewer throws an
            // ArrayIndexOutOfBoundsException.
            type(screen, TRIALS[i], values[i]);
        }
    }

    private static List<String> trials(Activity screen) {
        List<String> values = new ArrayList<>();
        for (int id : TRIALS) {
            values.add(text(screen, id));
        }
        return values;
    }
}
