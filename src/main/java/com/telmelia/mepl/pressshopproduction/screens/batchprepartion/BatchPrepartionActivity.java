/*
 * Lets a user prepare a press-shop production batch, either creating a new one or editing a saved
 * one, from batch details passed in as a JSON string extra. onCreate fills the form from those
 * details and from synchronous web-service calls: the new batch number, the die setters present
 * and the machines. It then wires the buttons. After setup, GetBoxesForPressShop loads the site's
 * issued boxes and chains to GetLastMeteReading in create mode or IsBoxesReceived in edit mode. QR
 * scans handled in onActivityResult add matching boxes to jsonArraySubmitList and raise the blanks
 * count, keeping a running total in the session under "Qty". Submit checks mandatory fields and
 * time order, then CreateBatchData or UpdateBatchData posts the batch, die-setter and box JSON and
 * returns to the main menu on success.
 */
package com.telmelia.mepl.pressshopproduction.screens.batchprepartion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telmelia.mepl.pressshopproduction.Apis.WSPSAPI;
import com.telmelia.mepl.pressshopproduction.Commons.Commons;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.CustomButton;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.GlVars;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.LoginInfo;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.SystemSession;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.cCtrlAutoTextView;
import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.screens.dashboard.DashBoardActivity;
import com.telmelia.mepl.pressshopproduction.screens.losses.LossesEntryActivity;
import com.telmelia.mepl.pressshopproduction.screens.mainmenu.MainMenuActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for batch preparation; setHeader, DateTimePickerShow, CheckMandatory, showProgressDialog
 * and closeProgressDialog are not defined here and are inherited through DashBoardActivity.
 */
public class BatchPrepartionActivity extends DashBoardActivity {
	/**
	 * Intent action of an external QR scanner app; it is started with request code 0, and
	 * onActivityResult treats request code 0 as a scan result.
	 */
	static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
	Button btn, btnCancel, btnSearch;
	Button btn_QRCodeScan;
	int pressed = 0;
	private CheckBox  checkBox_issetup;
	private Commons  common;
	private cCtrlAutoTextView spn_machine_name,spn_machine_family,spn_diesetter_name;
	/**
	 * machinelist holds the machine names of the current family; machineFamilyList holds distinct
	 * families in first-seen order; mListOfBoxes collects box numbers matched by scans;
	 * dieSetterCode holds employee codes aligned by index with diesetterlist.
	 */
	ArrayList<String>  machinelist,machineFamilyList,mListOfBoxes,dieSetterCode;
	/**
	 * Maps each machine family to its machine names; built from GetMachines in onCreate and read
	 * by MachineFamilyOnItemClick.
	 */
	HashMap<String, List<String>>   mDctMachines;
	private TextView txt_Operation ;
	private Button  btn_BatchHourly_Losses , btn_ToolRemovalTime ,btn_Manpower,btn_BatchPrepartion_Submit,btn_PreparationTime;
	SystemSession session;
	ImageView img_mic;
	EditText etSearch;
	private Button btn_ToolSettingTimeStart;
	private Button btn_ToolSettingTimeEnd;
	private TextView txt_ScheduleNo;
	private TextView txt_SchdDate;
	private TextView txt_PartNo;
	private TextView txt_ToolSettingTimeStart;
	private TextView txt_ToolSettingTimeEnd;
	private TextView txt_PartDesc;
	private TextView txt_BatchNo;
	private TextView txt_IMEI;
	/**
	 * jsonResultOutput keeps the GetBoxesForPressShop response, which onActivityResult searches
	 * for each scanned code; EditjsonResultOutput keeps the IsBoxesReceived response.
	 */
	JSONObject jsonResultOutput,EditjsonResultOutput;
	/**
	 * jsonArraySubmitList gains one object per matched scan (SiteId, BatchId, BoxNo, TrnIssueId)
	 * and both submit tasks send it whole as pStrJSONBoxReceived.
	 */
	JSONArray jsonArrResult,jsonArraySubmitList;
	JSONObject jsonMsebReadingResult;
	/**
	 * Codes already matched on this screen; a second scan of the same code is refused before the
	 * box list is searched.
	 */
	ArrayList<String>  mScanBoxes ;
	private JSONObject mJsnBatchDet, mJsnEmpDetails;
	private EditText edt_ElectricStartReading,edt_BlanksReceived;
	/**
	 * Preparation start time text taken at the moment Submit is tapped; both submit tasks send it
	 * as InputRecdOn and PrepStartTime.
	 */
	private String mStrBatchPreparationStartTime;
	private TextView txt_HiddenDateTime;
	/**
	 * InSiteId comes from the last matched box; IntBoxReceived is set by IsBoxesReceived in edit
	 * mode and decides whether a scan adds to the blanks count or unlocks that field.
	 */
	int InSiteId = 0 , IntBoxReceived = 0;
	/***
	 * Flag for edit mode
	 */
	private boolean mBlIsEditMode = false;
	/***
	 * Batch id of the batch being edited
	 */
	private int mIntBatchId = 0;
	/**
	 * Box number of the most recently matched box row, copied into the submit object.
	 */
	String lStrFinalBoxNo;
	/**
	 * flag is set to 1 at the start of each scan and to 0 when a box row matches; if it is still 1
	 * after the search, the not-found alert is shown.
	 */
	int flag=1 , EdtFlag = 0;
	/**
	 * Sent as IsNewSetup by both tasks as the text "true" or "false"; in edit mode it comes from
	 * the saved batch, and clicks on the checkbox update it.
	 */
	String isNewSetUp = "true";
	ArrayList<HashMap<String, String>> HashcontactList;
	ArrayList<HashMap<String, JSONObject>> HashNewtList;
	/**
	 * IntGetTempQty is the session running total read before a scan is matched; IntTrnIssueId is
	 * the issue id of the last matched box.
	 */
	int IntGetTempQty = 0,IntTrnIssueId=0 , IntIssueQty=0;
	ArrayList<Integer>   listIssueQty;
	ArrayList<String>  diesetterlist;
	/**
	 * Running blanks total after a matched box's IssueQty is added; it is also written back to the
	 * session as "Qty".
	 */
	int IntTotalIssueQty = 0;
	Dialog dialog;

