/*
 * Every step after start() is asynchronous. Each step either ends in notifyResult or hands over to
 * the next step through a network listener or a dialog's close callback. Network replies reach
 * these listeners on the UI thread through ActiveUserNetwork. Every popup goes through show(),
 * which remembers the latest one so that onActivityDestroyed can close it. The device id is a
 * static shared with ActiveUserNetwork's request body, and prepare() must fill ActiveUserData
 * before any request. The notice methods use the same request path but report to their own
 * listener instead of the ActiveUserNotifier.
 */
package com.daldavel.module.activeuser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldavel.module.activeuser.ActiveUserNetwork.ReceivedConfigurationData;
import com.daldavel.module.activeuser.ActiveUserNetwork.ReceivedGetNoticeData;
import com.daldavel.module.activeuser.checkpermission.CheckPermission;
import com.daldavel.module.activeuser.useragree.UserAgreeNotifier;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

/**
 * The game services' start-up checks. start() runs, in this order: the terms agreement (when
 * setEnableUserAgreeUI asked for it and the user has not agreed yet), the permission flow
 * (AgreementUIActivity, then the permission notice while a permission is still denied), the
 * device id (DID) from the ActiveUser server, and the server's start-up configuration, whose
 * notice, maintenance or update popup shows unless start was told not to. It then reports 0 to
 * its ActiveUserNotifier, or -1 when the server could not give the device id or configuration.
 */
public class ActiveUser {
	/**
	 * Called once per notice lookup with values from the server reply, or with nulls and -1 when
	 * the request failed.
	 */
	public interface OnActiveUserNoticePopupInfoListener {
		void onNoticePopupInfo(String defaultUrl, String url, long remainTime, String cacheNo);
	}

	/**
	 * Handed to ActiveUserUpdateDialog. Every callback in this class ignores the state and simply
	 * goes on.
	 */
	public interface NoticeShowPopupCBWithData {
		void noticeShowPopupCBWithData(POPUP_STATE state);
	}

	public enum POPUP_STATE {
		CLOSE
	}

	private static final Logger logger = LoggerGroup.createLogger("ActiveUser");
	private static final int ACTIVE_USER_RESULT_OK = 0;
	private static final int ACTIVE_USER_RESULT_FAIL = -1;

	/**
	 * Static, so getDID and ActiveUserNetwork's request body see one value across instances. Every
	 * prepare() loads it again from ActiveUserProperties, and a fresh id from the server replaces
	 * it.
	 */
	private static String did = null;

	private final Activity activity;
	/**
	 * Set by start(). The notice methods and the terms page use whatever the last start() chose,
	 * and the live server before any start().
	 */
	private ModuleManager.SERVER_STATE serverState = ModuleManager.SERVER_STATE.LIVE_SERVER;
	private boolean showNotice = true;
	private ActiveUserNotifier activeUserNotifier = null;
	private UserAgreeNotifier userAgreeNotifier = null;
	private boolean enableUserAgreeUI = false;
	private int userAgreeColorType = 0;
	/**
	 * The last dialog passed to show(), kept only so that onActivityDestroyed can close it. An
	 * earlier dialog is forgotten once a later one is shown.
	 */
	private Dialog dialog = null;

	public ActiveUser(Activity activity) {
		this.activity = activity;
		// Loads the stored properties and the device data at construction, so getDID and the
		// notice requests work before start().
		prepare();
	}

	/** The device id that the ActiveUser server gave this device, or null before it has given one. */
	public static String getDID() {
		return did;
	}

	public void setLogged(boolean enable) {
		logger.setLogged(enable);
	}

	public void setServerId(String serverId) {
		// Kept in ActiveUserData rather than in a field, because requestDID and
		// requestConfiguration pass it as the serverId of their calls. ActiveUserData.create never
		// overwrites it.
		ActiveUserData.set(ActiveUserData.DATA_INDEX.SERVER_ID, serverId);
	}

