/*
 * Runs in-app purchases for the OZstore market on top of DefaultBilling. A purchase is launched by
 * starting OZstoreBillingView with an Intent prepared in iapInitialize. Its outcome is later read
 * back from the first BillingDatabase purchase row. On a background thread, processPurchasedData
 * uses that row's callback-name column to choose how to report the result through resultPostInApp,
 * optionally after verifying it with a server. Failed or finished purchases become JSON log rows
 * in the same database, which sendLog uploads on its own thread. Store start and buying, plus
 * resume when isCBSuccess is set, check for a stored purchase row first, so an interrupted
 * purchase is settled before a new one starts; the spinner dialog and worker threads are static
 * and shared by all instances.
 */
package com.daldavel.module.inapp.ozstore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import com.daldavel.module.inapp.DefaultBilling;
import com.daldavel.module.inapp.InAppCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Call order the code relies on: iapInitialize must run before iapBuyItem, because the launch
 * reuses billingViewIntent, which is null before initialization and after iapUninitialize.
 */
public class OZstoreBilling extends DefaultBilling {
	// ============================================================
	// Version
	// ============================================================	
	public static final String Ver					= "2.10.0";
	
	// ============================================================
	// Variable 
	// ============================================================
	private static ProgressDialog progressDialog	= null;
	/**
	 * Static, so at most one purchase-processing thread runs across all instances;
	 * processPurchasedData does nothing while this thread is still alive.
	 */
	private static Thread sendThread				= null;
	/**
	 * Static guard for the log-upload thread; sendLog does nothing while a previous upload is
	 * still alive.
	 */
	private static Thread logThread					= null;
	/**
	 * Read and cleared by resume; when true, resume processes any stored purchase row. It is
	 * protected, so other code in this package or subclasses can raise it.
	 */
	protected static boolean isCBSuccess			= false;
	
	/**
	 * Sent as the "state" extra so the billing view knows it was opened for a purchase.
	 */
	private static final int BUY_ITEM				= 0;
	
	/**
	 * Shared across instances and reused for every purchase, so each call to iapBuyItem overwrites
	 * the extras left by the previous one.
	 */
	private static Intent billingViewIntent;

	public OZstoreBilling(Activity activity) {
		super(activity);
		// This value is later sent to the server as "libver" by strPostDataBuilder.
		VERSION = Ver;
	}
	
	// ============================================================
	// Util Function 
	// ============================================================
	//Dismiss Progress Dialog
	private void ProgressDialogDismiss()
	{
		// The lock only serializes posting the request; the dismissal itself runs later on the UI
		// thread. Any exception there is caught and printed, for example when no dialog has been
		// created yet.
		synchronized(this)
		{
			LogI("Dismiss Dialog");
			
			activity.runOnUiThread(new Runnable() {
				public void run() {				
					try{progressDialog.dismiss();}catch(Exception e){e.printStackTrace();}
				}
			});
		}
	}
	
