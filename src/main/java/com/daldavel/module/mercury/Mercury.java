/*
 * Runs the Mercury module for one activity. Each public request builds a URL from the server
 * address, app id, uid and view type, sends it on a new thread through MercuryNetwork, and handles
 * the JSON reply on the main thread. There the reply either reports a code to the single MercuryCB
 * or opens a dialog. Every dialog it opens is tracked in openDialogs until dismissed, and web-view
 * dialogs report their closed code from their dismiss listener. The uid used for badges and popup
 * logs is static, replaced by setUid or by each popup request.
 */
package com.daldavel.module.mercury;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.daldavel.module.manager.AppStateAdapter;
import com.daldavel.module.manager.ModuleData;
import com.daldavel.module.manager.ModuleEngagement;
import com.daldavel.module.manager.NetworkTimeoutProperties;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;
import com.daldavel.module.view.WebViewDialog;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Promotion views from the Mercury server: notice, event, full-banner and custom web pages, their
 * badges and info, and the review and more-games popups. Results go to the MercuryCB on the UI
 * thread, as the codes below.
 */
public class Mercury extends AppStateAdapter {
	/**
	 * Points to the most recently constructed Mercury, since each constructor overwrites it.
	 */
	public static Mercury instance = null;
	/**
	 * Static, so it blocks a second review or more-games popup across all instances; showPopup
	 * sets it, and it is cleared only when the popup texts cannot be fetched.
	 */
	public static boolean isPopupOpened = false;

	public enum VIEW_TYPE {
		ACTIVITY_TYPE,
		WEBVIEW_TYPE
	}

	public interface MercuryCB {
		void mercuryCallBack(int result);
	}

	public interface MercuryCBWithData {
		void mercuryCallBackWithData(int result, String data);
	}

	// Callback codes: a view's opened and closed pair, then the more-games popup's answers.
	public static final int FULL_BANNER_OPENED = 1;
	public static final int MAIN_PAGE_OPENED = 3;
	public static final int NOTICE_ONLY_OPENED = 5;
	public static final int CUSTOM_OPENED = 7;
	public static final int WEBVIEW_OPENED = 9;
	public static final int FINISH_APP = 14;
	public static final int KEEP_APP = 15;
	public static final int NETWORK_DISCONNECTED = 16;

	// Badge types
	public static final int BADGE_NONE = -23;
	public static final int BADGE_NEW = -25;

	private static Logger logger = LoggerGroup.createLogger("Mercury");
	private static String uid = null;

	private final Activity activity;
	/**
	 * Bound to the main looper, so every reply runs on the UI thread whatever thread built the
	 * Mercury.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Read and written only on the UI thread, from reply handlers and from mercuryGetBadgeType.
	 */
	private final Map<Integer, Integer> badgeTypes = new HashMap<Integer, Integer>();
	/**
	 * Lets closeAllDialog dismiss whatever is still showing. Web views leave it in their dismiss
	 * listener, popups in sendPopoupLogging.
	 */
	private final List<Dialog> openDialogs = new ArrayList<Dialog>();
	private boolean isUsingStaging = false;
	private boolean useHiveModule = false;
	private MercuryCB callBack = null;
	/**
	 * Kept from the popup request so that the later log in sendPopoupLogging can send the same vid
	 * and did.
	 */
	private String popupVid = null;
	private String popupDid = null;

	public Mercury(Activity activity) {
		this.activity = activity;
		instance = this;
	}

	public static void setUid(String uid) {
		Mercury.uid = uid;
	}

	public void setIsUsingStaging(boolean isUsingStaging) {
		this.isUsingStaging = isUsingStaging;
	}

	public void setLogged(boolean logged) {
		logger.setLogged(logged);
	}

	public void setCallBack(MercuryCB callBack) {
		this.callBack = callBack;
	}

	/** Set when the game-services module drives Mercury rather than the game itself. */
	public void setUseHiveModule(boolean useHiveModule) {
		this.useHiveModule = useHiveModule;
	}

