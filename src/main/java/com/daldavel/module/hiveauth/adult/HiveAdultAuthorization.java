package com.daldavel.module.hiveauth.adult;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.daldavel.appinfo.ApplicationContextProvider;
import com.daldavel.module.hiveiap.HiveIAPUser;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog subclass using the platform no-title full-screen theme; all result reporting is driven
 * from show() and from the dismiss listener it installs.
 */
public class HiveAdultAuthorization extends Dialog{
	private static final Logger logger = LoggerGroup.createLogger("HiveAdultAuth");

	/**
	 * Callback for show(): 0 means success; any other code, in practice
	 * HIVEADULT_AUTHORIZATION_FAIL, means failure.
	 */
	public interface OnHiveAdultAuthorizationListener {
		//NOTE: resultCode is 0(HIVEADULT_AUTHORIZATION_RESULT_OK), otherwise(not ok).
		//, resultMsg is detailed message.
		void onHiveAdultAuthorizationListener(int resultCode, String resultMsg);
	}
	
	/**
	 * Returned both when the server answers "N" (no authorization required) and when the web page
	 * reports result=Y.
	 */
	public static final int HIVEADULT_AUTHORIZATION_RESULT_OK = 0;
	public static final int HIVEADULT_AUTHORIZATION_FAIL = -1000;

	/**
	 * Holds the dialog most recently made by getInstance; each call dismisses the old one and
	 * replaces it.
	 */
	private static volatile HiveAdultAuthorization mInstance = null;
	/**
	 * Created on the main looper in show(), so every listener callback except the invalid-user one
	 * arrives on the UI thread.
	 */
	Handler mHandler = null;
	Activity activity = null;
	
	WebView mWebView = null;
	ImageView mBackButton = null;
	ImageView mCloseButton = null;
    
	/**
	 * Static, so it is shared by all instances and holds whatever the last show() call passed in.
	 */
	static String gameLanguage = null;
	
	/**
	 * Written by WebViewCallBack.shouldOverrideUrlLoading and read by the dismiss listener; null
	 * at dismissal means the page never reported a result.
	 */
	String queryParameterResult = null;
	String queryParameterResultMsg = null;
	
