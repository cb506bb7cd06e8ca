package com.telmelia.mepl.pressshopproduction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telmelia.mepl.pressshopproduction.CustomTextUtil.GlVars;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.LoginInfo;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.SystemSession;
import com.telmelia.mepl.pressshopproduction.database.DatabaseHelper;

import com.telmelia.mepl.pressshopproduction.screens.batchlist.BatchListActivity;
import com.telmelia.mepl.pressshopproduction.screens.mainmenu.MainMenuActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubservice.StubService;

/**
 * Base of the job tests: the service stand-in runs in-process with fresh seed data and the app's
 * Settings address points at it. Background tasks run at once, so after a tap idle() has the
 * screen settled.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected StubService service;

    @Before
    public void startService() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = StubService.start(0);
        GlVars.Api_Link = service.link();
        new SystemSession(RuntimeEnvironment.getApplication()).addData("websrevicelink", service.link());
    }

    @After
    public void stopService() {
        service.stop();
    }

    /** The state a login as this seeded user leaves: session globals and the employee row. */
    protected void loggedInAs(String userCode) throws Exception {
        LoginInfo.gStrUserCode = userCode;
        Map<String, Object> row = service.query("SELECT * FROM Employee WHERE EmpCode = ?", userCode).get(0);
        LoginInfo.gStrSiteCode = (String) row.get("SiteCode");
        LoginInfo.gStrDeviceID = "test-device";
        JSONObject emp = new JSONObject();
        for (String c : new String[]{"EmpCode", "EmpName", "DeptName", "DesgName", "WorkEmail", "WorkMobile",
                "PersonalMobile", "ReportsToName", "EmpImage"}) {
            emp.put(c, String.valueOf(row.get(c)));
        }
        DatabaseHelper dbHelper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        dbHelper.saveEmployee(emp);
        dbHelper.close();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity that `from` started last, checked to be `type`, started in its turn. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Taps the task with this title in a menu tab (SubMenuActivity or EditMenuActivity). */
    protected static void tapMenu(Activity menu, String title) {
        RecyclerView tasks = menu.findViewById(R.id.my_recycler_view);
        tasks.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        tasks.layout(0, 0, 1080, 20000);
        for (int i = 0; i < tasks.getChildCount(); i++) {
            View item = tasks.getChildAt(i);
            if (title.equals(((TextView) item.findViewById(R.id.txt_header_naame)).getText().toString())) {
                item.performClick();
                idle();
                return;
            }
        }
        fail(title + " is not in the menu");
    }

    /**
     * In a batch list, expands the machine's group, taps the batch with this number and returns
     * the screen it opens.
     */
    protected static <T extends Activity> T tapBatch(Activity list, String machine, String batchNo, Class<T> type) {
        ExpandableListView batches = list.findViewById(R.id.lvBatches);
        ExpandableListAdapter adapter = batches.getExpandableListAdapter();
        assertNotNull("no batches listed", adapter);
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (!machine.equals(adapter.getGroup(g))) {
                continue;
            }
            batches.expandGroup(g);
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (adapter.getChild(g, c).toString().startsWith("BatchNo :-" + batchNo + " ")) {
                    int flat = batches.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    batches.performItemClick(null, flat, adapter.getChildId(g, c));
                    idle();
                    return next(list, type);
                }
            }
        }
        fail("batch " + batchNo + " of " + machine + " is not listed");
        return null;
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clears the pick list's filter, as touching it does, and returns its adapter. */
    private static ListAdapter showAll(AutoCompleteTextView view) {
        ListAdapter adapter = view.getAdapter();
        assertNotNull("no list in " + view, adapter);
        boolean[] done = {false};
        ((Filterable) adapter).getFilter().filter(null, count -> done[0] = true);
        for (int i = 0; i < 500 && !done[0]; i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return adapter;
    }

    /** What the pick list shows when touched: the whole list. */
    protected static List<String> listed(Activity activity, int id) {
        ListAdapter adapter = showAll(activity.findViewById(id));
        Filter filter = ((Filterable) adapter).getFilter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(filter.convertResultToString(adapter.getItem(i)).toString());
        }
        return items;
    }

    /** Opens a menu tab (SubMenuActivity or EditMenuActivity) and taps a task that lists batches. */
    protected static BatchListActivity openList(Class<? extends Activity> menuType, String task) {
        Activity menu = start(menuType, new Intent(RuntimeEnvironment.getApplication(), menuType));
        tapMenu(menu, task);
        return next(menu, BatchListActivity.class);
    }

    /** The screen closed and opened the main menu. */
    protected static void backAtMainMenu(Activity screen) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** Taps Scan and delivers the scanner's result, as the device does. */
    protected static void scan(Activity screen, String code) {
        click(screen, R.id.btn_QRCodeScan);
        Intent scanner = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
        shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        idle();
    }

    /** Now plus these minutes, as the pickers write it. */
    protected static String at(int minutes) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(System.currentTimeMillis() + minutes * 60000L);
    }

    /** Picks the item shown as `item` from a pick list, as a tap in its drop-down does. */
    protected static void pick(Activity activity, int id, String item) {
        AutoCompleteTextView view = activity.findViewById(id);
        ListAdapter adapter = showAll(view);
        Filter filter = ((Filterable) adapter).getFilter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (filter.convertResultToString(adapter.getItem(i)).toString().equals(item)) {
                view.setText(item, false);
                ListView dropDown = new ListView(activity);
                dropDown.setAdapter(adapter);
                view.getOnItemClickListener().onItemClick(dropDown, null, i, i);
                idle();
                return;
            }
        }
        fail(item + " is not in the list");
    }

    /** Taps the picker button and picks this time (dd/MM/yyyy HH:mm) in the date and time dialogs. */
    protected static void pickTime(Activity activity, int id, String time) {
        click(activity, id);
        String[] p = time.split("[/ :]");
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(Integer.parseInt(p[2]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[0]));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        if (p.length > 3) {
            TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
            clock.updateTime(Integer.parseInt(p[3]), Integer.parseInt(p[4]));
            clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The message of the latest alert shown, or null. */
    protected static String latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing()
                ? shadowOf((AlertDialog) dialog).getMessage().toString() : null;
    }

    /** The stored row of this batch. */
    protected Map<String, Object> batch(int id) {
        return service.query("SELECT * FROM Batch WHERE BatchId = ?", id).get(0);
    }

    /** A stored time as the screens show it. */
    protected static String shown(Object time) {
        return ((LocalDateTime) time).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
    }
}