	public boolean isTablet() {
		int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public Point getScreenSize() {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}

	/** 1 in portrait, 2 in landscape. */
	public int getScreenOrientation() {
		return activity.getResources().getConfiguration().orientation;
	}

	/**
	 * Opens view viewType for the user: -11 full banner, -12/-14 notice, -13/-15 event (the main
	 * page), -16/-17 notice only, a positive id a custom view. Reports the view's opened code, then
	 * its closed code (one more) when the user closes it; a view that the server does not have is
	 * closed at once, and an unreachable server gives NETWORK_DISCONNECTED.
	 */
	public void mercuryShowEx(String uid, final int viewType, String addParam) {
		// For example, -11 gives FULL_BANNER_OPENED 1, -13 gives MAIN_PAGE_OPENED 3, -17 gives
		// NOTICE_ONLY_OPENED 5, and 42 gives CUSTOM_OPENED 7. The closed code is always one more.
		final int opened = viewType == -11 ? FULL_BANNER_OPENED
				: viewType <= -12 && viewType >= -15 ? MAIN_PAGE_OPENED
				: viewType == -16 || viewType == -17 ? NOTICE_ONLY_OPENED : CUSTOM_OPENED;
		// The uid parameter is used only for this URL; the static uid is left as it is.
		request(MercuryNetwork.getUrl(viewUrl("/view", uid, viewType), "", "additionalInfo", addParam), null, new Reply() {
			public void onReply(JSONObject view) {
				if (view == null) {
					callBack(NETWORK_DISCONNECTED);
				} else if (view.optInt("result") != 0) {
					// A nonzero server result skips the opened code and reports only the closed
					// code, e.g. 4 for the main page.
					callBack(opened + 1);
				} else {
					showWebView(view.optString("url"), opened);
				}
			}
		});
	}

	/**
	 * Asks for the badge of view viewType (-20 full banner, -21 main, -22 notice only, or a custom
	 * id); reports viewType, or BADGE_NONE when the server cannot tell.
	 */
	public void mercuryGetBadge(final int viewType) {
		// Uses the static uid from setUid or the last popup, since this method takes no uid.
		request(viewUrl("/badge", uid, viewType), null, new Reply() {
			public void onReply(JSONObject badge) {
				if (badge == null || badge.optInt("result") != 0) {
					callBack(BADGE_NONE);
				} else {
					// Any badge text other than "new" is stored as BADGE_NONE. The callback then
					// reports the view type itself, and the caller reads the type with
					// mercuryGetBadgeType.
					badgeTypes.put(viewType, "new".equals(badge.optString("badge")) ? BADGE_NEW : BADGE_NONE);
					callBack(viewType);
				}
			}
		});
	}

	public int mercuryGetBadgeType(int viewType) {
		Integer type = badgeTypes.get(viewType);
		// A view that was never asked for, or whose request failed, reads as BADGE_NONE.
		return type == null ? BADGE_NONE : type;
	}

	/** The server's info of view viewType as JSON, with result 0; any other result has no data. */
	public void mercuryGetCustomViewInfo(String uid, int viewType, final MercuryCBWithData callBackWithData) {
		request(viewUrl("/view", uid, viewType), null, new Reply() {
			public void onReply(JSONObject view) {
				if (view == null) {
					callBackWithData.mercuryCallBackWithData(NETWORK_DISCONNECTED, null);
				} else {
					int result = view.optInt("result");
					// A nonzero server result is passed through as the callback code with null
					// data, next to NETWORK_DISCONNECTED for no reply.
					callBackWithData.mercuryCallBackWithData(result, result == 0 ? view.toString() : null);
				}
			}
		});
	}

	public void showReviewPopup(String uid, String vid, String did) {
		showPopup(MercuryPopupDialog.MERCURY_POPUP_REVIEW, uid, vid, did);
	}

	public void showMoregamesPopup(String uid, String vid, String did) {
		showPopup(MercuryPopupDialog.MERCURY_POPUP_MOREGAMES, uid, vid, did);
	}

	/**
	 * A popup button was pressed: logs its answer to the server and closes the popup. The
	 * more-games popup's "close" reports FINISH_APP and "cancel" KEEP_APP; the right button's page
	 * is opened by the popup itself (openUrl).
	 */
	public void sendPopoupLogging(int popupType) {
		// Acts on the popup that MercuryPopupDialog.instance holds at the moment of the press.
		MercuryPopupDialog popup = MercuryPopupDialog.instance;
		JSONObject log = new JSONObject();
		try {
			log.put("appid", ModuleData.getInstance(activity).getAppID());
			log.put("uid", uid);
			log.put("vid", popupVid);
			log.put("did", popupDid);
			log.put("type", popupType == MercuryPopupDialog.MERCURY_POPUP_REVIEW ? "review" : "moregames");
			log.put("input", popup.getUserInput(popupType));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The log is sent without waiting: the popup closes and the callback fires before any
		// reply, which is only logged.
		request(server() + "/popup/log", log, new Reply() {
			public void onReply(JSONObject reply) {
				logger.d("[Mercury] popup log: " + reply);
			}
		});
		popup.close();
		openDialogs.remove(popup);
		// Only selections 0 and 1 of the more-games popup are reported: 0 as FINISH_APP, 1 as
		// KEEP_APP. The review popup reports no code.
		if (popupType == MercuryPopupDialog.MERCURY_POPUP_MOREGAMES && popup.getUserSelected() < 2) {
			callBack(popup.getUserSelected() == 0 ? FINISH_APP : KEEP_APP);
		}
	}

	/**
	 * Opens url in its own app (ACTIVITY_TYPE) or in a web view over the game (WEBVIEW_TYPE:
	 * WEBVIEW_OPENED, then closed).
	 */
	public void openUrl(String url, VIEW_TYPE viewType) {
		if (viewType == VIEW_TYPE.ACTIVITY_TYPE) {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
				logger.w("[Mercury] no app opens " + url);
			}
		} else {
			showWebView(url, WEBVIEW_OPENED);
		}
	}

	public void closeAllDialog() {
		// Iterates over a copy, because dismissing a web view runs its listener, which removes it
		// from openDialogs during the loop.
		for (Dialog dialog : new ArrayList<Dialog>(openDialogs)) {
			dialog.dismiss();
		}
		openDialogs.clear();
	}

	private void showPopup(final int popupType, String uid, String vid, String did) {
		// Returns without any callback while a popup is open or still being fetched.
		if (isPopupOpened) {
			return;
		}
		isPopupOpened = true;
		// Replaces the static uid, so later badge requests and popup logs use this popup's uid.
		setUid(uid);
		popupVid = vid;
		popupDid = did;
		String type = popupType == MercuryPopupDialog.MERCURY_POPUP_REVIEW ? "review" : "moregames";
		request(MercuryNetwork.getUrl(server(), "/popup", "type", type, "appid", ModuleData.getInstance(activity).getAppID(),
				"uid", uid, "vid", vid, "did", did), null, new Reply() {
			public void onReply(JSONObject texts) {
				// The flag is cleared on failure so a later request can try again.
				if (texts == null || texts.optInt("result") != 0) {
					isPopupOpened = false;
					callBack(NETWORK_DISCONNECTED);
					return;
				}
				MercuryPopupDialog popup = new MercuryPopupDialog(activity, popupType, texts.optString("mainTitle"), texts.optString("subTitle"),
						texts.optString("button1"), texts.optString("button2"), texts.optString("button3"));
				popup.setStrUrl(texts.optString("url"));
				openDialogs.add(popup);
				popup.show();
			}
		});
	}

	// Shows the page and reports opened; closing it reports opened + 1.
	private void showWebView(String url, final int opened) {
		final WebViewDialog dialog = new WebViewDialog(activity, ModuleEngagement.MODULE_NAME.MERCURY.getValue(), url);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				openDialogs.remove(dialog);
				callBack(opened + 1);
			}
		});
		// Tracked before showing, and the opened code is reported only after show, so the game
		// hears of the view once it is on screen.
		openDialogs.add(dialog);
		dialog.show();
		callBack(opened);
	}

	private void callBack(int result) {
		logger.d("[Mercury] mercuryCallBack " + result);
		// With no callback set, results are only logged.
		if (callBack != null) {
			callBack.mercuryCallBack(result);
		}
	}

	private String server() {
		return MercuryNetwork.getServerUrl(activity, "mercury", isUsingStaging);
	}

	private String viewUrl(String path, String uid, int viewType) {
		return MercuryNetwork.getUrl(server(), path, "appid", ModuleData.getInstance(activity).getAppID(), "uid", uid, "type", String.valueOf(viewType));
	}

	private interface Reply {
		void onReply(JSONObject reply);
	}

	// Runs the request on its own thread and hands its reply (null on failure) to the UI thread.
	private void request(final String url, final JSONObject body, final Reply reply) {
		// One new thread per request. Replies may arrive in any order, and nothing stops a second
		// request for the same view.
		new Thread(new Runnable() {
			public void run() {
				final JSONObject result = MercuryNetwork.request(url, body, NetworkTimeoutProperties.MERCURY_NETWORK_REQUEST);
				handler.post(new Runnable() {
					public void run() {
						reply.onReply(result);
					}
				});
			}
		}).start();
	}
}
