package com.daldavel.module;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldavel.module.internal.sns.hub.C2SModuleSnsHub;
import com.daldavel.module.manager.ModuleEngagement;
import com.daldavel.module.mercury.Mercury;
import com.daldavel.module.offerwall.OfferwallData;
import com.daldavel.module.tracking.C2STrackingManager;
import com.daldavel.peppermint.Peppermint;
import com.daldavel.peppermint.util.PeppermintLanguageResource;
import com.daldavel.peppermint.util.PeppermintResource;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * Subclasses implement the ...Internal methods and Initialize. The static methods here always
 * dispatch through the inherited static sns reference, so that reference must be set before any of
 * them is called.
 */
public abstract class C2SModuleSns extends C2SModule {
	public class PostWebView {
		private Activity activity = null;
		private Dialog webViewDialog = null;
		private IPostWebView IpostWebView = null;
		private String select = null;

		/**
		 * With no callback, dismissing the dialog reports nothing.
		 */
		public PostWebView(Activity activity) {
			this.activity = activity;
			this.IpostWebView = null;
		}

		/**
		 * The callback is invoked from the dialog's dismiss listener, so it runs on the UI thread
		 * each time the dialog is dismissed.
		 */
		public PostWebView(Activity activity, IPostWebView IpostWebView) {
			this.activity = activity;
			this.IpostWebView = IpostWebView;
		}

		/**
		 * Returns a vertical layout with the top bar first and the WebView filling the rest. The
		 * POST body is encoded as UTF-8 bytes, and a null or empty post sends an empty body.
		 */
		private View createWebView(String url, String post) {
			if (TextUtils.isEmpty(post)) {
				post = "";
			}
			LinearLayout baseLayout = new LinearLayout(this.activity.getApplicationContext());
			baseLayout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams paramActivity = new LinearLayout.LayoutParams(-1, -1);

			// The bar is added before the WebView so that the vertical LinearLayout places it on
			// top.
			View topBar = this.setNativeTopBar();
			baseLayout.addView(topBar);

			// The WebView uses the Activity itself rather than the application context, because
			// the ProgressDialog and the dialogs it drives depend on a window token.
			WebView webView = new WebView(this.activity);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.setPadding(0, 0, 0, 0);
			webView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
			// This client must be installed before postUrl, or the first resource and
			// page-finished callbacks that create and then swap the progress dialog would go to
			// the default client.
			webView.setWebViewClient(new WebViewCallBack());
			webView.getSettings().setJavaScriptEnabled(true);
			try {
				// postUrl starts an asynchronous load. The dialog is not shown here;
				// WebViewCallBack.onPageFinished shows it.
				webView.postUrl(url, post.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// These LinearLayout params, both MATCH_PARENT, replace the plain ViewGroup params set
			// earlier and are the ones the parent layout uses.
			webView.setLayoutParams(paramActivity);
			baseLayout.addView(webView);
			return baseLayout;
		}

		/**
		 * Creates the dialog but does not show it. It uses a translucent, full-screen, no-title
		 * theme, and the dismiss listener is the only place the callback is fired. A null view
		 * leaves the dialog without content.
		 */
		private Dialog onCreateWebViewDialog(View view) {
			Dialog webViewDialog = new Dialog(this.activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			webViewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			webViewDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			// Dismissal is the single exit path: the top-bar text, the arrow and the logincenter
			// link all end here, so select must be set before dismiss() is called.
			webViewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (PostWebView.this.IpostWebView != null) {
						PostWebView.this.IpostWebView.onWebViewFinish(PostWebView.this.select);
					}
				}
			});
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, -1);
			if (view != null) {
				webViewDialog.setContentView(view, params);
			}
			return webViewDialog;
		}

