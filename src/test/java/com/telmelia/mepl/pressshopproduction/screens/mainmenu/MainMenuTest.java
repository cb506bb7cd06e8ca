/*
 * Opens the main menu as E1001 and checks its two tabs: the first holds the New Entry submenu, the
 * second the Edit menu. Each tab shows the user's name, designation, site and app version above
 * its task list. assertShowsTheUser reads those header views and the task count from one tab's
 * recycler view. The test ends by tapping a task in the first tab and expecting its screen to
 * open.
 */
package com.telmelia.mepl.pressshopproduction.screens.mainmenu;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.telmelia.mepl.pressshopproduction.AppTestCase;
import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.screens.editmenu.EditMenuActivity;
import com.telmelia.mepl.pressshopproduction.screens.machine_wise_losses.MachineWiseLossesActivity;
import com.telmelia.mepl.pressshopproduction.screens.submenu.SubMenuActivity;

import org.junit.Test;

/** Job: the main menu's two tabs show the user and route each task. */
public class MainMenuTest extends AppTestCase {

    /**
     * tasks is the expected length of the task list: 10 on New Entry, 6 on Edit.
     */
    private void assertShowsTheUser(Activity tab, int tasks) {
        assertEquals("Ravi Kumar", text(tab, R.id.textview_user_name));
        assertEquals("Supervisor", text(tab, R.id.textview_user_designation));
        assertEquals("MEPL1", text(tab, R.id.textview_user_site));
        assertEquals("Version 1.0", text(tab, R.id.textview_app_version));
        assertEquals(tasks, ((RecyclerView) tab.findViewById(R.id.my_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void bothTabsShowTheUserAndTheirTasks() throws Exception {
        loggedInAs("E1001");
        MainMenuActivity menu = start(MainMenuActivity.class, new Intent());

        assertEquals(2, menu.getTabHost().getTabWidget().getTabCount());
        Activity newEntry = menu.getLocalActivityManager().getActivity("tab1");
        assertEquals(SubMenuActivity.class, newEntry.getClass());
        assertShowsTheUser(newEntry, 10);

        // TabHost creates an intent tab's activity when the tab is shown, so the switch and the
        // idle come before the lookup of tab2.
        menu.getTabHost().setCurrentTab(1);
        idle();
        Activity edit = menu.getLocalActivityManager().getActivity("tab2");
        assertEquals(EditMenuActivity.class, edit.getClass());
        assertShowsTheUser(edit, 6);

        tapMenu(newEntry, "Machine Wise Losses Summary");
        next(newEntry, MachineWiseLossesActivity.class);
    }
}
