/*
 * Hosts one in-app payment flow per launch, chosen in onCreate from the intent action: a market
 * selection web page, a Play Store purchase, a charge web page with a back/close toolbar, a
 * OneStore product info request, or a OneStore purchase. Inputs arrive as intent extras. Each flow
 * reports to a listener taken from the HiveIAP, PlayStore or OneStore singleton and then finishes
 * the activity. ACTION_STATE is set before any web view is built, because the web callbacks read
 * it to decide whether a failed or slow page is replaced by the local HTML from
 * HiveIAPWardCatalog. Store replies are mapped onto shared HiveIAPResult codes, such as 0 for
 * success, -1006 for a user cancel, -1008 for empty or unparsable replies and -1009 for other
 * failures.
 */
package com.daldavel.module.hiveiap;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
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

import com.daldavel.module.hiveiap.google.PlayStore;
import com.daldavel.module.hiveiap.google.PlayStoreHelper;
import com.daldavel.module.hiveiap.google.PlayStoreResult;
import com.daldavel.module.hiveiap.google.Purchase;
import com.daldavel.module.hiveiap.onestore.OneStore;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.skplanet.dodo.helper.PaymentParams;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

public class HiveIAPActivity extends Activity{
	private static final Logger logger = LoggerGroup.createLogger("HiveIAP");

	/**
	 * Set only in the PLAYSTORE_ACTION branch. onActivityResult hands results to it while it is
	 * non-null, and onDestroy clears it.
	 */
	PlayStoreHelper	mHelper;

	/**
	 * Runs the delayed timeout checks queued by WebViewCallBack.onPageStarted. It is created
	 * before any web view so those posts always have a handler.
	 */
	Handler	mHandler = null;
	/**
	 * Non-null only in the PAYMENT_ACTION and LEBISTORE_ACTION branches. onKeyDown and
	 * onPageFinished read it.
	 */
	WebView	mWebView = null;
	/**
	 * Both buttons exist only after createBaseView, so they stay null outside LEBISTORE_ACTION,
	 * which is why onPageFinished checks them for null.
	 */
	ImageView	mBackButton = null;
	ImageView	mCloseButton = null;

	/**
	 * Which flow this instance runs. It stays null when the action matches no branch, and the
	 * activity then finishes at once.
	 */
	Constants.Action.ACTIVITY_ACTION_NAME ACTION_STATE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		logger.v("[HiveIAP] HiveIAPActivity onCreate: " + getIntent().getAction());

		mHandler = new Handler();

