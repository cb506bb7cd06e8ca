/*
 * Drives the batch preparation start screen through its two entries. Picking a planned schedule
 * from the New Entry list creates a batch, and picking a batch under preparation from the Edit
 * Menu changes it. The helpers log in as E1001, open the list and tap a machine and a schedule or
 * batch number, so each test starts on the preparation screen with its fields already filled from
 * the service. The tests then pick the machine and die setter, scan boxes, set the four times and
 * submit. Afterwards they check the toast, the stored Batch and Box rows, and what the screen
 * shows when it is opened again.
 */
package com.telmelia.mepl.pressshopproduction.screens.batchprepartion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.telmelia.mepl.pressshopproduction.AppTestCase;
import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.screens.batchlist.BatchListActivity;
import com.telmelia.mepl.pressshopproduction.screens.editmenu.EditMenuActivity;
import com.telmelia.mepl.pressshopproduction.screens.losses.LossesEntryActivity;
import com.telmelia.mepl.pressshopproduction.screens.submenu.SubMenuActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/** Jobs of batch preparation start: a new batch from a planned schedule, the edit, the Losses button. */
public class BatchPreparationStartTest extends AppTestCase {

    /** New Entry "Batch Preparation Start", Planned Batches, the schedule of this machine. */
    private BatchPrepartionActivity openPlanned(String machine, String schedule) throws Exception {
        loggedInAs("E1001");
        BatchListActivity list = openList(SubMenuActivity.class, "Batch Preparation Start");
        // The tap matches the machine group, then the child carrying this schedule number, and
        // returns the screen of the given class.
        return tapBatch(list, machine, schedule, BatchPrepartionActivity.class);
    }

    /** Edit Menu "Edit Batch Preparation Start": the list of batches under preparation. */
    private BatchListActivity openUnderPreparation() throws Exception {
        loggedInAs("E1001");
        BatchListActivity list = openList(EditMenuActivity.class, "Edit Batch Preparation Start");
        // Checking the header confirms that the Edit Menu entry opened the under-preparation list,
        // not the planned one.
        assertEquals("Batches Under Preparation", text(list, R.id.txt_HeaderTitle));
        return list;
    }

    /**
     * In the under-preparation list a child is matched by its batch number, such as "1", not by a
     * schedule number.
     */
    private BatchPrepartionActivity openToEdit(String machine, String batchNo) throws Exception {
        BatchListActivity list = openUnderPreparation();
        return tapBatch(list, machine, batchNo, BatchPrepartionActivity.class);
    }

    /**
     * Sets preparation, tool removal, tool setting start and tool setting end, in that order.
     * Callers pass offsets for at, such as -30, -25, -20, -10, which keep the four times rising
     * and in the past; positive offsets give future times that the screen refuses.
     */
    private void fillTimes(Activity screen, int prep, int removal, int start, int end) {
        pickTime(screen, R.id.btn_PreparationTime, at(prep));
        pickTime(screen, R.id.btn_ToolRemovalTime, at(removal));
        pickTime(screen, R.id.btn_ToolSettingTimeStart, at(start));
        pickTime(screen, R.id.btn_ToolSettingTimeEnd, at(end));
    }

    @Test
    public void newPreparationIsSavedAndListedUnderPreparation() throws Exception {
        BatchPrepartionActivity screen = openPlanned("P200-01", "SCH-0001");

        assertEquals("SCH-0001", text(screen, R.id.txt_ScheduleNo));
        assertEquals("PN-1001", text(screen, R.id.txt_PartNo));
        assertEquals("Bracket LH", text(screen, R.id.txt_PartDesc));
        assertEquals("BLANKING", text(screen, R.id.txt_Operation));
        // This batch number appears again in the success toast and as "BatchNo :-2" in the
        // under-preparation list.
        assertEquals("2", text(screen, R.id.txt_BatchNo));
        assertEquals(Arrays.asList("Anil Deshmukh", "Suresh Patil"), listed(screen, R.id.spn_diesetter_name));
        assertEquals(Arrays.asList("PRESS-100T", "PRESS-200T"), listed(screen, R.id.edt_machnine_family));
        assertEquals(Arrays.asList("P200-01", "P200-02"), listed(screen, R.id.edt_machnine_name));
        assertEquals("1520.5", text(screen, R.id.edt_ElectricStartReading));
        // The preparation time is filled in before any pick. Its first ten characters equal the
        // schedule date, and the full value, parsed with seconds, lies within 120000 ms (two
        // minutes) of the clock.
        assertEquals(text(screen, R.id.txt_SchdDate), text(screen, R.id.btn_PreparationTime).substring(0, 10));
        Date prep = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).parse(text(screen, R.id.btn_PreparationTime));
        assertTrue(Math.abs(prep.getTime() - System.currentTimeMillis()) < 120000);

