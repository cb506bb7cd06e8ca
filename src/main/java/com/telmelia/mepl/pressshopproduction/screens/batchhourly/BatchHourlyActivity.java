/*
 * Records one hour of press-shop production for a batch. On creation it loads the batch's input
 * stock, the production hour to record and the batch's running totals from the web service. The
 * operator then enters achieved, rejected and input quantities, may scan input boxes by QR code,
 * and posts the hour to the server. The batch JSON in the JsnBatchDetails extra drives every
 * lookup. An InEditMode extra swaps the next hour for a chosen saved hour, and then only the
 * differences to that hour are sent. CalculateEstimatePeriod keeps the so-far totals, the balance
 * and the completion estimate in step with the achieved and rejected fields through their
 * mStrOldValue snapshots, while scanned boxes are matched against the list fetched by
 * GetBoxesForPressShop and queued for HourlyBatchData to send with the hour.
 */
package com.telmelia.mepl.pressshopproduction.screens.batchhourly;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telmelia.mepl.pressshopproduction.Apis.WSPSAPI;
import com.telmelia.mepl.pressshopproduction.Commons.Commons;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.CustomButton;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.CustomEditText;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.CustomText;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.GlVars;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.LoginInfo;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.SystemSession;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.cCtrlAutoTextView;
import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.screens.batchlist.BatchListActivity;
import com.telmelia.mepl.pressshopproduction.screens.dashboard.DashBoardActivity;
import com.telmelia.mepl.pressshopproduction.screens.losses.LossesEntryActivity;
import com.telmelia.mepl.pressshopproduction.screens.mainmenu.MainMenuActivity;
import com.telmelia.mepl.pressshopproduction.screens.rejectionQc.RejectionEntryActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BatchHourlyActivity extends DashBoardActivity{
    
	 /**
	  * Intent action of the ZXing barcode scanner app. The scan button starts it, and
	  * onActivityResult reads its SCAN_RESULT extra.
	  */
	 static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
	 
    private CustomText edt_PlanQty;
    private CustomEditText edt_AchievedQty,edt_RejectedQty,edt_AdditionalBlanks,edt_inputrejectionqty,edt_Strokes;
    private CustomText txt_BatchNo,txt_ScheduleNo,txt_SchdDate,txt_PartNo,txt_PartDesc,txt_Operation;
    private CustomText txt_ScheduleQty,txt_ProductionQty,txt_RejectionQty,txt_BalanceQty;
    private CustomText txt_EstimatePeriod,txt_Estimate_Completion,txt_Nexthourly,txt_input_stock,txt_input_stock_from_store;
    private CustomText txt_EmpCode,txt_IMEI,txt_BatchHourCreatedOn;
    private CustomButton btn_BatchHourly_Rejection,btn_BatchHourly_Losses,btn_BatchHourly_Submit,btn_QRCodeScan,btn_Non_Production_Hours,btn_BatchHour_Edit;
    private cCtrlAutoTextView edt_Prod_Hour;
    private Commons common;
	/**
	 * mJsnBatchDet is the batch row passed in by the caller. mJsnNextHP holds the hour being
	 * recorded, whose HPEntryTime the submit sends. mJsnHPDet is the saved hour picked in edit
	 * mode, whose values are subtracted on submit.
	 */
	private JSONObject mJsnBatchDet,mJsnNextHP,mJsnHPDet;
	
    /**
     * mArrProdHour (labels shown in the hour picker) and mArrProdHourTime (their HPEntryTime keys)
     * are filled in the same order, so one picker position indexes both. mScanBoxes holds the box
     * numbers already scanned on this screen, for the duplicate check.
     */
    private ArrayList<String> mArrProdHour,mArrProdHourTime,mScanBoxes;
    /**
     * Saved hour rows keyed by HPEntryTime; a later row with the same time replaces an earlier
     * one.
     */
    private HashMap<String, JSONObject> mDctProdHourDet;
    /**
     * Remaining quantity for the batch. CalculateEstimatePeriod lowers it by each net change in
     * achieved minus rejected qty.
     */
    private double mDecBalance = 0,mDecBalStrokes = 0;
    /**
     * Rates from GetBatchProductionNew. A zero strokes-per-qty rate turns off all recalculation,
     * and both rates must be positive for the planned qty to be filled in.
     */
    private double mDecStrokesPerQty = 0,mDecStrokesPerHr = 0,mDecInputStock = 0;
    private boolean mBlIsEditMode = false;
    /**
     * mStrProdDateTime is the full HPEntryTime of the next hour, passed to the rejection screen.
     * lStrProdDate keeps only its first ten characters for the date label.
     */
    private String mStrInputStockFromStore,mStrProdDateTime;
    public String lStrProdDate;
    /**
     * Set from the batch row and 0 until then. It is sent as the BatchId of scanned boxes in edit
     * mode and to IsBoxesReceived.
     */
    private int mIntBatchId = 0;
    /**
     * Null until GetBoxesForPressShop finishes. A scan before that throws inside the scan
     * handler's try, which leaves flag at 1, so the box is reported as missing.
     */
    JSONObject jsonResultOutput;
	JSONArray jsonArrResult;
    /**
     * Response of IsBoxesReceived; only the BoxReceived values of its rows are used.
     */
    JSONObject EditjsonResultOutput;
    SystemSession session;
    /**
     * Scan outcome marker. It is set to 1 before each lookup and to 0 when a box row matches, so 1
     * afterwards means the box was not found.
     */
    int flag=1;
    int EdtFlag = 0;
    /**
     * IntGetTempQty is the session total before the current scan and IntTotalIssueQty the total
     * after it. IntOldInputQTTY is the saved hour's InputQty in edit mode, and IntBoxReceived is
     * the last BoxReceived value returned by IsBoxesReceived.
     */
    int IntGetTempQty = 0;
    int IntTrnIssueId = 0;
    int IntIssueQty = 0;
    int IntTotalIssueQty = 0;
    int InSiteId = 0;
    int IntBoxReceived = 0;
    int IntOldInputQTTY = 0;
	
	
	/**
	 * One object per matched box (SiteId, BatchId, BoxNo, TrnIssueId), sent as pStrJSONBoxReceived
	 * together with the hour.
	 */
	JSONArray jsonArraySubmitList;
	String lStrFinalBoxNo;
	private ArrayList<String> mListOfBoxes;
	/**
	 * Message and title for ErrorDailogMessage. HourlyBatchData sets the message just before
	 * showing the dialog.
	 */
	String lStrErrorMessage = "";
	String lStrInputItemDesc = "";

	
	/**
	 * Builds the screen and loads its data synchronously from the web service. Any failure inside
	 * the try block skips the rest of that block. The box list request and the scan, rejection and
	 * losses listeners are still set up after it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, as Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_batch_hourly);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		mScanBoxes = new ArrayList<String>();
		
		jsonArraySubmitList = new JSONArray();
		
        mListOfBoxes = new ArrayList<String>();
		
		try{

			// Permits every thread-policy operation on the UI thread, where the blocking WSPSAPI
			// calls below run.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			
			Intent mIntent = getIntent();
			session = new SystemSession(this);
			// Clears the running total of scanned issue qty, so each opening of the screen counts
			// boxes from 0.
			session.addData("Qty", "");
			
			// An absent or malformed extra throws here and ends the setup in the catch below.
			mJsnBatchDet = new JSONObject(mIntent.getStringExtra("JsnBatchDetails"));
			
			if (mIntent.hasExtra("InEditMode")){
				mBlIsEditMode = mIntent.getBooleanExtra("InEditMode", false);
			}
			
			String lStrHeaderText = this.getString(R.string.title_activity_batch_hourly);
			this.setHeader(mBlIsEditMode ? lStrHeaderText + " (Edit)" : lStrHeaderText, true, true);
			
			common = new Commons(this);
			
			edt_PlanQty = findViewById(R.id.edt_PlanQty);
			edt_Prod_Hour = (cCtrlAutoTextView)findViewById(R.id.edt_prod_hour);
			edt_AchievedQty = findViewById(R.id.edt_AchievedQty);
			edt_RejectedQty = findViewById(R.id.edt_RejectedQty);
			edt_AdditionalBlanks = findViewById(R.id.edt_AdditionalBlanks);
			edt_inputrejectionqty = findViewById(R.id.edt_inputrejectionqty);
			edt_Strokes = findViewById(R.id.edt_Strokes);
			
			txt_BatchNo = findViewById(R.id.txt_BatchNo);
			txt_ScheduleNo = findViewById(R.id.txt_ScheduleNo);
			txt_SchdDate = findViewById(R.id.txt_SchdDate);
			txt_PartNo = findViewById(R.id.txt_PartNo);
			txt_PartDesc = findViewById(R.id.txt_PartDesc);
			txt_Operation = findViewById(R.id.txt_Operation);
			
			txt_ScheduleQty = findViewById(R.id.txt_schduledqty);
			txt_ProductionQty = findViewById(R.id.txt_prdfar);
			txt_RejectionQty = findViewById(R.id.txt_RejectionQtySoFar);
			txt_BalanceQty = findViewById(R.id.txt_balance);
			txt_EstimatePeriod = findViewById(R.id.txt_estmtdperiod);
			txt_Estimate_Completion = findViewById(R.id.txt_estcompletion);
			txt_Nexthourly = findViewById(R.id.txt_Nexthourly);
			txt_input_stock = findViewById(R.id.txt_input_stock);
			txt_input_stock_from_store = findViewById(R.id.txt_input_stock_from_store);
			txt_BatchHourCreatedOn = findViewById(R.id.txt_BatchHourCreatedOn);

			btn_BatchHourly_Rejection = findViewById(R.id.btn_BatchHourly_Rejection);
			btn_BatchHourly_Losses = findViewById(R.id.btn_BatchHourly_Losses);
			btn_BatchHourly_Submit = findViewById(R.id.btn_BatchHourly_Submit);
			btn_QRCodeScan = findViewById(R.id.btn_QRCodeScan);
			btn_Non_Production_Hours = findViewById(R.id.btn_Non_Production_Hours);
			btn_BatchHour_Edit = findViewById(R.id.btn_BatchHour_Edit);
			
			

			txt_EmpCode = findViewById(R.id.txt_EmpCode);
			txt_IMEI = findViewById(R.id.txt_IMEI);
			
			// Strokes are refreshed first, so a changed achieved qty is priced before sending.
			// Then come the CheckMandatory check on the layout's scroll view, the two quantity
			// limits and the presence of a production hour, and only then does HourlyBatchData
			// run.
			btn_BatchHourly_Submit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					SubmitStrokes();
					
					if (CheckMandatory(R.layout.activity_batch_hourly, R.id.svBatchHour)) { 
					    	int lIntAchdQty = 0, lIntPlannedQty = 0;
					    	int lIntRejQty = 0 , lIntInputQty = 0, lIntInputRejectionQty = 0;
		    	
						    // A non-numeric entry stops the parsing at that field. It and the
						    // fields after it stay 0 for the checks below.
						    try{							
								lIntPlannedQty = edt_PlanQty.getText().toString().trim().length() > 0 ? Integer.valueOf(edt_PlanQty.getText().toString()) : 0;
								
								lIntAchdQty = edt_AchievedQty.getText().toString().trim().length() > 0 ? Integer.valueOf(edt_AchievedQty.getText().toString()) : 0;
								lIntRejQty = edt_RejectedQty.getText().toString().trim().length() > 0 ? Integer.valueOf(edt_RejectedQty.getText().toString()) : 0;
								lIntInputQty = edt_AdditionalBlanks.getText().toString().trim().length() > 0 ? Integer.valueOf(edt_AdditionalBlanks.getText().toString()) : 0;
								lIntInputRejectionQty = edt_inputrejectionqty.getText().toString().trim().length() > 0 ? Integer.valueOf(edt_inputrejectionqty.getText().toString()) : 0;
							
							}catch (NumberFormatException ee) {
							}
							
						    	// Rejected qty may not exceed achieved qty, input rejection may not exceed additional blanks
						    	if(lIntRejQty <= lIntAchdQty)
								{
										if (lIntInputRejectionQty <= lIntInputQty )
										{
											// In edit mode mJsnNextHP is only set once a saved
											// hour is picked, so this check also requires a pick.
											if(mJsnNextHP != null && mJsnNextHP.length() > 0)
											{
												new HourlyBatchData().execute();
											}
											else
								        	{
								        	  Toast.makeText(BatchHourlyActivity.this, "Invalid Production Time ",Toast.LENGTH_SHORT).show(); 
								        	}
										}else
										{
											showAlertDialog(BatchHourlyActivity.this,"Wrong Rejection Qty", "Input Rejection Qty Cannot be Greater Than Additional Blanks",false);
								        	edt_inputrejectionqty.requestFocus();
								        	return;
										}
								}else
								{
									showAlertDialog(BatchHourlyActivity.this,"Wrong Rejected Qty", "Rejected Qty Cannot be Greater Than Achieved Qty",false);
						        	edt_RejectedQty.requestFocus();
						        	return;
								}
						}
				    }
			    });
			
			mDecInputStock=0;
					
			
			// Batch Details
			if (mJsnBatchDet != null && mJsnBatchDet.length() > 0)
			{
				txt_BatchNo.setText(mJsnBatchDet.getString("BatchNo"));
				txt_ScheduleNo.setText(mJsnBatchDet.getString("SchdBatchNo"));
				txt_PartNo.setText(mJsnBatchDet.getString("PartNo"));
				txt_PartDesc.setText(mJsnBatchDet.getString("PartName"));
				txt_Operation.setText(mJsnBatchDet.getString("Operation"));

                // Used as the title of the submit error dialog.
                lStrInputItemDesc=mJsnBatchDet.getString("InputItemDesc");
				
				mIntBatchId = mJsnBatchDet.getInt("BatchId");
				mStrInputStockFromStore = mJsnBatchDet.getString("InputStockFromStore");
				
				// Closing stock of the input item in the batch's input store. If the call fails or
				// returns no rows, the store label stays unset and the stock shows 0 once
				// CalculateEstimatePeriod runs.
				Object[] lArrGetItemClosingStockValues = {mJsnBatchDet.getString("InputStockFromStore"), mJsnBatchDet.getString("InputItemCode")};
				String[] lArrGetItemClosingStockKeys = {"pStrStoreCode", "pStrItemCode"};
				JSONObject lJsnClosingStockResult = WSPSAPI.Instance().GetData("GetItemClosingStock", lArrGetItemClosingStockKeys, lArrGetItemClosingStockValues);
				
				if ("Success".equalsIgnoreCase(lJsnClosingStockResult.getString("Status"))
						&& lJsnClosingStockResult.getJSONArray("Data").length() > 0)
				{
					mDecInputStock = lJsnClosingStockResult.getJSONArray("Data").getJSONObject(0).getDouble("Qty");
					
					txt_input_stock.setText(String.valueOf(mDecInputStock));
					txt_input_stock_from_store.setText(mJsnBatchDet.getString("InputStockFromStore"));
				}				
				
				// New entries record the next hour the server returns. Edit mode instead lists the
				// saved hours and waits for one to be chosen.
				if (!mBlIsEditMode)
				{
					//Next Production Hour
					JSONObject lJsnNextHPResult = WSPSAPI.Instance().GetData("GetNextHourProductionTime", "pIntBatchId", Integer.valueOf(mIntBatchId));
					
					if ("Success".equalsIgnoreCase(lJsnNextHPResult.getString("Status"))){
						
						JSONArray lArrNextHPResult = lJsnNextHPResult.getJSONArray("Data");
						
						if (lArrNextHPResult != null && lArrNextHPResult.length() > 0)
						{
							mJsnNextHP = lArrNextHPResult.getJSONObject(0);
							
							txt_Nexthourly.setText(mJsnNextHP.getString("HPEntry"));
							
							lStrProdDate = mJsnNextHP.getString("HPEntryTime");
							
							mStrProdDateTime = mJsnNextHP.getString("HPEntryTime");
							
							// HPEntryTime must have at least ten characters; the first ten go to
							// the schedule date label.
							lStrProdDate = lStrProdDate.substring(0, 10);
							
							txt_SchdDate.setText(lStrProdDate);
						}
					}
				}
				else
				{
					txt_Nexthourly.setVisibility(View.GONE);
					edt_Prod_Hour.setVisibility(View.VISIBLE);
					// The picker lists are created only here, so they exist only in edit mode,
					// which ProductionHourOnItemClick relies on.
					mDctProdHourDet = new HashMap<String, JSONObject>();
					mArrProdHour = new ArrayList<String>();
					mArrProdHourTime = new ArrayList<String>();
					
					JSONObject lJsnResult = WSPSAPI.Instance().GetData("GetBatchHourProductionUpdateSelect", "pIntBatchId", Integer.valueOf(mIntBatchId));
					
					if ("Success".equalsIgnoreCase(lJsnResult.getString("Status"))){
												
						// Prod Hour Details
						JSONArray lArrHPResult = lJsnResult.getJSONArray("Data");
						
						if (lArrHPResult != null && lArrHPResult.length() > 0)
						{
							String lStrHPEntry = "";
							for(int lIntLoopHPR = 0; lIntLoopHPR < lArrHPResult.length(); lIntLoopHPR++)
							{
								JSONObject lJsnHPDet = lArrHPResult.getJSONObject(lIntLoopHPR);
								
								// The label is the first ten characters of HPEntryTime, a space,
								// then HPEntry.
								lStrHPEntry = lJsnHPDet.getString("HPEntryTime").substring(0, 10) + " " + lJsnHPDet.getString("HPEntry");
								
								mArrProdHour.add(lStrHPEntry);
								mArrProdHourTime.add(lJsnHPDet.getString("HPEntryTime"));
								mDctProdHourDet.put(lJsnHPDet.getString("HPEntryTime"), lJsnHPDet);
							}
						}
						
						edt_Prod_Hour.setAdapter(this, android.R.layout.simple_spinner_dropdown_item, mArrProdHour);
						
						// With a single saved hour already in the field, it is loaded straight
						// away as if it had been picked.
						if (edt_Prod_Hour.getText().length() > 0 && mArrProdHour.size() == 1)
						{
							ProductionHourOnItemClick(edt_Prod_Hour, 0, R.id.edt_prod_hour);
						}
						
						((LinearLayout)findViewById(R.id.lyt_HPRejLosses)).setVisibility(View.GONE);
						// Hidden in edit mode, so the rejection and losses screens open from here
						// only for a new hour entry.
						btn_BatchHourly_Losses.setVisibility(View.GONE);
						btn_BatchHourly_Rejection.setVisibility(View.GONE);
					}
					
				}
				
			}
			
			
			//Batch Production
			Object[] lArrBatchProductionValues = {Integer.valueOf(mJsnBatchDet.getString("BatchId")),mJsnBatchDet.getString("WorkStation"),mJsnBatchDet.getString("OPItemCode"),mJsnBatchDet.getString("Operation"),mJsnBatchDet.getString("MachineName")};
			String[] lArrBatchProduction = {"pIntBatchId", "pStrStoreCode", "pStrItemCode", "pStrOprCode", "pStrMachineCode"};
			JSONObject lJsnBatchProductionResult = WSPSAPI.Instance().GetData("GetBatchProductionNew", lArrBatchProduction, lArrBatchProductionValues);
			
			if (lJsnBatchProductionResult != null && lJsnBatchProductionResult.length() > 0)
			{
				if (lJsnBatchProductionResult.getString("Status").equalsIgnoreCase("Success"))
				{
					JSONArray lArrBatchProductionResult = lJsnBatchProductionResult.getJSONArray("Data");
					
					if (lArrBatchProductionResult != null && lArrBatchProductionResult.length() > 0)
					{
						JSONObject lJsnBatchProduction = lArrBatchProductionResult.getJSONObject(0);
						
						mDecBalance = lJsnBatchProduction.getDouble("BalQty");
						mDecBalStrokes = lJsnBatchProduction.getDouble("BalStrokes");
						mDecStrokesPerQty = lJsnBatchProduction.getDouble("StrokesPerQty");
						mDecStrokesPerHr = lJsnBatchProduction.getDouble("StrokesPerHr");
						
						double lDecSchdQty = lJsnBatchProduction.getDouble("SchdQty");
						double lDecPrdQty = lJsnBatchProduction.getDouble("ProdQty");
						double lDecRejQty = lJsnBatchProduction.getDouble("RejQty");
						
						txt_ScheduleQty.setText(String.valueOf(lDecSchdQty));
						txt_ProductionQty.setText(String.valueOf(lDecPrdQty));
						txt_RejectionQty.setText(String.valueOf(lDecRejQty));
						txt_BalanceQty.setText(String.valueOf(mDecBalance));
						
						// While the achieved and rejected fields match their snapshots the net
						// change is 0, so this shows the loaded totals and an estimate counted
						// from one hour before now.
						CalculateEstimatePeriod(true);
						
						if (mDecStrokesPerQty > 0 && mDecStrokesPerHr > 0)
						{
							// Planned qty per hour is strokes per hour over strokes per qty,
							// truncated: 650 strokes an hour at 2 strokes each gives 325.
							edt_PlanQty.setText(String.valueOf((int)(mDecStrokesPerHr/mDecStrokesPerQty)));
						}
						
					}
				}
			}

		}catch(Exception e)
		{
			e.printStackTrace();
		}	
		
		// The box list loads after the screen is set up, so scans can be matched against it.
		new GetBoxesForPressShop().execute();

		//qrcode
		
		btn_QRCodeScan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Asks the scanner for a QR code with request code 0, which onActivityResult
				// filters on. If no app handles the action, it offers to look the scanner up in
				// the store.
				try {
					Intent intent = new Intent(ACTION_SCAN);
					intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
					startActivityForResult(intent, 0);
				} catch (ActivityNotFoundException anfe) {
					showDialog(BatchHourlyActivity.this, "No Scanner Found",
							"Download a scanner code activity?", "Yes", "No")
							.show();
				}
			}
		});

		
		//Rejection
	      btn_BatchHourly_Rejection.setOnClickListener(new View.OnClickListener() {

			String lStrVariable = "1";
			
			@Override
			public void onClick(View v) {
				
			   // The rejection screen gets the batch, the full time of the next hour and a fixed
			   // Variable of "1".
			   Intent i = new Intent(BatchHourlyActivity.this, RejectionEntryActivity.class);
			   i.putExtra("JsnBatchDetails", mJsnBatchDet.toString());
			   i.putExtra("ProdDateTime",mStrProdDateTime);
			   i.putExtra("Variable",lStrVariable);
		       startActivity(i);
			}
	    });
	      
	      //Losses 
	      
	      btn_BatchHourly_Losses.setOnClickListener(new View.OnClickListener() {

				
				@Override
				public void onClick(View v) {
					// The losses screen gets the batch and a fixed FrstVar of "1".
					Intent  i = new Intent(BatchHourlyActivity.this, LossesEntryActivity.class);
					i.putExtra("JsnBatchDetails", mJsnBatchDet.toString());
					i.putExtra("FrstVar","1");
					startActivity(i);
				}
			});

}
	
	
	/**
	 * Builds and shows a yes/no dialog. Yes opens a market search for the ZXing package, and a
	 * missing store app is ignored. The returned dialog is already showing.
	 */
	private static AlertDialog showDialog(final Activity act, CharSequence title,
			   CharSequence message, CharSequence buttonYes, CharSequence buttonNo) {
			  AlertDialog.Builder downloadDialog = new AlertDialog.Builder(act);
			  downloadDialog.setTitle(title);
			  downloadDialog.setMessage(message);
			  downloadDialog.setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialogInterface, int i) {
			    Uri uri = Uri.parse("market://search?q=pname:"
			      + "com.google.zxing.client.android");
			    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			    try {
			     act.startActivity(intent);
			    } catch (ActivityNotFoundException anfe) {
			     // Hmm, market is not installed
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
		  * Handles only request 0 with RESULT_OK. A scanned box must be new to this screen and
		  * present in the site list. Each matching row adds its IssueQty to the session total, is
		  * queued for submit and updates the additional-blanks field. Example: with an empty
		  * session Qty, a box with IssueQty 40 gives 40, and a 25 box after it gives 65.
		  */
		 @Override
			public void onActivityResult(int requestCode, int resultCode, Intent intent) {
			if (requestCode == 0) {
			 if (resultCode == RESULT_OK) {
			  String contents = intent.getStringExtra("SCAN_RESULT");
			  Log.d("Scan Result", contents);
			  // Only the first seven characters of the scan (all of a shorter scan) are used as the
			  // box number. This is the value matched against BoxNo and kept for the duplicate check.
			  String lStrScannedBoxNo = contents.substring(0, Math.min(7, contents.length()));
			  // The session Qty holds the summed issue qty of boxes matched so far; empty means 0.
			  String preferenceQty=session.getData("Qty");
			  if(preferenceQty.equalsIgnoreCase("")){
			   IntGetTempQty= 0;
			  }else{
				  IntGetTempQty=Integer.parseInt(preferenceQty);
			  }
			  if (!lStrScannedBoxNo.equalsIgnoreCase("Select BoxNo")) {
			  flag=1;
			  
	       try {
	    	   // Only a successful box list can match. Any other status, or a list not yet loaded,
	    	   // leaves flag at 1.
	    	   if("Success".equalsIgnoreCase(jsonResultOutput.getString("Status")))
				{
	    		    // A duplicate returns here, before the not-found check, so only this message
	    		    // is shown.
	    		    if(mScanBoxes.contains(lStrScannedBoxNo))
	    		    {
	    		    	Toast.makeText(getApplication(), "This Box is already scanned for this batch", Toast.LENGTH_SHORT).show();
	    		    	return;
	    		    }
	    		    	 // The box is recorded before it is looked up; a number that matches no
	    		    	 // row is dropped again below.
	    		    	 mScanBoxes.add(lStrScannedBoxNo);
	    		   
							jsonArrResult = jsonResultOutput
									.getJSONArray("Data");
							
													
							if (jsonArrResult != null
									&& jsonArrResult.length() > 0) {

								// IntGetTempQty is read once before the loop. With several rows
								// for the same box, each computes its total from that same base,
								// and the last one is what stays.
								for (int Inti = 0; Inti < jsonArrResult
										.length(); Inti++) {
								
									
									
									JSONObject jsonObj = jsonArrResult
											.getJSONObject(Inti);
									
									
									if (jsonObj.getString("BoxNo").equalsIgnoreCase(lStrScannedBoxNo))
									{
										
										IntTrnIssueId = jsonObj.getInt("TrnIssueId");
										  
										   JSONObject object = new JSONObject();  
										   
										   InSiteId = jsonObj.getInt("SiteId");
										   
										   
										   lStrFinalBoxNo = jsonObj.getString("BoxNo");
										   
										   int lIntIssueQty = jsonObj.getInt("IssueQty");
										 
										   // The field is locked as soon as any box matches; edit
										   // mode may unlock it again below.
										   edt_AdditionalBlanks.setEnabled(false);
										   
										   mListOfBoxes.add(jsonObj.getString("BoxNo"));
										   
										   IntTotalIssueQty = IntGetTempQty+lIntIssueQty;
										   session.addData("Qty",""+IntTotalIssueQty);
										   
										    // New entries send BatchId 0 for boxes; edit mode
										    // sends the batch id.
										    if(!mBlIsEditMode)
											{
										   
										    object.put("SiteId", InSiteId);
											
											object.put("BatchId", 0);
											
											object.put("BoxNo",lStrFinalBoxNo);
											
											object.put("TrnIssueId", IntTrnIssueId);
											   
											jsonArraySubmitList.put(object);
											
											   
											   // Shows the scanned total, replacing anything typed
											   // before.
											   edt_AdditionalBlanks.setText(""+IntTotalIssueQty);
											   edt_AdditionalBlanks.setFocusable(false);
											   edt_AdditionalBlanks.setFocusableInTouchMode(false);
											   edt_AdditionalBlanks.setClickable(false);
											   edt_AdditionalBlanks.setEnabled(false);
											   
											   
											}else
											{
												 
											    object.put("SiteId", InSiteId);
												
												object.put("BatchId", mIntBatchId);
												
												object.put("BoxNo",lStrFinalBoxNo);
												
												object.put("TrnIssueId", IntTrnIssueId);
												   
												jsonArraySubmitList.put(object);
												
												// Edit mode adds the running total of this screen's
												// scans to the saved hour's InputQty. Saved 100 with a
												// 40 box shows 140; a following 25 box shows 165.
												int IntChange = IntOldInputQTTY+IntTotalIssueQty;
												
												edt_AdditionalBlanks.setText(""+(IntChange));
												edt_AdditionalBlanks.setEnabled(false);
												
												
												// When IsBoxesReceived reported received boxes, the
												// field stays locked; otherwise it is unlocked for
												// typing. IntBoxReceived is still 0 if that call has
												// not finished or has failed.
												if (IntBoxReceived > 0 ){
													
													edt_AdditionalBlanks.setText(""+(IntChange));
													
												}else
												{
													edt_AdditionalBlanks.setEnabled(true);
													edt_AdditionalBlanks.setFocusable(true);
													edt_AdditionalBlanks.setFocusableInTouchMode(true);
													edt_AdditionalBlanks.setClickable(true);
												}
												
											}
														
										   
											   flag=0;
										   }
									   }
								 }
	    		
	    		 
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			  
				// The number recorded above is removed so the box can be scanned again, and both a
				// toast and an alert are shown.
				if (flag == 1) {
					mScanBoxes.remove(lStrScannedBoxNo);
					Toast.makeText(BatchHourlyActivity.this,
							"Scanned Box No Dosen't Exist",
							Toast.LENGTH_LONG).show();
					WrongResultAlert();

				}
			  
			  
			  }
			 }
			}
		 }
		 
		 /**
		  * Dialog for an unknown box; both of its buttons only close it.
		  */
		 public void WrongResultAlert() {
				AlertDialog.Builder alert_box = new AlertDialog.Builder(
						BatchHourlyActivity.this);
				alert_box.setTitle("Wrong Code");
				alert_box.setMessage("Scanned Box No Doesn't Exist ");
				alert_box.setIcon(R.drawable.fail);
				alert_box.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								dialog.cancel();
							}
						});
				alert_box.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								dialog.cancel();
							}
						});
				alert_box.show();

			}

			/**
			 * Success dialog with the same two closing buttons.
			 */
			public void RightResultAlert() {
				AlertDialog.Builder alert_box = new AlertDialog.Builder(
						BatchHourlyActivity.this);
				alert_box.setTitle("Right Code");
				alert_box.setMessage("Succesfully Scaned");
				alert_box.setIcon(R.drawable.success);
				alert_box.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								dialog.cancel();
							}
						});
				alert_box.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								dialog.cancel();
							}
						});
				alert_box.show();

			}

	
	/**
	 * Loads the picked saved hour into the form. pIntPosn indexes mArrProdHourTime, which lines up
	 * with the picker labels. mJsnNextHP is replaced with just that hour's HPEntryTime, which is
	 * all the submit check and HourlyBatchData read from it.
	 */
	public void ProductionHourOnItemClick(View v, int pIntPosn, long id) 
	{
		// Fetching Data from Production Hour Details whiles Editing
		try
		{			
			String lStrProdHrTime = mArrProdHourTime.get(pIntPosn);
			
			if (mDctProdHourDet != null && mDctProdHourDet.containsKey(lStrProdHrTime))
			{
				JSONObject lJsnHPDet = mDctProdHourDet.get(lStrProdHrTime);
				
				mJsnNextHP = new JSONObject();
				mJsnNextHP.put("HPEntryTime", lJsnHPDet.get("HPEntryTime"));
				
				mJsnHPDet = lJsnHPDet;
				
				int lIntAchdQty = lJsnHPDet.getInt("AchdQty");
				int lIntInputQty = lJsnHPDet.getInt("InputQty");
				
				// Base that onActivityResult adds scanned box totals to in edit mode.
				IntOldInputQTTY = lJsnHPDet.getInt("InputQty");
				
				// The saved hour is already in the so-far totals; only a change to it counts.
				edt_AchievedQty.mStrOldValue = String.valueOf(lIntAchdQty);
				edt_AchievedQty.setText(String.valueOf(lIntAchdQty));
				edt_AdditionalBlanks.setText(String.valueOf(lIntInputQty));
				// The saved hour keeps its strokes unless the achieved qty changes.
				edt_Strokes.setText(String.valueOf(lJsnHPDet.getDouble("NoOfStrokes")));
				
				// The achieved snapshot now equals the field, so the totals do not move; only the
				// estimate is refreshed.
				CalculateEstimatePeriod(true);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Updates the so-far totals and the balance from the change in achieved/rejected qty and estimates the completion time
	private void CalculateEstimatePeriod(boolean pBlIsAchdQtyOnPageLoad) 
	{
		try
		{
			// With no strokes-per-qty rate nothing is recalculated. The so-far totals then keep
			// their last shown values.
			if (mDecStrokesPerQty > 0)
			{
				double lDecSchdQty = txt_ScheduleQty.getText().toString().length() > 0 ? Double.parseDouble(txt_ScheduleQty.getText().toString()) : 0;
				double lDecPrdQty = txt_ProductionQty.getText().toString().length() > 0 ? Double.parseDouble(txt_ProductionQty.getText().toString()) : 0;
				double lDecRejQty = txt_RejectionQty.getText().toString().length() > 0 ? Double.parseDouble(txt_RejectionQty.getText().toString()) : 0;
				
				double lDecOldAchdQty = edt_AchievedQty.mStrOldValue.length() > 0 ? Double.parseDouble(edt_AchievedQty.mStrOldValue) : 0;
				double lDecNewAchdQty = edt_AchievedQty.getText().toString().length() > 0 ? Double.parseDouble(edt_AchievedQty.getText().toString()) : 0;
				double lDecOldRejQty = edt_RejectedQty.mStrOldValue.length() > 0 ? Double.parseDouble(edt_RejectedQty.mStrOldValue) : 0;
				double lDecNewRejQty = edt_RejectedQty.getText().toString().length() > 0 ? Double.parseDouble(edt_RejectedQty.getText().toString()) : 0;

				// Example: achieved going from 0 to 50 and rejected from 0 to 5 is a net 45. A
				// balance of 1000 becomes 955 and, at 2 strokes per qty, 1910 strokes remain.
				double lDecTempAchdQty = lDecNewAchdQty - lDecOldAchdQty;
				double lDecTempRejQty = lDecNewRejQty - lDecOldRejQty;
				double lDecTempBalQty = lDecTempAchdQty - lDecTempRejQty;
				
				double lDecTotAchdQty = lDecPrdQty + lDecTempAchdQty;
				double lDecTotRejQty = lDecRejQty + lDecTempRejQty;
				
				// Strokes still needed for the remaining balance
				double lDecTempBalStr = (mDecBalance - lDecTempBalQty) * mDecStrokesPerQty;
				
				mDecBalance = mDecBalance - lDecTempBalQty;
								
				// The snapshots are taken after the balance changes, so a second call without
				// edits changes nothing.
				edt_AchievedQty.mStrOldValue = edt_AchievedQty.getText().toString();
				edt_RejectedQty.mStrOldValue = edt_RejectedQty.getText().toString();
				
				txt_input_stock.setText(String.valueOf(mDecInputStock));
				txt_ScheduleQty.setText(String.valueOf(lDecSchdQty));
				txt_ProductionQty.setText(String.valueOf(lDecTotAchdQty));
				txt_RejectionQty.setText(String.valueOf(lDecTotRejQty));
				txt_BalanceQty.setText(String.valueOf(mDecBalance));
				
				// Defaults stay shown when no strokes remain or the hourly rate is 0.
				txt_EstimatePeriod.setText("00:00 Hrs");
				txt_Estimate_Completion.setText("  /  /  ");
				
				if (lDecTempBalStr > 0 && mDecStrokesPerHr != 0)
				{
					double lDecTotalHours = lDecTempBalStr / mDecStrokesPerHr;
					
					// Split into whole hours and minutes. Minutes are truncated, and the 1e-6 absorbs
					// float error.
					// Example: 1900 strokes at 600 per hour gives 3.1667 h, so 3 hours and 10
					// minutes, shown as "3:10".
					long lLngTotalMins = (long) (lDecTotalHours * 60 + 1e-6);
					int lIntHours = (int) (lLngTotalMins / 60);
					int lIntMins = (int) (lLngTotalMins % 60);
					
					try
					{
						String EstimatePeriod = "";
						EstimatePeriod += String.valueOf(lIntHours);
						EstimatePeriod += ":";
						
						// Pads minutes to two digits, so 5 becomes "05".
						EstimatePeriod += String.format("%2d", lIntMins).replace(' ', '0');
						
						String lStrFormattedDate = "";
						// Completion is shown as day/month/year hours:minutes in device local
						// time.
						SimpleDateFormat lDFFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
						
						Calendar c = Calendar.getInstance();							
						if (pBlIsAchdQtyOnPageLoad)
						{
							// On page load the estimate is counted from one hour before now.
							c.add(Calendar.HOUR, -1);
						}
						
						c.add(Calendar.HOUR, lIntHours);
						c.add(Calendar.MINUTE, lIntMins);
						lStrFormattedDate = lDFFormat.format(c.getTime());
						
						txt_EstimatePeriod.setText(EstimatePeriod + " Hrs");				
						txt_Estimate_Completion.setText(lStrFormattedDate);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				else
				{
					txt_EstimatePeriod.setText("00:00 Hrs");
					txt_Estimate_Completion.setText("  /  /  ");
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	////////////////////// Submit Code ///////////////////////////
	
     private class HourlyBatchData extends AsyncTask<Void, Void, Void>
     {
     	/**
     	 * Posts the hour to BatchHourlyProductionNewEntry. The values are gathered in onPreExecute
     	 * on the UI thread, so the background step never touches views. doInBackground sends them
     	 * with the queued box list, and onPostExecute reports the outcome.
     	 */
     	String msg, status;
     	
     	int lIntBatchId = 0,lIntSchdBatchId = 0;
     	int lIntPlannedQty = 0 ,lIntAchievedQty = 0 ,lIntRejectionQty = 0 ,lIntAddnlInputQty = 0 , lIntInputRejQty = 0;
     	int lIntOldAchievedQty = 0 ,lIntOldAddnlInputQty = 0;
     	
     	String lStrStoreCode = "" ,lStrStatus = "" ,lStrBatchEndTime = "" ,lStrHourProdTime = "" ,lStrOPItemCode = "" ,lStrIPItemCode = "" ,lStrUserCode = "" ,lStrDeviceId = "" ,lStrCreatedOn = "" ;
     	double lDecNoOfStrokes = 0,lDecOldNoOfStrokes = 0;
     	
     	
     	@Override
          protected void onPreExecute() 
     	{
     		super.onPreExecute();
     		showProgressDialog(BatchHourlyActivity.this, "Sending Data To Server....", 0, false);
     		
     		 try
     		 {
        		
     			// BatchId and SchdBatchId must parse as integers. An exception here leaves the
     			// remaining values at their defaults, and the send still goes ahead.
     			lIntBatchId = Integer.valueOf(mJsnBatchDet.getString("BatchId"));
     		    lIntSchdBatchId = Integer.valueOf(mJsnBatchDet.getString("SchdBatchId"));
     		    lStrHourProdTime = mJsnNextHP.getString("HPEntryTime");
     		    lStrOPItemCode = String.valueOf(mJsnBatchDet.get("OPItemCode"));
     		    lStrIPItemCode = String.valueOf(mJsnBatchDet.get("InputItemCode"));
     		    
     			lIntPlannedQty = edt_PlanQty.getText().toString().trim().length() > 0 ? Integer.valueOf(edt_PlanQty.getText().toString()) : 0;
     			lIntAchievedQty = edt_AchievedQty.getText().toString().trim().length() > 0 ? Integer.valueOf(edt_AchievedQty.getText().toString()) : 0;
     			lIntRejectionQty = edt_RejectedQty.getText().toString().trim().length() > 0 ? Integer.valueOf(edt_RejectedQty.getText().toString()) : 0;
     			lIntAddnlInputQty = edt_AdditionalBlanks.getText().toString().trim().length() > 0 ? Integer.valueOf(edt_AdditionalBlanks.getText().toString()) : 0;
     			lIntInputRejQty = edt_inputrejectionqty.getText().toString().trim().length() > 0 ? Integer.valueOf(edt_inputrejectionqty.getText().toString()) : 0;
     			
     			lDecNoOfStrokes = edt_Strokes.getText().toString().trim().length() > 0 ? Double.valueOf(edt_Strokes.getText().toString()) : 0;
     			
     			lStrUserCode = String.valueOf(LoginInfo.gStrUserCode);
     			lStrDeviceId = String.valueOf(LoginInfo.gStrDeviceID);
     			lStrCreatedOn = common.GetDeviceDateTimeString();
     			
     			// In edit mode only the difference to the saved hour entry is sent
     			if(mBlIsEditMode)
     			{
     				if (mJsnHPDet != null)
     				{
     					lIntOldAchievedQty = mJsnHPDet.getInt("AchdQty");
     					lIntOldAddnlInputQty = mJsnHPDet.getInt("InputQty");
     					
     					lDecOldNoOfStrokes = mJsnHPDet.getDouble("NoOfStrokes");
     				}
     				
     				// Example: a saved achieved qty of 120 with 150 in the field sends 30, and an
     				// unchanged field sends 0. If no saved hour was loaded, the old values stay 0
     				// and the full figures go out. Rejection and input rejection qty are sent as
     				// entered.
     				lIntAchievedQty = lIntAchievedQty - lIntOldAchievedQty;
     				lIntAddnlInputQty = lIntAddnlInputQty - lIntOldAddnlInputQty; 
     				
     				lDecNoOfStrokes = lDecNoOfStrokes - lDecOldNoOfStrokes;
     			}
     			
     			lStrStatus = GlVars.BATCH_STATUS_RUNNING;
     			
     		 }
     		 catch (Exception e)
     		 {
     			e.printStackTrace();
     		 }		
     	}	
     	
     	@Override
          protected Void doInBackground(Void... params) 
          {
     		try
    		{
     			JSONArray lArrJSON = new JSONArray();
     			
     			JSONObject lJsnDet = new JSONObject();
     			lJsnDet.put("BatchId", lIntBatchId);
     			lJsnDet.put("SchdBatchId", lIntSchdBatchId);
     			lJsnDet.put("HourProdTime", lStrHourProdTime);
     			lJsnDet.put("OPItemCode", lStrOPItemCode);
     			lJsnDet.put("IPItemCode", lStrIPItemCode);
     			
     			lJsnDet.put("PlannedQty", lIntPlannedQty);
     			lJsnDet.put("AchievedQty", lIntAchievedQty);
     			lJsnDet.put("RejectionQty", lIntRejectionQty);
     			lJsnDet.put("AddnlInputQty", lIntAddnlInputQty);
     			lJsnDet.put("InputRejQty", lIntInputRejQty);
     			
     			lJsnDet.put("NoOfStrokes", lDecNoOfStrokes);
     			
     			lJsnDet.put("UserCode", lStrUserCode);
     			lJsnDet.put("DeviceId", lStrDeviceId);
     			lJsnDet.put("CreatedOn", lStrCreatedOn);
     			lArrJSON.put(lJsnDet);
     			
     			// The hour goes as a one-element JSON array string and the boxes as the array
     			// built by the scan handler, both read at send time.
     			Object[] lArrInsertValues = {lArrJSON.toString(),jsonArraySubmitList.toString()};
     			String[] lArrInsertKeys = {"pStrJSON", "pStrJSONBoxReceived"};
     			
     			JSONObject lJsnResult = WSPSAPI.Instance().InsertData("BatchHourlyProductionNewEntry", lArrInsertKeys, lArrInsertValues);
     			
     			// Both outcomes take the server's ErrorMessage as the text shown afterwards.
     			status = lJsnResult.getString("Status");
     			if (status.equalsIgnoreCase("Success"))
     			{
     				msg = lJsnResult.getString("ErrorMessage");
     			}
     			else
     			{
     				msg = lJsnResult.getString("ErrorMessage");
     			}
    		}
     		catch(Exception e)
     		{
     			e.printStackTrace();
     			status = "Failure";
     			msg = e.toString();
     		}
     		return null;
          }
     	
     	@Override
     	protected void onPostExecute(Void result) 
     	{
     		super.onPostExecute(result); 		
     		closeProgressDialog();
     		Toast.makeText(BatchHourlyActivity.this, msg,Toast.LENGTH_LONG).show();
     		
     		// A request that threw counts as a failure, with its error as the message.
     		if(status != null && !status.equals("")){
     			
     			// Success returns to the main menu, clearing screens above it, and closes this
     			// one. Otherwise the message goes to ErrorDailogMessage and the form stays open.
     			if (status.equalsIgnoreCase("Success")){
     				
     				Intent intent=new Intent (BatchHourlyActivity.this,MainMenuActivity.class);					
 					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 					intent.addCategory(Intent.CATEGORY_HOME);
 					startActivity(intent);
 					finish();
     			}
     			else
     			{
     				lStrErrorMessage = msg;
     				ErrorDailogMessage();
     			}
     		}	
     	}	
     }
	
	/**
	 * Recomputes strokes in proportion to the achieved qty when the field differs from its
	 * snapshot: the batch's NoOfStrokes over SchdQty, times achieved. For example, 5000 strokes
	 * for 1000 scheduled with 150 achieved gives 750.0. With SchdQty missing or 0, or an empty
	 * field, strokes are left as they are. It changes neither the snapshot nor the totals.
	 */
	public void SubmitStrokes()
	{
		double lDec_SchdQty = 0;
		double lDecNoOfStrokes = 0;
		
		try 
		{
			lDec_SchdQty = mJsnBatchDet.getDouble("SchdQty");
			lDecNoOfStrokes = mJsnBatchDet.getDouble("NoOfStrokes");
		}catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		if (!edt_AchievedQty.mStrOldValue.equalsIgnoreCase(edt_AchievedQty.getText().toString()))
		{
			if (edt_AchievedQty.getText().toString().length() > 0 && lDec_SchdQty > 0)
			{
			   double lDec_NoOfStrokes = (lDecNoOfStrokes/lDec_SchdQty) * Double.valueOf(edt_AchievedQty.getText().toString());
		
			   edt_Strokes.setText(String.valueOf(lDec_NoOfStrokes));
			}
		}
	}
	
	/**
	 * Focus handler for the achieved qty. On a change from the snapshot it recomputes strokes as
	 * SubmitStrokes does, then updates the totals through CalculateEstimatePeriod(false), which
	 * also advances the snapshot. hasFocus is not checked, so gaining focus runs the same test.
	 */
	public void AchievedQtyLostFocus(View v, boolean hasFocus)
	{
		try
		{
			double lDec_SchdQty = mJsnBatchDet.getDouble("SchdQty");
			double lDecNoOfStrokes = mJsnBatchDet.getDouble("NoOfStrokes");
			
			if (!edt_AchievedQty.mStrOldValue.equalsIgnoreCase(edt_AchievedQty.getText().toString()))
			{
				if (edt_AchievedQty.getText().toString().length() > 0 && lDec_SchdQty > 0)
				{
				  double lDec_NoOfStrokes = (lDecNoOfStrokes/lDec_SchdQty) * Double.valueOf(edt_AchievedQty.getText().toString());
			
				  edt_Strokes.setText(String.valueOf(lDec_NoOfStrokes));
			   
				}
			   
				CalculateEstimatePeriod(false);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}   
	}
	
	/**
	 * Same change test for the rejected qty; only the totals and the estimate are refreshed.
	 */
	public void RejectedQtyLostFocus(View v, boolean hasFocus)
	{
		try
		{
			if (!edt_RejectedQty.mStrOldValue.equalsIgnoreCase(edt_RejectedQty.getText().toString()))
			{
				CalculateEstimatePeriod(false);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}   
	}
	
	/**
	 * True for any non-null string of at least one character, spaces included.
	 */
	private boolean isValid(String pStrText) 
	{
		return (pStrText != null && pStrText.length() >= 1);
	}

	/**
	 * Back returns to the batch list, telling it which screen launched it, and finishes this one
	 * so it is not kept in the stack.
	 */
	@Override
	public void onBackPressed() {
		
		Intent i = new Intent(BatchHourlyActivity.this, BatchListActivity.class);
		i.putExtra("LaunchActivity", BatchHourlyActivity.class.getSimpleName());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);
		finish();
	}
	
	/**
	 * Asks the server whether boxes were received for this batch at the user's site. It runs only
	 * after the box list loads, and only in edit mode. It keeps the BoxReceived of the last row in
	 * IntBoxReceived for the scan handler, and a failure only prints a stack trace, leaving the
	 * value unchanged.
	 */
	public class IsBoxesReceived extends AsyncTask<Void, Void, Void> {

		String msg, status;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(BatchHourlyActivity.this, "Please wait", 0, false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			Object[] lArrInsertValues = { LoginInfo.gStrSiteCode ,mIntBatchId};
			String[] lArrInsertKeys = { "pStrSiteCode", "pIntBatchId"};
			try {
				EditjsonResultOutput = WSPSAPI.Instance().InsertData(
						"IsBoxesReceived", lArrInsertKeys,
						lArrInsertValues);
				
				status = EditjsonResultOutput.getString("Status");
				Log.d("Result", EditjsonResultOutput.toString());

				if (status.equalsIgnoreCase("Success")) {

					JSONArray jsonArray = EditjsonResultOutput.getJSONArray("Data");

					if (jsonArray != null && jsonArray.length() > 0) {

						for (int intI = 0; intI < jsonArray.length(); intI++) {

							JSONObject jsonObj = jsonArray.getJSONObject(intI);
							
							IntBoxReceived=jsonObj.getInt("BoxReceived");
						}

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			closeProgressDialog();

			
		}
	}
	
	
	/**
	 * Loads the site's box list into jsonResultOutput for the scan handler. In edit mode it then
	 * chains IsBoxesReceived from onPostExecute, so the two requests and their progress dialogs
	 * run one after the other.
	 */
	public class GetBoxesForPressShop extends AsyncTask<Void, Void, Void> {

		String msg, status;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(BatchHourlyActivity.this, "Please Wait ....", 0, false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			Object[] lArrInsertValues = { LoginInfo.gStrSiteCode};
			String[] lArrInsertKeys = { "pStrSiteCode"};
			try {
				jsonResultOutput = WSPSAPI.Instance().InsertData(
						"GetBoxesForPressShop", lArrInsertKeys,
						lArrInsertValues);
				
				status = jsonResultOutput.getString("Status");
				Log.d("Result", jsonResultOutput.toString());

				if (status.equalsIgnoreCase("Success")) {

					JSONArray jsonArray = jsonResultOutput
							.getJSONArray("Data");

					if (jsonArray != null) {

						jsonArray.length();

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			closeProgressDialog();

			if(mBlIsEditMode)
			{
			new IsBoxesReceived().execute();
			}
		}
	}
	
	
/**
 * Shows lStrErrorMessage under the input item's description. The OK listener is empty, so the
 * button only closes the dialog.
 */
public void ErrorDailogMessage() {
		
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(lStrInputItemDesc);
		alertDialog.setMessage(lStrErrorMessage);
		
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which)
	    {
	    }
	};
	alertDialog.setButton("OK", ocl);
	alertDialog.show();

}
	
}