		// Actions are compared with TextUtils.equals, so a null action matches no branch and falls
		// through to the final finish().
		if (TextUtils.equals(getIntent().getAction(), Constants.Action.ACTIVITY_ACTION_NAME.PAYMENT_ACTION.getValue())) {
			// Must be set before createWebView, since that method loads the local page only when
			// ACTION_STATE is already PAYMENT_ACTION.
			ACTION_STATE = Constants.Action.ACTIVITY_ACTION_NAME.PAYMENT_ACTION;

			// getExtras() is used without a null check, so callers must send these extras with
			// this action.
			String mMarketSelectUrl = getIntent().getExtras().getString("market_select_url");
			String mBodyData = getIntent().getExtras().getString("market_select_body_data");

			logger.v("[HiveIAP] HiveIAPActivity marketSelectUrl: " + mMarketSelectUrl + ", market_select_body_data: " + mBodyData);

			mWebView = createWebView(mMarketSelectUrl, mBodyData);
	        this.setContentView(mWebView);

		} else if (TextUtils.equals(getIntent().getAction(), Constants.Action.ACTIVITY_ACTION_NAME.PLAYSTORE_ACTION.getValue())) {
			ACTION_STATE = Constants.Action.ACTIVITY_ACTION_NAME.PLAYSTORE_ACTION;

			PlayStore playStore = PlayStore.getInstance(this, null);
			// When getInstance returns null the purchase cannot start, and the activity closes
			// without calling any listener.
			if (playStore != null) {
				// mHelper must be assigned before playStoreLaunchPurchaseFlow runs, because that
				// method calls launchPurchaseFlow on it.
				mHelper = playStore.getGooglePlayHelper();
				PlayStore.OnPlayStorePurchaseFinishedListener mListener = playStore.getOnPurchaseFinishedListener();

				playStoreLaunchPurchaseFlow(getIntent().getExtras().getString("hiveiap_pid"),
											getIntent().getExtras().getString("hiveiap_marketPid"),
											getIntent().getExtras().getString("hiveiap_developer_payload"),
											mListener);
			} else {
				logger.e("[HiveIAP] PlayStoreActivity onCreate failed");
				finish();
			}

		} else if (TextUtils.equals(getIntent().getAction(), Constants.Action.ACTIVITY_ACTION_NAME.LEBISTORE_ACTION.getValue())) {
			ACTION_STATE = Constants.Action.ACTIVITY_ACTION_NAME.LEBISTORE_ACTION;

			String mChargeUrl = getIntent().getExtras().getString("show_charge_url");
			String mBodyData = getIntent().getExtras().getString("show_charge_body_data");

			logger.i("[HiveIAP] LebiStoreActivity mChargeUrl: " + mChargeUrl);
			logger.i("[HiveIAP] LebiStoreActivity mBodyData: " + mBodyData);

	        // Toolbar icons come from platform drawables: a rewind icon for back and the close
	        // icon, which convertBlackNWhite recolours to pure black or white.
	        Bitmap iconL = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_media_rew);
	        Bitmap iconR = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_close_clear_cancel);
	        iconR = convertBlackNWhite(iconR);

	        mWebView = createWebView(mChargeUrl, mBodyData);
	        // The charge page is wrapped by createBaseView so the user can step back or close;
	        // here the activity ends through the close button or the back key.
	        this.setContentView(createBaseView(this, mWebView, iconL, iconR));

		} else if (TextUtils.equals(getIntent().getAction(), Constants.Action.ACTIVITY_ACTION_NAME.ONESTORE_PRODUCTINFO_ACTION.getValue())) {
			ACTION_STATE = Constants.Action.ACTIVITY_ACTION_NAME.ONESTORE_PRODUCTINFO_ACTION;

			// The listener is captured by the request callback, which calls it and then finishes
			// the activity.
			OneStore.OnOneStoreProductInfoFinishiedListener listener = OneStore.getInstance(this, null).getOnProductInfoFinishedListener();

			// The isdevelop flag selects the plugin's "development" mode; false selects "release".
			oneStoreSendProductInfoRequest(getIntent().getExtras().getString("hiveiap_onestore_marketappid"),
										   getIntent().getExtras().getBoolean("hiveiap_onestore_isdevelop"),
										   listener);

		} else if (TextUtils.equals(getIntent().getAction(), Constants.Action.ACTIVITY_ACTION_NAME.ONESTORE_PURCHASE_ACTION.getValue())) {
			ACTION_STATE = Constants.Action.ACTIVITY_ACTION_NAME.ONESTORE_PURCHASE_ACTION;

			OneStore.OnOneStorePurchaseFinishedListener listener = OneStore.getInstance(this, null).getOnPurchaseFinishedListener();

			// The game pid and the market pid are both passed on, so the listener gets them back
			// with the purchase result.
			oneStoreSendPaymentRequest(getIntent().getExtras().getString("hiveiap_onestore_marketappid"),
									   getIntent().getExtras().getString("hiveiap_onestore_pid"),
									   getIntent().getExtras().getString("hiveiap_onestore_market_pid"),
									   getIntent().getExtras().getBoolean("hiveiap_onestore_isdevelop"),
									   listener);

		} else {
			// Unknown action: nothing is shown and no listener is told.
			finish();
		}
	}

	/**
	 * Purchase screens started by mHelper return here. handleActivityResult returns true when the
	 * helper consumes the result; other results, and every result once mHelper is null, get the
	 * default handling.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.v("[HiveIAP] HiveIAPActivity onActivityResult: requestCode " + requestCode + ", resultCode " + resultCode + ", data " + data);

		if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
			logger.i("[HiveIAP] PlayStoreActivity onActivityResult handled by IABUtil.");

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		logger.v("[HiveIAP] HiveIAPActivity onDestroy");

		mHelper = null;

		super.onDestroy();
	}

	/**
	 * Back first steps through the web history. With no history it closes every mode except
	 * PAYMENT_ACTION, where the key is swallowed and the market page stays open. Returning true in
	 * both cases stops the default back handling from finishing the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			logger.v("[HiveIAP] HiveIAPActivity onKeyDown: ACTION_DOWN");
			switch (keyCode) {
			case	KeyEvent.KEYCODE_BACK:
				if (mWebView != null && mWebView.canGoBack()) {
					mWebView.goBack();
				} else {
					if (ACTION_STATE != Constants.Action.ACTIVITY_ACTION_NAME.PAYMENT_ACTION){
						finish();
					}
				}
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		logger.v("[HiveIAP] HiveIAPActivity onConfigurationChanged");

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Builds a vertical layout: a toolbar row with two image buttons above the web view. Back
	 * steps the web view's history and does nothing when there is none; close finishes the
	 * activity. onPageFinished later enables or greys out the back button.
	 */
	private View createBaseView(Context context, final WebView webView, Bitmap iconL, Bitmap iconR) {
		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.TOP);

		LinearLayout menu = new LinearLayout(context);
		menu.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		menu.setOrientation(LinearLayout.HORIZONTAL);
		menu.setGravity(Gravity.CENTER);

		mBackButton = new ImageView(context);
		// Both buttons get weight 1 with MATCH_PARENT width, so the row is split evenly between
		// them.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		mBackButton.setLayoutParams(layoutParams);
		mBackButton.setImageBitmap(iconL);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoBack()) {
					webView.goBack();
				}
			}
		});

		mCloseButton = new ImageView(context);
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		mCloseButton.setLayoutParams(layoutParams);
		mCloseButton.setImageBitmap(iconR);
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		menu.addView(mBackButton);
		menu.addView(mCloseButton);

		layout.addView(menu);
		layout.addView(webView);

		return layout;
	}

	/**
	 * Creates a JavaScript-enabled web view with zoom controls, WebViewCallBack as its client and
	 * a native dialog for JavaScript alerts. It then starts one of three loads: the local HTML, a
	 * POST of the body data, or a GET of the URL.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private WebView createWebView(String mUrl, String mBodyData) {
		WebView	webView = new WebView(this);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(layoutParams);
		// Scale 0 leaves the initial zoom to the WebView default.
		webView.setInitialScale(0);
		webView.setPadding(0, 0, 0, 0);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setJavaScriptEnabled(true);

		WebViewCallBack	webViewCallBack = new WebViewCallBack();
		webView.setWebViewClient(webViewCallBack);

		// Caching is turned off from API 19 onward, so each load is fetched from the network.
		if((Build.VERSION.SDK_INT > 18)){
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		}
		
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				AlertDialog.Builder b = new AlertDialog.Builder(HiveIAPActivity.this)
						.setTitle("AlertDialog")
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						})
						.setCancelable(false);
				b.create().show();
				return true;
			}
		});

		byte[] postData = null;

		// The local page is used only when no URL was given in PAYMENT_ACTION. In other modes an
		// empty URL still goes to postUrl or loadUrl.
		if (TextUtils.isEmpty(mUrl) && ACTION_STATE == Constants.Action.ACTIVITY_ACTION_NAME.PAYMENT_ACTION) {
			logger.d("[HiveIAP] HiveIAPActivity webview local loadData");

			String webview_result = HiveIAPWardCatalog.getShowPaymentLocalHTMLSource(getApplicationContext(), HiveIAP.gameLanguage);
			// Before API 16, loadData treats '%' as the start of an escape, so literal percent
			// signs are written as the HTML entity &#37;.
			if(Build.VERSION.SDK_INT < 16){
				webview_result = webview_result.replaceAll("%", "&#37;");
			}

			String mineType = "text/html";
			if(Build.VERSION.SDK_INT >= 16){
				mineType = "text/html;charset=UTF-8";
			}

			webView.loadData(webview_result, mineType, "UTF-8");

		} else if (!TextUtils.isEmpty(mBodyData)) {
			try {
				postData = mBodyData.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				logger.w("[HiveIAP] HiveIAPActivity createWebView error: " + e.toString());
			}

			logger.d("[HiveIAP] HiveIAPActivity webview postUrl: " + mUrl + ", postData: " + mBodyData);

			webView.postUrl(mUrl, postData);

		} else {
			logger.d("[HiveIAP] HiveIAPActivity webview loadUrl: " + mUrl);

			webView.loadUrl(mUrl);
		}

		return webView;
	}

	/**
	 * Turns each pixel black or white. Luminance from weighted RGB is thresholded at 128, and
	 * alpha is raised by 200 and capped at 255. Example: (200,100,50) gives
	 * 59.98+58.7+5.70=124.38, truncated to 124, so the pixel becomes black; alpha 30 becomes 230,
	 * and alpha 100 becomes 255.
	 */
	private Bitmap convertBlackNWhite(Bitmap bitmap) {
		// Decoded resources may be immutable and setPixel needs a mutable bitmap, so an ARGB_8888
		// copy is edited and returned instead.
		if (!bitmap.isMutable())
			bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// h walks the columns (x) and v walks the rows (y), in the order that getPixel(x, y)
		// expects.
		for (int h = 0; h < width; ++h) {
			for (int v = 0; v < height; ++v) {
				int color = bitmap.getPixel(h, v);
				int alpha = Color.alpha(color);
				int red = Color.red(color);
				int green = Color.green(color);
				int blue = Color.blue(color);
				int grey = (int) (0.2999 * red + 0.5870 * green + 0.1140 * blue);
				grey = (grey > 128) ? 255 : 0;
				alpha += 200;
				if (alpha > 255)
					alpha = 255;
				color = Color.argb(alpha, grey, grey, grey);
				bitmap.setPixel(h, v, color);
			}
		}
		return bitmap;
	}

	/**
	 * Scales every pixel's alpha by opacity/255. The drawn colour carries only alpha, and DST_IN
	 * keeps the bitmap's pixels multiplied by that alpha. For example, opacity 128 roughly halves
	 * each pixel's alpha.
	 */
	@SuppressWarnings("unused")
	private Bitmap adjustOpacity(Bitmap bitmap, int opacity) {
		if (!bitmap.isMutable())
			bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

		Canvas canvas = new Canvas(bitmap);

		// Only the low 8 bits of opacity count: 128 gives 0x80000000, while 300 & 0xFF = 44.
		int colour = (opacity & 0xFF) << 24;

		canvas.drawColor(colour, PorterDuff.Mode.DST_IN);

		return bitmap;
	}

	/**
	 * Web client for both web modes. It shows a loading dialog, catches the c2s result URL, and in
	 * PAYMENT_ACTION replaces failed or slow main pages with the local HTML. webViewTimeoutFlag
	 * links onPageStarted to onPageFinished.
	 */
	class WebViewCallBack extends WebViewClient {
		/**
		 * Created on the first resource load and kept afterwards. Because it is never set back to
		 * null, this client shows it at most once.
		 */
		ProgressDialog		webProgressDialog = null;
		boolean				webViewTimeoutFlag = false;

		@Override
		public void onLoadResource(WebView view, String url) {
			if (webProgressDialog == null) {
				webProgressDialog = new ProgressDialog(HiveIAPActivity.this);
				webProgressDialog.setMessage("loading...");
				webProgressDialog.setCancelable(true);

				// The show call is posted to the UI thread.
				HiveIAPActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webProgressDialog.show();
					}
				});
			}

			super.onLoadResource(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			logger.d("[HiveIAP] HiveIAPActivity shouldOverrideUrlLoading url : " + url);

			try {
				if (url != null) {
					Uri parser = Uri.parse(url);
					if (TextUtils.equals("c2s", parser.getScheme()) &&
							TextUtils.equals("marketSelectResult", parser.getHost())) {

						String result = parser.getQueryParameter("result");
						logger.d("[HiveIAP] HiveIAPActivity queryParameterName : " + result);

						int type = 0;
						HiveIAPResult hiveIAPResult = null;

						if (TextUtils.equals("apple", result)) {
							hiveIAPResult = new HiveIAPResult(0, "[HiveIAP] showPayment scheme success: apple");
							type = 1;

						} else if (TextUtils.equals("google", result)) {
							hiveIAPResult = new HiveIAPResult(0, "[HiveIAP] showPayment scheme success: google");
							type = 2;

						} else if (TextUtils.equals("lebi", result)) {
							hiveIAPResult = new HiveIAPResult(0, "[HiveIAP] showPayment scheme success: lebi");
							type = 3;

						} else if (TextUtils.equals("onestore", result)) {
							hiveIAPResult = new HiveIAPResult(0, "[HiveIAP] showPayment scheme success: onestore");
							type = 4;

						} else {
							hiveIAPResult = new HiveIAPResult(-1000, "[HiveIAP] showPayment scheme fail: " + result);
						}

						HiveIAP.getInstance(getApplicationContext()).internalOnShowPaymentListener.onMarketListener(hiveIAPResult, type);

						finish();

						return true;
						
					}
				}
			} catch (Exception e){
				logger.w("[HiveIAP] HiveIAPActivity url scheme error: " + e.toString());

			}

			return false;
		}

        /**
         * Newer WebViews call this overload; it converts the request URL to a string and reuses
         * the string version, so both paths behave the same.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

		/**
		 * Clears the timeout flag so a pending check does nothing, and closes the loading dialog.
		 * It then syncs the toolbar back button with the history: enabled and uncoloured when the
		 * web view can go back, disabled and tinted otherwise.
		 */
		@Override
		public void onPageFinished(WebView webView, String finishingUrl) {
			super.onPageFinished(webView, finishingUrl);

			logger.d("[HiveIAP] HiveIAPActivity WebViewCallBack onPageFinished url: " + finishingUrl);

			webViewTimeoutFlag = false;
			if (webProgressDialog != null && webProgressDialog.isShowing()) {
				webProgressDialog.dismiss();
			}
			
			if( mWebView.canGoBack() ){
				if(mBackButton != null){
					mBackButton.setEnabled(true);
					mBackButton.getDrawable().clearColorFilter();
				}
			} else {
				if(mBackButton != null){
					mBackButton.setEnabled(false);				      
					// 0xFF444444 is opaque dark grey. SRC_ATOP paints it only over the icon's
					// visible pixels, so the icon keeps its shape.
					mBackButton.getDrawable().setColorFilter(0xFF444444, PorterDuff.Mode.SRC_ATOP);				      
				}
			}			
		}

		// Falls back to the local payment page if loading has not finished after 10 seconds
		@Override
		public void onPageStarted(android.webkit.WebView view, java.lang.String url, android.graphics.Bitmap favicon) {
			logger.d("[HiveIAP] HiveIAPActivity onPageStarted url : " + url);

			// The flag is shared by every queued check. A check that runs while it is true means
			// no page has finished since the most recent start.
			webViewTimeoutFlag = true;
			Runnable tasks = new Runnable() {
				@Override
				public void run() {
					if (webViewTimeoutFlag && ACTION_STATE == Constants.Action.ACTIVITY_ACTION_NAME.PAYMENT_ACTION) {
						String webview_result = HiveIAPWardCatalog.getShowPaymentLocalHTMLSource(getApplicationContext(), HiveIAP.gameLanguage);
						if(Build.VERSION.SDK_INT < 16){
							webview_result = webview_result.replaceAll("%", "&#37;");
						}

						String mineType = "text/html";
						if(Build.VERSION.SDK_INT >= 16){
							mineType = "text/html;charset=UTF-8";
						}

						mWebView.loadData(webview_result, mineType, "UTF-8");
					}
				}
			};
			// 10 * 1000 ms is 10 seconds; a separate check is queued for every page start.
			mHandler.postDelayed(tasks, 10 * 1000);

			super.onPageStarted(view, url, favicon);
		}

		
		/**
		 * Main-frame failures in PAYMENT_ACTION load the local page into the failing view.
		 * Sub-resource errors, and errors in other modes, keep the default handling.
		 */
		@TargetApi(Build.VERSION_CODES.M)
		@Override public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {

			if (req.isForMainFrame()) {
				logger.w("[HiveIAP] HiveIAPActivity onReceivedError errorCode: " + rerr.getErrorCode() + ", " + rerr.getDescription() + ", failingUrl: " + req.getUrl());

				if(ACTION_STATE == Constants.Action.ACTIVITY_ACTION_NAME.PAYMENT_ACTION){
					String webview_result = HiveIAPWardCatalog.getShowPaymentLocalHTMLSource(getApplicationContext(), HiveIAP.gameLanguage);
					if(Build.VERSION.SDK_INT < 16){
						webview_result = webview_result.replaceAll("%", "&#37;");
					}

					String mineType = "text/html";
					if(Build.VERSION.SDK_INT >= 16){
						mineType = "text/html;charset=UTF-8";
					}

					view.loadData(webview_result, mineType, "UTF-8");

				} else {
					super.onReceivedError(view, req, rerr);
				}
			} else {
				
				super.onReceivedError(view, req, rerr);
			}
		}

		/**
		 * Older-API error callback. It carries no frame information, so any error it reports in
		 * PAYMENT_ACTION swaps in the local page.
		 */
		@SuppressWarnings("deprecation")
		@Deprecated
		@Override
		public void onReceivedError(WebView webView, int i, String s, String s2) {
			logger.w("[HiveIAP] HiveIAPActivity (Deprecated) onReceivedError errorCode: " + i + ", " + s + ", failingUrl: " + s2);

			if (ACTION_STATE == Constants.Action.ACTIVITY_ACTION_NAME.PAYMENT_ACTION){
				String webview_result = HiveIAPWardCatalog.getShowPaymentLocalHTMLSource(getApplicationContext(), HiveIAP.gameLanguage);
				if (Build.VERSION.SDK_INT < 16) {
					webview_result = webview_result.replaceAll("%", "&#37;");
				}

				String mineType = "text/html";
				if (Build.VERSION.SDK_INT >= 16) {
					mineType = "text/html;charset=UTF-8";
				}

				webView.loadData(webview_result, mineType, "UTF-8");
			} else{
				super.onReceivedError(webView, i, s, s2);
			}
		}

        /**
         * HTTP status errors are only logged; no fallback page is loaded for them in any mode.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse res) {
            logger.d("[HiveIAP] HiveIAPActivity onReceivedHttpError statusCode: " + res.getStatusCode() + ", failingUrl: " + req.getUrl());

            super.onReceivedHttpError(view, req, res);
        }
	}


	// ONE STORE
	private IapPlugin.RequestCallback requestProductInfoCallback = null;
	/**
	 * Hold the callbacks of in-flight OneStore requests. Every path that ends a request sets its
	 * field back to null before exiting the plugin.
	 */
	private IapPlugin.RequestCallback requestPaymentCallback = null;

	/**
	 * Asks OneStore for the app's product info through IapPlugin, reports the outcome to the
	 * listener, then exits the plugin and finishes the activity. Code "0000" with a product
	 * present gives 0 and passes the parsed response on. Code "0000" without a product, or any
	 * other code, gives -1009. Empty or unparsable content gives -1008. The response passed on is
	 * null on every failure.
	 */
	void oneStoreSendProductInfoRequest(final String appId, final boolean isStaging, final OneStore.OnOneStoreProductInfoFinishiedListener listener) {
		logger.i("[HiveIAP] OneStoreActivity oneStoreSendProductInfoRequest - marketAppId: " + appId + ", isStaging: " + isStaging);

		final IapPlugin iapPlugin = IapPlugin.getPlugin(HiveIAPActivity.this, isStaging ? "development" : "release");

		requestProductInfoCallback = null;
		requestProductInfoCallback = new IapPlugin.RequestCallback() {
			@Override
			public void onResponse(IapResponse response) {
				logger.i("[HiveIAP] OneStore requestCommand - request_product_info : onResponse()");

				HiveIAPResult result = null;
				com.skplanet.dodo.pdu.Response oneStoreResponse = null;

				// A null response and zero content length are both treated as no data.
				if (response == null || response.getContentLength() == 0) {
					logger.w("[HiveIAP] OneStore onResponse() response data is null.");
					result = new HiveIAPResult(-1008, "[HiveIAP] OneStore onResponse() response data is null.");

				} else {
					oneStoreResponse = com.skplanet.dodo.helper.ConverterFactory.getConverter().fromJson(response.getContentToString());

					// A null result from the converter is treated as an unusable reply.
					if (oneStoreResponse == null) {
						logger.w("[HiveIAP] OneStore response is null.");
						result = new HiveIAPResult(-1008, "[HiveIAP] OneStore response is null.");
						oneStoreResponse = null;

					} else {
						StringBuffer buffer = new StringBuffer();
						buffer.append("requestProductInfo - onResponse() From: \n----------\n");
						buffer.append(response.getContentToString()).append("\n").append("----------").append("\n");
						buffer.append("To:" + oneStoreResponse.toString()).append("\n").append("----------");

						logger.i("[HiveIAP] OneStore " + buffer.toString());

						if (TextUtils.equals("0000", oneStoreResponse.result.code)) {
							if (oneStoreResponse.result.product != null) {
								logger.d("[HiveIAP] OneStore initialize success");
								result = new HiveIAPResult(0, "[HiveIAP] OneStore initialize success");

							} else {
								logger.w("[HiveIAP] OneStore productList is null");
								result = new HiveIAPResult(-1009, "[HiveIAP] OneStore productList is null");
								oneStoreResponse = null;
							}

						} else {
							String msg = "[HiveIAP] OneStore requestProductInfo error: " + oneStoreResponse.result.code + ", msg: " + oneStoreResponse.result.message;

							logger.w(msg);
							result = new HiveIAPResult(-1009, msg);
							oneStoreResponse = null;
						}
					}
				}

				// The listener is called before the plugin is exited and the activity is finished.
				listener.onOneStoreProductInfoFinishiedListener(result, oneStoreResponse);

				requestProductInfoCallback = null;
				iapPlugin.exit();

				HiveIAPActivity.this.finish();
			}

			@Override
			public void onError(String identifier, String code, String msg) {
				logger.w("[HiveIAP] OneStore requestProductInfo : onError() identifier: " + identifier + " code: " + code + " msg: " + msg);

				HiveIAPResult result = new HiveIAPResult(-1009, "[HiveIAP] OneStore requestProductInfo : onError() identifier: " + identifier + " code: " + code + " msg: " + msg);
				listener.onOneStoreProductInfoFinishiedListener(result, null);

				requestProductInfoCallback = null;
				iapPlugin.exit();

				HiveIAPActivity.this.finish();
			}
		};

		String requestCode = iapPlugin.sendCommandProductInfo(requestProductInfoCallback, com.skplanet.dodo.ProcessType.FOREGROUND_IF_NEEDED, appId);
		// An empty request id means the command was not accepted. The failure is reported here
		// with -1008 instead of through the callback.
		if (TextUtils.isEmpty(requestCode)) {
			logger.w("[HiveIAP] OneStore requestProductInfo : request failure : RequestId is invalid");

			listener.onOneStoreProductInfoFinishiedListener(new HiveIAPResult(-1008, "[HiveIAP] OneStore requestProductInfo : request failure : RequestId is invalid"), null);
			requestProductInfoCallback = null;
			iapPlugin.exit();

			HiveIAPActivity.this.finish();

		} else {
			logger.i("[HiveIAP] OneStore requestProductInfo - requestId : " + requestCode);
		}
	}

	/**
	 * Starts a OneStore purchase of marketPid. Code "0000" saves the transaction in
	 * HiveIAPProperties and passes the raw JSON on as purchaseData. Codes "9100", "9200" and
	 * "9300" give -1006 as a user cancel, other codes give -1009, and empty or unparsable content
	 * gives -1008. onError maps code "-101" to -1006 and any other code to -1009. pid and
	 * marketPid are passed to the listener in every case.
	 */
	void oneStoreSendPaymentRequest(final String appId, final String pid, final String marketPid, final boolean isStaging, final OneStore.OnOneStorePurchaseFinishedListener listener) {
		logger.i("[HiveIAP] OneStoreActivity oneStoreSendPaymentRequest - marketAppId: " + appId + ", pid: " + pid + ", marketPid: " + marketPid + ", isStaging: " + isStaging);

		// The payment request names only the app id and the market product id. The game pid is
		// kept for the listener and for the stored transaction.
		PaymentParams paymentParams = new PaymentParams.Builder(appId, marketPid).build();
		final IapPlugin iapPlugin = IapPlugin.getPlugin(HiveIAPActivity.this, isStaging ? "development" : "release");
		requestPaymentCallback = null;
		requestPaymentCallback = new IapPlugin.RequestCallback() {
			@Override
			public void onResponse(IapResponse response) {
				logger.i("[HiveIAP] OneStore requestPurchaseItem : onResponse");

				String purchaseData = null;
				HiveIAPResult result = null;
				com.skplanet.dodo.pdu.Response oneStoreResponse = null;

				if ((response != null) && (response.getContentLength() > 0)) {
					oneStoreResponse = com.skplanet.dodo.helper.ConverterFactory.getConverter().fromJson(response.getContentToString());

					if (oneStoreResponse != null) {
						StringBuffer buffer = new StringBuffer();
						buffer.append("requestPurchaseItem - onResponse() From: \n----------\n");
						buffer.append(response.getContentToString()).append("\n").append("----------").append("\n");
						buffer.append("To:" + oneStoreResponse.toString()).append("\n").append("----------");

						logger.i("[HiveIAP] OneStore " + buffer.toString());

						if (TextUtils.equals("0000", oneStoreResponse.result.code)) {
							logger.i("[HiveIAP] OneStore onResponse() response code success");

							// Record the transaction locally

							HiveIAPProperties.getInstance(getApplicationContext()).loadProperties();
							// These writes finish before the listener runs, so the transaction is
							// already saved when the caller learns of the success.
							HiveIAPProperties.getInstance(getApplicationContext()).setProperty("purchase_transaction", HiveIAPProperties.PURCHASE_TRANSACTION_VALUE_LOCAL_ONESTORE);
							HiveIAPProperties.getInstance(getApplicationContext()).setProperty("purchase_transaction_game_pid", pid);
							HiveIAPProperties.getInstance(getApplicationContext()).setProperty("purchase_transaction_onestore_response", response.getContentToString());
							HiveIAPProperties.getInstance(getApplicationContext()).storeProperties();

							// purchaseData is the unparsed JSON text; on every failure it stays
							// null.
							purchaseData = response.getContentToString();

							result = new HiveIAPResult(0, "[HiveIAP] OneStore purchase success");

						} else if (TextUtils.equals("9100", oneStoreResponse.result.code) ||
								TextUtils.equals("9200", oneStoreResponse.result.code) ||
								TextUtils.equals("9300", oneStoreResponse.result.code)) {

							logger.d("[HiveIAP] OneStore Failed to request to purchase a item - user cancel");
							
							result = new HiveIAPResult(-1006, "[HiveIAP] OneStore Failed to request to purchase a item - user cancel");
							oneStoreResponse = null;

						} else {
							logger.w("[HiveIAP] OneStore Failed to request to purchase a item");

							result = new HiveIAPResult(-1009, "[HiveIAP] OneStore Failed to request to purchase a item: " + oneStoreResponse.result.code + ", " + oneStoreResponse.result.message);
							oneStoreResponse = null;
						}

					} else {
						logger.w("[HiveIAP] OneStore onResponse() invalid response data");
						result = new HiveIAPResult(-1008, "[HiveIAP] OneStore onResponse() invalid response data");
						oneStoreResponse = null;
					}

				} else {
					logger.w("[HiveIAP] OneStore onResponse() response data is null.");
					result = new HiveIAPResult(-1008, "[HiveIAP] OneStore onResponse() response data is null.");
					oneStoreResponse = null;
				}

				listener.onOneStorePurchaseFinishedListener(result, pid, marketPid, purchaseData);

				requestPaymentCallback = null;
				iapPlugin.exit();

				HiveIAPActivity.this.finish();
			}

			@Override
			public void onError(String identifier, String code, String msg) {
				logger.w("[HiveIAP] OneStore requestPurchaseItem : onError() identifier: " + identifier + " code: " + code + " msg: " + msg);

				HiveIAPResult result = null;
				// "-101" is the only error code treated as a user cancel here.
				if(TextUtils.equals("-101", code)){
					result = new HiveIAPResult(-1006, "[HiveIAP] OneStore requestPurchaseItem - user cancel");
				} else {
					result = new HiveIAPResult(-1009, "[HiveIAP] OneStore requestPurchaseItem : onError() identifier: " + identifier + " code: " + code + " msg: " + msg);
				}

				listener.onOneStorePurchaseFinishedListener(result, pid, marketPid, null);

				requestPaymentCallback = null;
				iapPlugin.exit();

				HiveIAPActivity.this.finish();
			}
		};

		String requestCode = iapPlugin.sendPaymentRequest(requestPaymentCallback, paymentParams);
		// Same empty request id handling as the product info request, reported to the listener
		// with -1008.
		if (TextUtils.isEmpty(requestCode)) {
			logger.w("[HiveIAP] OneStore requestPurchaseItem : request failure : RequestId is invalid");

			listener.onOneStorePurchaseFinishedListener(new HiveIAPResult(-1008, "[HiveIAP] OneStore requestPurchaseItem : request failure : RequestId is invalid"), pid, marketPid, null);
			requestPaymentCallback = null;
			iapPlugin.exit();

			HiveIAPActivity.this.finish();

		} else {
			logger.i("[HiveIAP] OneStore requestPurchaseItem - requestId : " + requestCode);
		}
	}

	// Play Store
	@SuppressLint("TrulyRandom")
	void playStoreLaunchPurchaseFlow(final String pid, final String marketPid, String developerPayload, final PlayStore.OnPlayStorePurchaseFinishedListener listener) {
		// Launches the Play Store purchase through mHelper and maps its outcome onto HiveIAPResult
		// codes for the listener. Anything thrown while launching is reported as -1000 and closes
		// the activity.
		try {
			logger.i("[HiveIAP] PlayStoreActivity developer payload " + developerPayload);

			SecureRandom rand = new SecureRandom();
			int requestCode = rand.nextInt();
			// nextInt can be negative, so a negative draw is negated; for example, -42 becomes 42.
			// onActivityResult later hands this code back to mHelper.
			if (requestCode < 0) requestCode = -requestCode;

			logger.i("[HiveIAP] PlayStoreActivity launchPurchaseFlow: " + marketPid);
			mHelper.launchPurchaseFlow(this, marketPid, requestCode, new PlayStoreHelper.OnIabPurchaseFinishedListener() {
				@Override
				public void onIabPurchaseFinished(PlayStoreResult result, Purchase info) {
					logger.i("[HiveIAP] PlayStoreActivity onIabPurchaseFinished: " + result + ", purchase: " + info);

					// Response 7 (logged as item already owned) becomes -1004 so the caller can
					// restore. Response -1005 (user cancel) becomes -1006. Any other code becomes
					// -1009 with the code in the message.
					if (result.isFailure()) {
						if (result.getResponse() == 7) {
							logger.d("[HiveIAP] PlayStoreActivity purchase BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
							listener.onPurchaseFinishedListener(new HiveIAPResult(-1004, "[HiveIAP] PlayStore need restore"), pid, marketPid, null);

						} else if (result.getResponse() == -1005) {
							logger.d("[HiveIAP] PlayStoreActivity purchase user canceled");
							listener.onPurchaseFinishedListener(new HiveIAPResult(-1006, "[HiveIAP] PlayStore user canceled"), pid, marketPid, null);

						} else {
							logger.d("[HiveIAP] PlayStoreActivity purchase failed: " + result.getResponse());
							listener.onPurchaseFinishedListener(new HiveIAPResult(-1009,""
											+ "[HiveIAP] PlayStore purchase failed: code-" + result.getResponse() + ", " + result.toString()),
										pid, marketPid, null);
						}

					} else {
						logger.d("[HiveIAP] PlayStoreActivity purchase successful");

						// Record the transaction locally

						HiveIAPProperties.getInstance(getApplicationContext()).loadProperties();
						// The stored pid comes from the Purchase itself, while the listener
						// receives the pid from the intent extras.
						HiveIAPProperties.getInstance(getApplicationContext()).setProperty("purchase_transaction", HiveIAPProperties.PURCHASE_TRANSACTION_VALUE_GOOGLE_PLAYSTORE);
						HiveIAPProperties.getInstance(getApplicationContext()).setProperty("purchase_transaction_game_pid", info.getPid());
						HiveIAPProperties.getInstance(getApplicationContext()).storeProperties();

						listener.onPurchaseFinishedListener(new HiveIAPResult(0, "[HiveIAP] PlayStoreActivity purchase successful"), pid, marketPid, info);
					}

					// Every outcome of the purchase callback ends the activity after the listener
					// has been called.
					finish();
				}
			}, developerPayload);

		} catch(Exception e) {
			logger.w("[HiveIAP] PlayStoreActivity launchPurchaseFlow exception: " + e.toString());
			// -1000 covers anything thrown while starting the flow, including failures inside
			// launchPurchaseFlow itself.
			listener.onPurchaseFinishedListener(new HiveIAPResult(-1000, "[HiveIAP] PlayStore launchPurchaseFlow exception: " + e.toString()), pid, marketPid, null);

			finish();
		}
	}
}
