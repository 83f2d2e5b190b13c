/*
 * Connects a purchase SDK to the DefaultBilling flow and records every purchase outcome before
 * reporting it. MMBillingView receives the SDK callbacks and writes each outcome as a row in
 * BillingDatabase. It then calls processPurchasedData, which reads the first stored row on a
 * worker thread and reports it through resultPostInApp. Rows left behind after a success are
 * turned into JSON log entries by iapBuyFinish, and sendLog uploads the queued entries, deleting
 * those the server accepts. Because outcomes are stored first, a row cut short by a restart is
 * found again by iapStoreStart or iapBuyItem. iapInitialize must run before iapBuyItem, because it
 * creates the shared billingData bundle and starts SDK setup.
 */
package com.daldavel.module.inapp.mm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.daldavel.module.inapp.DefaultBilling;
import com.daldavel.module.inapp.InAppCallback;
import com.daldavel.module.manager.ModuleManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

public class MMBilling extends DefaultBilling {
	/**
	 * Copied into VERSION by the constructor and sent as "libver" in every log entry built by
	 * strPostDataBuilder.
	 */
	public static final String Ver = "2.11.0";

	/**
	 * Static, so every instance shares one dialog reference; ProgressDialogShow replaces it each
	 * time a new dialog is shown.
	 */
	private static ProgressDialog progressDialog = null;	
	/**
	 * Lets only one processing thread run at a time; logThread plays the same role for uploads.
	 */
	private static Thread sendThread = null;
	private static Thread logThread = null;
	private static MMBillingView billingView = null;
	/**
	 * Created by iapInitialize and filled by iapBuyItem; requestPurchaseItem keeps this same
	 * bundle as billingViewData, so setDB later reads the purchase fields from it.
	 */
	private static Bundle billingData = null;
	
	/**
	 * Returns a 41-slot array with only four slots filled: slot 0 holds "12", slot 1 holds "MM",
	 * slot 27 holds the row's order id (column 6) and slot 28 holds its purchase date (column 9).
	 * Every other slot is null.
	 */
	private String[] makeSuccessStateValue(String[] purchasedData) {
		String[] stateValue = new String[41];
		
		stateValue[0] = String.valueOf(12);
		stateValue[1] = "MM";
		stateValue[27] = purchasedData[6];
		stateValue[28] = purchasedData[9];
		
		return stateValue;
	}
    
	private void ProgressDialogDismiss()
    {
    	synchronized(this)
    	{
        	LogI("Dismiss Dialog");
        	// Dialogs are only touched on the UI thread, so the dismissal is posted there; if no
        	// dialog was ever shown it does nothing.
        	activity.runOnUiThread(new Runnable() {
    			
    			@Override
    			public void run() {
    		    	try {
    					if (progressDialog!=null) progressDialog.dismiss();
    				}catch(Exception e){e.printStackTrace();}
    			}
    		});
    	}
    }
    
    private void ProgressDialogShow()
    {
    	synchronized(this)
    	{
    		LogI("Show Dialog");
        	// The visibility check runs on the calling thread, while a new dialog is built and
        	// shown on the UI thread. The static field then points at the newest dialog, which is
        	// the one ProgressDialogDismiss closes.
        	if (progressDialog==null || progressDialog.isShowing()==false)
        	{    
        		activity.runOnUiThread(new Runnable() {
        			@Override
        			public void run() {
        				try {
        					progressDialog = onCreateProgressDialog();
        					progressDialog.show();
        				}catch(Exception e){e.printStackTrace();}
        			}
        		});
        	}
    	}
    }
	
	public MMBilling(Activity activity){
    	super(activity);
		VERSION = Ver;
		billingView = new MMBillingView(activity);
    }
	