	public void setActiveUserNotifier(ActiveUserNotifier notifier) {
		activeUserNotifier = notifier;
	}

	public void setUserAgreeNotifier(UserAgreeNotifier notifier) {
		userAgreeNotifier = notifier;
	}

	public void setEnableRequestStoragePermission() {
		// Only forwards to the object that CheckPermission.getInstance returns, and nothing is
		// stored here.
		CheckPermission.getInstance().setEnableRequestStoragePermission();
	}

	/** Makes start() ask for the user's agreement to the terms; colour type 0 is light, others dark. */
	public void setEnableUserAgreeUI(int colorType) {
		enableUserAgreeUI = true;
		userAgreeColorType = colorType;
	}

	public void start() {
		start(ModuleManager.SERVER_STATE.LIVE_SERVER);
	}

	public void start(ModuleManager.SERVER_STATE state) {
		start(state, true);
	}

	public void start(ModuleManager.SERVER_STATE state, boolean showNotice) {
		logger.d("[ActiveUser] start " + state + ", showNotice: " + showNotice);
		this.serverState = state;
		this.showNotice = showNotice;
		// prepare() runs again so that a device id or an agreement stored since construction is
		// seen before the first step is chosen.
		prepare();
		// The agreement counts only when the stored value equals the string true, which the Agree
		// button writes. When agreement is needed, the permission step waits until that button
		// calls checkPermission.
		if (enableUserAgreeUI && !"true".equals(ActiveUserProperties.getProperty(ActiveUserProperties.USER_AGREE))) {
			showTerms(null, true);
		} else {
			checkPermission();
		}
	}

	private void prepare() {
		ActiveUserProperties.loadProperties(activity);
		did = ActiveUserProperties.getProperty(ActiveUserProperties.DID);
		ModuleManager.getDatas(activity).setDID(did);
		ActiveUserData.create(activity);
	}