	//Show Progress Dialog
	private void ProgressDialogShow()
	{
		synchronized(this)
		{
			LogI("Show Dialog");
			
			// Dialog creation must happen on the UI thread, so both creation and show are posted
			// there even when called from the worker thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try{
						// A fresh dialog is built on every show and replaces the shared reference,
						// so a later dismiss acts on the most recent one.
						progressDialog = onCreateProgressDialog();
						progressDialog.show();
					}catch(Exception e){e.printStackTrace();}
				}
			});
		}
	}
	
    /**
     * Create Progress Dialog
     * @return ProgressDialog
     */
    private ProgressDialog onCreateProgressDialog() {
		ProgressDialog dialog = new ProgressDialog(activity);
		
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage("결제 정보를 확인하고 있습니다...");
		// Cancelable, so the user can close the spinner with back; nothing here stops the worker
		// thread when that happens.
		dialog.setCancelable(true);
		return dialog;
    }
	
    /**
     * Make error msg
     * @param resultCode
     * @param errorCode
     * @return ErrorMessage
     */
    private String makeErrorMsg(String resultCode, String errorCode)
    {
    	//	실패(current)
    	//		resultCode errorCode
    	//		1			1			미등록된 서버IP
    	//		1			2			LG U+가 아닌회원
    	//		1			3			단말정지 상태
    	//		1			4			선불가입자
    	//		1			5			상품 판매 종료
    	//		1			6			월간 이용한도
    	//		1			7			상품당 이용한도
    	//		1			8			요금제에 따른 이용한도 초과
    	//		1			9			상품 존재 하지 않음
    	//		1			10			상품 잔여개수 0개
    	//		1			11			시스템 점검 중
    	//		1			12			테스트폰 구매 불가능
    	//		1			15			이미 구매한 상품
    	//		1			16			판매자 싸이트 접속 실패
    	//		1			17			만료일이 경과
    	//		1			18			정식판 상품 사용 불가 단말
    	//		1			20			잘못된 메시지
    	//		1			23			상태값이 미설정
    	//		1			24			소모성 상품이 아님
    	//		1			26			차단대상
    	//		1			27			구매 불가능 상품
    	//		1			28			개발자 아이디 불일치
    	//		1			29			접속 아이피
    	//		1			30			잘못된 메소드
    	//		1			31			일시정지 고객
    	//		1			32			ukey값이 잘못됨
    	//		1			33			만료된 Ukey 사용
    	//		1			34			법인폰 구매 제한
    	
    	int nResultCode	= -1;
    	int nErrorCode	= -1;
    	
    	try
    	{
    		// A null or non-numeric code makes parseInt throw; the catch leaves the value at -1,
    		// which falls through to the generic failure message.
    		nResultCode = Integer.parseInt(resultCode);
    		nErrorCode	= Integer.parseInt(errorCode);
    	}
    	catch(Exception e){e.printStackTrace();}
    	
    	// Only result code 1 carries a specific reason. For example, ("1","15") returns the
    	// already-purchased text, while ("2","15") or an unlisted error code such as 13 returns
    	// the generic failure text.
    	if( nResultCode == 1 )
    	{
    		switch(nErrorCode)
    		{
    		case 1:
    			return "미 등록된 서버 IP입니다.";
    			
    		case 2:
    			return "고객님은 LGU+ 회원이 아닙니다. 사용이 불가합니다";
    			
    		case 3:
    			return "고객님은 단말정지 상태입니다.";
    			
    		case 4:
    			return "고객님은 선불가입자 입니다.";
    			
    		case 5:
    			return "해당 상품은 판매가 종료되었습니다";
    			
    		case 6:
    			return "월간 이용 한도금액이 초과되었습니다. 다음달에 이용해 주세요.";
    			
    		case 7:
    			return "상품당 이용 한도금액이 초과되었습니다. 다음달에 이용해 주세요.";
    			
    		case 8:
    			return "요금제에 따른 이용 한도가 초과되었습니다. 자세한 문의는 고객센터로 문의 주시기 바랍니다.";
    			
    		case 9:
    			return "상품이 존재하지 않습니다.";
    			
    		case 10:
    			return "상품의 잔여개수가 0개 입니다.";
    			
    		case 11:
    			return "시스템 점검 중입니다.";
    			
    		case 12:
    			return "테스트폰이 아닌데 검증 상품 구매가능 여부를 요청 할 경우";
    			
    		case 15:
    			return "이미 구매한 상품입니다.";
    			
    		case 16:
    			return "판매자 싸이트 접속 실패입니다. 판매자에게 문의하세요. 판매자 연락처는 상품 상세정보를 확인하세요.";
    			
    		case 17:
    			return "만료일이 경과하였습니다.";
    			
    		case 18:
    			return "해당 단말에서는 정식판 상품을 사용할 수 없습니다.";
    			
    		case 20:
    			return "잘못된 메시지 형식입니다.";
    			
    		case 23:
    			return "테스트 상품의 상태값이 미설정되어 있습니다.";
    			
    		case 24:
    			return "요청하신 상품은 소멸성 아이템 상품이 아닙니다.";
    			
    		case 26:
    			return "해당 국번은 차단대상입니다.";
    			
    		case 27:
    			return "해당 상품은 구매가 불가능합니다.";
    			
    		case 28:
    			return "상품 개발자 아이디가 일치하지 않습니다.";
    			
    		case 29:
    			return "접속아이피는 해당 어플을 사용할 권한이 없습니다.";
    			
    		case 30:
    			return "해당 URI에서 지원하지 않는 HTTP 메소드 입니다.";
    			
    		case 31:
    			return "고객님의 안전한 구매를 위해 일시적으로 결제가 차단되었습니다. 궁금하신 사항은 고객센터(114)에 문의하세요.";
    			
    		case 32:
    			return "해당 ukey는 존재하지 않습니다.";
    			
    		case 33:
    			return "Ukey 유효 시간이 경과 되었습니다.";
    			
    		case 34:
    			return "법인폰은 사용하실 수 없습니다.";
    			
    		default:
    			return "구매요청에 실패 하였습니다.";
    		}
    	}
    	else
    		return "구매요청에 실패 하였습니다.";
    }
    
    /**
     * Make Success StateValue
     * @param szPurchaseData
     * @return String[]
     */
    private String[] makeSuccessStateValue(String[] szPurchaseData)
    {
		// Builds a 41-slot array in which only slots 0, 1, 8, 37 and 38 are set and the rest stay
		// null. For a row whose dateLocal is d, ukey k and txid t, the result is
		// ["4","OZstore",…,d at 8,…,k at 37,t at 38,…].
		String[] statevalue = new String[41];
		//"SELECT idx 0, pid 1, quantity 2, uid 3, addtionalInfo 4, callbackFuncname 5, errCatalog 6, errCode 7, dateLocal 8, jsonsend 9, statevalue 10, ukey 11 txid 12 FROM BillingTable" };					
		statevalue[0] = String.valueOf(4);
		statevalue[1] = "OZstore";
		statevalue[8] = szPurchaseData[8];
		statevalue[37] = szPurchaseData[11]; //ukey
		statevalue[38] = szPurchaseData[12]; //txid
		
		return statevalue;
    }
   
    
	/**
	 * Process purchase data
	 */
	private void processPurchasedData()
	{
		LogI("processPurchasedData");
		
		// If a previous processing thread is still running, this call is dropped rather than
		// queued, so a second trigger during verification has no effect.
		if( sendThread == null || sendThread.isAlive() == false )
		{
			//Initialize Thread
			sendThread = new Thread( new Runnable() {
				
				// Thread Run
				@Override
				public void run() {
					//Update to Database
					BillingDatabase bdb = new BillingDatabase(activity.getApplicationContext());
					//"SELECT idx 0, pid 1, quantity 2, uid 3, addtionalInfo 4, callbackFuncname 5, errCatalog 6, errCode 7, dateLocal 8, jsonsend 9, statevalue 10, ukey 11 txid 12 FROM BillingTable" };
					
					try
					{
						//Show ProgressDialog
						ProgressDialogShow();
						
						String[][] szPurchaseData;
						String receiveData;
						
						// Only the first row, szPurchaseData[0], is acted on below; the loop that
						// follows just logs every column of every row.
						szPurchaseData = bdb.getPurchaseData(); //결제 중간에 무엇인가를 꼬였을 경우 시도해 볼 Data
						
						// Execute - if purchase data exist
						if( szPurchaseData != null && szPurchaseData.length > 0 )
						{
							LogI("processPurchasedData - autoVerify : " + autoVerify);
							for(int i=0; i<szPurchaseData.length; i++)
							{
								LogI("purchasedData["+i+"][0] : " + szPurchaseData[i][0]);
								LogI("purchasedData["+i+"][1] : " + szPurchaseData[i][1]);
								LogI("purchasedData["+i+"][2] : " + szPurchaseData[i][2]);
								LogI("purchasedData["+i+"][3] : " + szPurchaseData[i][3]);
								LogI("purchasedData["+i+"][4] : " + szPurchaseData[i][4]);
								LogI("purchasedData["+i+"][5] : " + szPurchaseData[i][5]);
								LogI("purchasedData["+i+"][6] : " + szPurchaseData[i][6]);
								LogI("purchasedData["+i+"][7] : " + szPurchaseData[i][7]);
								LogI("purchasedData["+i+"][8] : " + szPurchaseData[i][8]);
								LogI("purchasedData["+i+"][9] : " + szPurchaseData[i][9]);
								LogI("purchasedData["+i+"][10] : " + szPurchaseData[i][10]);
								LogI("purchasedData["+i+"][11] : " + szPurchaseData[i][11]);
								LogI("purchasedData["+i+"][12] : " + szPurchaseData[i][12]);
							}
							
							// The callback-name column (index 5) decides the branch:
							// onResultPurchase, onRestore, onError, onPurchaseCancel, or anything
							// else, which is treated as a failure.
							if( "onResultPurchase".compareTo(szPurchaseData[0][5]) == 0 ) //Bill Succeed
							{
								LogI("onResultPurchase");
								
								if( autoVerify == true )
								{
									int result = -1;
									
									// A null jsonsend column means no server reply has been stored
									// yet. The reply is written back into that column right after
									// sending, so a later run reuses it instead of verifying
									// again.
									if( szPurchaseData[0][9] == null ) //jsonsend
									{
										//Sending to Server
										receiveData = sendToServer(strPostDataBuilder(1, szPurchaseData[0]), isUseTestServer ? Utility.getString(4) : Utility.getString(3));
										
										//Write receive Data
										//"SELECT idx 0, pid 1, quantity 2, uid 3, addtionalInfo 4, callbackFuncname 5, errCatalog 6, errCode 7, dateLocal 8, jsonsend 9, statevalue 10, ukey 11, txid 12 FROM BillingTable" };					
										bdb.updatePurchase( szPurchaseData[0][0], szPurchaseData[0][1], szPurchaseData[0][2], szPurchaseData[0][3], szPurchaseData[0][4], szPurchaseData[0][5], szPurchaseData[0][6], szPurchaseData[0][7], szPurchaseData[0][8], receiveData, szPurchaseData[0][10], szPurchaseData[0][11], szPurchaseData[0][12] );																					
										
									}
									else
										receiveData = szPurchaseData[0][9]; 	//jsonsend
									
									// A missing reply becomes an empty string, which JSONObject
									// cannot parse, so it goes down the parse-failure path below.
									if(receiveData == null) receiveData = "";
									
									try
									{
										JSONObject jsonReceiveData = new JSONObject(receiveData);
										
										// A missing or non-integer "result" key also throws
										// JSONException and ends up in the same catch as malformed
										// text.
										result = jsonReceiveData.getInt("result");
										
										LogI("ErrorMsg : " + jsonReceiveData.optString("errormsg"));																				
									}
									catch(JSONException je)
									{
										//If Parse Failed, Create new data
										je.printStackTrace();
										
										// Clears jsonsend to null so the next run sends the
										// verification request again, and keeps the row.
										bdb.updatePurchase( szPurchaseData[0][0], szPurchaseData[0][1], szPurchaseData[0][2], szPurchaseData[0][3], szPurchaseData[0][4], szPurchaseData[0][5], szPurchaseData[0][6], szPurchaseData[0][7], szPurchaseData[0][8], null, szPurchaseData[0][10], szPurchaseData[0][11], szPurchaseData[0][12] );																					
									    bdb.close();
									    
										LogI("JSONObject Parse Failed : " + receiveData);
										
										//Dismiss Progress Dialog
										ProgressDialogDismiss();
										
										// Add Result to Queue
										final InAppCallback.ErrorStateValue ese = new InAppCallback.ErrorStateValue("c2s", "8", "Wrong receive data. Please try again.");
										// Reports the failure with code 3, using columns pid,
										// quantity, uid and statevalue; a non-numeric quantity
										// would make Integer.valueOf throw out of run, and the
										// finally still closes and dismisses.
										resultPostInApp(3, szPurchaseData[0][1], Integer.valueOf(szPurchaseData[0][2]), szPurchaseData[0][3], szPurchaseData[0][10], ese);
										
										return;																						
									}
									
									switch(result)
									{
										// On success the row is left in the database; iapBuyFinish
										// is what writes a log entry for the first stored row and
										// deletes it.
										case 0: //Succeed

										    bdb.close();
										    
										    //Dismiss Progress Dialog
											ProgressDialogDismiss();
											
											// Add Result to Queue
											resultPostInApp(2, szPurchaseData[0][1], Integer.valueOf(szPurchaseData[0][2]), szPurchaseData[0][3], szPurchaseData[0][10], makeSuccessStateValue(szPurchaseData[0]));
											
											return;
										
										case 1: //Verification failed
											// Result 1 is final: the row is deleted, so this
											// purchase will not be retried.
											bdb.deletePurchase(szPurchaseData[0][0]);
										    bdb.close();
											
											//Dismiss Progress Dialog
											ProgressDialogDismiss();
											
											// Add Result to Queue
											final InAppCallback.ErrorStateValue ese1 = new InAppCallback.ErrorStateValue("c2s", "1", "검증 실패");
											resultPostInApp(3, szPurchaseData[0][1], Integer.valueOf(szPurchaseData[0][2]), szPurchaseData[0][3], szPurchaseData[0][10], ese1);
										
											return;
										
										// Result 2 clears the stored reply but keeps the row, so
										// the next processing run asks the server again.
										case 2: //Try Again

											//Reset send data.
											bdb.updatePurchase( szPurchaseData[0][0], szPurchaseData[0][1], szPurchaseData[0][2], szPurchaseData[0][3], szPurchaseData[0][4], szPurchaseData[0][5], szPurchaseData[0][6], szPurchaseData[0][7], szPurchaseData[0][8], null, szPurchaseData[0][10], szPurchaseData[0][11], szPurchaseData[0][12] );																					
										    bdb.close();
										    
											//Dismiss Progress Dialog
										    ProgressDialogDismiss();
										    
										    // Add Result to Queue
										    final InAppCallback.ErrorStateValue ese2 = new InAppCallback.ErrorStateValue("c2s", "2", "검증 요청이 원활하지 않습니다, 잠시 후 다시 시도해 주세요.");
											resultPostInApp(3, szPurchaseData[0][1], Integer.valueOf(szPurchaseData[0][2]), szPurchaseData[0][3], szPurchaseData[0][10], ese2);
											
											return;
										
										// Any other result, including -1, is handled like result
										// 2: the reply is cleared and the row is kept for another
										// attempt.
										default: //Unknown result
											//Reset send data.
											bdb.updatePurchase( szPurchaseData[0][0], szPurchaseData[0][1], szPurchaseData[0][2], szPurchaseData[0][3], szPurchaseData[0][4], szPurchaseData[0][5], szPurchaseData[0][6], szPurchaseData[0][7], szPurchaseData[0][8], null, szPurchaseData[0][10], szPurchaseData[0][11], szPurchaseData[0][12] );																					
										    bdb.close();
										    
											//Dismiss Progress Dialog
										    ProgressDialogDismiss();
										    
										    // Add Result to Queue
										    final InAppCallback.ErrorStateValue ese3 = new InAppCallback.ErrorStateValue("c2s", "3", "서버 응답이 원활하지 않습니다, 잠시 후 다시 시도해 주세요.");
											resultPostInApp(3, szPurchaseData[0][1], Integer.valueOf(szPurchaseData[0][2]), szPurchaseData[0][3], szPurchaseData[0][10], ese3);	
											
											return;
										
									}
								}
								else
								{
									// Without autoVerify, success is reported straight from the
									// row with no server call, and the row is left for
									// iapBuyFinish.
									bdb.close();
									
									//Dismiss Progress Dialog
									ProgressDialogDismiss();
									
									// Add Result to Queue
									resultPostInApp(2, szPurchaseData[0][1], Integer.valueOf(szPurchaseData[0][2]), szPurchaseData[0][3], szPurchaseData[0][10], makeSuccessStateValue(szPurchaseData[0]));
								}
							}		
							else if( "onRestore".compareTo(szPurchaseData[0][5]) == 0 )
							{
								// A restore is reported with code 5 and the row removed, without
								// any server verification.
								LogI("onRestore");
								
								// Delete purchase data
								bdb.deletePurchase(szPurchaseData[0][0]);
								bdb.close();
								
								//Dismiss Progress Dialog
								ProgressDialogDismiss();
								
								//Add Result to Queue
								resultPostInApp(5, szPurchaseData[0][1], Integer.valueOf(szPurchaseData[0][2]), szPurchaseData[0][3], szPurchaseData[0][10], makeSuccessStateValue(szPurchaseData[0]));
							}	
							else if( "onError".compareTo(szPurchaseData[0][5]) == 0 ) //Bill Failed with Error Code.
							{
								LogI("onError");
								
								// Before the row is deleted, a failure log built with flag 2 is
								// queued in the log table; the message comes from makeErrorMsg
								// using the error catalog and code columns.
								LogI("errorValue : " + szPurchaseData[0][6] + ", errorCode : " + szPurchaseData[0][7]);
								
								////////////////////// 결제 실패 Log ////////////////////// 
								bdb.updateLogData(strPostDataBuilder(2, szPurchaseData[0]));
								bdb.deletePurchase(szPurchaseData[0][0]);
								bdb.close();
								
								//Dismiss Progress Dialog
								ProgressDialogDismiss();
								
								//Add Result to Queue
								final InAppCallback.ErrorStateValue ese = new InAppCallback.ErrorStateValue(szPurchaseData[0][6], szPurchaseData[0][7], makeErrorMsg(szPurchaseData[0][6], szPurchaseData[0][7]));
								resultPostInApp(3, szPurchaseData[0][1], Integer.valueOf(szPurchaseData[0][2]), szPurchaseData[0][3], szPurchaseData[0][10], ese);
							}
							else if( "onPurchaseCancel".compareTo(szPurchaseData[0][5]) == 0 ) //Bill Failed
							{
								// A cancelled purchase is reported with code 4 and a plain text
								// message instead of an ErrorStateValue.
								bdb.deletePurchase(szPurchaseData[0][0]);
								bdb.close();
								
								//Dismiss Progress Dialog
								ProgressDialogDismiss();
								
								//Add Result to Queue
								resultPostInApp(4, szPurchaseData[0][1], Integer.valueOf(szPurchaseData[0][2]), szPurchaseData[0][3], szPurchaseData[0][10], "User Canceled.");
							}
							else //Bill Failed
							{
								// An unrecognized callback name is reported as a generic buy
								// failure with error "7", and the row is deleted.
								bdb.deletePurchase(szPurchaseData[0][0]);
								bdb.close();
								
								//Dismiss Progress Dialog
								ProgressDialogDismiss();
								
								//Add Result to Queue
								final InAppCallback.ErrorStateValue ese = new InAppCallback.ErrorStateValue("c2s", "7", "Buy failed.");
								resultPostInApp(3, szPurchaseData[0][1], Integer.valueOf(szPurchaseData[0][2]), szPurchaseData[0][3], szPurchaseData[0][10], ese);								
							}
						}
						else
						{
							//No purchase data
							LogI("processPurchasedData is nothing");
							
							bdb.close();
							
							//Dismiss Progress Dialog
							ProgressDialogDismiss();
						}
					}
					finally
					{
					   // Runs on every exit, including the early returns above. This means close
					   // and dismiss are repeated after a branch has already done them, and
					   // dismiss exceptions are caught.
					   bdb.close();
					   
						//Dismiss Progress Dialog
						ProgressDialogDismiss();
					}
				}
			});
			
			sendThread.start();
		}
	}
	
	/**
	 * Send stored log data to server
	 */
	private void sendLog()
	{
		LogI("sendLog");
		
		if( logThread == null || logThread.isAlive() == false )
		{
			//Initialize Thread
			logThread = new Thread( new Runnable() {
				
				// Thread Run
				@Override
				public void run() {
					BillingDatabase bdb = new BillingDatabase(activity.getApplicationContext());
					
					try
					{
						String[][] szLogData;
						szLogData = bdb.getLogData();
						
						if( szLogData != null )
						{
							// szLogData is checked only for null; an empty array simply skips both
							// loops.
							for(int i=0; i<szLogData.length; i++) LogI("logData["+i+"][0] : " + szLogData[i][0]);
							
							for(int i=0; i<szLogData.length; i++)
							{
								// Each log row's column 0 is the JSON text built earlier by
								// strPostDataBuilder, and it is sent as-is. The target is chosen
								// from Utility.getString, with a test index and a live index
								// depending on isUseTestServer.
								String receiveData = sendToServer(szLogData[i][0], isUseTestServer ? Utility.getString(6) : Utility.getString(5));
								
								int result = -1;
								
								if( receiveData != null )
								{
									try
									{
										JSONObject jsonReceiveData = new JSONObject(receiveData);
										
										result = jsonReceiveData.getInt("result");
										
										LogI("ErrorMsg : " + jsonReceiveData.optString("errormsg"));
									}
									catch(JSONException je)
									{
										je.printStackTrace();
									}
								}
								else
									LogI("responseStr is null");
								
								// Results 0 and 2 remove the log row. A null reply, unparsable
								// JSON or any other result leaves result at -1 or its value and
								// keeps the row for the next upload.
								switch(result)
								{
									case 0:
										bdb.deleteLogData(szLogData[i][0]);
										break;
									
									case 2:
										bdb.deleteLogData(szLogData[i][0]);
										break;
									
									default:
										break;
								}
							}
						}
					}
					finally
					{
						// The database is closed even if sending or parsing throws a runtime
						// exception.
						bdb.close();
					}
				}
			});
			
			logThread.start();
		}
	}
	
	/**
	 * Build post data
	 * @param flag 1 : verify request, 2 : purchase log
	 * @param ds purchase data row
	 * @return JSON string
	 */
	private String strPostDataBuilder(int flag, String[] ds)
	{
		JSONObject jsonPostData = new JSONObject();
		// The device number and MAC address may be null; they are only added to the JSON when
		// present.
		String mdn = moduleData.getMobileDeviceNumber();
		String mac = moduleData.getMacAddress();
		int state;
		
		// state is 1 only for onResultPurchase rows and 2 for every other callback name; only flag
		// 2 sends it.
		if( "onResultPurchase".compareTo(ds[5]) == 0 )
			state = 1;
		else
			state = 2;
		
		// Any exception while filling the object is printed and swallowed, so the caller may
		// receive a partially filled JSON string.
		try
		{
			jsonPostData.put("market", "oz");
			jsonPostData.put("appid", moduleData.getAppID());
			jsonPostData.put("appversion", moduleData.getAppVersion());
			jsonPostData.put("device", moduleData.getDeviceModel());
			jsonPostData.put("udid", GetUDID());
			jsonPostData.put("osversion", moduleData.getOSVersion());
			jsonPostData.put("country", moduleData.getCountry());
			jsonPostData.put("language", moduleData.getLanguage());
			if( mac != null )
				jsonPostData.put("mac", mac);
			if( mdn != null )
				jsonPostData.put("mdn", mdn);
			jsonPostData.put("androidid", moduleData.getAndroidID());
			jsonPostData.put("uid", ds[3]);
			jsonPostData.put("did", moduleData.getDID());
			jsonPostData.put("libver", VERSION);
			jsonPostData.put("vid", getVID());
			// The "addtionalInfo" key is filled from column 10 of the row, not from column 4.
			jsonPostData.put("addtionalInfo", ds[10]);
			
			// Flag 1 and flag 2 share the same keys, and flag 2 adds state and marketerror. Any
			// other flag returns only the common device and app fields.
			switch(flag)
			{
				case 1:
					jsonPostData.put("apiver", 1);
					jsonPostData.put("aid", appid);
					jsonPostData.put("pid", ds[1]);
					jsonPostData.put("datelocal", ds[8]);
					jsonPostData.put("ukey", ds[11]);
					jsonPostData.put("txid", ds[12]);
					break;
				
				case 2:
					jsonPostData.put("apiver", 1);
					jsonPostData.put("aid", appid);
					jsonPostData.put("pid", ds[1]);
					jsonPostData.put("datelocal", ds[8]);
					jsonPostData.put("state", state);
					jsonPostData.put("ukey", ds[11]);
					jsonPostData.put("txid", ds[12]);
					// For a failed row with errCatalog "1" and errCode "15", marketerror becomes
					// "1-15"; success rows omit the key.
					if( state != 1 )
						jsonPostData.put("marketerror", ds[6] + "-" + ds[7]);
					break;
				
				default:
					break;
			}
		}
		catch(Exception e){e.printStackTrace();}
		
		LogI("jsonObjectPostData : " + jsonPostData.toString());
		
		return jsonPostData.toString();
	}
	
	// ============================================================
	// Api for BillingView 
	// ============================================================
	@Override
	protected void iapRestoreItem(String pid) { LogI("RestoreItem"); }
	@Override
	protected void iapBuyItem(final String pid, final int quantity, final String uid, final String addtionalInfo) 
	{
		LogI("BuyItem");
		
		// The purchase is silently skipped when the network check fails; no callback is posted
		// from here.
		if( checkNetworkState() == false ) return; // no network			
	
		final BillingDatabase bdb = new BillingDatabase(activity.getApplicationContext());
		String[][] szPurchaseData;
		// A leftover purchase row means an earlier purchase never finished, so it is processed,
		// after the user sees the info dialog, instead of starting a new one.
		szPurchaseData = bdb.getPurchaseData();
		bdb.close();
		
		if( szPurchaseData != null && szPurchaseData.length > 0 )
		{
			LogI("Found previous progress.");
			
			showPreviousProgressInfoDialog(activity, new Runnable() {
				@Override
				public void run() { processPurchasedData(); }
			});
		}
		else
		{
			try
			{
				//Show ProgressDialog
				ProgressDialogShow();
				
				// Each runOnUiThread call either runs at once on the UI thread or is queued behind
				// earlier posts. As a result, showing the spinner, launching the view and the
				// dismiss in the finally run in that order.
				activity.runOnUiThread(new Runnable() {
					public void run() {																					
						billingViewIntent.putExtra("state",			BUY_ITEM);
						
						billingViewIntent.putExtra("pid",			pid);
						// Quantity is passed as a string extra, not an int.
						billingViewIntent.putExtra("quantity", 		String.valueOf(quantity) );
						billingViewIntent.putExtra("uid",			uid);
						billingViewIntent.putExtra("addtionalInfo",	addtionalInfo);
						
						billingViewIntent.putExtra("isUseTestServer", isUseTestServer);
						
						// NEW_TASK and CLEAR_TOP let the view start from any context and reuse an
						// existing instance on top of the stack.
						billingViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
						activity.startActivity(billingViewIntent);	
					}
				});
			}
			finally
			{
				//Dismiss Progress Dialog
				ProgressDialogDismiss();
			}
		}
	}
	
	// ============================================================
	// InApp Api
	// ============================================================
	@Override 
	protected int iapInitialize(String[] szCatalogID, String appid, boolean autoVerify, int callBackRef) { 
		LogI("initialize");
	
		//Init member variables
		this.appid       = appid;
		this.autoVerify  = autoVerify;
		this.CallBackRef = callBackRef;
		
		// Billing Intent Init
		billingViewIntent = new Intent(activity, OZstoreBillingView.class);
		// appid is placed on the shared intent once here and stays on it for every later purchase
		// launch.
		billingViewIntent.putExtra("appid", this.appid);	
		
		// Always reports 1; nothing in this method can fail, and szCatalogID is not used.
		return 1;
	}
	
	@Override
	protected void iapUninitialize() 
	{ 
		LogI("uninitialize");
		
		//Init member variables
		CallBackRef = 0;
		appid = "";		
		// After this, iapBuyItem would fail on the UI thread until iapInitialize runs again.
		billingViewIntent = null;
	}
	
	@Override
	protected void iapStoreStart() 
	{ 
        LogI("StoreStart");
		
		//Check Data
		BillingDatabase bdb = new BillingDatabase(activity.getApplicationContext());
		String[][] szPurchaseData;
		String[][] szLogData;
		szPurchaseData = bdb.getPurchaseData();
		szLogData = bdb.getLogData();
		bdb.close();
		
		// A pending purchase takes priority: stored logs are uploaded only when no purchase row is
		// waiting.
		if( szPurchaseData != null && szPurchaseData.length > 0 )
		{
			LogI("StoreStart - Found previous progress.");
			
			showPreviousProgressInfoDialog(activity, new Runnable() {
				@Override
				public void run() { processPurchasedData(); }
			});
		}
		else
		{
			//Get Log data and send to server
			if( szLogData != null && szLogData.length > 0 )
				sendLog();
		}
	}
	
	
	@Override
	protected void iapBuyFinish() 
	{ 
		LogI("BuyFinish, Send Log");

		BillingDatabase bdb = new BillingDatabase(activity.getApplicationContext());
		String[][] szPurchaseData;
		
		try
		{
			szPurchaseData = bdb.getPurchaseData();
			// The first stored purchase is turned into a log entry and deleted here, whatever its
			// outcome was, and the log upload then starts on its own thread.
			if( szPurchaseData != null && szPurchaseData.length > 0 )
			{
				////////////////////// 결제 실패 Log ////////////////////// 
				bdb.updateLogData(strPostDataBuilder(2, szPurchaseData[0]));
				
				bdb.deletePurchase(szPurchaseData[0][0]);
				// Closed early so the database is released before sendLog opens its own instance;
				// the finally closes it again.
				bdb.close();
				
				//send Log
				sendLog();
			}
		}
		finally
		{
		    bdb.close();
		}
	}
	
	@Override
	protected void iapStoreEnd() 
	{
		LogI("StoreEnd");
        
        //Check Data
		BillingDatabase bdb2 = new BillingDatabase(activity.getApplicationContext());
		String[][] szLogData;
		// Any logs still pending when the store ends are uploaded, regardless of purchase rows.
		szLogData = bdb2.getLogData();
		bdb2.close();
		
		//Get Log data and send to server
		if( szLogData != null && szLogData.length > 0 )
			sendLog();
	}
	
	// ============================================================
	// Life Cycle 
	// ============================================================
	@Override
	protected void resume() 
	{
		LogI("resume");
		
		//If flagged, process the stored purchase data.
		if( isCBSuccess == true )
		{
			final BillingDatabase bdb = new BillingDatabase(activity.getApplicationContext());
			String[][] szPurchaseData;
			szPurchaseData = bdb.getPurchaseData();
			bdb.close();
			
			// Processing only starts when a row exists, so an empty table does not spin up the
			// worker thread or the dialog.
			if( szPurchaseData != null && szPurchaseData.length > 0 )
				processPurchasedData();
			
			isCBSuccess = false;
		}
	}
		
	@Override
	protected void pause() { LogI("pause"); }
}
