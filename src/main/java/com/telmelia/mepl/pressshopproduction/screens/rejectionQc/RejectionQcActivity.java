/*
 * Records quality-rejection entries for a press-shop work station. The user picks a work station,
 * part number, operation, reason and quantity; each entry is checked with the server before it
 * joins an on-screen list, and the whole list is sent in one request. Selections cascade: a work
 * station loads its part numbers through Getoprations, a part loads its operations, and an
 * operation fixes the input and output item codes and runs ISRawMaterialItem to set the transfer
 * checkbox. The toggle button's label decides which of the two item codes ValidateItem and
 * ISRawMaterialItem send. The WSPSAPI calls run in AsyncTasks that share the activity's fields,
 * and results reach the user through lStrErrorStatus and the two message dialogs.
 */
package com.telmelia.mepl.pressshopproduction.screens.rejectionQc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telmelia.mepl.pressshopproduction.Apis.WSPSAPI;
import com.telmelia.mepl.pressshopproduction.Commons.Commons;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.CustomButton;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.CustomEditText;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.GlVars;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.LoginInfo;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.cCtrlAutoTextView;
import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.model.RejectionQcModel;
import com.telmelia.mepl.pressshopproduction.screens.dashboard.DashBoardActivity;
import com.telmelia.mepl.pressshopproduction.screens.mainmenu.MainMenuActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RejectionQcActivity extends DashBoardActivity {
    /**
     * The two labels also act as the mode flag. ValidateItem and ISRawMaterialItem compare the
     * toggle button's text against OUTPUT_REJECTION, so changing either string changes which item
     * code is sent and saved.
     */
    private final String INPUT_REJECTION = "Input Rejection";
    private final String OUTPUT_REJECTION = "Output Rejection";
    /**
     * mBlIsNewEntry gates the work-station download. Together with mBlIsFirstTimeValueSet, it
     * decides whether WorkstationOnItemClick shows the list value or the field's own text.
     */
    private boolean mBlIsNewEntry = true, mBlIsReschedule = false, mBlIsFirstTimeValueSet = true;
    Boolean isInternetPresent = false;
    ArrayList<String> machinelist;
    /**
     * PartNoList and PartNoCodeList are parallel: the same index means the same row of
     * GetOutPutItems. operationList, OutPutItemCodelisst and InputItemCode are likewise parallel
     * columns of jsonOperations.
     */
    ArrayList<String> machineFamilyList, ToolCodeList, ToolDescList, ToolRefCodeList, OutputItemDescList, InputItemDescList, InputItemCodeList, workStationList, PartNoCodeList, PartNoList, operationList, InputItemCode, OutPutItemCodelisst;
    HashMap<String, List<String>> mDctMachines;
    ProgressDialog mProgressDialog;
    Button btn_Add, btn_Submit;
    CustomButton Btn_inout;
    private CustomButton btnMove, btn_BatchCreate_New, btn_BatchCreate_Submit;
    /**
     * InputQty of the operation row last matched in OperationOnItemClick.
     */
    double DblInputReuire = 0.0;
    private Commons common;
    private JSONObject mJsnBatchDet;

    String lStrspn_workstation = "";
    String lStrspn_partno = "";
    String lStspn_operation = "";
    String lStrspn_rjctreson = "";
    String lStredt_RejectionQty = "";
    String lStrQQty = "";
    String lStrItemCode = "";
    /**
     * Message shared by ValidateItem, ISRawMaterialItem and ItemRejectionsEntry, and shown by
     * ErrorMessgaesMthd and SucessMessgaesMthd. It keeps the last value written, so a task that
     * throws before setting it leaves an earlier message in place.
     */
    String lStrErrorStatus = "";
    String pStrStoreCode = "";
    /**
     * Set to "I" or "O" by the toggle and again by ValidateItem. Each row takes its InputOutput
     * value from this field after a successful validation.
     */
    String lStrInputOut = "";
    /**
     * Store code chosen in WorkstationOnItemClick. It is sent as pStrStoreCode by Getoprations and
     * ValidateItem and is stored on every added row.
     */
    String lStrSelectedWorkStation;
    /**
     * Item codes of the matched operation row, set in OperationOnItemClick. The toggle's label
     * decides which of the two is checked, validated and saved.
     */
    String lStrOutPutItemCode = "";
    String lStrInputItemCode = "";
    private String str_ouputcode;
    private String str_hiddientime;
    private String str_batchid;
    private String str_batchcreatorname;
    private String batchno;
    private String code_input, input_code;
    private String tool_code;
    private String noofstrokes;
    private String noofblanks;
    private String scheduledqnty;
    private String prtno;
    private String opration;
    private String machin_name;
    private String machine_family;
    private String wrk_station;
    private int mYear, mMonth, mDay, mHour, mMinute;
    private String datedisplay;
    private String timedisplay;
    private String refprtno;
    private TextView txt_workstation, txt_partno, txt_inputitem_code, txt_operation, txt_OutputItemCode, txt_OutputItemDesc, txt_InputDesc, txt_input_stock, txt_DisplayDate, txt_DisplayTime;
    private TextView txt_batchid, txt_blankrequire, txt_estcompletion, txt_estmtdperiod, txt_machine_name, txt_noOfOperations, txt_tool_code, edt_Batchno;
    private CustomEditText edt_NoOfStrokes, edt_NoOfBlanksInput, edt_ChngReason, edt_schldQtyManufactured;
    CustomEditText edt_RejectionQty;

    private cCtrlAutoTextView spn_workstation, spn_MachineName, spn_MachineFamily, spn_ToolCode, spn_operation, spn_inputitemcode;

    cCtrlAutoTextView spn_partno;
    cCtrlAutoTextView spn_rjctreson;

    private ImageView btn_SelectDate, btn_SelectTime;
    String EntryVal = "yes";
    ListView card_recycler_view;
    /**
     * Validated rows in the order they were added. Each successful ValidateItem appends one and
     * rebuilds the adapter over this list, and Submit reads the rows back through the adapter.
     */
    private List<RejectionQcModel> RejectionAddItemlist;
    private String str_usrid, str_usrname;
    String lStrUserCode = "", lStrDeviceId = "";
    private TextView txt_userid, txt_username, txt_bactcreator_name;
    CheckBox chk_TransferTo;
    boolean mBlTransferToChecked = false;
    /**
     * jsonArray is the submit payload; it is rebuilt on each Submit click and sent by
     * ItemRejectionsEntry. jsonOperations holds the operation rows for the current part; it is
     * loaded in PartNoOnItemClick and searched in OperationOnItemClick.
     */
    JSONArray jsonArray, jsonOperations;
    /**
     * Null until the first validated row is added. Submit then finds no records and shows the
     * empty-items dialog.
     */
    RejectionNewAdapterList rejectionadpter;

    /**
     * Builds the form, starts the work-station download and wires the toggle, Add and Submit
     * buttons. Nothing reaches the server's rejection entry until Submit sends the collected rows.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rejection_new_entriesctivity);
        setHeader("Rejection Entries", true, true);
        PartNoCodeList = new ArrayList<String>();
        PartNoList = new ArrayList<String>();
        OutputItemDescList = new ArrayList<String>();
        operationList = new ArrayList<String>();
        OutPutItemCodelisst = new ArrayList<String>();
        InputItemCode = new ArrayList<>();

        // Permits every operation on the UI thread under the thread policy. Work the default
        // policy would flag, such as disk or network access, is therefore neither reported nor
        // blocked there.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        RejectionAddItemlist = new ArrayList<RejectionQcModel>();
        jsonArray = new JSONArray();

        card_recycler_view = findViewById(R.id.card_recycler_view);
        chk_TransferTo = findViewById(R.id.chk_TransferTo);
        btn_Add = findViewById(R.id.btn_Add);
        btn_Submit = findViewById(R.id.btn_Submit);
        Btn_inout = findViewById(R.id.btn_inout);
        spn_workstation = (cCtrlAutoTextView) findViewById(R.id.spn_workstation);
        spn_partno = (cCtrlAutoTextView) findViewById(R.id.spn_partno);
        spn_operation = (cCtrlAutoTextView) findViewById(R.id.spn_operation);


        txt_workstation = findViewById(R.id.txt_workstation);
        txt_partno = findViewById(R.id.txt_partno);
        txt_operation = findViewById(R.id.txt_operation);

        edt_RejectionQty = findViewById(R.id.edt_RejectionQty);

        spn_rjctreson = (cCtrlAutoTextView) findViewById(R.id.spn_rjctreson);
        // The reason field gets its choices once at creation; unlike part and operation, it does
        // not depend on the selected work station.
        spn_rjctreson.setAdapter(this, android.R.layout.simple_spinner_dropdown_item);

        common = new Commons(this);
        btn_SelectDate = findViewById(R.id.btn_SelectDate);
        txt_DisplayDate = findViewById(R.id.txt_DisplayDate);

        // Defaults the entry date to the device date. Whatever this view shows at submit time is
        // sent as RejDeviceEntryDate for every row.
        txt_DisplayDate.setText(common.GetDeviceDateString());
        btn_SelectDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DateTimePickerShow(1, "dd/MM/yyyy", R.layout.activity_rejection_new_entriesctivity, R.id.txt_DisplayDate);
            }
        });

        // Work stations are only requested when a connection is present. Without one, the
        // work-station field gets no data and workStationList stays null.
        if (common.checkInternet()) {
            new DownloadJSON().execute();
        } else {
            try {
                common.showAlertDialog(RejectionQcActivity.this, "No Internet Connection", "You don't have internet connection.", false);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Starts in output mode. lStrInputOut stays empty until the toggle or a validation sets
        // it.
        Btn_inout.setText(OUTPUT_REJECTION);
        Btn_inout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips the label and the I/O flag together, then re-runs ISRawMaterialItem so the
                // transfer checkbox matches the new mode's item code. For example, one press from
                // the starting label switches to input and checks lStrInputItemCode.
                if (Btn_inout.getText().toString().equalsIgnoreCase(INPUT_REJECTION)) {
                    Btn_inout.setText(OUTPUT_REJECTION);
                    lStrInputOut = "O";
                    new ISRawMaterialItem().execute();
                } else {
                    Btn_inout.setText(INPUT_REJECTION);
                    lStrInputOut = "I";
                    new ISRawMaterialItem().execute();
                }
            }
        });
        spn_partno.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Leaving the part field with Next drops the operations loaded for the earlier
                // part. This stops an old operation from staying beside a new part number.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    spn_operation.setAdapter(null);
                    spn_operation.setText("");
                    handled = true;
                }
                return handled;
            }
        });
        spn_operation.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Returning true consumes Next on the operation field, so the default focus move
                // does not happen.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    handled = true;
                }
                return handled;
            }
        });
        btn_Add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Field values are captured here and read later in ValidateItem.onPostExecute to
                // build the row. The row therefore reflects the form as it was when Add was
                // pressed.
                lStrspn_workstation = spn_workstation.getText().toString();
                lStrspn_partno = spn_partno.getText().toString();
                lStspn_operation = spn_operation.getText().toString();
                lStrspn_rjctreson = spn_rjctreson.getText().toString();
                lStredt_RejectionQty = edt_RejectionQty.getText().toString();

                // Checks run in form order and stop at the first empty field, which gets the error
                // and focus. Only the exact text "0" is caught as zero here; "0.0", for example,
                // passes on to ValidateItem.
                if (lStrspn_workstation.equalsIgnoreCase("")) {
                    spn_workstation.setError("Select Work Station");
                    spn_workstation.requestFocus();
                } else if (lStrspn_partno.equalsIgnoreCase("")) {
                    spn_workstation.setError(null);
                    spn_partno.setError("Select Part No");
                    spn_partno.requestFocus();
                } else if (lStspn_operation.equalsIgnoreCase("")) {
                    spn_partno.setError(null);
                    spn_operation.setError("Select Operation");
                    spn_operation.requestFocus();
                } else if (lStrspn_rjctreson.equalsIgnoreCase("")) {
                    spn_operation.setError(null);
                    spn_rjctreson.setError("Select Rejection Reasons");
                    spn_rjctreson.requestFocus();
                } else if (lStredt_RejectionQty.equalsIgnoreCase("")) {
                    spn_rjctreson.setError(null);
                    edt_RejectionQty.setError("Enter Quantity");
                    edt_RejectionQty.requestFocus();
                } else if (lStredt_RejectionQty.equalsIgnoreCase("0")) {
                    spn_rjctreson.setError(null);
                    edt_RejectionQty.setError("QTY Should Be Greater Than 0");
                    edt_RejectionQty.requestFocus();
                } else {
                    spn_workstation.setError(null);
                    spn_partno.setError(null);
                    spn_operation.setError(null);
                    spn_rjctreson.setError(null);
                    edt_RejectionQty.setError(null);
                    // The quantity is copied for ValidateItem, which parses it and adds the row
                    // only if the server answers Success.
                    if (common.checkInternet()) {
                        lStrQQty = edt_RejectionQty.getText().toString();
                        new ValidateItem().execute();
                    } else {
                        try {
                            common.showAlertDialog(RejectionQcActivity.this, "No Internet Connection", "You don't have internet connection.", false);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        btn_Submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit only requires a work station here. An empty item list is handled after
                // the payload is built.
                if (spn_workstation.getText().toString().equalsIgnoreCase("")) {
                    spn_workstation.setError("Select Work Station");
                    spn_workstation.requestFocus();
                } else {
                    spn_workstation.setError(null);

                    if (common.checkInternet()) {
                        lStrQQty = edt_RejectionQty.getText().toString();
                        // Build the request afresh from the listed items
                        jsonArray = new JSONArray();
                        String itemcode = "", qty = "", workstation = "", partno, rejectionreason, inputoroutput, operation;
                        // Each listed row becomes one JSON object. ItemSrNo is its 1-based
                        // position, so three rows carry 1, 2 and 3 in list order.
                        if (rejectionadpter != null && rejectionadpter.getallrecords() != null && rejectionadpter.getallrecords().size() > 0) {
                            List<RejectionQcModel> addedItems = rejectionadpter.getallrecords();
                            if (addedItems.size() > 0) {
                                for (int i = 0; i < addedItems.size(); i++) {
                                    itemcode = addedItems.get(i).getItemCode();
                                    qty = addedItems.get(i).getQTY();
                                    workstation = addedItems.get(i).getWorkStation();
                                    partno = addedItems.get(i).getPartno();
                                    rejectionreason = addedItems.get(i).getRejectionReason();
                                    inputoroutput = addedItems.get(i).getINputOrOutPut();
                                    operation = addedItems.get(i).getOperation();
                                    boolean isTransferToSuppRejStore = addedItems.get(i).getTrToSuppRejStore();
                                    // RejQty is parsed from the row's stored quantity text and
                                    // sent as a number.
                                    Float quantity = Float.parseFloat(qty);

                                    JSONObject jsonobj = new JSONObject();

                                    // User code and device id come from the login globals and are
                                    // the same for every row.
                                    lStrUserCode = String.valueOf(LoginInfo.gStrUserCode);
                                    lStrDeviceId = String.valueOf(LoginInfo.gStrDeviceID);
                                    try {
                                        jsonobj.put("ItemCode", itemcode);
                                        jsonobj.put("ItemSrNo", i + 1);
                                        jsonobj.put("ProdStoreCode", workstation);
                                        jsonobj.put("EntDeviceId", lStrDeviceId);
                                        jsonobj.put("EntUserCode", lStrUserCode);
                                        jsonobj.put("Remarks", "");
                                        jsonobj.put("ReasonCode", rejectionreason);
                                        jsonobj.put("RejQty", quantity);
                                        jsonobj.put("InputOutput", inputoroutput);
                                        // Per-row flag, fixed from the checkbox state at the
                                        // moment that row was validated.
                                        jsonobj.put("TrToSuppRejStore", isTransferToSuppRejStore);
                                        jsonobj.put("RejDeviceEntryDate", txt_DisplayDate.getText().toString());
                                        jsonArray.put(jsonobj);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        // The request is only sent when at least one row was built. Otherwise the
                        // user is told to add an item, and Retry just closes the dialog.
                        if (jsonArray != null) {
                            if (jsonArray.length() > 0) {
                                new ItemRejectionsEntry().execute();
                            } else {
                                AlertDialog alertDialog = new AlertDialog.Builder(RejectionQcActivity.this).create();
                                alertDialog.setTitle("Unable To Submit");
                                alertDialog.setMessage("Sorry , Empty items not allowed .\n Please add atleast one item. ");
                                alertDialog.setIcon(R.drawable.smile);
                                alertDialog.setButton("Retry", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                alertDialog.show();
                            }
                        } else {
                            AlertDialog alertDialog = new AlertDialog.Builder(RejectionQcActivity.this).create();
                            alertDialog.setTitle("Unable To Submit");
                            alertDialog.setMessage("Sorry , Empty items not allowed .\n Please add atleast one item. ");
                            alertDialog.setIcon(R.drawable.smile);
                            alertDialog.setButton("Retry", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            alertDialog.show();
                        }

                    } else {
                        try {
                            common.showAlertDialog(RejectionQcActivity.this, "No Internet Connection", "You don't have internet connection.", false);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // Mirrors the checkbox into mBlTransferToChecked. ValidateItem reads isChecked()
        // directly when building a row.
        chk_TransferTo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                if (checked)
                    mBlTransferToChecked = true;
                else
                    mBlTransferToChecked = false;
            }
        });
    }

    /**
     * Loads the work-station choices in the background. The parent id is handed to the field as
     * its data-source parameters, and the rows returned by setAdapter supply their WorkStation
     * column to workStationList in row order. WorkstationOnItemClick relies on that order to map a
     * picked position back to a store code.
     */
    private class DownloadJSON extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if (mBlIsNewEntry) {
                workStationList = new ArrayList<String>();
                JSONArray jsl = null;

                try {

                    JSONObject joTemp = new JSONObject();


                    joTemp.put("pIntParentId", GlVars.gIntPressShopParent);
                    spn_workstation.mJSNDataSourceParams = joTemp;
                    jsl = spn_workstation.setAdapter(RejectionQcActivity.this, android.R.layout.simple_spinner_dropdown_item);
                    if (jsl != null) {
                        workStationList = common.GetArrayList(jsl, "WorkStation");
                    }
                } catch (Exception e) {
                    // Any failure here leaves workStationList as the empty list created above.
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }

    /**
     * Handles a work-station pick, using position as an index into workStationList. It clears the
     * part and operation fields and their lists before Getoprations reloads part numbers for the
     * new store, so no part from the previous store remains selectable.
     */
    public void WorkstationOnItemClick(View view, int position, long id) {
        txt_workstation = findViewById(R.id.txt_workstation);
        lStrSelectedWorkStation = workStationList.get(position);
        String displayWorkStation = lStrSelectedWorkStation;

        // When editing an existing entry, the first pick shows the field's own text instead of the
        // list value.
        if (mBlIsNewEntry == false && mBlIsFirstTimeValueSet) {
            displayWorkStation = spn_workstation.getText().toString();
        }
        txt_workstation.setText(displayWorkStation);
        try {
            spn_partno.setAdapter(null);
            spn_partno.setText("");

            spn_operation.setAdapter(null);
            spn_operation.setText("");

            spn_partno.requestFocus();

            PartNoCodeList.clear();
            PartNoList.clear();
            OutputItemDescList.clear();


            if (common.checkInternet()) {
                new Getoprations().execute();
            } else {
                try {
                    common.showAlertDialog(RejectionQcActivity.this, "No Internet Connection", "You don't have internet connection.", false);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Loads the part numbers for lStrSelectedWorkStation through GetOutPutItems. It fills
     * PartNoCodeList and PartNoList row by row, so equal indexes describe the same item, then
     * offers the part numbers as suggestions.
     */
    private class Getoprations extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(RejectionQcActivity.this, "Loading Data From Server....", 0, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONArray jsl = null;
            JSONObject jsonOutputItems = null;

            PartNoCodeList.clear();
            PartNoList.clear();
            try {
                jsonOutputItems = WSPSAPI.Instance().GetData("GetOutPutItems", new String[]{"pStrStoreCode"}, new Object[]{lStrSelectedWorkStation});

                String Status = jsonOutputItems.getString("Status");
                // Rows are read only on a Success status. Otherwise jsl stays null and both lists
                // are left empty, giving an empty suggestion list.
                if (Status.equalsIgnoreCase("Success")) {
                    String Data = jsonOutputItems.getString("Data");
                    jsl = new JSONArray(Data);
                    Log.d("Kiran Response: ", "> " + jsl.toString());
                }
                if (jsl != null) {
                    if (jsl.length() > 0) {

                        for (int i = 0; i < jsl.length(); i++) {

                            JSONObject jobj = jsl.getJSONObject(i);
                            // Both lists grow together, one entry per row, which keeps index i
                            // paired across them.
                            PartNoCodeList.add(jobj.getString("ItemCode"));
                            PartNoList.add(jobj.getString("PartNo"));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void resilt) {
            closeProgressDialog();
            spn_partno.setThreshold(1);//suggest from the first typed character
            // The suggestions are the part numbers only. The matching item codes stay in
            // PartNoCodeList and are looked up when a part is picked.
            AutoCompleteAdapter adapter = new AutoCompleteAdapter(RejectionQcActivity.this, R.layout.new_ui, R.id.textView1, PartNoList);
            spn_partno.setAdapter(adapter);
            spn_partno.showDropDown();
        }
    }


    /**
     * Resolves the picked part number to its item code and loads its operations. The code is taken
     * at the index where the field's text appears in PartNoList, not at position, so the text must
     * match a listed part number exactly.
     */
    public void PartNoOnItemClick(View view, int position, long id) {
        spn_operation.setAdapter(null);
        spn_operation.setText("");

        String getpartno = PartNoList.get(position);
        String getenteredpartno = spn_partno.getText().toString();
        int indexvalue = PartNoList.indexOf(getenteredpartno);
        String itemcode = PartNoCodeList.get(indexvalue);

        txt_partno.setText(itemcode);
        lStrItemCode = itemcode;
        try {
            // Operations are requested as of the device date, not the entry date shown in
            // txt_DisplayDate.
            String strDate = common.GetDeviceDateString();

            JSONObject joTemp = new JSONObject();
            joTemp.put("pStrProductCode", itemcode);
            joTemp.put("pDtmAsOn", strDate);

            spn_operation.mJSNDataSourceParams = joTemp;
            // setAdapter returns the operation rows. The three lists below are columns of those
            // same rows, in the same order.
            jsonOperations = spn_operation.setAdapter(RejectionQcActivity.this, android.R.layout.simple_spinner_dropdown_item);
            if (jsonOperations != null) {
                if (jsonOperations.length() > 0) {
                    operationList = common.GetArrayList(jsonOperations, "Operation");
                    OutPutItemCodelisst = common.GetArrayList(jsonOperations, "OutPutItemCode");
                    InputItemCode = common.GetArrayList(jsonOperations, "InputItemCode");
                }
            }
            // With exactly one operation it is picked automatically at position 0, so the item
            // codes and the checkbox are set without a tap. With several, the user must choose.
            if (operationList != null && operationList.size() == 1) {
                OperationOnItemClick(spn_operation, 0, R.id.spn_operation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the input and output item codes for the chosen part and operation, then runs
     * ISRawMaterialItem to set the transfer checkbox. It is called both on a pick and from
     * PartNoOnItemClick when only one operation exists.
     */
    public void OperationOnItemClick(View view, int position, long id) throws JSONException {

        if (txt_operation != null && operationList.size() > 0) {
            txt_operation.setText(operationList.get(position));

        }
        // The field's text overrides the value set from the position above, and the same text is
        // looked up again in operationList. An empty or unlisted text falls back to the position.
        txt_operation.setText(spn_operation.getText().toString());
        int indexvalue = operationList.indexOf(spn_operation.getText().toString());
        if (indexvalue < 0) {
            indexvalue = position;
        }

        OutPutItemCodelisst = common.GetArrayList(jsonOperations, "OutPutItemCode");
        InputItemCode = common.GetArrayList(jsonOperations, "InputItemCode");

        // Every row whose PartNo and Operation match, ignoring case and surrounding spaces,
        // overwrites the codes and the input quantity. If two rows match, the later one wins; if
        // none match, the codes from the previous selection remain.
        if (jsonOperations != null && jsonOperations.length() > 0) {
            String gstrpartno = spn_partno.getText().toString();
            String gstrOperation = operationList.get(indexvalue);
            JSONArray filterarray = new JSONArray();


            for (int i = 0; i < jsonOperations.length(); i++) {
                try {
                    JSONObject obj = jsonOperations.getJSONObject(i);
                    if (obj.getString("PartNo").trim().equalsIgnoreCase(gstrpartno) && obj.getString("Operation").trim().equalsIgnoreCase(gstrOperation)) {
                        lStrOutPutItemCode = obj.getString("OutPutItemCode");
                        lStrInputItemCode = obj.getString("InputItemCode");
                        DblInputReuire=obj.getDouble("InputQty");
                        filterarray.put(obj);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        // Runs whether or not a row matched, sending whichever item code the current mode selects.
        new ISRawMaterialItem().execute();
    }


    /**
     * Checks one entry with the server before it is listed. Only a Success status adds the row;
     * any other outcome shows lStrErrorStatus in the error dialog.
     */
    private class ValidateItem extends AsyncTask<Void, Void, Void> {
        String lStrStatus = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(RejectionQcActivity.this, "Validating Item....", 0, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Parsed first, so a quantity that is not numeric fails before any request is made
                // and is shown as an invalid quantity.
                Float quantity = Float.parseFloat(lStrQQty);
                JSONObject jsonItemResult = null;

                // Output mode validates the operation's output item code, and input mode its input
                // item code, against the selected store and the parsed quantity.
                if (Btn_inout.getText().toString().equalsIgnoreCase(OUTPUT_REJECTION)) {
                    jsonItemResult = WSPSAPI.Instance().GetData("ValidateItem", new String[]{"pStrStoreCode", "pStrItemCode", "pDecRejQty"}, new Object[]{lStrSelectedWorkStation, lStrOutPutItemCode, quantity});
                } else {

                    jsonItemResult = WSPSAPI.Instance().GetData("ValidateItem", new String[]{"pStrStoreCode", "pStrItemCode", "pDecRejQty"}, new Object[]{lStrSelectedWorkStation, lStrInputItemCode, quantity});
                }


                lStrStatus = jsonItemResult.getString("Status");

                // Both outcomes keep the server's ErrorMessage. Success or failure is decided
                // later from lStrStatus in onPostExecute.
                if (lStrStatus.equalsIgnoreCase("Success")) {
                    lStrErrorStatus = jsonItemResult.getString("ErrorMessage");
                } else {
                    lStrErrorStatus = jsonItemResult.getString("ErrorMessage");
                }
            } catch (NumberFormatException e) {
                lStrErrorStatus = "Enter Valid Quantity";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            closeProgressDialog();
            // If the parse or the call threw, lStrStatus is still empty and the entry is not added.
            if (lStrStatus.equalsIgnoreCase("Success")) {
                lStrInputOut = "";
                RejectionQcModel model = new RejectionQcModel();
                model.setQTY(lStrQQty);
                model.setWorkStation(lStrSelectedWorkStation);
                model.setPartno(lStrspn_partno);
                model.setRejectionReason(lStrspn_rjctreson);
                // The row's item code and InputOutput flag follow the toggle's label at the moment
                // validation finishes. Output mode, for example, gives "O" with
                // lStrOutPutItemCode.
                if (Btn_inout.getText().toString().equalsIgnoreCase(OUTPUT_REJECTION)) {
                    lStrInputOut = "O";
                    model.setINputOrOutPut(lStrInputOut);
                    model.setItemCode(lStrOutPutItemCode);
                } else {

                    lStrInputOut = "I";
                    model.setINputOrOutPut(lStrInputOut);
                    model.setItemCode(lStrInputItemCode);
                }
                // The transfer flag is read from the checkbox now, so each row keeps the state the
                // checkbox had when it was added.
                if (chk_TransferTo.isChecked()) {
                    mBlTransferToChecked = true;
                    model.setTrToSuppRejStore(true);
                } else {
                    mBlTransferToChecked = false;
                    model.setTrToSuppRejStore(false);
                }
                model.setOperation(lStspn_operation);
                RejectionAddItemlist.add(model);
                // A new adapter is built over the whole list on each add, so the list view shows
                // every validated row so far.
                RejectionQcActivity.this.rejectionadpter = new RejectionNewAdapterList(RejectionQcActivity.this, (ArrayList<RejectionQcModel>) RejectionAddItemlist);
                card_recycler_view.setAdapter(RejectionQcActivity.this.rejectionadpter);

                EntryVal = "yes";


                // After the first row the date and work station are locked, keeping every row on
                // the same store and entry date. The checkbox is re-enabled for the next entry
                // until ISRawMaterialItem runs again.
                btn_SelectDate.setEnabled(false);
                spn_workstation.setEnabled(false);
                chk_TransferTo.setEnabled(true);

                // Clears the per-item fields and reloads part numbers for the same store, ready
                // for the next entry. The item codes of the last operation stay set until a new
                // operation is chosen.
                spn_partno.setText("");
                spn_operation.setText("");
                spn_rjctreson.setText("");
                edt_RejectionQty.setText("");

                spn_partno.requestFocus();
                if (common.checkInternet()) {
                    new Getoprations().execute();
                } else {
                    try {
                        common.showAlertDialog(RejectionQcActivity.this, "No Internet Connection", "You don't have internet connection.", false);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                ErrorMessgaesMthd();
            }
        }
    }

    /**
     * Sends the current mode's item code to ISRawMaterialItem. A Success status forces the
     * transfer checkbox on and locks it; any other answer, including a call that throws, clears
     * the checkbox and lets the user choose.
     */
    private class ISRawMaterialItem extends AsyncTask<Void, Void, Void> {
        String lStrStatus = "";
        String lStrSendItemCode = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(RejectionQcActivity.this, "Validating ISRawMaterialItem....", 0, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The code is chosen from the label at run time; the toggle has already flipped the
            // label before starting this task.
            if (Btn_inout.getText().toString().equalsIgnoreCase(OUTPUT_REJECTION)) {
                lStrSendItemCode = lStrOutPutItemCode;
            } else {
                lStrSendItemCode = lStrInputItemCode;
            }
            try {
                JSONObject jsonItemResult = null;
                jsonItemResult = WSPSAPI.Instance().GetData("ISRawMaterialItem", new String[]{"pStrItemCode"}, new Object[]{lStrSendItemCode});
                lStrStatus = jsonItemResult.getString("Status");

                if (lStrStatus.equalsIgnoreCase("Success")) {
                    lStrErrorStatus = jsonItemResult.getString("ErrorMessage");
                } else {
                    lStrErrorStatus = jsonItemResult.getString("ErrorMessage");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            closeProgressDialog();
            if (lStrStatus.equalsIgnoreCase("Success")) {
                chk_TransferTo.setChecked(true);
                chk_TransferTo.setEnabled(false);
            } else {
                chk_TransferTo.setChecked(false);
                chk_TransferTo.setEnabled(true);
            }
        }
    }


    /**
     * Shows lStrErrorStatus. Both buttons only dismiss the dialog, leaving the form and the listed
     * rows as they were.
     */
    public void ErrorMessgaesMthd() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Please try again !");
        builder.setMessage(lStrErrorStatus);
        builder.setIcon(R.drawable.ic_highlight_off_red_700_36dp);
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {


                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }

                });

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Back always opens the main menu and finishes this screen, so rows that were not submitted
     * are dropped.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(RejectionQcActivity.this, MainMenuActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Only Ok can dismiss this dialog. Ok restarts this activity with FLAG_ACTIVITY_CLEAR_TOP and
     * finishes the current instance, giving an empty form and list.
     */
    public void SucessMessgaesMthd() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("SUBMITTED SUCCESSFULLY");
        builder.setMessage(lStrErrorStatus);
        builder.setIcon(R.drawable.success);
        builder.setCancelable(false);
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        Intent intent = new Intent(RejectionQcActivity.this, RejectionQcActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        RejectionQcActivity.this.startActivity(intent);
                        finish();
                    }
                });
        builder.show();
    }

    /**
     * Sends the whole jsonArray as one pStrJSON string through InsertData. It then reports the
     * server's message in a toast and in the success or error dialog.
     */
    private class ItemRejectionsEntry extends AsyncTask<Void, Void, Void> {
        String lStrStoreCode = "", status, msg;
        String lStrStatus = "", lStrBatchEndTime = "", lStrHourProdTime = "", lStrOPItemCode = "", lStrIPItemCode = "", lStrUserCode = "", lStrDeviceId = "", lStrCreatedOn = "";
        double lDecNoOfStrokes = 0, lDecOldNoOfStrokes = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(RejectionQcActivity.this, "Sending Data To Server....", 0, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject jsonval = null;

                // jsonArray must already hold the rows built by the Submit handler; it is read
                // here on the background thread.
                jsonval = WSPSAPI.Instance().InsertData("ItemRejectionsEntry", new String[]{"pStrJSON"}, new Object[]{jsonArray.toString()});

                status = jsonval.getString("Status");
                if (status.equalsIgnoreCase("Success")) {
                    msg = jsonval.getString("ErrorMessage");

                } else {
                    msg = jsonval.getString("ErrorMessage");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            closeProgressDialog();
            // The server message is toasted first. If the call threw before status was set, no
            // dialog follows the toast and the rows stay listed.
            Toast.makeText(RejectionQcActivity.this, msg, Toast.LENGTH_LONG).show();
            if (status != null && !status.equals("")) {
                if (status.equalsIgnoreCase("Success")) {
                    lStrErrorStatus = "";
                    lStrErrorStatus = msg;
                    SucessMessgaesMthd();
                } else {
                    lStrErrorStatus = "";
                    lStrErrorStatus = msg;
                    ErrorMessgaesMthd();
                }
            }
        }
    }
}