	private void checkPermission() {
		final CheckPermission checkPermission = CheckPermission.getInstance();
		// Before Android 6.0, permissions are granted at install, so the runtime check is skipped.
		// The check is also skipped when nothing is denied, and both cases go straight to the
		// device id.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkPermission.getDeniedPermissionList(activity).length == 0) {
			requestDID();
			return;
		}
		// The listener is registered before requestPermission so that the answer reaches it. Each
		// retry from the notice enters checkPermission again and sets a new listener.
		checkPermission.setListener(new CheckPermission.OnActiveUserCheckPermissionListener() {
			@Override
			public void onActiveUserCheckPermissionListener() {
				checkPermission.checked(activity);
				// ActiveUserData is filled again after the answer, so the device id request that
				// follows carries values read under the new permissions.
				ActiveUserData.create(activity);
				ReceivedConfigurationData permissionNotice = checkPermission.getWardCatalog(activity);
				// A catalog with notice_show 0 moves on to the device id even if some permission
				// is still denied.
				if (permissionNotice.notice_show == 0) {
					requestDID();
					return;
				}
				// While a permission is denied the notice stays: its button asks again (action 3,
				// which closes the popup) or opens the settings and ends the game (action 11).
				ActiveUserUpdateDialog popup = new ActiveUserUpdateDialog(activity, permissionNotice, null);
				popup.setOnFinishListener(new ActiveUserUpdateDialog.OnFinishListener() {
					@Override
					public void onFinish() {
						// This enters checkPermission again rather than requestDID, so the denied
						// list is read again. If the list is now empty, the flow goes on to the
						// device id.
						checkPermission();
					}
				});
				show(popup);
			}
		});
		checkPermission.requestPermission(activity);
	}

	private void requestDID() {
		ActiveUserNetwork.request(activity, serverState, ActiveUserNetwork.API_DID, ActiveUserData.get(ActiveUserData.DATA_INDEX.SERVER_ID), ActiveUserNetwork.ReceivedDIDData.class, new ActiveUserNetwork.OnReceivedListener<ActiveUserNetwork.ReceivedDIDData>() {
			@Override
			public void onReceived(ActiveUserNetwork.ReceivedDIDData data) {
				// An empty id fails just like a missing reply, so the configuration is never
				// requested without a device id.
				if (data == null || TextUtils.isEmpty(data.did)) {
					notifyResult(ACTIVE_USER_RESULT_FAIL);
					return;
				}
				did = data.did;
				// Stored so that the next prepare() loads this id, and so that the configuration
				// request that follows sends it.
				ActiveUserProperties.setProperty(activity, ActiveUserProperties.DID, did);
				ModuleManager.getDatas(activity).setDID(did);
				requestConfiguration();
			}
		});
	}

	private void requestConfiguration() {
		ActiveUserNetwork.request(activity, serverState, ActiveUserNetwork.API_CONFIGURATION, ActiveUserData.get(ActiveUserData.DATA_INDEX.SERVER_ID), ReceivedConfigurationData.class, new ActiveUserNetwork.OnReceivedListener<ReceivedConfigurationData>() {
			@Override
			public void onReceived(ReceivedConfigurationData data) {
				if (data == null) {
					notifyResult(ACTIVE_USER_RESULT_FAIL);
					return;
				}
				// When showNotice is false, the popup is skipped even if the server asks for one.
				// Any notice_show other than 1 also goes straight to success.
				if (!showNotice || data.notice_show != 1) {
					notifyResult(ACTIVE_USER_RESULT_OK);
					return;
				}
				// Closing the popup goes on; its other buttons open the notice's page or the
				// settings and end the game.
				show(new ActiveUserUpdateDialog(activity, data, new NoticeShowPopupCBWithData() {
					@Override
					public void noticeShowPopupCBWithData(POPUP_STATE state) {
						notifyResult(ACTIVE_USER_RESULT_OK);
					}
				}));
			}
		});
	}

	private void notifyResult(int result) {
		logger.d("[ActiveUser] result " + result + ", did: " + did);
		if (activeUserNotifier != null) {
			activeUserNotifier.onActiveUserResult(result);
		}
	}

	/** Tells the listener the notice's pages, remaining time and cache number for a game server. */
	public void getNoticePopupInfo(String serverId, final OnActiveUserNoticePopupInfoListener listener) {
		ActiveUserNetwork.request(activity, serverState, ActiveUserNetwork.API_NOTICE, serverId, ReceivedGetNoticeData.class, new ActiveUserNetwork.OnReceivedListener<ReceivedGetNoticeData>() {
			@Override
			public void onReceived(ReceivedGetNoticeData data) {
				reportNotice(data, listener);
			}
		});
	}

	/** Shows a game server's notice popup when it has a message, and tells the listener once it closes. */
	public void showNoticePopup(String serverId, final OnActiveUserNoticePopupInfoListener listener) {
		ActiveUserNetwork.request(activity, serverState, ActiveUserNetwork.API_NOTICE, serverId, ReceivedGetNoticeData.class, new ActiveUserNetwork.OnReceivedListener<ReceivedGetNoticeData>() {
			@Override
			public void onReceived(final ReceivedGetNoticeData data) {
				// With no message there is nothing to show, so the listener is told at once. A
				// failed request also ends here and reports -1.
				if (data == null || TextUtils.isEmpty(data.notice_message)) {
					reportNotice(data, listener);
					return;
				}
				show(new ActiveUserUpdateDialog(activity, data, new NoticeShowPopupCBWithData() {
					@Override
					public void noticeShowPopupCBWithData(POPUP_STATE state) {
						reportNotice(data, listener);
					}
				}));
			}
		});
	}

	private void reportNotice(ReceivedGetNoticeData data, OnActiveUserNoticePopupInfoListener listener) {
		if (data == null) {
			listener.onNoticePopupInfo(null, null, -1, null);
		} else {
			listener.onNoticePopupInfo(data.default_url, data.url, data.remaining_time, data.cache_no);
		}
	}

	public void showUserAgreeTerms() {
		showTerms(null, false);
	}

	/** Shows the terms, opening the page that redirectURL names through the terms server. */
	public void showUserAgreeTerms(String redirectURL) {
		showTerms(redirectURL, false);
	}

	/** Forgets the user's agreement, so that the next start asks for it again. */
	public void resetUserAgree() {
		// After this, start() asks again, because the stored value no longer equals true.
		ActiveUserProperties.setProperty(activity, ActiveUserProperties.USER_AGREE, null);
	}

	/**
	 * The terms page in a full-screen dialog with one button below it: "Agree" when start() needs
	 * the agreement, which it stores before it goes on, else "Close". Either reports 0 to the
	 * UserAgreeNotifier.
	 */
	private void showTerms(final String redirectURL, final boolean agreement) {
		// The WebView and the Dialog are built on the UI thread, so callers do not need to be on
		// it.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Builds the server URL plus terms?appid=…&language=…, for example
				// terms?appid=123&language=en for app 123 in English, and adds redirect only when
				// one is given.
				Uri.Builder url = Uri.parse(ActiveUserProperties.getServerUrl(serverState) + "terms").buildUpon()
						.appendQueryParameter("appid", ActiveUserData.get(ActiveUserData.DATA_INDEX.APP_ID))
						.appendQueryParameter("language", ActiveUserData.get(ActiveUserData.DATA_INDEX.LANGUAGE));
				if (!TextUtils.isEmpty(redirectURL)) {
					url.appendQueryParameter("redirect", redirectURL);
				}
				WebView webView = new WebView(activity);
				// A plain WebViewClient keeps links inside this WebView instead of passing them to
				// a browser.
				webView.setWebViewClient(new WebViewClient());
				webView.loadUrl(url.build().toString());

				TextView button = new TextView(activity);
				button.setText(agreement ? "Agree" : "Close");
				button.setTextSize(20);
				button.setGravity(Gravity.CENTER);
				button.setPadding(0, 30, 0, 30);
				// Colour type 0 gives dark grey text on light grey, and any other value gives
				// white text on dark grey.
				button.setBackgroundColor(userAgreeColorType == 0 ? Color.rgb(0xee, 0xee, 0xee) : Color.rgb(0x33, 0x33, 0x33));
				button.setTextColor(userAgreeColorType == 0 ? Color.rgb(0x33, 0x33, 0x33) : Color.WHITE);

				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
				layout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				final Dialog terms = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
				terms.setContentView(layout);
				// Back cannot close the dialog, so the button is the only way on, and start()
				// depends on that to continue.
				terms.setCancelable(false);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The agreement is saved before the notifier hears of it, and the
						// permission flow starts last.
						terms.dismiss();
						if (agreement) {
							ActiveUserProperties.setProperty(activity, ActiveUserProperties.USER_AGREE, "true");
						}
						if (userAgreeNotifier != null) {
							userAgreeNotifier.onUserAgreeResult(0);
						}
						if (agreement) {
							checkPermission();
						}
					}
				});
				show(terms);
			}
		});
	}

	private void show(Dialog popup) {
		dialog = popup;
		popup.show();
	}

	// The game hands ActiveUser its activity's lifecycle; only the end of the activity matters
	// here, where an open popup is closed with it.
	public void onActivityDestroyed() {
		// The isShowing check skips a dialog that its own button has already closed.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public void onActivityPaused() {
	}

	public void onActivityResumed() {
	}

	public void onActivityStarted() {
	}

	public void onActivityStopped() {
	}

	public void onActivityRestarted() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onNewIntent(Intent intent) {
	}

	public void onWindowFocusChanged(boolean hasFocus) {
	}
}