		/**
		 * Scales a design size to the screen. It picks a divisor from the screen width in dp,
		 * using one table for landscape (width greater than height) and another for portrait.
		 * Non-text values are floored and converted from dp to pixels; text values stay
		 * unconverted for setTextSize. Example: portrait width 360dp, density 3, value 68 gives
		 * 68/1.777777778 = 38.25, floored to 38, then 114px.
		 */
		private int setTopBarSize(int value, boolean isText) {
			DisplayMetrics dm = this.activity.getApplicationContext().getResources().getDisplayMetrics();
			// Width and height are in dp, so the thresholds below compare against dp, not pixels.
			float deviceWidth = dm.widthPixels / dm.density;
			float deviceHeight = dm.heightPixels / dm.density;
			float size = value;
			// In landscape the thresholds run from 1024dp down. Example: width 640dp gives 68/1.5
			// = 45.33, which is floored to 45 and converted to 45dp in pixels.
			if (deviceWidth > deviceHeight) {
				if (deviceWidth >= 1024.0F) {
					size = value / 1.0F;
				} else if (deviceWidth >= 768.0F) {
					size = value / 1.25F;
				} else if (deviceWidth >= 736.0F) {
					size = value / 1.304347827F;
				} else if (deviceWidth >= 640.0F) {
					size = value / 1.5F;
				} else if (deviceWidth >= 568.0F) {
					size = value / 1.690140845F;
				} else if (deviceWidth >= 480.0F) {
					size = value / 2.0F;
				} else {
					size = value / 3.0F;
				}
			} else if (deviceWidth >= 640.0F) {
				// In portrait, 640dp and wider keeps the value unchanged. Narrower screens get a
				// divisor from 1.066666667 up to 2 (below 360dp).
				size = value / 1.0F;
			} else if (deviceWidth >= 600.0F) {
				size = value / 1.066666667F;
			} else if (deviceWidth >= 480.0F) {
				size = value / 1.333333333F;
			} else if (deviceWidth >= 414.0F) {
				size = value / 1.545893720F;
			} else if (deviceWidth >= 360.0F) {
				size = value / 1.777777778F;
			} else {
				size = value / 2.0F;
			}
			// For text the size is returned still in scaled units, because
			// TextView.setTextSize(float) interprets its argument as sp. Example: 28 at 360dp
			// width gives 15.75, which rounds to 16.
			size = isText == false ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) java.lang.Math.floor(size), dm) : size;
			// Rounds to the nearest int, so the converted pixel value for non-text is rounded once
			// more after the dp conversion.
			return Math.round(size);
		}

		/**
		 * May be called from any thread, because view and dialog creation are posted to the UI
		 * thread. webViewDialog stays null until that Runnable runs, and the top-bar and link
		 * handlers dereference it.
		 */
		public void launchView(final String url, final String post) {
			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The view must exist before the dialog, since it becomes the dialog's content
					// view. The dialog is stored in the field so that the click handlers and
					// WebViewCallBack can show or dismiss it.
					PostWebView.this.webViewDialog = PostWebView.this.onCreateWebViewDialog(PostWebView.this.createWebView(url, post));
				}
			});
		}

		/**
		 * Builds a close image at 54x30dp, doubled on screens wider than 640dp, whose click
		 * dismisses the dialog.
		 */
		public void setCloseButton() {
			ImageView buttonImage = new ImageView(this.activity);
			Bitmap bmImg = BitmapFactory.decodeResource(this.activity.getApplicationContext().getResources(), PeppermintResource.getID(this.activity.getApplicationContext(), "R.drawable.hub_btn_close"));

			DisplayMetrics dm = this.activity.getResources().getDisplayMetrics();
			int nWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54.0F, dm);
			int nHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0F, dm);

			// Example: at 720dp width and density 2, the size goes from 108x60px to 216x120px.
			if (dm.widthPixels / dm.density > 640.0F) {
				nWidth *= 2;
				nHeight *= 2;
			}

			buttonImage.setImageBitmap(Bitmap.createScaledBitmap(bmImg, nWidth, nHeight, true));
			buttonImage.setAdjustViewBounds(true);
			buttonImage.setScaleType(ImageView.ScaleType.FIT_XY);
			buttonImage.setBackgroundColor(Color.TRANSPARENT);
			buttonImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PostWebView.this.webViewDialog.dismiss();
				}
			});
		}

		/**
		 * Lays out a dark bar with the logo at the left and, at the right, the "back to game" text
		 * followed by an arrow. Both the text and the arrow dismiss the dialog, and every size
		 * passes through setTopBarSize.
		 */
		public View setNativeTopBar() {
			RelativeLayout layout = new RelativeLayout(this.activity.getApplicationContext());
			layout.removeAllViews();
			// 68 is the design height. At 360dp portrait width and density 3 it becomes 114px, as
			// traced in setTopBarSize.
			int height = 68;
			layout.setLayoutParams(new ViewGroup.LayoutParams(-1, setTopBarSize(height, false)));
			layout.setBackgroundColor(Color.parseColor("#303030"));

			// The drawable ids are looked up by name through PeppermintResource, so the named
			// drawables must exist in the app's resources or the decode fails.
			Bitmap cdImg = BitmapFactory.decodeResource(this.activity.getApplicationContext().getResources(), PeppermintResource.getID(this.activity, "R.drawable.hive_logo"));
			// The logo is rescaled to a design size of 125x24 before display, and FIT_XY then
			// stretches it to the view bounds.
			Bitmap bm = Bitmap.createScaledBitmap(cdImg, setTopBarSize(125, false), setTopBarSize(24, false), true);
			ImageView mTopLogoView = new ImageView(this.activity.getApplicationContext());
			mTopLogoView.setImageBitmap(bm);
			mTopLogoView.setAdjustViewBounds(true);
			mTopLogoView.setScaleType(ImageView.ScaleType.FIT_XY);
			mTopLogoView.setBackgroundColor(Color.TRANSPARENT);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
			// Logo and text margins also go through setTopBarSize, so they shrink along with the
			// bar on smaller screens.
			params.leftMargin = setTopBarSize(20, false);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			mTopLogoView.setLayoutParams(params);

			layout.addView(mTopLogoView);

			TextView mTopTextView = new TextView(this.activity);
			mTopTextView.setText(PeppermintLanguageResource.getBacktoGameText());
			// Passes the unconverted value, so the size is in sp, as described in setTopBarSize.
			mTopTextView.setTextSize(setTopBarSize(28, true));
			mTopTextView.setTextColor(Color.WHITE);
			// Tapping the text closes the dialog the same way as the arrow does, so
			// onWebViewFinish is reached with select still null unless a logincenter link was
			// already handled.
			mTopTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PostWebView.this.webViewDialog.dismiss();
				}
			});
			RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(-2, -2);
			p1.rightMargin = setTopBarSize(10, false);
			p1.addRule(RelativeLayout.CENTER_VERTICAL);
			// Positions the text left of the view with id 10001, which is the arrow.
			// RelativeLayout resolves these rules at layout time, so the arrow may get that id
			// after this rule is set, but the two ids must stay equal.
			p1.addRule(RelativeLayout.LEFT_OF, 10001);
			mTopTextView.setLayoutParams(p1);

			layout.addView(mTopTextView);

			Bitmap arrowImage = BitmapFactory.decodeResource(this.activity.getApplicationContext().getResources(), PeppermintResource.getID(this.activity, "R.drawable.hive_arrow_btn"));
			Bitmap arrow = Bitmap.createScaledBitmap(arrowImage, setTopBarSize(16, false), setTopBarSize(26, false), true);
			ImageView mTopArrowView = new ImageView(this.activity.getApplicationContext());
			mTopArrowView.setImageBitmap(arrow);
			mTopArrowView.setAdjustViewBounds(true);
			mTopArrowView.setScaleType(ImageView.ScaleType.FIT_XY);
			mTopArrowView.setBackgroundColor(Color.TRANSPARENT);
			mTopArrowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PostWebView.this.webViewDialog.dismiss();
				}
			});
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(-2, -2);
			params2.addRule(RelativeLayout.CENTER_VERTICAL);
			params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params2.rightMargin = setTopBarSize(10, false);
			mTopArrowView.setLayoutParams(params2);
			// This id is the anchor for the text's LEFT_OF rule above. Changing it here without
			// changing that rule would detach the text from the arrow.
			mTopArrowView.setId(10001);

			layout.addView(mTopArrowView);
			return layout;
		}

		class WebViewCallBack extends WebViewClient {
			/**
			 * Created once, on the first onLoadResource call, and never set back to null, so later
			 * resource loads do not open another one.
			 */
			ProgressDialog webProgressDialog = null;
			/**
			 * Makes only the first logincenter link dismiss the dialog. It is never cleared, so
			 * later matching links fall through to the default handling.
			 */
			boolean isProgressingScheme = false;

			/**
			 * Picks the loading text from the default locale. Korean is checked by language first,
			 * Taiwan and Hong Kong by country, then Chinese, Japanese, German and French by
			 * language, and anything else falls back to English.
			 */
			private String setLoadingText(Context context) {
				String country = context.getResources().getConfiguration().locale.getCountry().toLowerCase();
				String language = context.getResources().getConfiguration().locale.getLanguage().toLowerCase();
				if(TextUtils.equals("ko", language)) {
					return "로딩 중...";
				} else {
					if(TextUtils.equals("tw", country)) {
						return "加載中...";
					} else if(TextUtils.equals("hk", country)) {
						return "加載中...";
					} else if(TextUtils.equals("zh", language)) {
						return "加载中...";
					} else if(TextUtils.equals("ja", language)) {
						return "ローディング中...";
					} else if(TextUtils.equals("de", language)) {
						return "Verladung...";
					} else if(TextUtils.equals("fr", language)) {
						return "Chargement...";
					} else {
						return "Loading...";
					}
				}
			}

			public void onLoadResource(WebView view, String url) {
				// The null check limits this to one progress dialog per client. The dialog is
				// cancelable, so the user can close it with back before the page finishes.
				if (this.webProgressDialog == null) {
					this.webProgressDialog = new ProgressDialog(PostWebView.this.activity);
					this.webProgressDialog.setMessage(setLoadingText(PostWebView.this.activity));
					this.webProgressDialog.setCancelable(true);
					this.webProgressDialog.show();
				}
				super.onLoadResource(view, url);
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The web dialog is shown only while the loading dialog is still up. It is shown
				// before the loading dialog is dismissed so the screen is never left bare between
				// them, and once the loading dialog is gone later page loads do not show it again.
				if ((this.webProgressDialog != null) && (this.webProgressDialog.isShowing())) {
					PostWebView.this.webViewDialog.show();
					this.webProgressDialog.dismiss();
				}
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean ret = true;
				if (url != null) {
					try {
						Uri uri = Uri.parse(url);
						// Scheme and host must both match exactly; TextUtils.equals treats null as
						// unequal to these strings, so a URL without a scheme or host falls
						// through.
						if (TextUtils.equals("c2s", uri.getScheme()) && TextUtils.equals("logincenter", uri.getHost()) && !isProgressingScheme) {
							isProgressingScheme = true;
							// Stored before dismiss() because the dismiss listener reads select
							// synchronously to call onWebViewFinish.
							PostWebView.this.select = uri.getQueryParameter("vid");
							PostWebView.this.webViewDialog.dismiss();
						} else {
							// Lets the default client decide for non-matching URLs, including a
							// logincenter link seen after the first one.
							ret = super.shouldOverrideUrlLoading(view, url);
						}
					} catch (Exception e) {
						e.printStackTrace();
						ret = super.shouldOverrideUrlLoading(view, url);
					}
				} else {
					ret = super.shouldOverrideUrlLoading(view, url);
				}

				return ret;
			}
		}
	}

	/**
	 * Receives the result of Initialize; its error argument is the only outcome passed back.
	 */
	public static interface C2SModuleSnsInitCompletionHandler {
		public void onComplete(C2SModuleError error);
	}

	/**
	 * Receives the vid from a logincenter link, or null when the dialog was closed any other way.
	 */
	public static interface IPostWebView {
		public void onWebViewFinish(String paramString);
	}

	/**
	 * Preference key under which Login stores the authorized flag in the Activity's private
	 * preferences.
	 */
	public static final String IS_AUTHORIZED = "akfiekslfkeifjalgr";

	public String formalVid = null;
	public String sessionToken = null;
	public String selectUrl = null;
	public String usedVid_userid = null;
	public int newMessageCount = 0;
	public int newFriendCount = 0;
	public int newRequestCount = 0;
	public HashMap<String, String> vid2uid = new HashMap<String, String>();
	public HashMap<String, String> uid2vid = new HashMap<String, String>();
	public String appScopedId = null;
	protected boolean isShowLog = false;
	protected String TAG = "hub log";

	/**
	 * Like the other one-argument overloads, this sends the result to the delegate under the API
	 * code of the same name.
	 */
	public static C2SModuleError Connect(C2SModuleArgument arg) {
		return Connect(arg, null);
	}

	/**
	 * Never passes a null argument or handler to ConnectInternal. A missing handler is replaced by
	 * one that reports SnsConnect to the shared delegate, and the return value is whatever
	 * ConnectInternal returns.
	 */
	public static C2SModuleError Connect(C2SModuleArgument arg, C2SModuleCompletionHandler userHandler) {
		if (arg == null) {
			arg = new C2SModuleArgument();
		}

		// The default handler is what routes results to the delegate; a caller-supplied handler
		// takes its place, so the delegate is not told in that case.
		if (userHandler == null) {
			userHandler = new C2SModuleCompletionHandler() {
				public void onComplete(C2SModuleArgument result, C2SModuleError error) {
					C2SModuleSns.delegate.C2SModuleResult(C2SModuleApi.SnsConnect, result, error);
				}
			};
		}

		return sns.ConnectInternal(arg, userHandler);
	}

	/**
	 * A null or empty string leaves arg null, which the argument overload then replaces with an
	 * empty argument. Malformed JSON returns InvalidJsonFormat with the parser's message, and no
	 * call or handler runs.
	 */
	public static C2SModuleError Connect(String jsonStr) {
		C2SModuleArgument arg = null;
		if(null != jsonStr && !jsonStr.isEmpty()) {
			try {
				arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
			} catch(Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return Connect(arg, null);
	}

	/**
	 * Same parsing rules as the handler-less JSON overload; the caller's handler, if not null,
	 * replaces the delegate forwarding.
	 */
	public static C2SModuleError Connect(String jsonStr, C2SModuleCompletionHandler userHandler) {
		C2SModuleArgument arg = null;
		if(null != jsonStr && !jsonStr.isEmpty()) {
			try {
				arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
			} catch(Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return Connect(arg, userHandler);
	}

	/**
	 * Implementations get a non-null argument and handler, and report the outcome through the
	 * handler.
	 */
	protected abstract C2SModuleError ConnectInternal(C2SModuleArgument arg, C2SModuleCompletionHandler userHandler);

	public static C2SModuleError Friends(C2SModuleArgument arg) {
		return Friends(arg, null);
	}

	/**
	 * Follows the same normalization as Connect and reports under SnsFriends when no handler is
	 * given.
	 */
	public static C2SModuleError Friends(C2SModuleArgument arg, C2SModuleCompletionHandler userHandler) {
		if (arg == null) {
			arg = new C2SModuleArgument();
		}

		if (userHandler == null) {
			userHandler = new C2SModuleCompletionHandler() {
				public void onComplete(C2SModuleArgument result, C2SModuleError error) {
					C2SModuleSns.delegate.C2SModuleResult(C2SModuleApi.SnsFriends, result, error);
				}
			};
		}

		return sns.FriendsInternal(arg, userHandler);
	}

	public static C2SModuleError Friends(String jsonStr) {
		C2SModuleArgument arg = null;
		if(null != jsonStr && !jsonStr.isEmpty()) {
			try {
				arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
			} catch(Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return Friends(arg, null);
	}

	public static C2SModuleError Friends(String jsonStr, C2SModuleCompletionHandler userHandler) {
		C2SModuleArgument arg = null;
		if(null != jsonStr && !jsonStr.isEmpty()) {
			try {
				arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
			} catch(Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return Friends(arg, userHandler);
	}

	protected abstract C2SModuleError FriendsInternal(C2SModuleArgument arg, C2SModuleCompletionHandler userHandler);

	/**
	 * Requires a handler and has no default delegate route. A null handler returns InvalidArg at
	 * once, while a null arg is passed through to LoadDataInternal unchanged.
	 */
	public static C2SModuleError LoadData(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		if (handler == null) {
			return new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);
		}
		return sns.LoadDataInternal(arg, handler);
	}

	protected abstract C2SModuleError LoadDataInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);

	public static C2SModuleError Login(C2SModuleArgument arg) {
		return Login(arg, null);
	}

	/**
	 * Wraps the handler so that a successful login updates shared state before the caller, or the
	 * default delegate forwarder, sees the result. On error only the caller's handler runs.
	 */
	public static C2SModuleError Login(C2SModuleArgument arg, C2SModuleCompletionHandler userHandler) {
		if(arg == null) {
			arg = new C2SModuleArgument();
		}
		if(userHandler == null) {
			userHandler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument result, C2SModuleError error) {
					C2SModuleSns.delegate.C2SModuleResult(C2SModuleApi.SnsLogin, result, error);
				}
			};
		}

		// The wrapper must capture the handler chosen above, because userHandler is reassigned to
		// the wrapper itself.
		final C2SModuleCompletionHandler tmpUserHandler = userHandler;
		userHandler = new C2SModuleCompletionHandler() {
			@Override
			public void onComplete(C2SModuleArgument result, C2SModuleError error) {
				// On success the result must not be null, since its fields are read directly. Each
				// field may be missing, and the branches below handle a missing vid or uid.
				if (error == null) {
					String vid = result.getString("vid");
					String uid = result.getString("uid");
					String sessionToken = result.getString("sessionToken");
					String uidSessionToken = result.getString("uidSession");

					// The vid goes to the social state, to the push library if it was created, and
					// to tracking only when both the tracking module and its library exist.
					if(vid != null) {
						C2SModuleSns.social.vid = vid;
						if(C2SModuleSns.push.libPush != null) {
							C2SModuleSns.push.libPush.setVID(vid);
						}
						if (C2SModuleSns.tracking != null && C2SModuleSns.tracking.libTracking != null) {
							C2STrackingManager.SetVid(vid);
						}
					}

					// A uid means a platform login. The authorized flag is saved to the Activity's
					// preferences (mode 0, private) so it outlives the process, and the uid is
					// passed to Mercury and OfferwallData.
					if(uid != null) {
						C2SModuleSns.social.isAuthorized = true;
						// Requires the weakly held Activity to still be alive; get() returning
						// null would throw here.
						SharedPreferences pref = C2SModuleSns.weakActivity.get().getPreferences(0);
						SharedPreferences.Editor editor = pref.edit();
						editor.putBoolean(IS_AUTHORIZED, C2SModuleSns.social.isAuthorized);
						editor.commit();

						C2SModuleSns.social.autoLoginType = "platform";
						C2SModuleSns.social.uid = uid;

						Mercury.setUid(uid);
						OfferwallData.setUID(uid);
					} else {
						// With no uid the login counts as guest. The isAuthorized flag and the
						// stored preference are left as they were.
						C2SModuleSns.social.autoLoginType = "guest";
					}
					// Records all four values, nulls included, so the login info always reflects
					// the latest successful login.
					C2SModuleLoginUserInfo.getInstance().setLoginUserInfo(uid, uidSessionToken, vid, sessionToken);
				}
				// Runs on both success and error, after the shared state is updated, so the caller
				// sees the new vid and uid.
				tmpUserHandler.onComplete(result, error);
			}
		};

		return sns.LoginInternal(arg, userHandler);
	}

	public static C2SModuleError Login(String jsonStr) {
		C2SModuleArgument arg = null;
		if(null != jsonStr && !jsonStr.isEmpty()) {
			try {
				arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
			} catch(Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return Login(arg, null);
	}

	public static C2SModuleError Login(String jsonStr, C2SModuleCompletionHandler userHandler) {
		C2SModuleArgument arg = null;
		if(null != jsonStr && !jsonStr.isEmpty()) {
			try {
				arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
			} catch(Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return Login(arg, userHandler);
	}

	protected abstract C2SModuleError LoginInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);

	public static C2SModuleError Logout(C2SModuleArgument arg) {
		return Logout(arg, null);
	}

	/**
	 * Wraps the handler to reset the local login state, then notifies the caller and marks
	 * engagement as logged out.
	 */
	public static C2SModuleError Logout(C2SModuleArgument arg, C2SModuleCompletionHandler userHandler) {
		if(arg == null) {
			arg = new C2SModuleArgument();
		}
		if(userHandler == null) {
			userHandler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument result, C2SModuleError error) {
					C2SModuleSns.delegate.C2SModuleResult(C2SModuleApi.SnsLogout, result, error);
				}
			};
		}

		final C2SModuleCompletionHandler tmpUserHandler = userHandler;
		userHandler = new C2SModuleCompletionHandler() {
			@Override
			public void onComplete(C2SModuleArgument result, C2SModuleError error) {
				// When the result names the service "facebook", the local login state is left
				// alone; any other result, a null one included, resets it.
				if(null != result && "facebook".equals(result.getString("service"))) {
					// facebook logout keeps the local login state
				} else {
					// Reset happens whether or not error is set. The login type becomes
					// "authorized" if a platform login was ever saved, or empty otherwise, which
					// is what GetLoginType reports next.
					C2SModuleSns.social.autoLoginType = C2SModuleSns.social.isAuthorized == true ? "authorized" : "";
					C2SModuleSns.social.vid = null;
					C2SModuleSns.social.uid = null;

					// libActiveUser must be present on social, since it is dereferenced without a
					// check, unlike push and tracking below.
					C2SModuleSns.social.libActiveUser.resetUserAgree();

					if(C2SModuleSns.push.libPush != null) {
						C2SModuleSns.push.libPush.setVID(null);
					}

					if (C2SModuleSns.tracking != null) {
						C2SModuleSns.tracking.reset();
					}

					// Clears the stored login info that Login filled in with setLoginUserInfo.
					C2SModuleLoginUserInfo.getInstance().clear();
				}

				// The caller runs before setIsLoggedIn(false), so code in the handler that checks
				// engagement state still sees the earlier value.
				tmpUserHandler.onComplete(result, error);
				ModuleEngagement.setIsLoggedIn(false);
			}
		};

		return sns.LogoutInternal(arg, userHandler);
	}

	public static C2SModuleError Logout(String jsonStr) {
		C2SModuleArgument arg = null;
		if(null != jsonStr && !jsonStr.isEmpty()) {
			try {
				arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
			} catch(Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return Logout(arg, null);
	}

	public static C2SModuleError Logout(String jsonStr, C2SModuleCompletionHandler userHandler) {
		C2SModuleArgument arg = null;
		if(null != jsonStr && !jsonStr.isEmpty()) {
			try {
				arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
			} catch(Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return Logout(arg, userHandler);
	}

	protected abstract C2SModuleError LogoutInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);

	public static C2SModuleError Message(C2SModuleArgument arg) {
		return Message(arg, null);
	}

	public static C2SModuleError Message(C2SModuleArgument arg, C2SModuleCompletionHandler userHandler) {
		if (arg == null) {
			arg = new C2SModuleArgument();
		}

		if (userHandler == null) {
			userHandler = new C2SModuleCompletionHandler() {
				public void onComplete(C2SModuleArgument result, C2SModuleError error) {
					C2SModuleSns.delegate.C2SModuleResult(C2SModuleApi.SnsMessage, result, error);
				}
			};
		}

		return sns.MessageInternal(arg, userHandler);
	}

	public static C2SModuleError Message(String jsonStr) {
		C2SModuleArgument arg = null;
		if(null != jsonStr && !jsonStr.isEmpty()) {
			try {
				arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
			} catch(Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return Message(arg, null);
	}

	public static C2SModuleError Message(String jsonStr, C2SModuleCompletionHandler userHandler) {
		C2SModuleArgument arg = null;
		if(null != jsonStr && !jsonStr.isEmpty()) {
			try {
				arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
			} catch(Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return Message(arg, userHandler);
	}

	protected abstract C2SModuleError MessageInternal(C2SModuleArgument arg, C2SModuleCompletionHandler userHandler);

	public static C2SModuleError PGSLoginProc(C2SModuleArgument arg) {
		return PGSLoginProc(arg, null);
	}

	/**
	 * Reports under SnsPGSLoginProc when no handler is given; this method changes no state itself.
	 */
	public static C2SModuleError PGSLoginProc(C2SModuleArgument arg, C2SModuleCompletionHandler userHandler) {
		if(arg == null) {
			arg = new C2SModuleArgument();
		}
		if(userHandler == null) {
			userHandler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument result, C2SModuleError error) {
					C2SModuleSns.delegate.C2SModuleResult(C2SModuleApi.SnsPGSLoginProc, result, error);
				}
			};
		}
		return sns.PGSLoginProcInternal(arg, userHandler);
	}

	public static C2SModuleError PGSLoginProc(String jsonStr) {
		C2SModuleArgument arg = null;
		if(null != jsonStr && !jsonStr.isEmpty()) {
			try {
				arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
			} catch(Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return PGSLoginProc(arg, null);
	}

	public static C2SModuleError PGSLoginProc(String jsonStr, C2SModuleCompletionHandler userHandler) {
		C2SModuleArgument arg = null;
		if(null != jsonStr && !jsonStr.isEmpty()) {
			try {
				arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
			} catch(Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return PGSLoginProc(arg, userHandler);
	}

	protected abstract C2SModuleError PGSLoginProcInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);

	/**
	 * Both the handler and the argument are required, unlike LoadData, which accepts a null
	 * argument. Either one null returns InvalidArg without calling SaveDataInternal.
	 */
	public static C2SModuleError SaveData(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		if ((handler == null) || (arg == null)) {
			return new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);
		}
		return sns.SaveDataInternal(arg, handler);
	}

	protected abstract C2SModuleError SaveDataInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);

	public static C2SModuleError Session(C2SModuleArgument arg) {
		return Session(arg, null);
	}

	/**
	 * Reports under SnsSession when no handler is given.
	 */
	public static C2SModuleError Session(C2SModuleArgument arg, C2SModuleCompletionHandler userHandler) {
		if(arg == null) {
			arg = new C2SModuleArgument();
		}
		if(userHandler == null) {
			userHandler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument result, C2SModuleError error) {
					C2SModuleSns.delegate.C2SModuleResult(C2SModuleApi.SnsSession, result, error);
				}
			};
		}
		return sns.SessionInternal(arg, userHandler);
	}

	public static C2SModuleError Session(String jsonStr) {
		C2SModuleArgument arg = null;
		if(null != jsonStr && !jsonStr.isEmpty()) {
			try {
				arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
			} catch(Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return Session(arg, null);
	}

	public static C2SModuleError Session(String jsonStr, C2SModuleCompletionHandler userHandler) {
		C2SModuleArgument arg = null;
		if(null != jsonStr && !jsonStr.isEmpty()) {
			try {
				arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
			} catch(Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return Session(arg, userHandler);
	}

	protected abstract C2SModuleError SessionInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);

	public static C2SModuleError SetGuestUserInfo(C2SModuleArgument arg) {
		return SetGuestUserInfo(arg, null);
	}

	/**
	 * Works synchronously on the Activity's preferences and returns its outcome directly; a null
	 * argument returns InvalidArg. An empty C2SModuleError means success.
	 */
	public static C2SModuleError SetGuestUserInfo(C2SModuleArgument arg, C2SModuleCompletionHandler userHandler) {
		if(arg == null) {
			return new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);
		}

		// Uses the same Activity-private preference file as Login and the hub's guest keys, so the
		// hub reads whatever this writes.
		SharedPreferences pref = C2SModuleSns.weakActivity.get().getPreferences(0);
		String type = arg.getString("type");
		// type "remove" deletes both guest entries. Any other value, or no type at all, stores a
		// new pair.
		if (!TextUtils.isEmpty(type) && type.equals("remove")) {
			SharedPreferences.Editor editor = pref.edit();
			editor.remove(C2SModuleSnsHub.getGuestVidKey());
			editor.remove(C2SModuleSnsHub.getGuestVidSessionKey());
			editor.commit();
		} else {
			// Both guestVid and guestSessionToken must be non-empty; otherwise nothing is written
			// and InvalidArg is returned.
			String guestVid = arg.getString("guestVid");
			String guestSessionToken = arg.getString("guestSessionToken");

			if (TextUtils.isEmpty(guestVid) || TextUtils.isEmpty(guestSessionToken)) {
				return new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);
			}

			SharedPreferences.Editor editor = pref.edit();
			editor.putString(C2SModuleSnsHub.getGuestVidKey(), guestVid);
			editor.putString(C2SModuleSnsHub.getGuestVidSessionKey(), guestSessionToken);

			// commit() writes synchronously and returns false on a write failure, which is
			// reported as FailOperation.
			if (!editor.commit()) {
				return new C2SModuleError("File write failed.", C2SModuleError.Code.FailOperation);
			}
		}
		return new C2SModuleError();
	}

	public static C2SModuleError SetGuestUserInfo(String jsonStr) {
		C2SModuleArgument arg = null;
		if(null != jsonStr && !jsonStr.isEmpty()) {
			try {
				arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
			} catch(Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return SetGuestUserInfo(arg, null);
	}

	public static C2SModuleError SetGuestUserInfo(String jsonStr, C2SModuleCompletionHandler userHandler) {
		C2SModuleArgument arg = null;
		if(null != jsonStr && !jsonStr.isEmpty()) {
			try {
				arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
			} catch(Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return SetGuestUserInfo(arg, userHandler);
	}

	public static C2SModuleError Show(C2SModuleArgument arg) {
		return Show(arg, null);
	}

	/**
	 * Reports under SnsShow when no handler is given.
	 */
	public static C2SModuleError Show(C2SModuleArgument arg, C2SModuleCompletionHandler userHandler) {
		if(arg == null) {
			arg = new C2SModuleArgument();
		}
		if(userHandler == null) {
			userHandler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument result, C2SModuleError error) {
					C2SModuleSns.delegate.C2SModuleResult(C2SModuleApi.SnsShow, result, error);
				}
			};
		}
		return sns.ShowInternal(arg, userHandler);
	}

	public static C2SModuleError Show(String jsonStr) {
		C2SModuleArgument arg = null;
		if(null != jsonStr && !jsonStr.isEmpty()) {
			try {
				arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
			} catch(Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return Show(arg, null);
	}

	public static C2SModuleError Show(String jsonStr, C2SModuleCompletionHandler userHandler) {
		C2SModuleArgument arg = null;
		if(null != jsonStr && !jsonStr.isEmpty()) {
			try {
				arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
			} catch(Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return Show(arg, userHandler);
	}

	protected abstract C2SModuleError ShowInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);

	public static C2SModuleError Unregister(C2SModuleArgument arg) {
		return Unregister(arg, null);
	}

	/**
	 * Wraps the handler so that a successful unregister clears the vid and uid and resets user
	 * agreement before the caller is notified.
	 */
	public static C2SModuleError Unregister(C2SModuleArgument arg, C2SModuleCompletionHandler userHandler) {
		if(arg == null) {
			arg = new C2SModuleArgument();
		}
		if(userHandler == null) {
			userHandler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument result, C2SModuleError error) {
					C2SModuleSns.delegate.C2SModuleResult(C2SModuleApi.SnsUnregister, result, error);
				}
			};
		}

		final C2SModuleCompletionHandler tmpUserHandler = userHandler;
		userHandler = new C2SModuleCompletionHandler() {
			@Override
			public void onComplete(C2SModuleArgument result, C2SModuleError error) {
				// Unlike Logout, this reset runs only on success, and it leaves the login type,
				// push, tracking and stored login info unchanged.
				if(error == null) {
					C2SModuleSns.social.vid = null;
					C2SModuleSns.social.uid = null;

					C2SModuleSns.social.libActiveUser.resetUserAgree();
				}
				// Called on success and on error alike.
				tmpUserHandler.onComplete(result, error);
			}
		};

		return sns.UnregisterInternal(arg, userHandler);
	}

	public static C2SModuleError Unregister(String jsonStr) {
		C2SModuleArgument arg = null;
		if(null != jsonStr && !jsonStr.isEmpty()) {
			try {
				arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
			} catch(Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return Unregister(arg, null);
	}

	public static C2SModuleError Unregister(String jsonStr, C2SModuleCompletionHandler userHandler) {
		C2SModuleArgument arg = null;
		if(null != jsonStr && !jsonStr.isEmpty()) {
			try {
				arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
			} catch(Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return Unregister(arg, userHandler);
	}

	protected abstract C2SModuleError UnregisterInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);

	public static C2SModuleError User(C2SModuleArgument arg) {
		return User(arg, null);
	}

	/**
	 * Reports under SnsUser when no handler is given.
	 */
	public static C2SModuleError User(C2SModuleArgument arg, C2SModuleCompletionHandler userHandler) {
		if(arg == null) {
			arg = new C2SModuleArgument();
		}
		if(userHandler == null) {
			userHandler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument result, C2SModuleError error) {
					C2SModuleSns.delegate.C2SModuleResult(C2SModuleApi.SnsUser, result, error);
				}
			};
		}
		return sns.UserInternal(arg, userHandler);
	}

	public static C2SModuleError User(String jsonStr) {
		C2SModuleArgument arg = null;
		if(null != jsonStr && !jsonStr.isEmpty()) {
			try {
				arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
			} catch(Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return User(arg, null);
	}

	public static C2SModuleError User(String jsonStr, C2SModuleCompletionHandler userHandler) {
		C2SModuleArgument arg = null;
		if(null != jsonStr && !jsonStr.isEmpty()) {
			try {
				arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
			} catch(Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return User(arg, userHandler);
	}

	protected abstract C2SModuleError UserInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);

	public static C2SModuleError Post(C2SModuleArgument arg) {
		return Post(arg, null);
	}

	/**
	 * Reports under SnsPost when no handler is given.
	 */
	public static C2SModuleError Post(C2SModuleArgument arg, C2SModuleCompletionHandler userHandler) {
		if (arg == null) {
			arg = new C2SModuleArgument();
		}
		if (userHandler == null) {
			userHandler = new C2SModuleCompletionHandler() {
				public void onComplete(C2SModuleArgument result, C2SModuleError error) {
					C2SModuleSns.delegate.C2SModuleResult(C2SModuleApi.SnsPost, result, error);
				}
			};
		}

		return sns.PostInternal(arg, userHandler);
	}

	public static C2SModuleError Post(String jsonStr) {
		C2SModuleArgument arg = null;
		if(null != jsonStr && !jsonStr.isEmpty()) {
			try {
				arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
			} catch(Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return Post(arg, null);
	}

	public static C2SModuleError Post(String jsonStr, C2SModuleCompletionHandler userHandler) {
		C2SModuleArgument arg = null;
		if(null != jsonStr && !jsonStr.isEmpty()) {
			try {
				arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
			} catch(Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return Post(arg, userHandler);
	}

	protected abstract C2SModuleError PostInternal(C2SModuleArgument arg, C2SModuleCompletionHandler userHandler);

	/**
	 * Initialize.
	 * 
	 * @param arg
	 *            : argument for setting context or config
	 * @param userHandler
	 *            : receives the result of initialization
	 */
	public abstract void Initialize(C2SModuleArgument arg, C2SModuleSnsInitCompletionHandler userHandler);

	/**
	 * @return login type set by Login() or Logout(): platform, guest,
	 *         authorized, or empty
	 */
	public static String GetLoginType() {
		// Returns an empty string when social has not been created or no type has been set, so
		// callers never get null.
		return (social == null) ? "" : ((TextUtils.isEmpty(social.autoLoginType)) ? "" : social.autoLoginType);
	}

	/**
	 * Passes through Peppermint's PGS flag without any change.
	 */
	public static int GetIsPGS() {
		return Peppermint.getIsPGS();
	}
}