	/**
	 * Request code for speech recognition; onActivityResult ignores any request code other than 0
	 * and this one.
	 */
	private final int REQ_CODE_SPEECH_INPUT = 100;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_batch_prepartion);

		// A failure anywhere in this block, such as missing batch details or a missing key in
		// them, is shown and the screen goes back to the main menu, since the listeners and lists
		// set up after the failing line are left unset.
		try {

			Intent intent = getIntent();
			HashcontactList = new ArrayList<>();
			HashNewtList = new ArrayList<>();
			// The extra must hold a JSON object; text that does not parse throws here and the
			// catch below leaves the screen.
			this.mJsnBatchDet = new JSONObject(getIntent().getStringExtra("JsnBatchDetails"));
			Log.d("mJsnBatchDet", this.mJsnBatchDet.toString());

			// Edit mode is turned on only when the caller passes InEditMode; otherwise the screen
			// creates a new batch.
			if (intent.hasExtra("InEditMode")) {
				this.mBlIsEditMode = intent.getBooleanExtra("InEditMode", false);
			}

			String pStrTitle = getString(R.string.title_activity_batch_Preparation);
			if (this.mBlIsEditMode) {
				pStrTitle += " (Edit)";
			}
			setHeader(pStrTitle, true, true);

			// Permits network calls on the main thread, which the GetData calls later in onCreate
			// make synchronously.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);

			listIssueQty = new ArrayList<Integer>();
			common = new Commons(BatchPrepartionActivity.this);

			session = new SystemSession(BatchPrepartionActivity.this);
			// Clears the scan running total kept in the session, so quantities from an earlier
			// visit are not added to this batch's scans.
			session.addData("Qty","");

			txt_ScheduleNo = findViewById(R.id.txt_ScheduleNo);
			txt_SchdDate = findViewById(R.id.txt_SchdDate);
			txt_PartNo = findViewById(R.id.txt_PartNo);
			txt_PartDesc = findViewById(R.id.txt_PartDesc);
			txt_Operation = findViewById(R.id.txt_Operation);
			spn_machine_family = (cCtrlAutoTextView) findViewById(R.id.edt_machnine_family);
			spn_machine_name = (cCtrlAutoTextView) findViewById(R.id.edt_machnine_name);
			spn_diesetter_name = (cCtrlAutoTextView) findViewById(R.id.spn_diesetter_name);
			checkBox_issetup  = findViewById(R.id.checkBox_issetup);
			img_mic  = findViewById(R.id.img_mic);
			txt_BatchNo = findViewById(R.id.txt_BatchNo);
			edt_BlanksReceived = findViewById(R.id.edt_BlanksReceived);
			edt_ElectricStartReading = findViewById(R.id.edt_ElectricStartReading);
			btn_ToolRemovalTime=findViewById(R.id.btn_ToolRemovalTime);
			btn_ToolSettingTimeStart=findViewById(R.id.btn_ToolSettingTimeStart);
			btn_ToolSettingTimeEnd=findViewById(R.id.btn_ToolSettingTimeEnd);
			btn_BatchPrepartion_Submit=findViewById(R.id.btn_BatchPrepartion_Submit);
			btn_PreparationTime=findViewById(R.id.btn_PreparationTime);
			btn_BatchHourly_Losses=(CustomButton) findViewById(R.id.btn_BatchHourly_Losses);
			btn_QRCodeScan =(CustomButton) findViewById(R.id.btn_QRCodeScan);


			// The constructor above never yields null, so only the length check matters: an empty
			// details object skips every lookup below and leaves the die-setter, family and
			// machine lists unset.
			if(this.mJsnBatchDet != null && this.mJsnBatchDet.length() > 0)
			{

				// Create mode shows the schedule batch number and date and fills the preparation
				// time with the device time; edit mode reads the saved batch id, setup flag,
				// schedule fields and preparation start time.
				if (!this.mBlIsEditMode) {
					this.txt_ScheduleNo.setText(this.mJsnBatchDet.getString("BatchNo"));

					this.txt_SchdDate.setText(this.mJsnBatchDet.getString("BatchDate"));
					this.btn_PreparationTime.setText(this.common.GetDeviceDateTimeString());
				} else {
					this.mIntBatchId = this.mJsnBatchDet.getInt("BatchId");
					isNewSetUp =  this.mJsnBatchDet.getString("IsNewSetup");
					this.txt_ScheduleNo.setText(this.mJsnBatchDet.getString("SchdBatchNo"));
					this.txt_SchdDate.setText(this.mJsnBatchDet.getString("SchdDate"));
					this.btn_PreparationTime.setText(this.mJsnBatchDet.getString("PrepStartTime"));
					// The checkbox follows IsNewSetup case-insensitively; any value other than
					// "true" leaves it unchecked.
					if(isNewSetUp.equalsIgnoreCase("true")) {

						checkBox_issetup.setChecked(true);
					}else {
						checkBox_issetup.setChecked(false);
					}

				}

				this.txt_PartNo.setText(this.mJsnBatchDet.getString("PartNo"));
				this.txt_PartDesc.setText(this.mJsnBatchDet.getString("PartName"));
				this.txt_Operation.setText(this.mJsnBatchDet.getString("Operation"));
				this.spn_machine_family.setText(this.mJsnBatchDet.getString("MachineFamily"));
				this.spn_machine_name.setText(this.mJsnBatchDet.getString("MachineName"));
				this.txt_BatchNo.setText("");


				// In create mode the server issues the batch number for the part and today's
				// device date; if the call fails or returns no rows, the field stays empty. In
				// edit mode the saved batch number, blanks received and meter reading are shown
				// instead.
				if (!mBlIsEditMode) {

					String pStrFieldNames[] = {"pStrOutputItemCode", "pDtmBatchDate"};
					Object pStrFieldValues[] = {this.mJsnBatchDet.getString("PartNo"),
							this.common.GetDeviceDateString()};
					JSONObject jsnRes = WSPSAPI.Instance().GetData("GetBatchNo", pStrFieldNames, pStrFieldValues);

					if (jsnRes.getString("Status").equalsIgnoreCase("Success")) {
						JSONArray jsnArrData = jsnRes.getJSONArray("Data");
						if (jsnArrData != null && jsnArrData.length() > 0) {
							String strBatchNo = jsnArrData.getJSONObject(0).getString("BatchNo");
							this.txt_BatchNo.setText(strBatchNo);
						}
					}
				}else {
					this.txt_BatchNo.setText(this.mJsnBatchDet.getString("BatchNo"));
					this.edt_BlanksReceived.setText(this.mJsnBatchDet.getString("InputQtyRecd"));
					this.edt_ElectricStartReading.setText(this.mJsnBatchDet.getString("ElecStartReading"));
				}




				//...set die setters..
				String[] lStrFieldNames = {"pStrSiteCode",
						"pDtmDutyDate",
						"pIntParentDept",
						"pIntDesgId"};


				// Asks for the die setters on duty today for the press-shop department and the
				// die-setter designation at the login site.
				Object[] lStrFieldValues = {LoginInfo.gStrSiteCode,
						this.common.GetDeviceDateString(),
						String.valueOf(GlVars.gIntPressShopDeptId),
						String.valueOf(GlVars.gIntPressShopDieSetterDesgId)};

				JSONObject jsonResult = WSPSAPI.Instance().GetData("GetPresentDieSetters", lStrFieldNames, lStrFieldValues);

				diesetterlist = new ArrayList<String>();
				dieSetterCode = new ArrayList<String>();

				if (jsonResult.getString("Status").equalsIgnoreCase("Success")) {
					JSONArray jArrResult = jsonResult.getJSONArray("Data");
					if (jArrResult != null && jArrResult.length() > 0) {

						for (int j = 0; j < jArrResult.length(); j++) {
							JSONObject Obj = jArrResult.getJSONObject(j);
							String mStrEmpCode = Obj.getString("EmpCode");

							String mStrFullName = Obj.getString("FullName");

							// Deduplicating by employee code keeps diesetterlist and dieSetterCode
							// the same length and aligned, so the index picked in the dropdown
							// selects the matching code at submit. Example: rows (E1,N1), (E1,N1),
							// (E2,N2) give names [N1,N2] and codes [E1,E2].
							if (!dieSetterCode.contains(mStrEmpCode)) {
								diesetterlist.add(mStrFullName);
								dieSetterCode.add(mStrEmpCode);
							}

						}

						spn_diesetter_name.setAdapter(BatchPrepartionActivity.this, android.R.layout.simple_spinner_dropdown_item, diesetterlist);
					}
				}

				//...get machines...
				this.mDctMachines = new HashMap<String, List<String>>();
				this.machineFamilyList = new ArrayList<String>();
				// Groups the workstation's machines by family. Example: rows (F1,M1), (F2,M3),
				// (F1,M2) give families [F1,F2] with F1 mapped to [M1,M2] and F2 to [M3].
				JSONObject jsonRes  =  WSPSAPI.Instance().GetData("GetMachines","pStrStoreCode", this.mJsnBatchDet.getString("WorkStation"));
				if (jsonRes.getString("Status").equalsIgnoreCase("Success")) {
					JSONArray jsnArrData = jsonRes.getJSONArray("Data");
					if (jsnArrData != null && jsnArrData.length() > 0) {
						for (int i =0 ; i< jsnArrData.length() ; i++) {

							JSONObject j =  jsnArrData.getJSONObject(i);
							String familyName = j.getString("MachineFamily");
							String machineName = j.getString("MachineName");

							if(!this.machineFamilyList.contains(familyName)){
								this.machineFamilyList.add(familyName);
								this.mDctMachines.put(familyName, new ArrayList<String>());
							}
							this.mDctMachines.get(familyName).add(machineName);
						}

						spn_machine_family.setAdapter(BatchPrepartionActivity.this, android.R.layout.simple_spinner_dropdown_item, this.machineFamilyList);
						// Fills the machine dropdown for the family text set from the batch
						// details; the method does not read its position and id arguments.
						MachineFamilyOnItemClick(spn_machine_family,0,R.id.edt_machnine_family);
					}
				}

				// Sets both texts again after the adapters are attached, so they show the batch's
				// values even if MachineFamilyOnItemClick cleared the machine name.
				this.spn_machine_family.setText(this.mJsnBatchDet.getString("MachineFamily"));
				this.spn_machine_name.setText(this.mJsnBatchDet.getString("MachineName"));

				//..get die setters if in edit mode..
				if (this.mBlIsEditMode) {
					//... get die setter and timeings..
					jsonRes = WSPSAPI.Instance().GetData("GetDiesetterAndToolTiminigsOfBatchPreparation", "pStrBatchId", String.valueOf(this.mIntBatchId));
					// In edit mode the saved die-setter name and the three tool timings are taken
					// from the first returned row; a failed call or no rows leaves those fields as
					// they are.
					if (jsonRes != null
							&& jsonRes.has("Status")
							&& jsonRes.getString("Status").equalsIgnoreCase("Success")) {
						JSONArray jsnArrData = jsonRes.getJSONArray("Data");
						if (jsnArrData != null && jsnArrData.length() > 0) {
							JSONObject j = jsnArrData.getJSONObject(0);
							this.spn_diesetter_name.setText(j.getString("EmpName"));

							this.btn_ToolRemovalTime.setText(j.getString("ToolRemovalTime"));
							this.btn_ToolSettingTimeStart.setText(j.getString("ToolSettingStartTime"));
							this.btn_ToolSettingTimeEnd.setText(j.getString("ToolSettingEndTime"));
						}
					}
				}

			}



			// Created fresh for each screen, so scans never carry over between visits; these must
			// exist before any scan result reaches onActivityResult.
			mScanBoxes = new ArrayList<String>();
			jsonArraySubmitList = new JSONArray();
			mListOfBoxes = new ArrayList<>();


			txt_ToolSettingTimeStart = findViewById(R.id.txt_ToolSettingTimeStart);
			txt_ToolSettingTimeEnd = findViewById(R.id.txt_ToolSettingTimeEnd);

			btn_Manpower = findViewById(R.id.btn_Manpower);

			// Keeps isNewSetUp in step with the checkbox; the console lines only trace the change.
			checkBox_issetup.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					if (checkBox_issetup.isChecked())
					{
						System.out.println("Checked");

						isNewSetUp = "true";
					}
					else
					{
						System.out.println("Un-Checked");

						isNewSetUp = "false";
					}
				}
			});

			btn_BatchHourly_Losses.setOnClickListener(new View.OnClickListener() {


				@Override
				public void onClick(View view) {

					// Opens losses entry with the same batch details and finishes this screen,
					// dropping any scanned boxes and times not yet submitted.
					Intent mintent = new Intent(BatchPrepartionActivity.this, LossesEntryActivity.class);
					mintent.putExtra("JsnBatchDetails", mJsnBatchDet.toString());
					mintent.putExtra("FrstVar", "1");

					startActivity(mintent);
					finish();
				}
			});

			btn_ToolRemovalTime.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each time button opens the inherited picker with the format dd/MM/yyyy
					// HH:mm, seeded with its current text; Submit later appends ":00" so these
					// texts parse as dd/MM/yyyy HH:mm:ss.
					DateTimePickerShow(3, "dd/MM/yyyy HH:mm", R.layout.activity_batch_prepartion, R.id.btn_ToolRemovalTime, btn_ToolRemovalTime.getText().toString());

				}
			});

			btn_PreparationTime.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DateTimePickerShow(3, "dd/MM/yyyy HH:mm", R.layout.activity_batch_prepartion, R.id.btn_PreparationTime, btn_PreparationTime.getText().toString());

				}
			});


			btn_ToolSettingTimeStart.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DateTimePickerShow(3, "dd/MM/yyyy HH:mm", R.layout.activity_batch_prepartion, R.id.btn_ToolSettingTimeStart, btn_ToolSettingTimeStart.getText().toString());

				}
			});

			btn_ToolSettingTimeEnd.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DateTimePickerShow(3, "dd/MM/yyyy HH:mm", R.layout.activity_batch_prepartion, R.id.btn_ToolSettingTimeEnd, btn_ToolSettingTimeEnd.getText().toString());

				}
			});


			btn_BatchPrepartion_Submit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Taken before validation, so the tasks send the preparation time shown at the
					// moment of the tap.
					mStrBatchPreparationStartTime = btn_PreparationTime.getText().toString();

					// The inherited mandatory-field check must pass before any time is compared;
					// the two branches below run identical checks and differ only in the task they
					// start.
					if (CheckMandatory(R.layout.activity_batch_prepartion, R.id.svBatchPreparationStart)) {
						if (!mBlIsEditMode) {

							String systemDate = common.GetDeviceDateTimeString();
							Date currentDate = common.ConvertStringToDate(systemDate, "dd/MM/yyyy HH:mm:ss");

							// Appending ":00" turns a picker text ending in 08:30 into one ending
							// in 08:30:00, matching the seconds format used for the device time.
							String ToolSettingEndTime = btn_ToolSettingTimeEnd.getText().toString() + ":00";
							String ToolSettingStartTime = btn_ToolSettingTimeStart.getText().toString() + ":00";
							String mBatchPreparationStartTime = btn_PreparationTime.getText().toString() + ":00";
							Date BatchPreparationStartTime = common.ConvertStringToDate(mBatchPreparationStartTime, "dd/MM/yyyy HH:mm:ss");
							Date toolSettingStartTime = common.ConvertStringToDate(ToolSettingStartTime, "dd/MM/yyyy HH:mm:ss");
							Date ToolSettingEndTIme = common.ConvertStringToDate(ToolSettingEndTime, "dd/MM/yyyy HH:mm:ss");

							// Checks run in order and the first failure is shown as a toast, with
							// nothing sent: tool start must not be after tool end, preparation
							// must not be after tool start, and preparation must not be after the
							// device time. Equal times pass. Example: preparation 08:00, tool
							// start 07:50 and tool end 08:10 fail the second check.
							if (toolSettingStartTime.after(ToolSettingEndTIme)) {

								Toast.makeText(BatchPrepartionActivity.this, "Tool Setting End-Time should be greater than Tool Setting Start-Time", Toast.LENGTH_LONG).show();

							} else if (BatchPreparationStartTime.after(toolSettingStartTime)) {
								Toast.makeText(BatchPrepartionActivity.this, "Tool Setting Start-Time should not be Less than Batch Preparation Start-Time", Toast.LENGTH_LONG).show();
							} else if (currentDate.before(BatchPreparationStartTime)) {
								Toast.makeText(BatchPrepartionActivity.this, "Batch Preparation Start-Time should not be greater than Current Date & Time", Toast.LENGTH_LONG).show();
							} else {
										// Call Async Function
								new CreateBatchData().execute();
							}

						} else {

							// The same three time checks as the create branch; passing them starts
							// UpdateBatchData instead.
							String systemDate = common.GetDeviceDateTimeString();
							Date currentDate = common.ConvertStringToDate(systemDate, "dd/MM/yyyy HH:mm:ss");

							String ToolSettingEndTime = btn_ToolSettingTimeEnd.getText().toString() + ":00";
							String ToolSettingStartTime = btn_ToolSettingTimeStart.getText().toString() + ":00";
							String mBatchPreparationStartTime = btn_PreparationTime.getText().toString() + ":00";
							Date BatchPreparationStartTime = common.ConvertStringToDate(mBatchPreparationStartTime, "dd/MM/yyyy HH:mm:ss");
							Date toolSettingStartTime = common.ConvertStringToDate(ToolSettingStartTime, "dd/MM/yyyy HH:mm:ss");
							Date ToolSettingEndTIme = common.ConvertStringToDate(ToolSettingEndTime, "dd/MM/yyyy HH:mm:ss");

							if (toolSettingStartTime.after(ToolSettingEndTIme)) {

								Toast.makeText(BatchPrepartionActivity.this, "Tool Setting End-Time should be greater than Tool Setting Start-Time", Toast.LENGTH_LONG).show();

							} else if (BatchPreparationStartTime.after(toolSettingStartTime)) {
								Toast.makeText(BatchPrepartionActivity.this, "Tool Setting Start-Time should not be Less than Batch Preparation Start-Time", Toast.LENGTH_LONG).show();
							} else if (currentDate.before(BatchPreparationStartTime)) {
								Toast.makeText(BatchPrepartionActivity.this, "Batch Preparation Start-Time should not be greater than Current Date & Time", Toast.LENGTH_LONG).show();
							} else {
										// Call Async Function
								new UpdateBatchData().execute();
							}

						}
					}
				}
			});

		}catch(Exception e){
			// onBackPressed, overridden below, opens the main menu and finishes; the return stops
			// the listeners after the try from being attached.
			e.printStackTrace();
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			onBackPressed();
			return;
		}


		// Starts the scanner with request code 0; if no app handles the scan action, a dialog
		// offers to search the app store for one.
		btn_QRCodeScan.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				try {
					//call the QR Code scanner Application through this intent
					Intent intent = new Intent(ACTION_SCAN);

					intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
					startActivityForResult(intent, 0);

				} catch (ActivityNotFoundException anfe) {
					//on catching the exception display the dialog which ask to user to install the QR code scanner from the google play
					showDialog(BatchPrepartionActivity.this, "No Scanner Found", "Download a scanner code activity?", "Yes", "No").show();
				}
			}
		});

		// Loads the site's boxes once the form is set up; its onPostExecute starts the next lookup
		// for the current mode.
		new GetBoxesForPressShop().execute();

		// Marks the widget changed when the picked position differs from its stored index, records
		// the new index, and fetches the last meter reading for a non-empty machine name while the
		// changed flag is set.
		this.spn_machine_name.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position != spn_machine_name.mIntSelectedItemIndex) {
					spn_machine_name.mBlIsItemChanged = true;
				}
				spn_machine_name.mIntSelectedItemIndex = position;
				String machine = parent.getItemAtPosition(position).toString();
				if (!machine.equalsIgnoreCase("") && spn_machine_name.mBlIsItemChanged) {
					new GetLastMeteReading().execute();
				}
			}
		});
		this.img_mic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GetSpeechInput();
			}
		});
	}




	/**
	 * Builds and shows a two-button dialog and returns it; Yes opens a store search for the
	 * scanner app and silently ignores the case where no app can open that link, and No only
	 * closes the dialog.
	 */
	private static AlertDialog showDialog(final Activity act, CharSequence title, CharSequence message, CharSequence buttonYes, CharSequence buttonNo) {
		AlertDialog.Builder downloadDialog = new AlertDialog.Builder(act);
		downloadDialog.setTitle(title);
		downloadDialog.setMessage(message);
		downloadDialog.setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				Uri uri = Uri.parse("market://search?q=pname:com.google.zxing.client.android");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					act.startActivity(intent);
				} catch (ActivityNotFoundException anfe) {

				}
			}
		});

		downloadDialog.setNegativeButton(buttonNo, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
			}
		});
		return downloadDialog.show();
	}

	/**
	 * Request code 0 carries a QR scan and REQ_CODE_SPEECH_INPUT carries a speech result; a scan
	 * is handled only when it returns RESULT_OK.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		//if the request code is zero that's means it is from our QR code scanner intent
		if(requestCode == 0)
                {
			if (resultCode == RESULT_OK) {

				String contents = intent.getStringExtra("SCAN_RESULT");
				Log.d("Scan Result" , contents);

				// Only the first seven characters of the scan are used as the box number; a shorter
				// scan is taken whole. This code is what gets compared with BoxNo and stored in
				// mScanBoxes.
				String lStrScannedBoxNo = contents.length() > 7 ? contents.substring(0,7) : contents;
				// The running blanks total lives in the session as "Qty"; an empty value means no
				// box has been matched yet on this visit, so counting starts from 0.
				String Qty = session.getData("Qty");

				if(Qty.equalsIgnoreCase("")) {
					IntGetTempQty = 0;
				}
				else {
					IntGetTempQty = Integer.parseInt(Qty);
				}



				// The placeholder text itself is never looked up as a box number.
				if(!lStrScannedBoxNo.equalsIgnoreCase("Select BoxNo")) {
					flag = 1;
					try {
						// If the box list has not finished loading, reading it throws, the catch
						// below only prints the error and flag stays 1, so the not-found alert
						// appears.
						if ("Success".equalsIgnoreCase(jsonResultOutput.getString("Status"))) {

							// A code already matched on this screen gets a toast and returns
							// early, skipping the not-found alert.
							if (mScanBoxes.contains(lStrScannedBoxNo)) {
								Toast.makeText(getApplication(), "This Box is already scanned for this batch", Toast.LENGTH_SHORT).show();
								return;
							}

							jsonArrResult =  jsonResultOutput.getJSONArray("Data");
							if (jsonArrResult != null && this.jsonArrResult.length() > 0){
								// Each row whose BoxNo equals the code ignoring case is processed;
								// the loop does not stop at the first match.
								for(int k =0;k< jsonArrResult.length();k++){
									JSONObject  jsonObj=jsonArrResult.getJSONObject(k);
									String mstrBox = jsonObj.getString("BoxNo");
									if(mstrBox.equalsIgnoreCase(lStrScannedBoxNo)){

										// Only a code that matches a box is recorded as scanned.
										mScanBoxes.add(lStrScannedBoxNo);
										IntTrnIssueId = jsonObj.getInt("TrnIssueId");
										InSiteId = jsonObj.getInt("SiteId");
										lStrFinalBoxNo = jsonObj.getString("BoxNo");
										int lFinalIssueQty = jsonObj.getInt("IssueQty");

										edt_BlanksReceived.setEnabled(false);
										mListOfBoxes.add(jsonObj.getString("BoxNo")) ;

										// Adds this box's IssueQty to the total read from the
										// session before the search. Example: a session total of
										// 40 and a box of 25 give 65, which is stored back as
										// "Qty".
										IntTotalIssueQty = lFinalIssueQty + IntGetTempQty;

										session.addData("Qty",""+IntTotalIssueQty);

										// In create mode the box is sent with BatchId 0, and the
										// blanks field shows the running total and is locked
										// against typing.
										if(!this.mBlIsEditMode)
										{
											JSONObject lJbjGetBoxes = new JSONObject();
											lJbjGetBoxes.put("SiteId", InSiteId);
											lJbjGetBoxes.put("BatchId", 0);
											lJbjGetBoxes.put("BoxNo", lStrFinalBoxNo);
											lJbjGetBoxes.put("TrnIssueId", IntTrnIssueId);
											jsonArraySubmitList.put(lJbjGetBoxes);

											edt_BlanksReceived.setText(""+IntTotalIssueQty);
											edt_BlanksReceived.setFocusable(false);
											edt_BlanksReceived.setFocusableInTouchMode(false);
											edt_BlanksReceived.setClickable(false);
											edt_BlanksReceived.setEnabled(false);
										}
										else
										{
											// In edit mode the box carries the batch id, and the
											// field is reset to the saved InputQtyRecd. If
											// IsBoxesReceived found BoxReceived above 0, the
											// running total is added; otherwise the field is
											// unlocked for typing. Example: saved 100, running
											// total 40, BoxReceived 1 shows 140.
											JSONObject lJbjGetBoxes = new JSONObject();
											lJbjGetBoxes.put("SiteId", InSiteId);
											lJbjGetBoxes.put("BatchId",this.mIntBatchId);
											lJbjGetBoxes.put("BoxNo", lStrFinalBoxNo);
											lJbjGetBoxes.put("TrnIssueId", IntTrnIssueId);
											jsonArraySubmitList.put(lJbjGetBoxes);


											edt_BlanksReceived.setText(mJsnBatchDet.getString("InputQtyRecd"));

											String updatedValue = edt_BlanksReceived.getText().toString();
											int IntIns =Integer.parseInt(updatedValue);

											if(IntBoxReceived > 0) {
												edt_BlanksReceived.setText(""+(IntIns + IntTotalIssueQty));
											}
											else {
												edt_BlanksReceived.setEnabled(true);
												edt_BlanksReceived.setFocusable(true);
												edt_BlanksReceived.setFocusableInTouchMode(true);
												edt_BlanksReceived.setClickable(true);

											}
										}
										flag = 0;
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// flag is still 1 when no row matched or when reading the box list failed.
					if(flag == 1){

						Toast.makeText(this,"Scanned Box No Dosen't Exist",Toast.LENGTH_LONG).show();

						WrongResultAlert();
					}
				}

			}
		}

		// store speech data into the die setter field
		else{
			// The first recognition hypothesis is written as the die-setter text, and the
			// dropdown's selected index, which the submit tasks use, becomes that name's index
			// (-1 when no die setter present has that name).
			if(requestCode == REQ_CODE_SPEECH_INPUT){
				// Only the first recognition hypothesis is used.
				if(resultCode == RESULT_OK && null != intent){
					ArrayList<String> results = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

					this.spn_diesetter_name.setText(results.get(0));
					this.spn_diesetter_name.mIntSelectedItemIndex = diesetterlist.indexOf(results.get(0));
				}
			}
		}

	}

	/**
	 * Shown after a scan that matched no box; both buttons only close the dialog.
	 */
	public void WrongResultAlert(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Wrong Code");
		builder.setMessage("Scanned Box No Doesn't Exist ");
		builder.setIcon(R.drawable.fail);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	/**
	 * The success counterpart of WrongResultAlert, with its own title and icon; both buttons only
	 * close the dialog.
	 */
	public void RightResultAlert(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Right Code");
		builder.setMessage("Succesfully Scaned");
		builder.setIcon(R.drawable.success);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	/**
	 * onPreExecute copies form and batch values into fields on the UI thread, doInBackground
	 * builds the JSON and calls BatchDataNewEntry, and onPostExecute shows the message and goes to
	 * the main menu on success.
	 */
	private class CreateBatchData extends AsyncTask<Void, Void, Void> {

		/**
		 * status stays null unless the server call returns; msg becomes either the server's
		 * ErrorMessage or the exception text.
		 */
		String status, msg, lStrNewBatchNo = "";
		/**
		 * Stays 0 and is sent as BatchId for the new batch and for its die-setter row.
		 */
		int lIntBatchId = 0;
		String lStrStoreCode = "", lStrDeviceDateTime = "", lStrOPItemCode = "",
				lStrOPRefItemCode = "", lStrOprCode = "", lStrMFCode = "", lStrMachineCode = "",
				lStrIPItemCode = "", lStrToolCode = "", lStrToolRemovalTime = "",
				lStrToolSettingStartTime = "", lStrToolSettingEndTime = "";
		int lIntSchdQty = 0, lIntInputQtyRecd = 0, lIntSchdBatchId = 0;
		double lDbNoOfOpr = 0, lDbElecStartReading = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(BatchPrepartionActivity.this, "Sending Data To Server....", 0, false);
			// A failure here, such as empty meter or blanks text, is only printed; fields from the
			// failing line onward keep their defaults of "" or 0, and the request is still sent.
			try {
				  this.lStrNewBatchNo  = txt_BatchNo.getText().toString();
				 
				 // BatchDate gets the device date only, while CreatedOn below gets the device date
				 // and time.
				 this.lStrDeviceDateTime  = common.GetDeviceDateString();
				 this.lStrStoreCode = mJsnBatchDet.getString("WorkStation");
				 this.lStrOPItemCode = mJsnBatchDet.getString("OPItemCode");
				 this.lStrOPRefItemCode = txt_PartNo.getText().toString();
				 this.lStrOprCode = txt_Operation.getText().toString();
				 this.lStrMFCode = spn_machine_family.getText().toString();
				 this.lStrMachineCode = spn_machine_name.getText().toString();
				 this.lIntSchdQty = Integer.valueOf(mJsnBatchDet.getString("SchdQty"));
				 this.lDbNoOfOpr  = Double.valueOf(mJsnBatchDet.getString("NoOfStrokes"));
				  this.lStrIPItemCode = mJsnBatchDet.getString("InputItemCode");
				  this.lStrToolCode = mJsnBatchDet.getString("ToolCode");
				  this.lDbElecStartReading = Double.valueOf(edt_ElectricStartReading.getText().toString());
				  this.lIntSchdBatchId = Integer.valueOf(mJsnBatchDet.getString("SchdBatchId"));
				  this.lStrToolRemovalTime = btn_ToolRemovalTime.getText().toString();
				  this.lStrToolSettingStartTime = btn_ToolSettingTimeStart.getText().toString();
				  this.lStrToolSettingEndTime = btn_ToolSettingTimeEnd.getText().toString();
				  // The blanks count is taken as typed or as filled by scans; empty text throws
				  // and leaves it at 0.
				  this.lIntInputQtyRecd = Integer.valueOf(edt_BlanksReceived.getText().toString());

			}
			catch (Exception e)
			{
				e.printStackTrace();

			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			JSONObject lJsnResult, lJsnBatch;
			JSONArray lJsonArrbtch;
			try {
				lJsonArrbtch = new JSONArray();

				lJsnBatch = new JSONObject();

				// The batch goes as a one-element JSON array in pStrJSON, with Status fixed to the
				// under-preparation constant.
				lJsnBatch.put("BatchId",lIntBatchId);
                lJsnBatch.put("BatchNo",this.lStrNewBatchNo);
                lJsnBatch.put("BatchDate",this.lStrDeviceDateTime);
                lJsnBatch.put("StoreCode",this.lStrStoreCode);
                lJsnBatch.put("OPItemCode",this.lStrOPItemCode);
                lJsnBatch.put("OPRefItemCode",this.lStrOPRefItemCode);
                lJsnBatch.put("OprCode",this.lStrOprCode);
                lJsnBatch.put("MFCode",this.lStrMFCode);
                lJsnBatch.put("IsNewSetup",isNewSetUp);
                lJsnBatch.put("MachineCode",this.lStrMachineCode);
                lJsnBatch.put("SchdQty",this.lIntSchdQty);
                lJsnBatch.put("NoOfOpr" , this.lDbNoOfOpr);
                lJsnBatch.put("IPItemCode",this.lStrIPItemCode);
                lJsnBatch.put("InputQtyRecd", this.lIntInputQtyRecd);
                lJsnBatch.put("InputRecdOn", mStrBatchPreparationStartTime);
                lJsnBatch.put("ToolCode", this.lStrToolCode);
                lJsnBatch.put("PrepStartTime", mStrBatchPreparationStartTime);
                lJsnBatch.put("ElecStartReading", this.lDbElecStartReading);
                lJsnBatch.put("Status", GlVars.BATCH_STATUS_UNDER_PREPARATION);
                lJsnBatch.put("SchdBatchId", this.lIntSchdBatchId);

                lJsnBatch.put("UserCode", LoginInfo.gStrUserCode);
                lJsnBatch.put("DeviceID", LoginInfo.gStrDeviceID);
				lJsnBatch.put("CreatedOn",common.GetDeviceDateTimeString());


				lJsonArrbtch.put(lJsnBatch);

				// Add schedule manpowers...
				JSONObject jsonMPFiltObj = new JSONObject();
				JSONArray jsonArrMP = new JSONArray();
				String strJSONMP = "";
				// A die-setter row is sent only when the dropdown holds a selected index, which
				// picks the code from dieSetterCode, so it must fall inside that list. InTime is
				// added only when the tool-setting start text is not blank.
				if (spn_diesetter_name.mIntSelectedItemIndex != -1){
					jsonMPFiltObj = new JSONObject();
					jsonMPFiltObj.put("BatchId", this.lIntBatchId);
					jsonMPFiltObj.put("SchdBatchId", Integer.valueOf(mJsnBatchDet.getString("SchdBatchId")));
					jsonMPFiltObj.put("EmpCode", dieSetterCode.get(spn_diesetter_name.mIntSelectedItemIndex));
					String Intime = btn_ToolSettingTimeStart.getText().toString();
					if(Intime != null &&Intime.trim().length() > 0){
						jsonMPFiltObj.put("InTime",Intime);
					}
					jsonArrMP.put(jsonMPFiltObj);
				}

				// With no die setter chosen, pStrJSONMP is sent as an empty string rather than
				// "[]".
				if(jsonArrMP.length() > 0) {
					strJSONMP = jsonArrMP.toString();
				}



				// call server-side method
				String[] lStrFieldNames = {
						"pStrJSON",
						"pStrJSONMP" ,
						"pStrToolRemovalTime",
						"pStrToolSettingStartTime",
						"pStrToolSettingEndTime",
						"pStrJSONBoxReceived"};



				// The scanned-box array is sent whole and is "[]" when no box matched.
				Object[] lStrFieldValues = {
						lJsonArrbtch.toString(),
						strJSONMP,
						this.lStrToolRemovalTime ,
						this.lStrToolSettingStartTime ,
						this.lStrToolSettingEndTime,
						jsonArraySubmitList.toString(),};

				Log.d("jsonArraySubmitList" ,jsonArraySubmitList.toString() );

				lJsnResult = WSPSAPI.Instance().InsertData("BatchDataNewEntry", lStrFieldNames, lStrFieldValues);
				// If the call throws, status stays null, the toast shows the error and
				// onPostExecute does not leave the screen.
				this.status =  lJsnResult.getString("Status");
				// Both outcomes use ErrorMessage as msg, including the success text.
				if (this.status.equalsIgnoreCase("Success")) {
					this.msg = lJsnResult.getString("ErrorMessage");
				} else {
					this.msg = lJsnResult.getString("ErrorMessage");
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
				this.msg = e.toString();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {

			closeProgressDialog();
			// Writes back the batch number read in onPreExecute.
			txt_BatchNo.setText(this.lStrNewBatchNo);

			// msg is toasted here and again below on a non-success status; on success the main
			// menu is brought forward with CLEAR_TOP and this screen finishes.
			Toast.makeText(BatchPrepartionActivity.this, this.msg, Toast.LENGTH_LONG).show();

			if (this.status != null && !this.status.equals("")) {
				if (this.status.equalsIgnoreCase("Success")) {
					Intent intent = new Intent(BatchPrepartionActivity.this, MainMenuActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addCategory(Intent.CATEGORY_HOME);
					startActivity(intent);
					finish();
				}
				else {
					Toast.makeText(BatchPrepartionActivity.this, this.msg, Toast.LENGTH_LONG).show();
				}
			}

		}
	}

	/**
	 * Works like CreateBatchData but sends the edited batch's id and calls BatchDataUpdateEntry;
	 * InputQtyRecd is sent as the change from the saved value.
	 */
	private class UpdateBatchData extends AsyncTask<Void, Void, Void> {

		String status, msg, lStrNewBatchNo = "";
		int lIntBatchId = 0;
		String lStrStoreCode = "", lStrDeviceDateTime = "", lStrOPItemCode = "",
				lStrOPRefItemCode = "", lStrOprCode = "", lStrMFCode = "", lStrMachineCode = "",
				lStrIPItemCode = "", lStrToolCode = "", lStrToolRemovalTime = "",
				lStrToolSettingStartTime = "", lStrToolSettingEndTime = "";
		int lIntSchdQty = 0, lIntInputQtyRecd = 0, lIntSchdBatchId = 0;
		double lDbNoOfOpr = 0, lDbElecStartReading = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(BatchPrepartionActivity.this, "Sending Data To Server....", 0, false);
			try {
				this.lStrNewBatchNo  = txt_BatchNo.getText().toString();

				this.lStrDeviceDateTime  = common.GetDeviceDateString();
				this.lStrStoreCode = mJsnBatchDet.getString("WorkStation");
				this.lStrOPItemCode = mJsnBatchDet.getString("OPItemCode");
				this.lStrOPRefItemCode = txt_PartNo.getText().toString();
				this.lStrOprCode = txt_Operation.getText().toString();
				this.lStrMFCode = spn_machine_family.getText().toString();
				this.lStrMachineCode = spn_machine_name.getText().toString();
				this.lIntSchdQty = Integer.valueOf(mJsnBatchDet.getString("SchdQty"));
				this.lDbNoOfOpr  = Double.valueOf(mJsnBatchDet.getString("NoOfStrokes"));
				this.lStrIPItemCode = mJsnBatchDet.getString("InputItemCode");
				// Example: saved InputQtyRecd 100 and field text 140 send 40; an unchanged field
				// sends 0, and empty text throws and leaves 0.
				this.lIntInputQtyRecd  = Integer.valueOf(edt_BlanksReceived.getText().toString()) -  mJsnBatchDet.getInt("InputQtyRecd");
				this.lStrToolCode = mJsnBatchDet.getString("ToolCode");
				this.lDbElecStartReading = Double.valueOf(edt_ElectricStartReading.getText().toString());
				this.lIntSchdBatchId = Integer.valueOf(mJsnBatchDet.getString("SchdBatchId"));
				this.lStrToolRemovalTime = btn_ToolRemovalTime.getText().toString();
				this.lStrToolSettingStartTime = btn_ToolSettingTimeStart.getText().toString();
				this.lStrToolSettingEndTime = btn_ToolSettingTimeEnd.getText().toString();

			}
			catch (Exception e)
			{
				e.printStackTrace();

			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			JSONObject lJsnResult, lJsnBatch;
			JSONArray lJsonArrbtch;
			try {
				lJsonArrbtch = new JSONArray();
				lJsnBatch = new JSONObject();
				// Both the batch and the die-setter row carry mIntBatchId from the opened batch.
				lJsnBatch.put("BatchId",mIntBatchId);
				lJsnBatch.put("BatchNo",this.lStrNewBatchNo);
				lJsnBatch.put("BatchDate",this.lStrDeviceDateTime);
				lJsnBatch.put("StoreCode",this.lStrStoreCode);
				lJsnBatch.put("OPItemCode",this.lStrOPItemCode);
				lJsnBatch.put("OPRefItemCode",this.lStrOPRefItemCode);
				lJsnBatch.put("OprCode",this.lStrOprCode);
				lJsnBatch.put("MFCode",this.lStrMFCode);
				lJsnBatch.put("IsNewSetup",isNewSetUp);
				lJsnBatch.put("MachineCode",this.lStrMachineCode);
				lJsnBatch.put("SchdQty",this.lIntSchdQty);
				lJsnBatch.put("NoOfOpr" , this.lDbNoOfOpr);
				lJsnBatch.put("IPItemCode",this.lStrIPItemCode);
				lJsnBatch.put("InputQtyRecd", this.lIntInputQtyRecd);
				lJsnBatch.put("InputRecdOn", mStrBatchPreparationStartTime);
				lJsnBatch.put("ToolCode", this.lStrToolCode);
				lJsnBatch.put("PrepStartTime", mStrBatchPreparationStartTime);
				lJsnBatch.put("ElecStartReading", this.lDbElecStartReading);
				lJsnBatch.put("Status", GlVars.BATCH_STATUS_UNDER_PREPARATION);
				lJsnBatch.put("SchdBatchId", this.lIntSchdBatchId);

				lJsnBatch.put("UserCode", LoginInfo.gStrUserCode);
				lJsnBatch.put("DeviceID", LoginInfo.gStrDeviceID);
				lJsnBatch.put("CreatedOn",common.GetDeviceDateTimeString());


				lJsonArrbtch.put(lJsnBatch);

				// Add schedule manpowers...
				JSONObject jsonMPFiltObj = new JSONObject();
				JSONArray jsonArrMP = new JSONArray();
				String strJSONMP = "";

				if (spn_diesetter_name.mIntSelectedItemIndex != -1){
					jsonMPFiltObj = new JSONObject();
					jsonMPFiltObj.put("BatchId", mIntBatchId);
					jsonMPFiltObj.put("SchdBatchId", Integer.valueOf(mJsnBatchDet.getString("SchdBatchId")));
					jsonMPFiltObj.put("EmpCode", dieSetterCode.get(spn_diesetter_name.mIntSelectedItemIndex));
					String Intime = btn_ToolSettingTimeStart.getText().toString();
					if(Intime != null &&Intime.trim().length() > 0){
						jsonMPFiltObj.put("InTime",Intime);
					}
					jsonArrMP.put(jsonMPFiltObj);
				}

				if(jsonArrMP.length() > 0) {
					strJSONMP = jsonArrMP.toString();
				}


				// call server-side method
				String[] lStrFieldNames = {
						"pStrJSON",
						"pStrJSONMP" ,
						"pStrToolRemovalTime",
						"pStrToolSettingStartTime",
						"pStrToolSettingEndTime",
						"pStrJSONBoxReceived"};

				Object[] lStrFieldValues = {
						lJsonArrbtch.toString(),
						strJSONMP,
						this.lStrToolRemovalTime ,
						this.lStrToolSettingStartTime ,
						this.lStrToolSettingEndTime,
						jsonArraySubmitList.toString(),};

				// Sends the same six parameters as the create task, to the update method.
				lJsnResult = WSPSAPI.Instance().InsertData("BatchDataUpdateEntry", lStrFieldNames, lStrFieldValues);
				this.status =  lJsnResult.getString("Status");
				if (this.status.equalsIgnoreCase("Success")) {
					this.msg = lJsnResult.getString("ErrorMessage");

				} else {
					this.msg = lJsnResult.getString("ErrorMessage");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				this.msg = e.toString();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			closeProgressDialog();
			txt_BatchNo.setText(this.lStrNewBatchNo);

			Toast.makeText(BatchPrepartionActivity.this, this.msg, Toast.LENGTH_LONG).show();

			// Result handling matches CreateBatchData: toast, then the main menu on success or a
			// repeated toast otherwise.
			if (this.status != null && !this.status.equals("")) {
				if (this.status.equalsIgnoreCase("Success")) {

					Intent intent = new Intent(BatchPrepartionActivity.this, MainMenuActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addCategory(Intent.CATEGORY_HOME);
					startActivity(intent);
					finish();
				}
				else {
					Toast.makeText(BatchPrepartionActivity.this, this.msg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}



	/**
	 * Refreshes the machine list for the selected machine family and clears a machine name that is not in it
	 */
	public void MachineFamilyOnItemClick(View v,int selectedItemPosition,long selectedId)
	{
		// The family is looked up by its exact text; an unknown family leaves the machine adapter
		// as it was. A non-blank machine name that is absent from a non-empty family list is
		// cleared. Example: F1 mapped to [M1,M2] with machine text M3 clears the text.
		this.machinelist  = new ArrayList<String>();
		String mstrMachineFamily = this.spn_machine_family.getText().toString();
		String mstrMachineName = this.spn_machine_name.getText().toString();
		if(this.mDctMachines != null && this.mDctMachines.containsKey(mstrMachineFamily))
		{
			this.machinelist= (ArrayList<String>) this.mDctMachines.get(mstrMachineFamily);

			if(mstrMachineName.trim().length() > 0){
				if(this.machinelist != null && this.machinelist.size() > 0 && !this.machinelist.contains(mstrMachineName) ){
					this.spn_machine_name.setText("");
				}
			}
			this.spn_machine_name.setAdapter(BatchPrepartionActivity.this, android.R.layout.simple_spinner_dropdown_item, this.machinelist);
		}

	}

	/**
	 * When both codes equal GlVars.RESULT_OK and the "result" extra holds a non-empty JSON object,
	 * that object is stored and the manpower button shows the selected label; failures are only
	 * printed.
	 */
	protected void onActivityResult1(int mIntScreenCodeFrom, int requestCode,
									 Intent data) {
		try {
			if (mIntScreenCodeFrom == GlVars.RESULT_OK && requestCode == GlVars.RESULT_OK) {
				final Bundle extras = data.getExtras();
				if (extras != null) {
					this.mJsnEmpDetails = new JSONObject(extras.getString("result"));
					if(this.mJsnEmpDetails != null && this.mJsnEmpDetails.length() > 0){
						this.btn_Manpower.setText(getString(R.string.manpowerSelected));
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns true only for text longer than one character; null, empty and one-character strings
	 * give false.
	 */
	private boolean isValid(String pStrString) {
		if (pStrString != null && pStrString.length() > 1) {
			return true;
		}
		return false;
	}



	/**
	 * Back always opens the main menu and finishes this screen; the catch in onCreate also leaves
	 * the screen through this method.
	 */
	@Override
	public void onBackPressed() {
		startActivity(new Intent(BatchPrepartionActivity.this, MainMenuActivity.class));
		finish();
	}



	/**
	 * Starts free-form recognition in the device locale with REQ_CODE_SPEECH_INPUT; the result is
	 * written to the die-setter field in onActivityResult, and a toast is shown when no recognizer
	 * app exists.
	 */
	private void GetSpeechInput()
	{
		///... speech input for the die setter name...///
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT,getString(R.string.speech_prompt));

		intent.putExtra("inWhichCondition", 3);

		try{
			startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
		}
		catch (ActivityNotFoundException a){
			Toast.makeText(getApplicationContext(), getString(R.string.speech_not_supported), Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Fetches the last electricity end reading of the chosen machine and writes it into the
	 * start-reading field.
	 */
	public class GetLastMeteReading extends AsyncTask<Void, Void, Void>
	{



		String status =  "",msg = "";
		/**
		 * The field initializer runs when the task is constructed on the UI thread, so the machine
		 * text is captured there, before the background call.
		 */
		String lStrMachineName = spn_machine_name.getText().toString() ;
		double lDblGetReading =  0;



		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(BatchPrepartionActivity.this, "Please Wait Fetching MSEB Reading....", 0, false);


		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// fetch the last electricity reading of the selected machine

				String[] lStrFieldNames = {
						"pStrMachineCode",};

				Object[] lStrFieldValues = {
						this.lStrMachineName,};

				jsonMsebReadingResult = WSPSAPI.Instance().InsertData("GetMachineElecEndReading",lStrFieldNames, lStrFieldValues);
				this.status =  jsonMsebReadingResult.getString("Status");
				Log.d("Result" , jsonMsebReadingResult.toString());
				if (status.equalsIgnoreCase("Success")) {


					JSONArray lJsonArray = jsonMsebReadingResult.getJSONArray("Data");


					if (lJsonArray != null && lJsonArray.length() > 0){
						// With several rows the last row's LastReading wins; no rows or a failed
						// call leave 0, which the field then shows as "0.0".
						for(int l =0;l<lJsonArray.length();l++){
							JSONObject lJsonObject = lJsonArray.getJSONObject(l);
							this.lDblGetReading = lJsonObject.getDouble("LastReading");

						}
					}

				}

			}catch (Exception e)
			{
				e.printStackTrace();
			}

			return null;
		}
		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			closeProgressDialog();

			// Overwrites whatever reading was typed or loaded before.
			edt_ElectricStartReading.setText(String.valueOf(lDblGetReading));
		}
	}

	/**
	 * Started only in edit mode, from GetBoxesForPressShop; it sets IntBoxReceived, which later
	 * scans read.
	 */
	public class IsBoxesReceived extends AsyncTask<Void, Void, Void>
	{

		String status =  "",msg = "";


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(BatchPrepartionActivity.this, "Please Wait Fetching Issue Boxes", 0, false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {


				// check whether boxes were received for this batch
				String[] lStrFieldNames = {
						"pStrSiteCode",
						"pIntBatchId"};

				// Asks by the login site code and the edited batch's id.
				Object[] lStrFieldValues = {LoginInfo.gStrSiteCode,mIntBatchId,};

				EditjsonResultOutput = WSPSAPI.Instance().InsertData("IsBoxesReceived", lStrFieldNames, lStrFieldValues);
				this.status =  EditjsonResultOutput.getString("Status");
				Log.d("Result" , EditjsonResultOutput.toString());
				if (status.equalsIgnoreCase("Success")) {

					JSONArray lJsnArrData = EditjsonResultOutput.getJSONArray("Data");
					if (lJsnArrData != null && lJsnArrData.length() > 0){
						for(int i =0 ; i< lJsnArrData.length() ; i++){
							JSONObject jsonObj = lJsnArrData.getJSONObject(i);
							 // The last row wins; with no rows or a failed call IntBoxReceived
							 // stays 0, so later scans unlock the blanks field instead of adding
							 // to it.
							 IntBoxReceived = jsonObj.getInt("BoxReceived");
						}

					}

				}

			}catch (Exception e)
			{
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			closeProgressDialog();
		}
	}


	/**
	 * Loads the boxes issued for the login site into jsonResultOutput for scan matching, then
	 * starts the mode's next lookup.
	 */
	public class GetBoxesForPressShop extends AsyncTask<Void, Void, Void>
	{

		String status =  "",msg = "";


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(BatchPrepartionActivity.this, "Please Wait Fetching Boxes....", 0, false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {


				// get boxes issued to the press shop for the logged site
				String[] lStrFieldNames = {
						"pStrSiteCode",};

				Object[] lStrFieldValues = {LoginInfo.gStrSiteCode,
						};

				jsonResultOutput = WSPSAPI.Instance().InsertData("GetBoxesForPressShop", lStrFieldNames, lStrFieldValues);
				this.status =  jsonResultOutput.getString("Status");
				Log.d("Result" , jsonResultOutput.toString());
				if (status.equalsIgnoreCase("Success")) {

					// Only the stored response is used later; onActivityResult reads
					// jsonResultOutput again on each scan.
					JSONArray jsonArrResult = jsonResultOutput.getJSONArray("Data");
					if (jsonArrResult != null) {
						jsonArrResult.length();
					}

				}

			}catch (Exception e)
			{
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			closeProgressDialog();

			// Create mode fetches the meter reading for the machine text; edit mode checks whether
			// boxes were received, leaving the saved start reading in place.
			if(!mBlIsEditMode)
			{
				new GetLastMeteReading().execute();
			}
			if(mBlIsEditMode){
				new IsBoxesReceived().execute();
			}
		}
	}




}