	private HiveAdultAuthorization(Activity activity) {
		super(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
		logger.v("[HiveAdultAuth] create");
		
		this.activity = activity;
	}

	public interface AdultAuthResultListener {
		// result is the result code as text: "0" (HIVEADULT_AUTHORIZATION_RESULT_OK), otherwise not ok.
		void onCompleteTeenAuthentica(String result);
	}

	/**
	 * For callers without an activity yet; completeTeenAuthen hands it in, and the dialog that
	 * shows is getInstance(activity)'s.
	 */
	public HiveAdultAuthorization() {
		super(ApplicationContextProvider.getContext());
	}

	/**
	 * Shows a fresh dialog from getInstance and converts the numeric code to decimal text for the
	 * caller, e.g. -1000 becomes "-1000" and success becomes "0".
	 */
	public void completeTeenAuthen(Activity activity, HiveIAPUser iapUser, String gameLanguage, final AdultAuthResultListener listener) {
		getInstance(activity).show(iapUser, gameLanguage, new OnHiveAdultAuthorizationListener() {
			@Override
			public void onHiveAdultAuthorizationListener(int resultCode, String resultMsg) {
				listener.onCompleteTeenAuthentica(String.valueOf(resultCode));
			}
		});
	}
	
	/**
	 * Set logutil status
	 * @param enable to display logutil
	 */
	public static void setLogged(boolean enable) {
		logger.setLogged(enable);
	}
	
	/**
	 * Get Service SDK version.
	 * @return version string
	 */
	public static String getVersion() {
		return Constants.Version;
	}
	
	/**
	 * Dismissing the previous instance fires its dismiss listener if that instance reached the "Y"
	 * branch, so its earlier caller still gets a result, usually failure. A new dialog is always
	 * returned, bound to the given activity.
	 */
	public static HiveAdultAuthorization getInstance(Activity activity) {
		logger.v("[HiveAdultAuth] getInstance");
		if (mInstance != null) {
			mInstance.dismiss();
			mInstance = null;
		}
		
		synchronized(HiveAdultAuthorization.class) {
			mInstance = new HiveAdultAuthorization(activity);
		}
		
		return mInstance;
	}
	
	/**
	 * Overridden to do nothing so callers cannot show an empty dialog; internalShow() is the real
	 * path.
	 */
	@Deprecated
	@Override
	public void show() {
		logger.w("[HiveAdultAuth] deprecated default show(). use HiveAdultAuthorization.show(~)");
	}
	
	protected void internalShow() {
		logger.v("[HiveAdultAuth] internal show()");
		super.show();
	}
	
	/**
	 * Show adult authorize webview if needed.
	 * @param gameLanguage current language
	 */
	public void show(final HiveIAPUser iapUser, String gameLanguage, final OnHiveAdultAuthorizationListener listener) {
		synchronized (this) {
			logger.v("[HiveAdultAuth] show - user: " + iapUser + ", gameLanguage: " + gameLanguage + ", server state: " + ModuleManager.getInstance().getServerState());
			// A null listener returns with no callback and no network request.
			if (listener == null) {
				logger.w("[HiveAdultAuth] show - listener is null");
				return;
			}
			
			// This failure is delivered synchronously on the calling thread, before any handler
			// exists, unlike the other results, which are posted.
			if (iapUser == null || !iapUser.isValid()) {
				logger.w("[HiveAdultAuth] show - invalid user.");
				listener.onHiveAdultAuthorizationListener(HIVEADULT_AUTHORIZATION_FAIL, "[HiveAdultAuth] show - invalid user.");
				return;
			}
			
			mHandler = new Handler(Looper.getMainLooper());
			HiveAdultAuthorization.gameLanguage = gameLanguage;
			
			// The staging flag must be set before the request so the check goes to the server
			// matching the module's current state.
			HiveAdultAuthNetwork.setStaging(ModuleManager.getInstance().getServerState());
			HiveAdultAuthNetwork.requestNetworkTask(activity, Constants.Network.Gateway.REQUEST_NETWORK_API.REQUEST_ADULTAUTH_CHECK, iapUser, null, new HiveAdultAuthNetwork.OnRequestNetworkTaskListener() {
				
				@Override
				public void onRequestNetworkTaskListener(Constants.Network.Gateway.REQUEST_NETWORK_API api, String result, final String resultMsg, final String auth_url) {
					// Failure is the default; only an "N" answer changes it on the non-web path.
					int integerResult = HIVEADULT_AUTHORIZATION_FAIL;
					
					logger.d("[HiveAdultAuth] onRequestNetworkTaskListener result: " + result + ", resultMsg: " + resultMsg + ", auth_url: " + auth_url);
					
					if (TextUtils.isEmpty(result)) {
						logger.w("[HiveAdultAuth] onRequestNetworkTaskListener error");
					} else if (TextUtils.equals("Y", result.toUpperCase(Locale.US))) {
						logger.d("[HiveAdultAuth] onRequestNetworkTaskListener success");
						
						// The close icon is passed through convertBlackNWhite so it renders as a
						// high-contrast glyph; the rewind icon is used unchanged as the back
						// button.
						Bitmap backImg = BitmapFactory.decodeResource(activity.getResources(), android.R.drawable.ic_media_rew);
						Bitmap closeImg = convertBlackNWhite(BitmapFactory.decodeResource(activity.getResources(), android.R.drawable.ic_menu_close_clear_cancel));
						
						// param.
						final JSONObject jsonBody = new JSONObject();
						try {
							jsonBody.put("appid", ModuleManager.getDatas(activity).getAppID());
							jsonBody.put("vid", iapUser.getVid());
							jsonBody.put("vid_sessionkey", iapUser.getVidSessionkey());
						} catch (JSONException e) {
			        		logger.w("[HiveAdultAuth] show - invalid user.");
			        		mHandler.post(new Runnable() {
								@Override
								public void run() {
									listener.onHiveAdultAuthorizationListener(HIVEADULT_AUTHORIZATION_FAIL, "[HiveAdultAuth] show - invalid user.");
								}
							});
			        		
							if (backImg != null) {backImg.recycle();}
							if (closeImg != null) {closeImg.recycle();};
			        		
							return;
						}
						
						// Installed before the dialog is shown, so every route to dismissal
						// (result URL, close button, back key, getInstance replacing this dialog)
						// reports exactly through this path.
						setOnDismissListener(new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(final DialogInterface dialog) {
								mHandler.post(new Runnable() {
									
									@Override
									public void run() {
										int resultCode = HIVEADULT_AUTHORIZATION_FAIL;
										
										if (TextUtils.equals("Y", queryParameterResult)) {
											logger.d("[HiveAdultAuth] authorization success");
											resultCode = HIVEADULT_AUTHORIZATION_RESULT_OK;
											if (TextUtils.isEmpty(queryParameterResultMsg)) {queryParameterResultMsg = "authorization success";}
										} else {
											logger.d("[HiveAdultAuth] authorization failed");
											resultCode = HIVEADULT_AUTHORIZATION_FAIL;
											if (TextUtils.isEmpty(queryParameterResultMsg)) {queryParameterResultMsg = "user canceled";}
										}
										
										listener.onHiveAdultAuthorizationListener(resultCode, queryParameterResultMsg);
										
										// clear the stored result
										queryParameterResult = null;
										queryParameterResultMsg = null;
									}
								});
							}
						});
						
						final Bitmap finalBackImg = backImg;
						final Bitmap finalCloseImg = closeImg;
						
						// The WebView and layout are built on the UI thread because Android
						// requires views to be created and attached there.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mWebView = createWebView(auth_url, jsonBody.toString());
								View contentView = createBaseView(activity, mWebView, finalBackImg, finalCloseImg);
								setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
								
								// Shows through internalShow() on this object; the plain
								// show() override is a no-op that only logs.
								HiveAdultAuthorization.this.internalShow();
							}
						});
						
						// Returns without posting anything; for this branch the result comes only
						// when the dialog is dismissed.
						return;
					} else if (TextUtils.equals("N", result.toUpperCase(Locale.US))) {
						logger.d("[HiveAdultAuth] onRequestNetworkTaskListener skip");
						integerResult = HIVEADULT_AUTHORIZATION_RESULT_OK;
					} else {
						logger.w("[HiveAdultAuth] onRequestNetworkTaskListener failed");
						integerResult = HIVEADULT_AUTHORIZATION_FAIL;
					}
					
					// Final copies so the posted Runnable can capture the outcome.
					final int final_integer_result = integerResult;
					final String final_result_msg = resultMsg;
					
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							listener.onHiveAdultAuthorizationListener(final_integer_result, final_result_msg);
						}
					});
				}
			});
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key walks the WebView history first and dismisses only when there is none left,
		// consuming the event either way.
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			logger.v("[HiveAdultAuth] onKeyDown: ACTION_DOWN");
			
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				} else {
					dismiss();
				}
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * WebViewClient for the authorization page.
	 */
	class WebViewCallBack extends WebViewClient {

		/**
		 * True from onPageStarted until onPageFinished or a main-frame error.
		 */
		boolean webViewTimeoutFlag = false;
		/**
		 * Created once, at the first resource load; after that it is never shown again, only
		 * dismissed.
		 */
		ProgressDialog webProgressDialog = null;

		@Override
		public void onLoadResource(WebView view, String url) {

			if (webProgressDialog == null) {
				webProgressDialog = new ProgressDialog(activity);
				webProgressDialog.setMessage("loading...");
				// Cancelable, so the user can hide the spinner without closing the authorization
				// dialog.
				webProgressDialog.setCancelable(true);

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webProgressDialog.show();
					}
				});
			}

			super.onLoadResource(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			logger.d("[HiveAdultAuth] onPageFinished url: " + url);
			webViewTimeoutFlag = false;
			if (webProgressDialog != null && webProgressDialog.isShowing()) {
				webProgressDialog.dismiss();
			}

			// Back button state mirrors WebView history: enabled with no tint, or disabled with a
			// dark gray 0xFF444444 SRC_ATOP filter.
			if (mWebView.canGoBack()) {
				if (mBackButton != null) {
					mBackButton.setEnabled(true);
					mBackButton.getDrawable().clearColorFilter();
				}
			} else {
				if (mBackButton != null) {
					mBackButton.setEnabled(false);
					mBackButton.getDrawable().setColorFilter(0xFF444444, PorterDuff.Mode.SRC_ATOP);
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			logger.d("[HiveAdultAuth] onPageStarted url : " + url);
			webViewTimeoutFlag = true;
			super.onPageStarted(view, url, favicon);
		}

		@Deprecated
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			logger.w("[HiveAdultAuth] (Deprecated) onReceivedError errorCode: " + errorCode + ", " + description + ", failingUrl: " + failingUrl);
			webViewTimeoutFlag = false;
			if (webProgressDialog != null && webProgressDialog.isShowing()) {
				webProgressDialog.dismiss();
			}

			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		// android 6 over.
		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Only main-frame errors stop the spinner; failed subresources such as images are only
			// passed on.
			if (request.isForMainFrame()) {
				logger.w("[HiveAdultAuth] onReceivedError errorCode: " + error.getErrorCode() + ", " + error.getDescription() + ", failingUrl: " + request.getUrl());
				webViewTimeoutFlag = false;
				if (webProgressDialog != null && webProgressDialog.isShowing()) {
					webProgressDialog.dismiss();
				}
			}
			super.onReceivedError(view, request, error);
		}

		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			// HTTP error statuses are only logged and do not end the flow.
			logger.d("[HiveAdultAuth] onReceivedHttpError statusCode: " + errorResponse.getStatusCode() + ", failingUrl: " + request.getUrl());
			super.onReceivedHttpError(view, request, errorResponse);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			logger.d("[HiveAdultAuth] shouldOverrideUrlLoading url : " + url);

			if (url != null) {
				try {
					Uri parsedUri = Uri.parse(url);
					String scheme = parsedUri.getScheme();
					String pathAuthority = parsedUri.getHost();

					if (TextUtils.equals("c2s", scheme) && TextUtils.equals("adultAuthResult", pathAuthority)) {
						queryParameterResult = parsedUri.getQueryParameter("result");
						queryParameterResultMsg = parsedUri.getQueryParameter("result_msg");
						logger.d("[HiveAdultAuth] queryParameterResult : " + queryParameterResult);
						logger.d("[HiveAdultAuth] queryParameterResultMsg : " + queryParameterResultMsg);

						// dismiss
						dismiss();

						// Returning true keeps the WebView from trying to load the custom scheme
						// itself.
						return true;
					}
				} catch (Exception e) {
					logger.w("[HiveAdultAuth] url scheme error: " + e.toString());
				}
			}

			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	private WebView createWebView(String url, String param) {
		final WebView webView = new WebView(activity);
		webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// A scale of 0 leaves the initial zoom to the WebView default.
		webView.setInitialScale(0);
		webView.setPadding(0, 0, 0, 0);
		WebSettings webSetting = webView.getSettings();
		webSetting.setBuiltInZoomControls(true);
		webSetting.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewCallBack());

		// Caching is disabled only on API levels above 18.
		if (18 < android.os.Build.VERSION.SDK_INT) {
			webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		}

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView webview, String the_url, String message, final JsResult result) {
				logger.d("[HiveAdultAuth] onJsAlert: " + message);

				new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				}).setCancelable(false).create().show();

				// Returning true tells the WebView the alert was handled, so it shows none of its
				// own.
				return true;
			}
		});

		// A non-empty param means a POST with that body; an empty or null param falls back to a
		// plain GET.
		if (!TextUtils.isEmpty(param)) {
			byte[] data = null;

			try {
				data = param.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				logger.w("[HiveAdultAuth] createWebView error: " + e.toString());
			}

			// If UTF-8 encoding failed, data stays null and the POST goes out with no body.
			webView.postUrl(url, data);
		} else {
			webView.loadUrl(url);
		}

		return webView;
	}

	/**
	 * Builds a vertical layout with a header row holding back and close buttons above the WebView,
	 * and stores the buttons in mBackButton and mCloseButton for onPageFinished to update.
	 */
	private View createBaseView(final Context context, final WebView webView, Bitmap backButton, Bitmap closeButton) {
		LinearLayout baseLayout = new LinearLayout(context);
		{
			baseLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			baseLayout.setOrientation(LinearLayout.VERTICAL);
			baseLayout.setGravity(Gravity.TOP);

			LinearLayout mHeaderLayout = new LinearLayout(context);
			{
				mHeaderLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				mHeaderLayout.setOrientation(LinearLayout.HORIZONTAL);
				mHeaderLayout.setGravity(Gravity.CENTER);

				mBackButton = new ImageView(context);
				{
					// Both buttons use weight 1, so they split the header width equally.
					mBackButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
					mBackButton.setImageBitmap(backButton);
					mBackButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (webView.canGoBack()) {
								webView.goBack();
							}
						}
					});
				}

				mCloseButton = new ImageView(context);
				{
					mCloseButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
					mCloseButton.setImageBitmap(closeButton);
					mCloseButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Dismissal runs the dismiss listener, which reports failure unless
							// the page already stored result=Y.
							dismiss();
						}
					});
				}

				mHeaderLayout.addView(mBackButton);
				mHeaderLayout.addView(mCloseButton);
			}

			baseLayout.addView(mHeaderLayout);
			baseLayout.addView(webView);
		}

		return baseLayout;
	}

	/**
	 * Convert color image to black and white image
	 */
	private Bitmap convertBlackNWhite(Bitmap src) {
		// create output bitmap
		Bitmap bmOut = src;
		// An immutable source is copied to mutable ARGB_8888; a mutable one is rewritten in place
		// and returned itself.
		if (!bmOut.isMutable()) {bmOut = src.copy(Bitmap.Config.ARGB_8888, true);}

		// pixel information
		int width = src.getWidth();
		// Dimensions read from src match the copy, since copy keeps width and height.
		int height = src.getHeight();
		int A, R, G, B;
		int pixel;

		int R_color=1;
		int G_color=1;
		int B_color=1;
		for(int x = 0; x < width; ++x) {
			for(int y = 0; y < height; ++y) {
				// get pixel color
				pixel = bmOut.getPixel(x, y);
				A = Color.alpha(pixel);
				R = Color.red(pixel);
				G = Color.green(pixel);
				B = Color.blue(pixel);
				// Luma weights; e.g. R=G=B=200 gives about 200, which the threshold below turns to
				// white.
				int gray = (int) (0.2999 * R + 0.587 * G + 0.114 * B);

				//get binary value
				if(gray > 128) gray = 255;
				else gray = 0;

				// Raises opacity by 200 and clamps: alpha 40 becomes 240, and alpha 100 becomes
				// 255.
				A = A + 200;
				if(A>255) A = 255;
				// set new pixel color to output bitmap
				bmOut.setPixel(x, y, Color.argb(A, R_color*gray, G_color*gray, B_color*gray));
			}
		}

		return bmOut;
	}

	/**
	 * Change bitmap opacity.
	 * @param bitmap
	 * @param opacity 0%(0x00) to 100%(0xFF)
	 * @return
	 */
	private Bitmap adjustOpacity(Bitmap bitmap, int opacity) {

		// Same mutability rule as convertBlackNWhite: copy if immutable, otherwise edit in place.
		if (!bitmap.isMutable()) {
			bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		}

		// Only the low byte of opacity is used, placed in the alpha channel; e.g. 0x80 gives
		// 0x80000000.
		int colour = (opacity & 0xFF) << 24;
		Canvas canvas = new Canvas(bitmap);
		// DST_IN keeps the existing pixels scaled by the color's alpha, so opacity 0x80 roughly
		// halves every pixel's alpha.
		canvas.drawColor(colour, PorterDuff.Mode.DST_IN);
		return bitmap;
	}
}
