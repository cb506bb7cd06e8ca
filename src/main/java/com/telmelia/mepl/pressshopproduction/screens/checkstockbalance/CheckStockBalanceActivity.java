/*
 * Lets the user pick a workstation, then one of that workstation's output parts, and shows the
 * part's closing stock from the server in a dialog. Three background tasks run in a sequence the
 * UI drives: workstations load on creation, parts load after a workstation is chosen from its
 * list, and the stock query runs on submit. The chosen workstation text, item code and part number
 * are kept in fields. Submit proceeds only while both input fields still show exactly what was
 * picked. All three tasks share one progress-dialog field and close it through dismissProgress.
 */
package com.telmelia.mepl.pressshopproduction.screens.checkstockbalance;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.telmelia.mepl.pressshopproduction.Apis.WSPSAPI;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.CustomButton;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.GlVars;
import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.model.OutputItem;
import com.telmelia.mepl.pressshopproduction.model.StockResult;
import com.telmelia.mepl.pressshopproduction.screens.dashboard.DashBoardActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckStockBalanceActivity extends DashBoardActivity {

    private AutoCompleteTextView actWorkstation;
    private AutoCompleteTextView actPartNo;
    private CustomButton btnSubmit;
    /**
     * Holds the dialog of the task started last. Each task's onPreExecute replaces it and its
     * onPostExecute closes it. The dialog is shown non-cancelable, so the user waits for the task.
     */
    private ProgressDialog progressDialog;

    /**
     * Filled on a worker thread by LoadWorkstationsTask, then handed to the adapter on the UI
     * thread.
     */
    private final List<String> workstationList = new ArrayList<>();
    /**
     * Parts of the selected workstation. Each workstation pick clears it, and LoadOutputItemsTask
     * refills it before the adapter is bound to it.
     */
    private final List<OutputItem> outputItemList = new ArrayList<>();

    /**
     * Set only from list picks, never from typing; validateInputs compares the fields' current
     * text with these values.
     */
    private String selectedWorkstation = "";
    /**
     * Reset to "" on each workstation pick, so a part must be picked again after the workstation
     * changes.
     */
    private String selectedItemCode = "";
    private String selectedPartNo = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_stock_balance);
        setHeader(getString(R.string.check_stock_balance), true, true);

        initViews();
        setupListeners();
        // Workstations load only here, once per creation.
        new LoadWorkstationsTask().execute();
    }

    private void initViews() {
        actWorkstation = findViewById(R.id.act_workstation);
        actPartNo = findViewById(R.id.act_part_no);
        btnSubmit = findViewById(R.id.btn_submit);

        // A threshold of 0 is taken as 1; the lists open untyped through showDropDown() in the
        // touch listeners.
        actWorkstation.setThreshold(0);
        actPartNo.setThreshold(0);
    }

    private void setupListeners() {
        // Workstation dropdown
        actWorkstation.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Opens the full list on the first press even when the field is empty. Nothing
                // opens until workstations have loaded, because the adapter is null until then.
                // Returning false lets the view still take focus and place the cursor.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (actWorkstation.getAdapter() != null
                            && actWorkstation.getAdapter().getCount() > 0) {
                        actWorkstation.showDropDown();
                    }
                }
                return false;
            }
        });

        // Part no auto pop-up using focus
        actPartNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Opens the part list when the field gains focus, once a part adapter with items
                // is bound.
                if (hasFocus && actPartNo.getAdapter() != null
                        && actPartNo.getAdapter().getCount() > 0) {
                    actPartNo.showDropDown();
                }
            }
        });

        // Workstation selection
        actWorkstation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The shown workstation text is what is later sent as the store code for the parts
                // and stock queries.
                selectedWorkstation = actWorkstation.getText().toString().trim();
                // Clearing the part text, code and list stops a part of the previous workstation
                // from being submitted with the new one.
                actPartNo.setText("");
                selectedItemCode = "";
                outputItemList.clear();
                new LoadOutputItemsTask(selectedWorkstation).execute();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInputs()) {
                    submitRequest();
                }
            }
        });

    }

    private boolean validateInputs() {
        // The text must still be the picked workstation, whose parts are listed
        if (TextUtils.isEmpty(actWorkstation.getText().toString().trim())
                || !actWorkstation.getText().toString().trim().equals(selectedWorkstation)) {
            actWorkstation.setError(getString(R.string.error_select_workstation));
            return false;
        }
        // Check actual item code selection, not just text, and that the text is still the picked part
        if (TextUtils.isEmpty(actPartNo.getText().toString().trim())
                || TextUtils.isEmpty(selectedItemCode)
                || !actPartNo.getText().toString().equals(selectedPartNo)) {
            actPartNo.setError(getString(R.string.error_select_part_no));
            return false;
        }
        return true;
    }

    private void submitRequest() {
        // Send ItemCode in background, show the result to the user
        new GetItemClosingStockTask(
                selectedWorkstation,
                selectedItemCode
        ).execute();
    }

    /**
     * Loads the press shop's workstations. On failure the adapter stays unset, so the dropdown
     * never opens and validation cannot pass.
     */
    private class LoadWorkstationsTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(CheckStockBalanceActivity.this, null, "Loading workstations...", true, false);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                String[] keys = {"pIntParentId"};
                Object[] values = {GlVars.gIntPressShopParent};
                JSONObject response = WSPSAPI.Instance().GetData("GetWorkStations", keys, values);

                // Data arrives as a string holding a JSON array, hence the second parse. Any
                // status other than "Success" yields false.
                if ("Success".equalsIgnoreCase(response.getString("Status"))) {
                    JSONArray data = new JSONArray(response.getString("Data"));
                    workstationList.clear();
                    for (int i = 0; i < data.length(); i++) {
                        workstationList.add(data.getJSONObject(i).getString("WorkStation"));
                    }
                    return true;
                }
            } catch (Exception e) {
                Log.e("LoadWorkstations", e.getMessage(), e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            dismissProgress();
            if (success) {
                actWorkstation.setAdapter(new ArrayAdapter<>(
                        CheckStockBalanceActivity.this,
                        android.R.layout.simple_dropdown_item_1line,
                        workstationList));
            }
        }
    }

    /**
     * Loads the parts of one workstation, keyed by the workstation text passed in at construction.
     */
    private class LoadOutputItemsTask extends AsyncTask<Void, Void, Boolean> {
        private final String workstationCode;

        LoadOutputItemsTask(String workstationCode) {
            this.workstationCode = workstationCode;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(CheckStockBalanceActivity.this, null, "Loading parts...", true, false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String[] keys = {"pStrStoreCode"};
                Object[] values = {workstationCode};
                JSONObject response = WSPSAPI.Instance().GetData("GetOutPutItems", keys, values);

                if ("Success".equalsIgnoreCase(response.getString("Status"))) {
                    JSONArray data = new JSONArray(response.getString("Data"));

                    outputItemList.clear();

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject obj = data.getJSONObject(i);
                        OutputItem item = new OutputItem();
                        // A row missing PartNo, ItemCode or PartName throws and the task reports
                        // failure. The part adapter is then not rebound, though rows added before
                        // the bad one stay in the list.
                        item.setPartNo(obj.getString("PartNo"));
                        item.setItemCode(obj.getString("ItemCode"));
                        item.setPartName(obj.getString("PartName"));
                        outputItemList.add(item);
                    }
                    return true;
                }
            } catch (Exception e) {
                Log.e("LoadOutputItems", e.getMessage(), e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            dismissProgress();
            if (success) {
                bindPartNoAdapter();
            }
        }
    }

    /**
     * Binds a fresh adapter over outputItemList after each successful part load. Each call also
     * replaces the part field's touch and item-click listeners, as a view keeps only one of each.
     */
    private void bindPartNoAdapter() {
        OutputItemAutoCompleteAdapter adapter =
                new OutputItemAutoCompleteAdapter(this, outputItemList);

        actPartNo.setThreshold(0);
        actPartNo.setAdapter(adapter);

        // Pre-filter to show all items
        adapter.getFilter().filter("");

        // Show dropdown when user clicks on part no
        actPartNo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (actWorkstation.getAdapter() != null
                            && actWorkstation.getAdapter().getCount() > 0) {
                        actPartNo.showDropDown();
                    }
                }
                return false;
            }
        });

        // Item selected: keep its item code
        actPartNo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's items are OutputItem objects. The field shows only the part
                // number, with the cursor moved to its end.
                OutputItem item = (OutputItem) parent.getItemAtPosition(position);
                actPartNo.setText(item.getPartNo());
                actPartNo.setSelection(actPartNo.getText().length());
                // These two values are what validateInputs checks and the stock task sends.
                selectedItemCode = item.getItemCode();
                selectedPartNo = item.getPartNo();
            }
        });
    }

    private void dismissProgress() {
        // Covers both the case where no task has run yet and the case where the dialog is already
        // closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Queries the closing stock of one item at one workstation and turns the first returned row
     * into a StockResult. A null result stands for any failure.
     */
    private class GetItemClosingStockTask
            extends AsyncTask<Void, Void, StockResult> {

        private final String workstationCode;
        private final String itemCode;

        GetItemClosingStockTask(String workstationCode, String itemCode) {
            this.workstationCode = workstationCode;
            this.itemCode = itemCode;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(
                    CheckStockBalanceActivity.this,
                    null,
                    "Checking stock balance...",
                    true,
                    false
            );
        }

        @Override
        protected StockResult doInBackground(Void... params) {
            try {
                String[] keys = {"pStrStoreCode", "pStrItemCode"};
                Object[] values = {workstationCode, itemCode};

                JSONObject response =
                        WSPSAPI.Instance().GetData("GetItemClosingStock", keys, values);

                // Unlike the loaders, this reads Data as a JSON array value and does not check
                // Status. A missing, non-array or empty Data gives null, which shows the error
                // dialog.
                JSONArray data = response.optJSONArray("Data");
                if (data == null || data.length() == 0) return null;

                JSONObject obj = data.getJSONObject(0);

                StockResult result = new StockResult();
                // A row without Qty or AltQty reports 0 for that quantity.
                result.setQty(obj.optDouble("Qty", 0));
                result.setAltQty(obj.optDouble("AltQty", 0));

                return result;

            } catch (Exception e) {
                Log.e("StockTask", "Error fetching stock", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(StockResult result) {
            dismissProgress();

            if (result == null) {
                showStockDialog("Error", "Failed to fetch stock balance");
                return;
            }

            // The quantities are doubles and print with a decimal point: a Qty of 12 shows as
            // "Main Quantity : 12.0".
            String message =
                    "Stock Balance as of now\n\n" +
                            "Main Quantity : " + result.getQty() + "\n" +
                            "Alt Quantity  : " + result.getAltQty();

            showStockDialog("Stock Balance Details", message);
        }
    }

    private void showStockDialog(String title, String message) {
        // The dialog is not cancelable, so back and outside taps leave it open. OK, with a null
        // listener, simply dismisses it.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .show();
    }

}
