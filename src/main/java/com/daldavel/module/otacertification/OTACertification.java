/*
 * Runs a login gate over a host Activity. start() shows a toast and a small "OTA" label, starts a
 * background thread that checks m_bLoginStart every 100 ms, opens the full-screen OTAView, and
 * tries an automatic login from stored credentials. login() stores the ID and password and raises
 * the flag. The thread then POSTs them as JSON, reads "errno" and "error" from the reply, saves
 * the credentials on success and calls onResult. onResult builds a non-cancelable dialog on the UI
 * thread. Its OK button closes the view, releases, or finishes the Activity. The singleton's
 * fields are shared between threads, so start() must run before any other method.
 */
package com.daldavel.module.otacertification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class OTACertification implements OTACertificationBase, Constants, OTACertificationError {
	
	/**
	 * Endpoint that loginRequestNetwork POSTs the credentials to.
	 */
	private static final String SERVER = "https://ota.vendor.example/api/check";
	
	/**
	 * Holder idiom: the instance is created on the first getInstance call, and JVM class
	 * initialisation makes that creation thread-safe.
	 */
	private static final class SingletonHolder {
	    static final OTACertification instance = new OTACertification();
	}

	public static OTACertification getInstance() {
		return SingletonHolder.instance;
	}
	
	/**
	 * Private, so OTAView and the host reach the same object only through getInstance.
	 */
	private OTACertification() {}
	
	private AlertDialog.Builder mDialogBuilder = null;
	private Activity mActivity = null;
	private AlertDialog mAlertDialog = null;
	
	private OTALogger logger = null;
	private TextView mTextView = null;
	private WindowManager.LayoutParams mParams = null;
	private OTAView mOTAView = null;
	
	/**
	 * Volatile because login writes it on the UI thread while the polling thread reads and clears
	 * it; without it the loop might never see true.
	 */
	private volatile boolean m_bLoginStart = false;
	/**
	 * Read by the polling thread in loginRequestNetwork and by getDialogMessage; null until
	 * ota_load or login sets them.
	 */
	String mStrID = null, mStrPW = null;
	
	/**
	 * SharedPreferences file name shared by ota_load, ota_save and ota_delete.
	 */
	private String mStrOTAName = "ota_name";
	
	public void start(Activity activity) {
		mActivity = activity;
		logger = new OTALogger();
		logger.d(TAG, "OTA_Version : " + Version);
		// Each start() call spawns another polling thread, which runs until it is interrupted.
		loginProcessThread();
		
		DisplayMetrics outMetrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		
		// Set OTA guide
		String phrase1 = "OTA 인증모듈이 포함되어 있습니다.";
		
		Toast mToast = Toast.makeText(mActivity,phrase1, Toast.LENGTH_LONG);
		mToast.setGravity(Gravity.BOTTOM, 0, 20);
		mToast.show();
		
		// Display OTA Request
		mTextView = new TextView(mActivity);
		mTextView.setText("OTA");
		mTextView.setTextColor(Color.parseColor("#888888"));
		mTextView.setWidth(50);
		mTextView.setHeight(30);
		mTextView.setGravity(Gravity.RIGHT);
		
		mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		mParams.x = 0;
	    mParams.y = 0;
		mParams.alpha = 1.0f;
		mActivity.addContentView(mTextView, mParams);
		// Called after addContentView so the label is drawn above the host's existing content.
		execute();
		
		// One builder is reused for every result; returning true from onKey consumes all keys, so
		// with setCancelable(false) the dialog closes only through its OK button.
		mDialogBuilder = new AlertDialog.Builder(mActivity)
		.setCancelable(false)
		.setOnKeyListener(new DialogInterface.OnKeyListener() {
		     public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		         return true;
		     }
		 });
		
		// show() must come before ota_load, because autoLoginProcess writes into EditTexts that
		// exist only after the dialog's onCreate has run.
		mOTAView = new OTAView(mActivity);
		mOTAView.show();
		ota_load();
	}

	@Override
	public void release() {
		if(mAlertDialog != null) {			
			// Dismissal is posted to the UI thread so release can be called from any thread.
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					mAlertDialog.dismiss();
				}
			});
		}

		onRelease();		
	}

	public String getName() {
		return TAG;
	}

	public String getVersion() {		
		return Version;
	}	

	public String[] getPermission() {
		return PERMISSION;
	}

	@Override
	public void execute() {
		// Bring to front
		mTextView.bringToFront();
		mTextView.invalidate();
	}

	@Override
	public void onResult(final boolean isVerified, final int errorCode, final String resultData) {
		// onResult is called from the polling thread, so all dialog work is posted to the UI
		// thread.
		mActivity.runOnUiThread(new Runnable() {
			public void run() { // message handling
				mDialogBuilder.setTitle(getDialogTitle(errorCode));
				
				if(true == isVerified)
				{				
					// 성공/실패 메세지 출력
					mDialogBuilder.setMessage(getDialogMessage(errorCode)).setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int which) {
									logger.d(TAG, "case : vertified");
									otaEndProcess();
								}
							});
				}
				else
				{
					// A server message takes priority over the local text; resultData is non-null
					// only when the server sent an "error" field with a non-zero errno.
					if(resultData != null ) {
						mDialogBuilder.setMessage(resultData).setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										logger.d(TAG, "case : have msg");
										release();
									}
								});
					}
					else {
						mDialogBuilder.setMessage(getDialogMessage(errorCode)).setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										logger.d(TAG, "case : no msg");
										// Without a server message, OK sends the task to the back
										// and finishes the host Activity.
										mActivity.moveTaskToBack(true);
										mActivity.finish();
										
									}
								});
					}
				}
				setDialog(mDialogBuilder);				
				// Because the builder is reused, each result replaces the previous title, message
				// and positive button before create().
				mAlertDialog = mDialogBuilder.create();
				mAlertDialog.show();
			}			
		});
	}

	@Override
	public String getDialogTitle(int errorCode) {
		String result = null;
		// Example: code 0 gives the success title, and code 2 gives the failure title ending in ":
		// 2".
		if(OTA_E_SUCCESS == errorCode) {
			result = "OTA 인증모듈 성공";
		}
		else {
			result = "OTA 인증모듈 실패 : " + errorCode;
		}
		
		return result;
	}

	@Override
	public String getDialogMessage(int errorCode) {
		String result = null;
		
		// For code 0 the text includes mStrID, so "user1" yields "user1님의…". Code 4 has no
		// constant and falls to the default message.
		switch(errorCode)
		{
		case OTA_E_SUCCESS:
			result = mStrID + "님의 인증이 성공하였습니다.";
			break;
		case OTA_E_USER_ID_INCORRECT:
			result = "유저 ID 정보를 잘못 입력 하였습니다.";
			break;
		case OTA_E_USER_PW_INCORRECT:
			result = "유저 패스워드 정보를 잘못 입력 하였습니다.";
			break;
		case OTA_E_NETWORK_FAIL:
			result = "서버 접속을 실패하였습니다.";
			break;
		case OTA_E_PARSE_DATA_FAIL:
			result = "패킷 파싱에 실패하였습니다.";
			break;
		case OTA_E_INVALIDDATA:
			result = "서버에서 전송된 패킷이 유효한 값이 아닙니다.";
			break;
		default:
			result = "기타 오류입니다.";
			break;
		}
		
		return result;
	}

	@Override
	public void onRelease() {
	}

	@Override
	public void setDialog(AlertDialog.Builder builder) {
		mDialogBuilder = builder;
	}	

	// Add default authenticate process
	public class ReceivedDataLdap {
		String resultCode;
		String message;

		/**
		 * Parses {"errno":"1","error":"..."} into 1. A missing key throws JSONException and
		 * returns OTA_E_PARSE_DATA_FAIL. A non-numeric errno throws NumberFormatException, which
		 * the caller catches.
		 */
		public int getData(String responseData) {
			int nError_code = OTA_E_PARSE_DATA_FAIL;
			try {
				JSONObject obj = new JSONObject(responseData);
				resultCode = obj.getString("errno");
				message = obj.getString("error");

				nError_code = Integer.parseInt(resultCode);
			} catch (JSONException e) {
				// parse error
				nError_code = OTA_E_PARSE_DATA_FAIL;
			}

			return nError_code;
		}
	}

	public void loginProcessThread() { // Polls for login requests and handles the server response
		logger.d(TAG, "loginProcessThread called");
		Thread th = new Thread() {
			public void run() {
				while (true) {
					// The flag is cleared only after the response is handled, so each raise sends
					// exactly one request.
					if (m_bLoginStart == true) {
						Object responseStr = loginRequestNetwork();
						int errorCode;

						if (responseStr == null) {
							// A null response, whether from a non-200 status or an exception
							// before the body was read, is reported as OTA_E_INVALIDDATA.
							onResult(false, OTA_E_INVALIDDATA, null);
						} else {		
							ReceivedDataLdap result = new ReceivedDataLdap();
							String str = (String) responseStr;
							
							try {
								errorCode = result.getData(str);
							} catch (Exception e) {
								// Catches the NumberFormatException that getData lets through from
								// parseInt.
								errorCode = OTA_E_PARSE_DATA_FAIL;
							}
							
							// resultCode and message stay null if parsing failed before they were
							// assigned.
							logger.d(TAG, "Receive data : " + result.resultCode + ", " + result.message);
							
							if (errorCode == OTA_E_SUCCESS) {
								// Save the ID/Password
								ota_save();
								onResult(true, errorCode, null);
							} else {
								if(result.message != null) {
									onResult(false, errorCode, result.message);
								}
								else {
									onResult(false, errorCode, null);
								}
							}
						}
						m_bLoginStart = false;
					} else {
						try {
							// A 100 ms pause between checks keeps the loop from spinning; an
							// interrupt ends the thread.
							Thread.sleep(100);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}
		};
		th.start();
	}

	public void otaEndProcess() {
		// Dismisses the result dialog first, then the login view.
		release();
		mOTAView.dismiss();
	}

	/**
	 * Returns a String or null. The declared type is Object, so the caller casts it.
	 */
	public Object loginRequestNetwork() {
		logger.d(TAG, "loginRequestNetwork called");
		String responseStr = null;
		Map<String, String> values = new HashMap<String, String>();

		// The request body is a JSON object holding the app's package name, the ID and the
		// password.
		values.put("appid", mActivity.getPackageName());
		values.put("id", mStrID);
		values.put("password", mStrPW);

		JSONObject obj = new JSONObject(values);
		String strJson = obj.toString();

		logger.d(TAG, "Send data");

		if (strJson == null)
			return null;

		try {
			// response receive
			URL urlServer = new URL(SERVER);
			HttpURLConnection connection = (HttpURLConnection) urlServer
					.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/html");

			OutputStream os = connection.getOutputStream();
			os.write(strJson.getBytes());
			os.close();

			// Only a 200 reply is read. Data is copied in 8096-byte chunks until read returns 0 or
			// -1, then decoded with the platform default charset.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = connection.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] byteBuffer = new byte[8096];
				byte[] byteData = null;
				int nLength = 0;
				while ((nLength = is.read(byteBuffer, 0, byteBuffer.length)) > 0) {
					baos.write(byteBuffer, 0, nLength);
				}
				byteData = baos.toByteArray();
				responseStr = new String(byteData);
			} else {
				// A non-200 status reports a network failure directly and then returns null.
				onResult(false, OTA_E_NETWORK_FAIL, null);
			}
			if (responseStr == null)
				return null;

			logger.d(TAG, "responseStr : " + responseStr);
			
		} catch(Exception e) {
			// Any exception returns whatever responseStr held at that point, which is null if the
			// failure came before decoding.
			return responseStr;
		}

		
		return responseStr;

	}
	public void ota_load() {
		logger.d(TAG, "ota_load called");
		boolean id_check = false;
		boolean pw_check = false;
		
		SharedPreferences shared = mActivity.getSharedPreferences(mStrOTAName, 0);		
		// The "" defaults make both checks fail on first run, so auto login happens only when a
		// non-empty ID and password were saved.
		mStrID = shared.getString("id", "");
		mStrPW = shared.getString("pw", "");
		
		if(mStrID != null && mStrID.length() > 0)
			id_check = true;
		if(mStrPW != null && mStrPW.length() > 0)
			pw_check = true;
		
		if(id_check == true && pw_check == true) {
			logger.d(TAG, "ota_load - auto login process");
			// The fields are filled for display, then login raises the flag that the polling
			// thread picks up.
			mOTAView.autoLoginProcess(mStrID, mStrPW);
			login(mStrID, mStrPW);
		}
		
	}
	
	public void ota_save() {
		logger.d(TAG, "ota_save called");
		// Save the ID/Password
		SharedPreferences shared = mActivity.getSharedPreferences(mStrOTAName, 0);
		SharedPreferences.Editor editor = shared.edit();
		
		editor.putString("id", mStrID);
		editor.putString("pw", mStrPW);
		// commit writes synchronously on the calling thread, which here is the polling thread.
		editor.commit();
	}
	
	public void ota_delete() {
		// Delete the ID/Password
		SharedPreferences shared = mActivity.getSharedPreferences(mStrOTAName, 0);
		SharedPreferences.Editor editor = shared.edit();
		// Clears the whole preferences file, removing both the ID and the password.
		editor.clear();        
        editor.commit();
	}

	public void login(String id, String pw) {
		logger.d(TAG, "login called");
		// The fields are written before the volatile flag, so a thread that reads the flag as true
		// also sees these values.
		mStrID = id;
		mStrPW = pw;		
		m_bLoginStart = true;
	}
	
	public void logout() {
		logger.d(TAG, "logout called");
		// Ends the whole process, not just this module.
		System.exit(0);
	}

	public void setLogged(boolean m_bLog) {
		// Logging is off until this is called with true.
		logger.setLogged(m_bLog);
	}
}
