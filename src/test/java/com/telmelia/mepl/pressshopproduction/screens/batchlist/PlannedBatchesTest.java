/*
 * Opens the planned-batches list through the New Entry sub-menu as employee E1001 and checks how
 * the screen arranges the service's schedule rows: one group per machine, one child per schedule.
 * Tapping a child opens the preparation screen for that schedule. The list fetches its data when
 * it opens, so any test that changes the schedule rows or the API link does so before calling
 * openPlannedBatches.
 */
package com.telmelia.mepl.pressshopproduction.screens.batchlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.telmelia.mepl.pressshopproduction.AppTestCase;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.GlVars;
import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.screens.batchprepartion.BatchPrepartionActivity;
import com.telmelia.mepl.pressshopproduction.screens.submenu.SubMenuActivity;

import org.junit.Test;

/** Job: the planned-batches list, served by the stand-in. */
public class PlannedBatchesTest extends AppTestCase {

    /** Opens the list as the "Batch Preparation Start" task of the New Entry menu does. */
    private BatchListActivity openPlannedBatches() throws Exception {
        loggedInAs("E1001");
        return openList(SubMenuActivity.class, "Batch Preparation Start");
    }

    @Test
    public void showsTheSeededSchedulesGroupedByMachine() throws Exception {
        BatchListActivity list = openPlannedBatches();

        assertEquals("Planned Batches", text(list, R.id.txt_HeaderTitle));
        ExpandableListAdapter adapter = ((ExpandableListView) list.findViewById(R.id.lvBatches)).getExpandableListAdapter();
        // The seeded schedules give three machine groups in this order, and group 1 (P200-01)
        // holds exactly one schedule.
        assertEquals(3, adapter.getGroupCount());
        assertEquals("P100-01", adapter.getGroup(0));
        assertEquals("P200-01", adapter.getGroup(1));
        assertEquals("P400-01", adapter.getGroup(2));
        assertEquals(1, adapter.getChildrenCount(1));
        // The child text joins the schedule number and the operation with fixed labels and
        // spacing, so any change in that format breaks this check.
        assertEquals("BatchNo :-SCH-0001    (Operation :- BLANKING)", adapter.getChild(1, 0));
    }

    @Test
    public void eachBatchOpensItsOwnRowWhereTwoTitlesAreTheSame() throws Exception {
        // Adds a second schedule also numbered SCH-0001, but with id 8 and on P400-01. The tap
        // below must still open the P200-01 row's part, PN-1001, and not this row's item.
        service.query("INSERT INTO Schedule (SchdBatchId, SchdBatchNo, SchdDate, StoreCode, OPItemCode, Operation,"
                + " MachineName, SchdQty, NoOfStrokes, InputItemCode, InputStockFromStore, ToolCode, Status) VALUES"
                + " (?, ?, CURRENT_DATE, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                8, "SCH-0001", "PS-B", "OP1003", "BLANKING", "P400-01", 100, 100, "RM2002", "PS-B", "T-1003", "01");
        BatchListActivity list = openPlannedBatches();

        BatchPrepartionActivity screen = tapBatch(list, "P200-01", "SCH-0001", BatchPrepartionActivity.class);

        assertEquals("PN-1001", text(screen, R.id.txt_PartNo));
    }

    @Test
    public void anUnreachableServiceSaysSo() throws Exception {
        // No service answers at this address, so the fetch fails.
        GlVars.Api_Link = "127.0.0.1:1/api/handler.ashx";

        BatchListActivity list = openPlannedBatches();

        // A failed fetch leaves the list with no adapter at all, and a toast reports the failure.
        assertNull(((ExpandableListView) list.findViewById(R.id.lvBatches)).getExpandableListAdapter());
        assertEquals("Problem In Fetching Data From Server...", latestToast());
    }
}
