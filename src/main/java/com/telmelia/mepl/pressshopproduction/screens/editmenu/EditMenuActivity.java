/*
 * Shows a menu of six batch edit entries and, above it, a header for the logged-in user. Choosing
 * an entry opens BatchListActivity with the target screen's simple class name and an edit-mode
 * flag, then closes this screen. The header is filled from the site and user codes in LoginInfo,
 * the employee row that DatabaseHelper returns, and the package's version name. onCreate must find
 * the header views and create the helper before validateAndLoadUserData runs, since that path
 * writes to the views and queries the helper.
 */
package com.telmelia.mepl.pressshopproduction.screens.editmenu;

import android.content.Intent;
import android.content.pm.PackageInfo;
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
import com.telmelia.mepl.pressshopproduction.screens.losses.LossesEntryActivity;
import com.telmelia.mepl.pressshopproduction.screens.submenu.SubMenuAdapter;

import java.util.ArrayList;
import java.util.List;

public class EditMenuActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private SubMenuAdapter adapter;
    private ImageView userProfileImageView;
    private TextView userNameTextView;
    private TextView userDesignationTextView;
    private TextView userSiteTextView;
    /**
     * Holds the Base64 photo text read from the employee row; it stays empty when no row is
     * loaded.
     */
    private String employeeImageBase64 = "";
    private DatabaseHelper databaseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_menu_design);

        recyclerView = findViewById(R.id.my_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The order of these additions is the order the entries appear in the list; each one
        // shares the same background drawable.
        List<HomeMenuList> data = new ArrayList<>();
                     data.add(new HomeMenuList(getString(R.string.batch_preparation_start_edit), getString(R.string.batch_preparation_start_subtitle_edit), R.drawable.bg_btn_login));
                    data.add(new HomeMenuList(getString(R.string.batch_preparation_complete_edit), getString(R.string.batch_preparation_complete_subtitle_edit), R.drawable.bg_btn_login));
                    data.add(new HomeMenuList(getString(R.string.batch_start_edit), getString(R.string.batch_start_subtitle_edit), R.drawable.bg_btn_login));
                    data.add(new HomeMenuList(getString(R.string.hourly_production_edit), getString(R.string.hourly_production_subtitle_edit), R.drawable.bg_btn_login));
                    data.add(new HomeMenuList(getString(R.string.losses_edit), getString(R.string.losses_subtitle_edit), R.drawable.bg_btn_login));
                    data.add(new HomeMenuList(getString(R.string.batch_end_edit), getString(R.string.batch_end_subtitle_edit), R.drawable.bg_btn_login));

        // The adapter hands back the tapped HomeMenuList, and routing is decided only by its title
        // in onMenuItemSelected.
        adapter = new SubMenuAdapter(data, new SubMenuAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(HomeMenuList item) {
                onMenuItemSelected(item);
            }
        });
        recyclerView.setAdapter(adapter);

        // Views and the helper are set up before loading user data, because
        // validateAndLoadUserData writes to the text views and loadEmployeeData queries
        // databaseHelper.
        initializeViews();
        initializeDatabaseHelper();
        validateAndLoadUserData();
        setAppVersion();
    }

    /**
     * Matches the item's title against the same string resources used to build the list, so a
     * title that matches none of them opens nothing. The first equal branch wins.
     */
    private void onMenuItemSelected(HomeMenuList item) {
        if (item.getTitle().equals(getString(R.string.batch_preparation_start_edit))) {
            Intent i1 = new Intent(EditMenuActivity.this, BatchListActivity.class);
            // The target screen is passed as its simple class name, so for this entry the extra
            // holds "BatchPrepartionActivity".
            i1.putExtra("LaunchActivity", BatchPrepartionActivity.class.getSimpleName());
            i1.putExtra("InEditMode", true);
            // CLEAR_TOP makes any existing BatchListActivity instance in the task come to the top
            // instead of another copy being stacked above it.
            i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i1.addCategory(Intent.CATEGORY_HOME);
            startActivity(i1);
            // Finishing removes the menu from the back stack, so going back from the batch list
            // does not return here.
            finish();
        } else if (item.getTitle().equals(getString(R.string.hourly_production_edit))) {
            Intent i1 = new Intent(EditMenuActivity.this, BatchListActivity.class);
            i1.putExtra("LaunchActivity", BatchHourlyActivity.class.getSimpleName());
            i1.putExtra("InEditMode", true);
            i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i1.addCategory(Intent.CATEGORY_HOME);
            startActivity(i1);
            finish();
        } else if (item.getTitle().equals(getString(R.string.batch_preparation_complete_edit))) {
            Intent i1 = new Intent(EditMenuActivity.this, BatchListActivity.class);
            i1.putExtra("LaunchActivity", BatchPrepartionEndActivity.class.getSimpleName());
            i1.putExtra("InEditMode", true);
            i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i1.addCategory(Intent.CATEGORY_HOME);
            startActivity(i1);
            finish();
        } else if (item.getTitle().equals(getString(R.string.batch_start_edit))) {
            Intent i1 = new Intent(EditMenuActivity.this, BatchListActivity.class);
            i1.putExtra("LaunchActivity", BatchStartActivity.class.getSimpleName());
            i1.putExtra("InEditMode", true);
            i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i1.addCategory(Intent.CATEGORY_HOME);
            startActivity(i1);
            finish();
        } else if (item.getTitle().equals(getString(R.string.losses_edit))) {
            Intent i1 = new Intent(EditMenuActivity.this, BatchListActivity.class);
            i1.putExtra("LaunchActivity", LossesEntryActivity.class.getSimpleName());
            i1.putExtra("InEditMode", true);
            // Only the losses route adds this extra, with the string value "0".
            i1.putExtra("FrstVar", "0");
            i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i1.addCategory(Intent.CATEGORY_HOME);
            startActivity(i1);
            finish();
        } else if (item.getTitle().equals(getString(R.string.machine_wise_losses_summary_edit))) {

        } else if (item.getTitle().equals(getString(R.string.rejections_for_qc_edit))) {

        } else if (item.getTitle().equals(getString(R.string.batch_end_edit))) {
            Intent i1 = new Intent(EditMenuActivity.this, BatchListActivity.class);
            i1.putExtra("LaunchActivity", BatchEndActivity.class.getSimpleName());
            i1.putExtra("InEditMode", true);
            i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i1.addCategory(Intent.CATEGORY_HOME);
            startActivity(i1);
            finish();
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
     * Either failed check logs and returns before any header view is set, so the views keep their
     * layout contents.
     */
    private void validateAndLoadUserData() {
        // Blank text counts as missing, so a user code of "  " is rejected the same way as null.
        if (isNullOrEmpty(LoginInfo.gStrUserCode)) {
            Log.e("Validation", "User code is null or empty. Please provide a valid user code.");
            return;
        }

        if (isNullOrEmpty(LoginInfo.gStrSiteCode)) {
            Log.e("Validation", "Site code is null or empty. Please provide a valid site code.");
            return;
        }

        // The site code is shown before the employee lookup, so it stays visible even when no
        // employee row is found.
        userSiteTextView.setText(LoginInfo.gStrSiteCode);
        loadEmployeeData(LoginInfo.gStrUserCode);
    }

    private void loadEmployeeData(String userCode) {
        Cursor cursor = databaseHelper.getEmployee(userCode);
        // A null cursor or one with no rows ends loading before any view is changed; an empty
        // cursor is closed first.
        if (cursor == null || !cursor.moveToFirst()) {
            Log.e("Database", "No employee data found for user code: " + userCode);
            if (cursor != null) {
                cursor.close();
            }
            return;
        }

        // A failed column read or image decode inside this block is caught and logged. The finally
        // block closes the cursor whether loading succeeds or fails.
        try {
            String empName = cursor.getString(cursor.getColumnIndex("EmpName"));
            String desgName = cursor.getString(cursor.getColumnIndex("DesgName"));
            // The photo text is kept in the field as well as passed on for display.
            employeeImageBase64 = cursor.getString(cursor.getColumnIndex("EmpImage"));

            userNameTextView.setText(empName);
            userDesignationTextView.setText(desgName);

            // Name and designation are already set at this point, so an exception while decoding
            // the image leaves them in place.
            loadImageIntoView(employeeImageBase64);
        } catch (Exception e) {
            Log.e("Error", "Error loading employee data: ", e);
        } finally {
            cursor.close();
        }
    }

    private void loadImageIntoView(String imageData) {
        // A null, empty or whitespace-only value loads the placeholder drawable instead of
        // decoding anything.
        if (isNullOrEmpty(imageData)) {
            Glide.with(this)
                    .load(R.drawable.user_placeholder)
                    .placeholder(R.drawable.user_placeholder)
                    .into(userProfileImageView);
            return;
        }

        // Base64.DEFAULT accepts standard Base64 with line breaks. Malformed input throws
        // IllegalArgumentException, which the caller's catch block logs.
        byte[] decodedBytes = Base64.decode(imageData, Base64.DEFAULT);
        Glide.with(this).load(decodedBytes).into(userProfileImageView);
    }

    private void setAppVersion() {
        TextView appVersionTextView = findViewById(R.id.textview_app_version);
        String appVersion = getAppVersion();
        // Inserts the version name into the formatted label resource; if the lookup fails, the
        // fallback "1.0.0" is shown instead.
        appVersionTextView.setText(getString(R.string.app_version_label, appVersion));
    }

    private String getAppVersion() {
        try {
            // Flags 0 ask for the basic package info only, which is enough to read versionName.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Error", "Error fetching app version: ", e);
            return "1.0.0"; // Default version
        }
    }

    /**
     * Trims before testing, so strings made only of spaces count as empty. The method is shared by
     * the login checks and the image check.
     */
    private boolean isNullOrEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