	/**
	 * Cancelling only hides the spinner; no code links cancellation to the worker thread, so
	 * processing keeps running.
	 */
	private ProgressDialog onCreateProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Checking your billing information...");
        dialog.setCancelable(true);
        return dialog;
    }
    
    private void processPurchasedData()
    { 
    	LogI("processPurchasedData");
    	// If a processing thread is still alive the call is ignored, not queued; that thread
    	// handles only the row it already read.
    	if (sendThread==null || sendThread.isAlive()==false)
    	{
    		sendThread = new Thread(new Runnable() {
    			
    			@Override
    			public void run() {
    				BillingDatabase database = new BillingDatabase(activity.getApplicationContext());
    				try
    				{
    					ProgressDialogShow();
        		    	// Columns follow the order setDB writes: [0] key, [1] pid, [2] quantity
        		    	// text, [3] uid, [4] additional info, [5] state name, [6] order id, [7]
        		    	// result code, [8] reason, [9] GMT date. Only row 0 is handled in each
        		    	// run.
        		    	String[][] purchasedData = database.getPurchaseData();
        		    	String strPostData = null;
        		    	
        		    	if ( purchasedData != null &&  purchasedData.length > 0 )
        		    	{
        		    		LogI("processPurchasedData - autoVerify : " + autoVerify);
        		    		for( int k = 0; k < purchasedData.length; k++) {
        		    			LogI("purchasedData[" + k +"][0] : " + purchasedData[k][0]);
        		    			LogI("purchasedData[" + k +"][1] : " + purchasedData[k][1]);
        		    			LogI("purchasedData[" + k +"][2] : " + purchasedData[k][2]);
        		    			LogI("purchasedData[" + k +"][3] : " + purchasedData[k][3]);
        		    			LogI("purchasedData[" + k +"][4] : " + purchasedData[k][4]);
        		    			LogI("purchasedData[" + k +"][5] : " + purchasedData[k][5]);
        		    			LogI("purchasedData[" + k +"][6] : " + purchasedData[k][6]);
        		    			LogI("purchasedData[" + k +"][7] : " + purchasedData[k][7]);
        		    			LogI("purchasedData[" + k +"][8] : " + purchasedData[k][8]);
        		    			LogI("purchasedData[" + k +"][9] : " + purchasedData[k][9]);
        		    			LogI("purchasedData[" + k +"][10] : " + purchasedData[k][10]);
        		    		}
        		    		
            				// The dispatch is chosen by the state name that setDB stored in column
            				// 5.
            				if ("onResultPurchase".compareTo(purchasedData[0][5]) == 0)
            				{
            					LogI("onResultPurchase");
            					
    	    					// Both success paths leave the row in the database; iapBuyFinish
    	    					// later turns it into a log entry and deletes it.
    	    					if (autoVerify == true)
    	    					{
			    					// automatic verification always reports success
			    					int state = 0;
			    					switch(state)
			    					{
				    					case 0:
				    						{
				    						database.close();
				    						
				    						ProgressDialogDismiss();
					    					// Integer.valueOf throws on a quantity that is not
					    					// numeric; the finally block still closes the database
					    					// and dismisses the dialog.
					    					resultPostInApp(2, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]),
					    								purchasedData[0][3], purchasedData[0][4], makeSuccessStateValue(purchasedData[0]));
				    						}
				    						break;
				    					case 1:
				    						{
				    						database.deletePurchase(purchasedData[0][0]);
				    						database.close();
				    						
				    						ProgressDialogDismiss();
					    					InAppCallback.ErrorStateValue errorStateValue = 
		    									new InAppCallback.ErrorStateValue("c2s", "1", "Verification failed.");
				    								
					    					resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]),
					    								purchasedData[0][3], purchasedData[0][4], errorStateValue);
				    						}
				    						break;
				    					case 2:
				    						{
				    						database.updatePurchase(purchasedData[0][0], purchasedData[0][1],
			 												purchasedData[0][2], purchasedData[0][3], purchasedData[0][4],
			 												purchasedData[0][5], purchasedData[0][6], purchasedData[0][7],
			 												purchasedData[0][8], purchasedData[0][9], null);
				    						database.close();
				    						
				    						ProgressDialogDismiss();
					    					InAppCallback.ErrorStateValue errorStateValue = 
	    										new InAppCallback.ErrorStateValue("c2s", "2", "System is being checked. Please try again later.");
	    											
					    					resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]),
			    											purchasedData[0][3], purchasedData[0][4], errorStateValue);
					    					}
					    					break;
				    					default:
				    						{
				    						database.updatePurchase(purchasedData[0][0], purchasedData[0][1],
			 												purchasedData[0][2], purchasedData[0][3], purchasedData[0][4],
			 												purchasedData[0][5], purchasedData[0][6], purchasedData[0][7],
			 												purchasedData[0][8], purchasedData[0][9], null);
				    						database.close();
				    						
				    						ProgressDialogDismiss();
					    					InAppCallback.ErrorStateValue errorStateValue = 
	    										new InAppCallback.ErrorStateValue("c2s", "3", "System is being checked.");
	    											
					    					resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]),
			    											purchasedData[0][3], purchasedData[0][4], errorStateValue);
					    					}
					    					break;
			    					}
    	    					}
    	    					else
		    					{
				    				database.close();
				    						
				    				ProgressDialogDismiss();
				    				resultPostInApp(2, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3],
    												purchasedData[0][4], makeSuccessStateValue(purchasedData[0]));
		    					}
            				}
            				else if ("onRestore".compareTo(purchasedData[0][5]) == 0)
            				{
            					LogI("onRestore");
            					// The restore row is deleted before reporting so it is not offered
            					// again; both branches report status 5 with the same success
            					// array.
            					database.deletePurchase(purchasedData[0][0]);
            					database.close();           			
            					ProgressDialogDismiss();
            					
            					if(autoVerify == true)
            					{
            						resultPostInApp(5, purchasedData[0][1],
		 		    						Integer.valueOf(purchasedData[0][2]), purchasedData[0][3],
		 		    						purchasedData[0][4], makeSuccessStateValue(purchasedData[0]));
            					}
            					else
            					{
            						resultPostInApp(5, purchasedData[0][1],
	 		    					Integer.valueOf(purchasedData[0][2]), purchasedData[0][3],
	 		    					purchasedData[0][4], makeSuccessStateValue(purchasedData[0]));
            					}
            				}
        					else if ( "onError".compareTo(purchasedData[0][5]) == 0)
            				{
            					LogI("onError");
            					LogI("errorName : " + purchasedData[0][7] + ", errorMsg : " + purchasedData[0][8]);
            					
            					// A type-2 entry is built with state 2 and "marketerror" set to
            					// the result code. It is stored under a hash of its own JSON text
            					// and waits for a later sendLog, such as the one from
            					// iapStoreStart or iapStoreEnd.
            					strPostData = strPostDataBuilder(2, purchasedData[0]);
            					database.updateLogData(DefaultBilling.makeHash(strPostData),strPostData);
            					database.deletePurchase(purchasedData[0][0]);
            					database.close();
	    	
            					ProgressDialogDismiss();
	    	
            					// The result code from column 7 becomes the error name and the
            					// reason from column 8 becomes the message; the middle field is
            					// empty.
            					InAppCallback.ErrorStateValue errorValues = 
    		    					new InAppCallback.ErrorStateValue(purchasedData[0][7], "", purchasedData[0][8]);
	    		    				
            					resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]),
    			    					purchasedData[0][3], purchasedData[0][4], errorValues);
            				}
            				else if ("onPurchaseCancel".compareTo(purchasedData[0][5]) == 0)
            				{
            					// The row is deleted and status 4 is reported with a fixed
            					// message.
            					database.deletePurchase(purchasedData[0][0]);
            					database.close(); 
	    		 		 		
            					ProgressDialogDismiss();
	    		 		    	resultPostInApp(4, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]),
	    		    					purchasedData[0][3], purchasedData[0][4], "User Canceled.");
            				}
            				else
            				{
            					// Any state name not matched above is treated as a failed buy: the
            					// row is deleted and status 3 is reported.
            					database.deletePurchase(purchasedData[0][0]);
            					database.close(); 
            					ProgressDialogDismiss();
            					
            					InAppCallback.ErrorStateValue errorValues = 
        		    				new InAppCallback.ErrorStateValue("c2s", "7", "Buy failed.");
            								
            					resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]),
            							purchasedData[0][3], purchasedData[0][4], errorValues);
            				}
            				
        		    	}
        		    	else
        		    	{
        		    		// onQueryFinish with code 101 stores no row, so the dialog that
        		    		// follows can lead here: the spinner closes and no callback fires.
        		    		LogI("processPurchasedData is nothing");
        		    		database.close();
        		    		ProgressDialogDismiss();
        		    	}
    				}
    				finally
    				{
		    			// Repeats the cleanup so an exception in any branch still releases the
		    			// database and the dialog. The earlier explicit calls close the dialog
		    			// before resultPostInApp fires.
		    			database.close();
		    			ProgressDialogDismiss();
    				}
				}
			});
    		
    		sendThread.start();
    	}
    }
    
    private void sendLog()
    { 	
    	LogI("sendLog");
    	// Uses the same single-thread guard as processPurchasedData; a call made during an upload
    	// is ignored.
    	if (logThread==null || logThread.isAlive()==false)
    	{
	    	logThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
        			BillingDatabase database = new BillingDatabase(activity.getApplicationContext());
        			try
        			{
        		    	// Each log row holds the hash key in [0], which is passed to
        		    	// deleteLogData, and the JSON body in [1], which is sent.
        		    	String[][] logData = database.getLogData();
        		    	
        		    	for( int k = 0; logData != null && k < logData.length; k++) {
        		    		LogI("logData[" + k +"][0] : " + logData[k][0]);
        		    		LogI("logData[" + k +"][1] : " + logData[k][1]);
        		    	}
        		    	
        		    	if (logData != null)
        		    	{
        		    		String serverUrl;
        		    		// The target is chosen from ModuleManager's server state: one entry
        		    		// for sandbox, one for staging, and a third for anything else.
        		    		if ( ModuleManager.getInstance().getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER)
        		    			serverUrl = Utility.getString(22);
        		    		else if ( ModuleManager.getInstance().getServerState() == ModuleManager.SERVER_STATE.STAGING_SERVER)
        		    			serverUrl = Utility.getString(6);
        		    		else
        		    			serverUrl = Utility.getString(5);
            		    	
            		    	for( int k = 0; k < logData.length; k++) { 	    	
            		    		String responseStr = sendToServer(logData[k][1], serverUrl);
            					// result stays -1 when the response is null, is not JSON, or has
            					// no integer "result", because getInt throws. In each case the
            					// entry is kept.
            					int result = -1;

	    				    	if (responseStr != null)
	    				    	{
	    					    	try 
	    					        {
	    					   			JSONObject jsonResult = new JSONObject(responseStr);
	    	    				    	result = jsonResult.getInt("result");
	    	    				    	
	    	    				    	LogI("ErrorMsg : " + jsonResult.optString("errormsg"));
	    					        } 
	    					        catch (JSONException e) 
	    					        {
	    				                e.printStackTrace();
	    					        }
	    				    	}
	    				    	else
	    					    	LogI("responseStr is null");
	
	    				    	// Only results 0 and 2 remove the entry. For example, a response
	    				    	// of {"result":1} keeps it for the next sendLog call.
	    				    	switch(result)
	    				    	{
			                    	case 0:
			                    	case 2:
			                    		database.deleteLogData(logData[k][0]);
			                    		break;
			                    	default:
			                    		break;
	    				    	}
            		    	}
        		    	}
        			}
        			finally
        			{
	        			database.close();
        			}
				}
			});
	    		
	    	logThread.start();
    	}
    }
    
    /**
     * Builds one upload body from device data in moduleData plus fields of a purchase row. Type 1
     * adds pid and orderid. Type 2 adds pid, purchasedate, state and orderid, and also marketerror
     * when the state is not 1. Any other type adds no purchase fields.
     */
    private String strPostDataBuilder(int type, String[] purchaseData)
    {
    	JSONObject jsonObjectPostData = new JSONObject();
    	
    	String mdn = moduleData.getMobileDeviceNumber();
		String mac = moduleData.getMacAddress();
    	
    	// For example, a row with state name "onResultPurchase" gives state 1 and no marketerror;
    	// a row with "onError" gives state 2, and its column 7 is sent as "marketerror".
    	boolean bState = ("onResultPurchase".compareTo(purchaseData[5]) == 0) ? true : false;
    	int state = bState? 1:2;

    	try 
        {
    		jsonObjectPostData.put("market", "mm");
        	
    		jsonObjectPostData.put("appid", moduleData.getAppID());  
	    	jsonObjectPostData.put("appversion", moduleData.getAppVersion());
	    	jsonObjectPostData.put("device", moduleData.getDeviceModel());
	    	jsonObjectPostData.put("udid", GetUDID());
	    	jsonObjectPostData.put("osversion", moduleData.getOSVersion());
	    	jsonObjectPostData.put("country", moduleData.getCountry());
	    	jsonObjectPostData.put("language", moduleData.getLanguage());
	    	
	    	// "mac" and "mdn" are omitted, not set to null, when moduleData returns null.
	    	if ( mac != null )
	    		jsonObjectPostData.put("mac", mac);
	    	
	    	if ( mdn != null )
	    		jsonObjectPostData.put("mdn", mdn);
	    	
	    	jsonObjectPostData.put("androidid", moduleData.getAndroidID());
	    	jsonObjectPostData.put("uid",purchaseData[3]);
	    	jsonObjectPostData.put("did", moduleData.getDID());
	    	jsonObjectPostData.put("libver", VERSION);
	    	jsonObjectPostData.put("vid", getVID());
	    	jsonObjectPostData.put("addtionalInfo", purchaseData[4]);
	    	    		
	    	switch(type)
	    	{
		    	case 1 :
		    		jsonObjectPostData.put("pid", purchaseData[1]);
		    		jsonObjectPostData.put("orderid", purchaseData[6]);
		    		break;
		    	case 2 :
		    		jsonObjectPostData.put("pid", purchaseData[1]);
					jsonObjectPostData.put("purchasedate", purchaseData[9]);
					jsonObjectPostData.put("state", state);
					jsonObjectPostData.put("orderid", purchaseData[6]);
					
					if (state!=1)
						jsonObjectPostData.put("marketerror", purchaseData[7]);
		    		break;
	    	}
	    	
        }
        catch( Exception e )
		{
			// A failing put skips the remaining fields, but the partly filled object is still
			// returned and logged.
			e.printStackTrace();
		}
		LogI("jsonObjectPostData : " + jsonObjectPostData.toString());
		 
		return jsonObjectPostData.toString();
    }

	@Override
	protected void iapAuthorizeLicense() 
	{
		LogI("AuthorizeLicense");
	}

	@Override
	protected void iapBuyFinish()
	{
		LogI("BuyFinish, Send Log");
		String strPostData = null;
        // Completes the success path: the first pending row becomes a type-2 log entry, the row is
        // deleted and an upload starts. An empty store does nothing.
        BillingDatabase database = new BillingDatabase(activity.getApplicationContext());
    	String[][] purchasedData = database.getPurchaseData();
    	
    	try
		{
	    	if (purchasedData != null)
	    	{
	    		if (purchasedData.length > 0)
	    		{
	        		strPostData = strPostDataBuilder(2, purchasedData[0]);
	        		database.updateLogData(DefaultBilling.makeHash(strPostData),strPostData);
	        		database.deletePurchase(purchasedData[0][0]);
	        		database.close();
	        		sendLog();
	    		}
	    	}
		}finally
		{
			database.close();
		}
	}

	@Override
	protected void iapBuyItem(final String pid, final int quantity, final String uid,
			final String addtionalInfo) 
	{
		LogI("BuyItem");
		// With no network the request ends here and no callback is sent.
		if (checkNetworkState())
		{
    		BillingDatabase database = new BillingDatabase(activity.getApplicationContext());
    		String[][] paymentInfo = database.getPurchaseData();
    		database.close();
    	
    		// A leftover row takes priority: the new request is dropped, and the user is asked to
    		// let the old row be processed first.
    		if ( paymentInfo != null && paymentInfo.length>0) 
	    	{
    			LogI("Found previous progress.");
    			showPreviousProgressInfoDialog(activity, new Runnable() {
					
					@Override
					public void run() {
		    		    processPurchasedData();
					}
				});
	    	}
	    	else  
	    	{
	    		try
				{
					ProgressDialogShow();
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Runs on the UI thread and writes into the shared bundle. The
							// quantity is stored twice, as an int for the order overload and as
							// text for the database row.
							billingData.putString("pid", pid);          
							billingData.putInt("intQuantity", quantity);
							billingData.putString("quantity", String.valueOf(quantity));
	    					billingData.putString("uid", uid);
							billingData.putString("addtionalInfo", addtionalInfo);
							billingView.requestPurchaseItem(billingData);
						}
					});
				}finally
				{
					ProgressDialogDismiss();
				}
	    	}
		}
	}

	@Override
	protected int iapInitialize(String[] paymentKey, String initData, boolean autoVerify,
			int LuaState) 
	{
		LogI("initialize");
		this.autoVerify = autoVerify;
		CallBackRef = LuaState;
		int iResult = 1;
		// The bundle is created before parsing, so it exists even when initialization returns 0.
		billingData = new Bundle();
		
		try
		{
        	// For example, "A|B" gives appid "A" and appkey "B", and extra tokens are ignored. A
        	// missing token throws NoSuchElementException, which is caught and leads to appid ""
        	// and a return value of 0.
        	StringTokenizer tokens_paymentInit = new StringTokenizer(initData,"|");
        	appid = tokens_paymentInit.nextToken();
        	String appkey = tokens_paymentInit.nextToken();
        	
        	LogI("appid : " + appid);
        	billingView.initializeView(appid, appkey);

		}
		catch( Exception e )
		{
			e.printStackTrace();
			appid = "";
			iResult = 0;
		}
	
		return iResult;
	}

	@Override
	protected void iapRestoreItem(String receiptID) 
	{
		LogI("RestoreItem");
	}

	@Override
	protected void iapStoreEnd() 
	{
		LogI("StoreEnd");
		BillingDatabase database = new BillingDatabase(activity.getApplicationContext());
		// Reads the log store only to decide whether an upload is worth starting.
		String[][] logData = database.getLogData();
		database.close();

		if (logData != null && logData.length > 0) 
			sendLog();
	}

	@Override
	protected void iapStoreStart() 
	{
		LogI("StoreStart");
		BillingDatabase database = new BillingDatabase(activity.getApplicationContext());
		String[][] purchaseData = database.getPurchaseData();
    	String[][] logData = database.getLogData();
    	database.close();
    	
    	// A pending purchase wins over uploading; when one exists, logs are not sent in this call.
    	if ( purchaseData != null && purchaseData.length > 0)
    	{
    		LogI("StoreStart - Found previous progress.");
    		showPreviousProgressInfoDialog(activity, new Runnable() {
				
				@Override
				public void run() {
					processPurchasedData();
				}
			});
    	}
    	else if (logData != null && logData.length > 0 )
			sendLog();
	}

	@Override
	protected void iapUninitialize() 
	{
		LogI("uninitialize");
		CallBackRef = 0;
		LicenseCallbackRef = 0;
		licenseCallback = null;
		appid = "";
		
		billingView = null;
		billingData = null;
	}

	@Override
	protected void pause() 
	{
		LogI("pause");
	}

	@Override
	protected void resume() 
	{
		LogI("resume");
	}
	
	/**
	 * Listener that receives purchase SDK results. Every outcome is written as a row by setDB and
	 * then passed to showDialog, which always ends in processPurchasedData. isInitialized and
	 * bindMsg record the init result that onInitFinish receives.
	 */
	class MMBillingView implements OnPurchaseListener {
    	/**
    	 * The defaults let setDB write empty strings and "0" when it runs before any purchase
    	 * request.
    	 */
    	Bundle billingViewData = new Bundle();
		private Purchase purchase = null;
    	Activity billingViewActivity = null;
    	String appid = null;
    	String SDKVersion = null;
    	private boolean isInitialized = false;
    	/**
    	 * Stays -1 until onInitFinish stores the init result code.
    	 */
    	private int bindMsg = -1;
    	
	    public MMBillingView(Activity _activity) {
	    	billingViewActivity = _activity;

	    	billingViewData.putString("pid", "");
			billingViewData.putInt("intQuantity", 0);
			billingViewData.putString("quantity", "0");
			billingViewData.putString("uid", "");
			billingViewData.putString("addtionalInfo", "");
	    	
	    	// The SDK instance is fetched on the UI thread; SDKVersion stays null until this
	    	// runnable has run.
	    	billingViewActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
			    	if(purchase==null)
			    		purchase = Purchase.getInstance();
			    		
			    	SDKVersion = purchase.getSDKVersion(billingViewActivity);
			    	LogI("SDK Version : " + SDKVersion);
				}
			});
	    }
	    
	    /**
	     * Writes a new row keyed by a hash of the current time in milliseconds, taking the
	     * purchase fields from billingViewData. The date is the current GMT time in yyyy-MM-dd
	     * HH:mm:ss form.
	     */
	    private void setDB(String state, String orderid, int code, String reason) 
	    {
			final SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			final Calendar calendar = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
	        
			dateformat.setCalendar(calendar);
			String purchasedate = dateformat.format(calendar.getTime()); 
		
			BillingDatabase database = new BillingDatabase(billingViewActivity.getApplicationContext());
			
			database.updatePurchase( 
					DefaultBilling.makeHash(String.valueOf(System.currentTimeMillis())),
					billingViewData.getString("pid"),
					billingViewData.getString("quantity"),
					billingViewData.getString("uid"),
					billingViewData.getString("addtionalInfo"),
					state,
					orderid,
					String.valueOf(code),
					reason,
					purchasedate,
					null);
			database.close();
	    }
	    
	    /**
	     * Every path runs processPurchasedData: pressing OK, cancelling, or at once when useDialog
	     * is false. A null or empty message is shown as "Undefined error".
	     */
	    private void showDialog(String dialogMsg)
	    {
	    	if( useDialog )
	    	{
	    		AlertDialog.Builder dialog = new AlertDialog.Builder(billingViewActivity);
	    		dialog.setMessage((dialogMsg==null || "".equals(dialogMsg)) ? "Undefined error" : dialogMsg);
	    		dialog.setInverseBackgroundForced(true);
	    		dialog.setCancelable(true);
	    			dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialogInterface, int flag) {
	    					dialogInterface.dismiss();
	    					processPurchasedData();
	    				}
	    			});
	    			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    				public void onCancel(DialogInterface dialogInterface) {
	    					dialogInterface.dismiss();
	    					processPurchasedData();
	    				}
	    			});
	    				
	    		AlertDialog dlg = dialog.create();
	    		dlg.show();
	    	}
	    	else
	    		processPurchasedData();
	    }
	 
	    /**
	     * Reports code 101 only while not initialized, with the reason for bindMsg. Once
	     * initialized it reports nothing.
	     */
	    public void authorizeLicense()
	    {
	    	if (!isInitialized)
	    	{
	    		LogI("Market bind error - No initialized");
	    		resultPostLicense(101,Purchase.getReason(bindMsg));
	    	}
	    }
	    
	    public String getSDKVersion() {
	        return SDKVersion;
	    }
	    
	    /**
	     * Sets the app info, sets both SDK timeouts to 10000 ms and starts init with this listener
	     * on the UI thread. Until onInitFinish reports 100, requestPurchaseItem takes its
	     * not-initialized branch.
	     */
	    public void initializeView(String _appid, final String appkey)
	    {
	    	appid = _appid;
	    	
	    	billingViewActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
			    	purchase = Purchase.getInstance();
			    	purchase.setAppInfo(appid, appkey);
			    	
			    	int iMsTime = 10000;
                	purchase.setTimeout(iMsTime, iMsTime);
			    	
			    	purchase.init(billingViewActivity, MMBillingView.this);
				}
			});
	    }
	    
	    /**
	     * When not initialized, an onError row is written with the stored init code, or with -1 if
	     * init never answered, before showing the dialog. Otherwise the order is placed on the UI
	     * thread.
	     */
	    public void requestPurchaseItem(Bundle bd) {
	    	billingViewData = bd;
	    	if (!isInitialized){
	    		LogI("Market bind error - No initialized");
	    		if(bindMsg != -1){
	    			setDB("onError", null, bindMsg, Purchase.getReason(bindMsg));
	    			showDialog(Purchase.getReason(bindMsg));
	    		}
	    		else
	    		{
	    			setDB("onError", null, -1, "No initialized.");
	    			showDialog("No initialized.");
	    		}
	    	}
	    	else
	    	{
		    	final int quantity = billingViewData.getInt("intQuantity", 0);
		    	
		    	billingViewActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Quantities of 0 or 1 use the overload without a quantity.
						if (quantity<=1)
				    		purchase.order(billingViewActivity, billingViewData.getString("pid"), MMBillingView.this);
				    	else
				    		purchase.order(billingViewActivity, billingViewData.getString("pid"), quantity, MMBillingView.this);
					}
				});
	    	}
	    }

	    /**
	     * Code 102 is stored as onResultPurchase, 104 as onRestore and anything else as onError.
	     * orderId stays "" when no map arrives, but becomes null if the map has no "OrderId".
	     */
	    public void onBillingFinish(int code, HashMap arg1) 
	    {
	    	LogI("MMBillingView - onBillingFinish : " + code + ", " + Purchase.getReason(code));
	    	
	    	String orderId = "";
	    	
	    	if(arg1 != null)
	    		orderId = (String) arg1.get("OrderId");
	    	
	    	LogI("MMBillingView - orderId : " + orderId);
	    	
	        if (102 == code) 
	        {
	            setDB("onResultPurchase", orderId, code, Purchase.getReason(code));
	            showDialog(Purchase.getDescription(code));
	        } 
	        else if (104 == code)
	        {
	            setDB("onRestore", orderId, code, Purchase.getReason(code));
	            showDialog(Purchase.getDescription(code));
	        }
	        else
	        {
	        	setDB("onError", orderId, code, Purchase.getReason(code));
	        	showDialog(Purchase.getDescription(code));
	        }
	    }
	    
	    public void onAfterApply() {
	    	LogI("MMBillingView - onAfterApply"); 
	    }
	    
	    public void onAfterDownload() {
	    	LogI("MMBillingView - onAfterDownload");
	    }
	    
	    public void onBeforeApply() {
	    	LogI("MMBillingView - onBeforeApply"); 
	    }
	    
	    public void onBeforeDownload() {
	    	LogI("MMBillingView - onBeforeDownload");
	    }
	    
	    /**
	     * Only 100 marks the view initialized; a later call with any other code clears the flag
	     * again.
	     */
	    public void onInitFinish(int arg0) {
	    	LogI("MMBillingView - onInitFinish : " + arg0 + ", "+ Purchase.getReason(arg0)); 
	    	bindMsg = arg0;
	    	if(arg0 == 100)
	    		isInitialized = true;
	    	else
	    		isInitialized = false;
	    }

	    /**
	     * Code 101 stores no row, so the following processPurchasedData may find nothing;
	     * "LeftDay" is only logged. All other codes are stored as onError.
	     */
	    public void onQueryFinish(int code, HashMap arg1) 
	    {
	    	LogI("MMBillingView - onQueryFinish : " + code + ", " + Purchase.getReason(code));
	    	
	    	String orderId = "";
	    	
	    	if(arg1 != null)
	    		orderId = (String) arg1.get("OrderId");
	    	
	    	LogI("MMBillingView - orderId : " + orderId);
	    	
	    	if(101 == code)
	    	{
	    		String leftDay = "";
	    		
	    		if(arg1 != null)
	    			leftDay = (String) arg1.get("LeftDay");
	    		if(leftDay != null && leftDay.trim().length() != 0)
	    			LogI("MMBillingView - leftDay : " + leftDay);
	    		showDialog(Purchase.getDescription(code));
	    	}
	    	else 
	    	{
	    		setDB("onError", orderId, code, Purchase.getReason(code));
	    		showDialog(Purchase.getDescription(code));
	    	}
	        
	    }
	    
	    public void onUnsubscribeFinish(int arg0) {
	    	LogI("MMBillingView - onUnsubscribeFinish : " + arg0);
	    }
	}
}
