/*
 * Shows the logged-in user's site, name, designation and photo above a fixed list of ten
 * production menu entries, and routes each tap to the matching screen. onCreate wires up the views
 * and DatabaseHelper, then fills the header from the LoginInfo globals and the employee row, and
 * sets the version label. It then builds the HomeMenuList items and gives them to SubMenuAdapter
 * with onMenuItemSelected as the tap callback. Routing compares the tapped title with the same
 * string resources used to build the list. Most batch screens are reached through
 * BatchListActivity, with the target's simple class name passed in the "LaunchActivity" extra.
 */
package com.telmelia.mepl.pressshopproduction.screens.submenu;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.LoginInfo;
import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.database.DatabaseHelper;
import com.telmelia.mepl.pressshopproduction.model.HomeMenuList;
import com.telmelia.mepl.pressshopproduction.screens.batchend.BatchEndActivity;
import com.telmelia.mepl.pressshopproduction.screens.batchhourly.BatchHourlyActivity;
import com.telmelia.mepl.pressshopproduction.screens.batchlist.BatchListActivity;
import com.telmelia.mepl.pressshopproduction.screens.batchprepartion.BatchPrepartionActivity;
import com.telmelia.mepl.pressshopproduction.screens.batchprepartionend.BatchPrepartionEndActivity;
import com.telmelia.mepl.pressshopproduction.screens.batchstart.BatchStartActivity;
import com.telmelia.mepl.pressshopproduction.screens.checkstockbalance.CheckStockBalanceActivity;
import com.telmelia.mepl.pressshopproduction.screens.losses.LossesEntryActivity;
import com.telmelia.mepl.pressshopproduction.screens.lossessummary.LossesSummaryActivity;
import com.telmelia.mepl.pressshopproduction.screens.machine_wise_losses.MachineWiseLossesActivity;
import com.telmelia.mepl.pressshopproduction.screens.rejectionQc.RejectionQcActivity;

import java.util.ArrayList;
import java.util.List;

public class SubMenuActivity extends AppCompatActivity {

    private TextView userNameTextView, userDesignationTextView, userSiteTextView;
    private RecyclerView recyclerView;
    private ImageView userProfileImageView;