        pick(screen, R.id.edt_machnine_family, "PRESS-100T");
        // The family's only machine is picked at once, and its reading follows.
        assertEquals(Arrays.asList("P100-01"), listed(screen, R.id.edt_machnine_name));
        assertEquals("P100-01", text(screen, R.id.edt_machnine_name));
        assertEquals("1890.0", text(screen, R.id.edt_ElectricStartReading));
        // Changing the family and then the machine refreshes the start reading each time, here to
        // P200-02's 2310.0.
        pick(screen, R.id.edt_machnine_family, "PRESS-200T");
        pick(screen, R.id.edt_machnine_name, "P200-02");
        assertEquals("2310.0", text(screen, R.id.edt_ElectricStartReading));

        // The mic button starts a speech recognition activity for a result. Feeding back a result
        // list whose entry is a die setter's name selects that name in the spinner.
        click(screen, R.id.img_mic);
        ShadowActivity.IntentForResult speech = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        shadowOf(screen).receiveResult(speech.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("Anil Deshmukh"))));
        assertEquals("Anil Deshmukh", text(screen, R.id.spn_diesetter_name));
        // A manual pick made after the spoken choice replaces it, so the stored DieSetterCode is
        // E1002, which belongs to this pick.
        pick(screen, R.id.spn_diesetter_name, "Suresh Patil");

        // Each scanned box adds its quantity, and two boxes give 200 blanks received.
        scan(screen, "BX00001");
        scan(screen, "BX00002");
        assertEquals("200", text(screen, R.id.edt_BlanksReceived));
        fillTimes(screen, -30, -25, -20, -10);
        click(screen, R.id.btn_BatchPrepartion_Submit);

        assertEquals("Batch 2 Preparation Started Successfully", latestToast());
        backAtMainMenu(screen);
        Map<String, Object> batch = service.query("SELECT * FROM Batch WHERE SchdBatchId = ?", 1).get(0);
        // The row stores codes rather than labels: Status "02", the die setter's employee code,
        // and the reading as a number.
        assertEquals("02", batch.get("Status"));
        assertEquals("P200-02", batch.get("MachineName"));
        assertEquals("E1002", batch.get("DieSetterCode"));
        assertEquals(200, batch.get("InputQtyRecd"));
        assertEquals(2310.0, batch.get("ElecStartReading"));
        // The stored time carries seconds while the button shows minutes, so ":00" is appended
        // before comparing.
        assertEquals(text(screen, R.id.btn_ToolSettingTimeStart) + ":00", shown(batch.get("ToolSettingStartTime")));
        // Each scanned box is linked to the new batch through ReceivedBatchId, so exactly two Box
        // rows match.
        assertEquals(2, service.query("SELECT * FROM Box WHERE ReceivedBatchId = ?", batch.get("BatchId")).size());

        // The new batch joins P200-02 in the under-preparation list as its second child, after
        // seeded batch 1.
        ExpandableListAdapter listed = ((ExpandableListView) openUnderPreparation().findViewById(R.id.lvBatches)).getExpandableListAdapter();
        assertEquals("P200-02", listed.getGroup(0));
        assertEquals("BatchNo :-2    (Operation :- BLANKING)", listed.getChild(0, 1));
    }

    @Test
    public void theOnlyDieSetterPresentIsSaved() throws Exception {
        // With E1003's attendance removed only one die setter is present, and the screen selects
        // that one without any pick.
        service.query("DELETE FROM Attendance WHERE EmpCode = ?", "E1003");
        BatchPrepartionActivity screen = openPlanned("P400-01", "SCH-0003");
        assertEquals("Suresh Patil", text(screen, R.id.spn_diesetter_name));

        scan(screen, "BX00004");
        fillTimes(screen, -30, -25, -20, -10);
        click(screen, R.id.btn_BatchPrepartion_Submit);

        // SchdBatchId 3 is the SCH-0003 schedule opened above.
        assertEquals("E1002", service.query("SELECT DieSetterCode FROM Batch WHERE SchdBatchId = ?", 3).get(0).get("DieSetterCode"));
    }

    @Test
    public void theDieSetterSpokenIsSaved() throws Exception {
        BatchPrepartionActivity screen = openPlanned("P400-01", "SCH-0003");

        // Here the spoken name alone sets the die setter, with no manual pick afterwards, so that
        // person's code E1003 is stored.
        click(screen, R.id.img_mic);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("Anil Deshmukh"))));
        scan(screen, "BX00004");
        fillTimes(screen, -30, -25, -20, -10);
        click(screen, R.id.btn_BatchPrepartion_Submit);

        assertEquals("E1003", service.query("SELECT DieSetterCode FROM Batch WHERE SchdBatchId = ?", 3).get(0).get("DieSetterCode"));
    }

    @Test
    public void editedPreparationIsSavedAndShowsOnReopening() throws Exception {
        // The seeded row is read before the screen opens, so that each time button can be compared
        // with its stored value.
        Map<String, Object> seeded = batch(1);
        BatchPrepartionActivity screen = openToEdit("P200-02", "1");

        assertEquals("Batch Preparation Start (Edit)", text(screen, R.id.txt_HeaderTitle));
        assertEquals("SCH-0004", text(screen, R.id.txt_ScheduleNo));
        assertEquals("1", text(screen, R.id.txt_BatchNo));
        assertEquals("Suresh Patil", text(screen, R.id.spn_diesetter_name));
        assertEquals(shown(seeded.get("PrepStartTime")), text(screen, R.id.btn_PreparationTime));
        assertEquals(shown(seeded.get("ToolRemovalTime")), text(screen, R.id.btn_ToolRemovalTime));
        assertEquals(shown(seeded.get("ToolSettingStartTime")), text(screen, R.id.btn_ToolSettingTimeStart));
        assertEquals(shown(seeded.get("ToolSettingEndTime")), text(screen, R.id.btn_ToolSettingTimeEnd));
        assertEquals("50", text(screen, R.id.edt_BlanksReceived));
        // In edit mode the stored reading shows as "2310", while the new-entry form shows
        // "2310.0".
        assertEquals("2310", text(screen, R.id.edt_ElectricStartReading));

        // A box already came for this batch, so a scanned box adds to the stored blanks.
        scan(screen, "BX00003");
        assertEquals("250", text(screen, R.id.edt_BlanksReceived));
        pick(screen, R.id.spn_diesetter_name, "Anil Deshmukh");
        // The picked end time is kept so that the reopened screen can be compared with it plus
        // ":00".
        String settingEnd = at(-35);
        pickTime(screen, R.id.btn_ToolSettingTimeEnd, settingEnd);
        type(screen, R.id.edt_ElectricStartReading, "2315.5");
        click(screen, R.id.btn_BatchPrepartion_Submit);

        assertEquals("Batch Preparation Updated Successfully", latestToast());
        backAtMainMenu(screen);
        Map<String, Object> batch = batch(1);
        assertEquals(250, batch.get("InputQtyRecd"));
        assertEquals("E1003", batch.get("DieSetterCode"));
        // Exactly one Box row links BX00003 to batch 1 after the update.
        assertEquals(1, service.query("SELECT * FROM Box WHERE BoxNo = ? AND ReceivedBatchId = ?", "BX00003", 1).size());

        // Reopening through the Edit Menu reads the saved values back from the service, not from
        // the earlier screen.
        screen = openToEdit("P200-02", "1");
        assertEquals("Anil Deshmukh", text(screen, R.id.spn_diesetter_name));
        assertEquals(settingEnd + ":00", text(screen, R.id.btn_ToolSettingTimeEnd));
        assertEquals("250", text(screen, R.id.edt_BlanksReceived));
        assertEquals("2315.5", text(screen, R.id.edt_ElectricStartReading));
    }

    @Test
    public void lossesButtonOpensLossesForThisBatch() throws Exception {
        BatchPrepartionActivity screen = openToEdit("P200-02", "1");

        // The Losses screen receives the batch as a JSON string in "JsnBatchDetails" and "1" in
        // "FrstVar".
        click(screen, R.id.btn_BatchHourly_Losses);

        Intent losses = shadowOf(screen).getNextStartedActivity();
        assertEquals(LossesEntryActivity.class.getName(), losses.getComponent().getClassName());
        assertEquals("1", losses.getStringExtra("FrstVar"));
        JSONObject batch = new JSONObject(losses.getStringExtra("JsnBatchDetails"));
        assertEquals(1, batch.getInt("BatchId"));
        assertEquals("SCH-0004", batch.getString("SchdBatchNo"));
    }

    @Test
    public void timeChecksAndEmptyFieldsRefuseTheSubmit() throws Exception {
        BatchPrepartionActivity screen = openPlanned("P100-01", "SCH-0002");
        // The machine's last reading: the end reading of its latest ended batch.
        assertEquals("1890.0", text(screen, R.id.edt_ElectricStartReading));

        // The checks run one at a time: blanks received is checked first, then the tool setting
        // start time. Each failure sets that field's error instead of saving.
        click(screen, R.id.btn_BatchPrepartion_Submit);
        assertEquals("This field is required", ((TextView) screen.findViewById(R.id.edt_BlanksReceived)).getError());
        type(screen, R.id.edt_BlanksReceived, "100");
        click(screen, R.id.btn_BatchPrepartion_Submit);
        assertEquals("This field is required", ((TextView) screen.findViewById(R.id.btn_ToolSettingTimeStart)).getError());

        // A setting start of -10 after a setting end of -20 breaks the end-after-start rule.
        fillTimes(screen, -30, -25, -10, -20);
        click(screen, R.id.btn_BatchPrepartion_Submit);
        assertEquals("Tool Setting End-Time should be greater than Tool Setting Start-Time", latestToast());

        // Moving the setting start to -40 puts it before the preparation time at -30, so the end
        // check now passes and the next rule fails.
        pickTime(screen, R.id.btn_ToolSettingTimeStart, at(-40));
        click(screen, R.id.btn_BatchPrepartion_Submit);
        assertEquals("Tool Setting Start-Time should not be Less than Batch Preparation Start-Time", latestToast());

        // Offsets from 10 to 30 put every time in the future, and the preparation time is the
        // first one refused.
        fillTimes(screen, 10, 10, 20, 30);
        click(screen, R.id.btn_BatchPrepartion_Submit);
        assertEquals("Batch Preparation Start-Time should not be greater than Current Date & Time", latestToast());

        // None of the refused submits stored a Batch row for SCH-0002.
        assertTrue(service.query("SELECT * FROM Batch WHERE SchdBatchId = ?", 2).isEmpty());
    }

    @Test
    public void scannedBoxesCountOnceAndUnknownBoxesAreRefused() throws Exception {
        BatchPrepartionActivity screen = openPlanned("P400-01", "SCH-0003");
        // The field is kept so that both its text and its enabled state can be checked after each
        // scan.
        TextView blanks = screen.findViewById(R.id.edt_BlanksReceived);

        // The box number is the first seven characters of the scan.
        scan(screen, "BX00004-LOT7");
        // A scanned box fills the count and disables the field, so blanks received can no longer
        // be typed.
        assertEquals("150", blanks.getText().toString());
        assertFalse(blanks.isEnabled());

        // A five-character scan cannot yield a seven-character box number, so no box matches it.
        scan(screen, "BX004");
        assertEquals("Scanned Box No Dosen't Exist", latestToast());

        // Rescanning a box already counted for this batch is refused, and the count stays at 150.
        scan(screen, "BX00004");
        assertEquals("This Box is already scanned for this batch", latestToast());

        // BX00006 was received by batch 1, so it is no longer offered.
        scan(screen, "BX00006");
        assertEquals("Scanned Box No Dosen't Exist", latestToast());
        // This case raises both a toast and an alert, each with its own exact wording, and leaves
        // the count unchanged.
        assertEquals("Scanned Box No Doesn't Exist ", latestAlert());
        assertEquals("150", blanks.getText().toString());
    }
}