    private SubMenuAdapter adapter;
    private DatabaseHelper databaseHelper;
    /**
     * Holds the photo string from the last employee row read. It stays "" until loadEmployeeData
     * finds a row.
     */
    private String employeeImageBase64 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sub_menu_design);
        recyclerView = findViewById(R.id.my_recycler_view);
        // A vertical LinearLayoutManager is attached before the adapter is set, so the menu lays
        // out as a single column.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Initialize views and data
        initializeViews();
        // The helper must exist before validateAndLoadUserData runs, because loadEmployeeData
        // queries it.
        initializeDatabaseHelper();

        // Validate and load user data
        validateAndLoadUserData();

        // Set app version
        setAppVersion();


        // The order in which items are added is the on-screen order. Every entry uses bg_btn_login
        // as its icon resource.
        List<HomeMenuList> menuItems = new ArrayList<>();
        menuItems.add(new HomeMenuList(getString(R.string.check_stock_balance), getString(R.string.check_stock_balance_subtitle), R.drawable.bg_btn_login));
        menuItems.add(new HomeMenuList(getString(R.string.batch_preparation_start), getString(R.string.batch_preparation_start_subtitle), R.drawable.bg_btn_login));
        menuItems.add(new HomeMenuList(getString(R.string.batch_preparation_complete), getString(R.string.batch_preparation_complete_subtitle), R.drawable.bg_btn_login));
        menuItems.add(new HomeMenuList(getString(R.string.batch_start), getString(R.string.batch_start_subtitle), R.drawable.bg_btn_login));
        menuItems.add(new HomeMenuList(getString(R.string.hourly_production), getString(R.string.hourly_production_subtitle), R.drawable.bg_btn_login));
        menuItems.add(new HomeMenuList(getString(R.string.losses), getString(R.string.losses_subtitle), R.drawable.bg_btn_login));
        menuItems.add(new HomeMenuList(getString(R.string.losses_summary), getString(R.string.losses_overview), R.drawable.bg_btn_login));
        menuItems.add(new HomeMenuList(getString(R.string.machine_wise_losses_summary), getString(R.string.machine_wise_losses_summary_subtitle), R.drawable.bg_btn_login));
        menuItems.add(new HomeMenuList(getString(R.string.rejections_for_qc), getString(R.string.rejections_for_qc_subtitle), R.drawable.bg_btn_login));
        menuItems.add(new HomeMenuList(getString(R.string.batch_end), getString(R.string.batch_end_subtitle), R.drawable.bg_btn_login));

        // Each tapped item is forwarded to onMenuItemSelected. The titles set here are the keys
        // that method compares against.
        adapter = new SubMenuAdapter(menuItems, menu -> onMenuItemSelected(menu));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Picks a route by comparing the title with each string resource in turn. A title that matches
     * none of them does nothing. Every route except check stock balance calls finish(), so going
     * back from those screens does not return to this menu.
     */
    private void onMenuItemSelected(HomeMenuList menu) {
        // Handle click and navigate based on the menu title
        if (menu.getTitle().equals(getString(R.string.batch_preparation_start))) {
            // BatchListActivity receives the target's simple class name as a plain string, here
            // "BatchPrepartionActivity". Renaming the target class changes the value sent.
            Intent intent = new Intent(this, BatchListActivity.class);
            intent.putExtra("LaunchActivity", BatchPrepartionActivity.class.getSimpleName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            finish();
        }
        else if (menu.getTitle().equals(getString(R.string.batch_preparation_complete))) {
            Intent intent = new Intent(this, BatchListActivity.class);
            intent.putExtra("LaunchActivity", BatchPrepartionEndActivity.class.getSimpleName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            finish();
        }
        else if (menu.getTitle().equals(getString(R.string.hourly_production))) {
            Intent intent = new Intent(this, BatchListActivity.class);
            intent.putExtra("LaunchActivity", BatchHourlyActivity.class.getSimpleName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            finish();
        }
        else if (menu.getTitle().equals(getString(R.string.batch_start))) {
            Intent intent = new Intent(this, BatchListActivity.class);
            intent.putExtra("LaunchActivity", BatchStartActivity.class.getSimpleName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            finish();
        }
        else if (menu.getTitle().equals(getString(R.string.losses))) {
            Intent intent = new Intent(this, BatchListActivity.class);
            intent.putExtra("LaunchActivity", LossesEntryActivity.class.getSimpleName());
            // "FrstVar" is sent as "0" on the route that targets LossesEntryActivity.
            intent.putExtra("FrstVar", "0");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            finish();
        }
        else if (menu.getTitle().equals(getString(R.string.losses_summary))) {
            Intent intent = new Intent(this, BatchListActivity.class);
            intent.putExtra("LaunchActivity", LossesSummaryActivity.class.getSimpleName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            finish();
        }
        else if (menu.getTitle().equals(getString(R.string.machine_wise_losses_summary))) {
            // The machine-wise losses summary opens its screen directly instead of going through
            // BatchListActivity.
            Intent intent = new Intent(this, MachineWiseLossesActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            finish();
        }
        else if (menu.getTitle().equals(getString(R.string.rejections_for_qc))) {

            // This is the only route started with no flags and no category.
            Intent intent = new Intent(this, RejectionQcActivity.class);
            startActivity(intent);
            finish();
        }
        else if (menu.getTitle().equals(getString(R.string.batch_end))) {
            Intent intent = new Intent(this, BatchListActivity.class);
            intent.putExtra("LaunchActivity", BatchEndActivity.class.getSimpleName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            finish();

        }
        else if (menu.getTitle().equals(getString(R.string.check_stock_balance))) {
            // This branch does not call finish(), so this menu stays on the back stack beneath the
            // stock balance screen.
            Intent intent = new Intent(this, CheckStockBalanceActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        }
    }


    private void initializeViews() {
        userProfileImageView = findViewById(R.id.imageview_user_photo);
        userNameTextView = findViewById(R.id.textview_user_name);
        userDesignationTextView = findViewById(R.id.textview_user_designation);
        userSiteTextView = findViewById(R.id.textview_user_site);
    }

    private void initializeDatabaseHelper() {
        databaseHelper = new DatabaseHelper(this);
    }

    /**
     * Returns at the first blank global. In that case the header keeps its layout defaults and no
     * database query runs. The site is shown before the employee lookup, so it appears even when
     * no employee row is found.
     */
    private void validateAndLoadUserData() {
        if (isNullOrEmpty(LoginInfo.gStrUserCode)) {
            Log.e("Validation", "User code is null or empty. Please provide a valid user code.");
            return;
        }

        if (isNullOrEmpty(LoginInfo.gStrSiteCode)) {
            Log.e("Validation", "Site code is null or empty. Please provide a valid site code.");
            return;
        }

        userSiteTextView.setText(LoginInfo.gStrSiteCode);
        loadEmployeeData(LoginInfo.gStrUserCode);
    }

    private void loadEmployeeData(String userCode) {
        // The cursor is read here and closed on every path below, whether or not a row is found.
        Cursor cursor = databaseHelper.getEmployee(userCode);

        // moveToFirst is false for an empty cursor, and the null check comes first, so a null
        // cursor never reaches moveToFirst. Only the first row is used.
        if (cursor != null && cursor.moveToFirst()) {
            try {
                String employeeName = cursor.getString(cursor.getColumnIndex("EmpName"));
                String employeeDesignation = cursor.getString(cursor.getColumnIndex("DesgName"));
                employeeImageBase64 = cursor.getString(cursor.getColumnIndex("EmpImage"));

                userNameTextView.setText(employeeName);
                userDesignationTextView.setText(employeeDesignation);

                loadImageIntoView(employeeImageBase64);
            } catch (Exception e) {
                Log.e("Error", "Error loading employee data: ", e);
            } finally {
                cursor.close();
            }
        } else {
            // This path covers both a null cursor and an empty one. Only a non-null cursor needs
            // closing.
            Log.e("Database", "No employee data found for user code: " + userCode);
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Does the same as loadImageIntoView but without centerCrop. The image is therefore shown at
     * Glide's default scaling.
     */
    private void oldloadImageIntoView(String base64Image) {
        if (isNullOrEmpty(base64Image)) {
            Glide.with(this)
                    .load(R.drawable.user_placeholder)
                    .placeholder(R.drawable.user_placeholder)
                    .into(userProfileImageView);
        } else {
            // Base64.decode throws IllegalArgumentException on malformed input. No try block is
            // present here.
            byte[] decodedBytes = Base64.decode(base64Image, Base64.DEFAULT);
            Glide.with(this)
                    .load(decodedBytes)
                    .into(userProfileImageView);
        }
    }

    /**
     * A blank string shows the user_placeholder drawable. Otherwise the string is Base64-decoded
     * and the raw bytes are handed to Glide. centerCrop scales the image to fill the view and
     * crops whatever overflows.
     */
    private void loadImageIntoView(String base64Image) {
        if (isNullOrEmpty(base64Image)) {
            Glide.with(this)
                    .load(R.drawable.user_placeholder)
                    .placeholder(R.drawable.user_placeholder)
                    .centerCrop()
                    .into(userProfileImageView);
        } else {
            // Called from inside loadEmployeeData's try block, so a malformed string that makes
            // decode throw is logged there rather than crashing the screen.
            byte[] decodedBytes = Base64.decode(base64Image, Base64.DEFAULT);
            Glide.with(this)
                    .load(decodedBytes)
                    .centerCrop()
                    .into(userProfileImageView);
        }
    }

    private void setAppVersion() {
        TextView appVersionTextView = findViewById(R.id.textview_app_version);
        // app_version_label is a format string, and the version name fills its argument.
        appVersionTextView.setText(getString(R.string.app_version_label, getAppVersion()));
    }

    /**
     * Reads versionName for this app's own package. If the package lookup throws
     * NameNotFoundException, the fixed string "1.0.0" is returned instead.
     */
    private String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Error", "Error fetching app version: ", e);
            return "1.0.0";
        }
    }

    /**
     * Whitespace counts as empty, so "  " returns true just as null and "" do.
     */
    private boolean isNullOrEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }
}
