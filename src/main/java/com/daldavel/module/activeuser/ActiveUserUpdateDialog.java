/*
 * Builds a non-cancelable, dimmed notice dialog from either a configuration payload or a
 * get-notice payload. A remaining_time of zero or more selects a maintenance layout with a live
 * countdown, and a negative value selects an update layout. Each constructor records the display
 * size and sizes the window. createUI then reads keyed maps from helper methods (scaled pixel
 * sizes, numbers, texts, asset paths, font sizes) and stacks asset images with text laid over
 * them. getLayoutDialogSpec must run before getLayoutTextSize, because it writes the shared scale
 * field that every font size is multiplied by. Pressing the bottom button runs the action code
 * from the payload: open a URL, open settings, close with callbacks, or finish the activity.
 */
package com.daldavel.module.activeuser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daldavel.module.activeuser.ActiveUser.NoticeShowPopupCBWithData;
import com.daldavel.module.activeuser.ActiveUser.POPUP_STATE;
import com.daldavel.module.activeuser.ActiveUserNetwork.ReceivedConfigurationData;
import com.daldavel.module.activeuser.ActiveUserNetwork.ReceivedGetNoticeData;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Dialog whose whole content is built once inside the constructor. Besides the inherited Dialog
 * methods, a caller can attach an OnFinishListener, which only the close action invokes.
 */
public class ActiveUserUpdateDialog extends Dialog {
	/**
	 * Reference widths in unscaled layout units; getLayoutDialogSpec divides the space available
	 * on screen by one of these widths to get the pixel scale. The phone value 560 and the tablet
	 * value 716 equal the Article Width row of the spec table, so with no extra padding the
	 * article image fills the available width exactly.
	 */
	public static int originMaintenanceDlgWidthForPhone	=	560;
	public final static int originMaintenanceDlgHeightForPhone	=	480;

	public final static int originMaintenanceDlgWidthForTablet		=	716;
	public final static int originMaintenanceDlgHeightForTablet	=	596;

	/**
	 * Update-dialog reference width for phones; getLayoutDialogSpec adds the same device-dependent
	 * padding of 0, 15 or 45 units to it as it does for maintenance.
	 */
	public static int originUpdateDlgWidthForPhone	=	560;
	public final static int originUpdateDlgHeightForPhone	=	370;

	public final static int originUpdateDlgWidthForTablet		=	716;
	public final static int originUpdateDlgHeightForTablet	=	476;

	private static Context context =null;
	/**
	 * Shared logger of the ActiveUser group; in this class it only reports an unknown dialog type
	 * or a failed asset read in createUI.
	 */
	private static Logger logger =LoggerGroup.createLogger("ActiveUser");
	/**
	 * Set through setOnFinishListener and null until then; only action code 3 reads it, before the
	 * dialog dismisses itself.
	 */
	private OnFinishListener mlistener=null;
	/**
	 * Display size in pixels, stored by the constructor before layout, because getLayoutDialogSpec
	 * reads it both for the phone padding choice and for the scale ratio.
	 */
	public int deviceWidth;
	public int deviceHeight;

	/**
	 * Window size picked by processSize; the constructor overwrites these 690 starting values
	 * before any view is built.
	 */
	private int width= 690;
	private int height = 690;

	/**
	 * Image views for the article background and the normal and pressed bottom button; createUI
	 * fills them in either layout branch.
	 */
	private ImageView ivArticleMain = null;
	private ImageView ivBottomBtnNormal = null;
	private ImageView ivBottomBtnClicked = null;
	private ImageView ivTimer = null;

	/**
	 * Each bitmap is first decoded from an asset and then replaced by its copy scaled to the spec
	 * size, so its pixel size follows the screen rather than the image file.
	 */
	private Bitmap articleMainImg= null;
	private Bitmap bottomBtnNormalImg = null;
	private Bitmap bottomBtnClickedImg = null;
	private Bitmap timerImg = null;

	/**
	 * Pixels per reference unit for this screen. getLayoutDialogSpec writes it and
	 * getLayoutTextSize reads it. The 1.0 default would only apply if font sizes were computed
	 * first.
	 */
	private float scale = 1.0f;
	/**
	 * Share of the screen dimension kept free on each side. On a 1080-pixel-wide phone this value
	 * leaves 84.375 pixels per side, so 911.25 pixels remain for the dialog.
	 */
	private float marginRatioWidthPortrait = 0.078125f; /**< margin / ScreenSize */
	private float marginRatioWidthLandscape = 0.21875f; /**< margin / ScreenSize */

	/**
	 * Tablet side margin share. On a 1200-pixel-wide tablet it leaves 318.75 pixels per side and
	 * 562.5 pixels for the dialog.
	 */
	private float marginRatioWidthPortrait_Tablet = 0.265625f; /**< margin / ScreenSize */
	private float marginRatioWidthLandscape_Tablet = 0.32421875f; /**< margin / ScreenSize */

	/**
	 * Countdown in seconds for the maintenance layout, seeded from remainingTime. Only the timer's
	 * UI-thread runnable changes it. The button handler reads it to choose between finishing at
	 * once and opening the URL.
	 */
	private int remain_second = 0;

	/**
	 * Builds the dialog from configuration data and passes null for the notice argument of
	 * createUI; every helper picks its data source by which argument is null.
	 */
	public ActiveUserUpdateDialog(Activity activity, ReceivedConfigurationData data, NoticeShowPopupCBWithData nspCallBack)
	{
		super(activity);
		// The window feature has to be requested before setContentView adds content, otherwise
		// Android rejects the request.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Not cancelable, so the back key does not close it; the only dismiss calls are in the
		// bottom button handler.
		this.setCancelable(false);

		// A transparent window background leaves only the image views visible, and FLAG_DIM_BEHIND
		// with dimAmount 0.8 darkens the activity behind the dialog.
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lp1 = getWindow().getAttributes();
		lp1.dimAmount=0.8f;
		getWindow().setAttributes(lp1);
		// The display size has to be stored before processSize and createUI run, because
		// getLayoutDialogSpec uses deviceWidth and deviceHeight.
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		deviceWidth = metrics.widthPixels;
		deviceHeight = metrics.heightPixels;
		WindowManager.LayoutParams windowLayoutParams = processSize(activity);
		// If the dialog type is unknown or an asset read fails, createUI hands back an empty
		// LinearLayout and the dialog shows nothing.
		setContentView(createUI(activity, data, null, windowLayoutParams, nspCallBack));
	}

	/**
	 * Same window setup as the configuration constructor, fed from get-notice data, with null
	 * passed for the configuration argument.
	 */
	public ActiveUserUpdateDialog(Activity activity, ReceivedGetNoticeData data, NoticeShowPopupCBWithData nspCallBack)
	{
		super(activity);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setCancelable(false);

		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lp1 = getWindow().getAttributes();
		lp1.dimAmount=0.8f;
		getWindow().setAttributes(lp1);
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		deviceWidth = metrics.widthPixels;
		deviceHeight = metrics.heightPixels;
		WindowManager.LayoutParams windowLayoutParams = processSize(activity);
		setContentView(createUI(activity, null, data, windowLayoutParams, nspCallBack));
	}

	/**
	 * Formats seconds as HH:MM:SS, padding each part to two digits. 3725 splits into 1 hour, 2
	 * minutes and 5 seconds and gives "01:02:05". An hour count of 100 or more prints in full, so
	 * 360000 gives "100:00:00".
	 */
	private String calTime(int sec)
	{
		String ret = "";
		// Integer division truncates, so each later part is computed from what is left after
		// removing the larger units.
		int hour = sec/60/60;
		int min = (sec - (hour*60*60)) / 60;
		int second = sec - (hour*60*60) - (min*60);

		if(hour < 10)
		{
			ret += "0"+String.valueOf(hour)+":";
		}
		else
		{
			ret += String.valueOf(hour)+":";
		}

		if(min < 10)
		{
			ret += "0"+String.valueOf(min)+":";
		}
		else
		{
			ret += String.valueOf(min)+":";
		}

		if(second < 10)
		{
			ret += "0"+String.valueOf(second);
		}
		else
		{
			ret += String.valueOf(second);
		}

		return ret;
	}

	/**
	 * Builds the content view from the helper maps. dialogType 0 builds the maintenance layout
	 * with a countdown, 1 builds the update layout, and any other value builds an empty layout.
	 * AssetManager.open throws IOException for an unreadable asset; it is caught here and also
	 * results in an empty layout.
	 */
	private View createUI(final Activity activity, final ReceivedConfigurationData configurationData, final ReceivedGetNoticeData getNoticeData, WindowManager.LayoutParams windowLayoutParams, final NoticeShowPopupCBWithData nspCallBack)
	{
		LinearLayout ll = null;

		// Order matters: the dialog spec map comes first because getLayoutDialogSpec sets scale,
		// which getLayoutTextSize multiplies every font size by. Swapping the two calls would
		// leave all fonts at the 1.0 default. The timer font key exists only for maintenance,
		// which is the only branch that reads it.
		try
		{
			/* Layout Data 설정 용 Region */

			/* Dialog Spec */
			final HashMap<String, Integer> dialogSpec = getLayoutDialogSpec(activity, configurationData, getNoticeData);

			/* Num Data */
			final HashMap<String, Integer> numData = getLayoutNumData(configurationData, getNoticeData);

			/* Text */
			final HashMap<String, String> textData = getLayoutText(configurationData, getNoticeData);

			/* Image Path */
			HashMap<String, String> imgPathData = getLayoutImgPath(activity, configurationData, getNoticeData);

			/* Font Size */
			HashMap<String, Integer> fontSizeData = getLayoutTextSize(activity, configurationData, getNoticeData);

			/* Layout 현재 화면 사이즈 값 설정 용 Region 끝 */

			if(numData.get("dialogType") == 0) // Maintenance
			{
				// Seeds the countdown; this branch is reached only when remaining_time was zero or
				// more.
				remain_second = numData.get("remainingTime");

				// The outer layout fills the window and centers a vertical stack of two
				// wrap-content columns: the top one for the article and its texts, the bottom one
				// for the button.
				ll = new LinearLayout(activity);
				ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				ll.setGravity(Gravity.CENTER);
				ll.setBackgroundColor(Color.TRANSPARENT);
				ll.setOrientation(LinearLayout.VERTICAL);

				LinearLayout topLL = new LinearLayout(activity);
				topLL.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				topLL.setOrientation(LinearLayout.VERTICAL);
				ll.addView(topLL);

				LinearLayout bottomLL = new LinearLayout(activity);
				bottomLL.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				bottomLL.setOrientation(LinearLayout.VERTICAL);
				ll.addView(bottomLL);

				// RelativeLayouts let views overlap. topRL places the title, message and timer
				// over the article image through top margins, and bottomRL lays the label over the
				// button image.
				RelativeLayout topRL = new RelativeLayout(activity);
				topRL.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				topLL.addView(topRL);

				RelativeLayout bottomRL = new RelativeLayout(activity);
				bottomRL.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				bottomLL.addView(bottomRL);

				// The article image is decoded from its asset and rescaled to AW by AH from the
				// spec map.
				ivArticleMain = new ImageView(activity);
				ivArticleMain.setTag("ivArticleMain");
				// The ids are needed because the RelativeLayout rules below refer to the button
				// image by id.
				ivArticleMain.setId(10000);
				final String articleMainPathStr = imgPathData.get("articleMain");
				articleMainImg = BitmapFactory.decodeStream(activity.getAssets().open(articleMainPathStr));
				articleMainImg = Bitmap.createScaledBitmap(articleMainImg, dialogSpec.get("AW"), dialogSpec.get("AH"), true);
				ivArticleMain.setImageBitmap(articleMainImg);
				topRL.addView(ivArticleMain);

				ivBottomBtnNormal = new ImageView(activity);
				ivBottomBtnNormal.setTag("ivBottomBtn");
				ivBottomBtnNormal.setId(10001);
				final String btnPathStr = imgPathData.get("btn");
				bottomBtnNormalImg = BitmapFactory.decodeStream(activity.getAssets().open(btnPathStr));
				bottomBtnNormalImg = Bitmap.createScaledBitmap(bottomBtnNormalImg, dialogSpec.get("BBW"), dialogSpec.get("BBH"), true);
				ivBottomBtnNormal.setImageBitmap(bottomBtnNormalImg);
				bottomRL.addView(ivBottomBtnNormal);

				// These rules pin the button label to all four edges of the normal button image,
				// so the label covers exactly the button area and its centered gravity centers the
				// text on it.
				RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				rlParams.addRule(RelativeLayout.ALIGN_TOP, ivBottomBtnNormal.getId());
				rlParams.addRule(RelativeLayout.ALIGN_LEFT, ivBottomBtnNormal.getId());
				rlParams.addRule(RelativeLayout.ALIGN_RIGHT, ivBottomBtnNormal.getId());
				rlParams.addRule(RelativeLayout.ALIGN_BOTTOM, ivBottomBtnNormal.getId());

				TextView titleTV = new TextView(activity);
				final TextView messageTV = new TextView(activity);
				// The title is TTW wide, anchored to the top of topRL and moved down and inward by
				// scaled margins, so it sits over the article image at its reference position.
				RelativeLayout.LayoutParams titleRLParams = new RelativeLayout.LayoutParams(dialogSpec.get("TTW"), LayoutParams.WRAP_CONTENT);
				titleRLParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				titleRLParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				titleRLParams.setMargins(dialogSpec.get("TTLM"), dialogSpec.get("TTTM"), dialogSpec.get("TTRM"), 0);
				titleTV.setLayoutParams(titleRLParams);
				titleTV.setText(textData.get("title"));
				titleTV.setTextColor(Color.rgb(68, 68, 68));
				titleTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeData.get("title"));
				titleTV.setPaintFlags(titleTV.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
				titleTV.setGravity(Gravity.CENTER);
				topRL.addView(titleTV);

				// The message area has a fixed scaled height, so longer text scrolls inside the
				// ScrollView instead of making the dialog taller.
				RelativeLayout.LayoutParams messageRLParams = new RelativeLayout.LayoutParams(dialogSpec.get("MTW"), dialogSpec.get("MTH"));
				messageRLParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				messageRLParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				messageRLParams.setMargins(dialogSpec.get("MTLM"), dialogSpec.get("MTTM"), dialogSpec.get("MTRM"), 0);

				final ScrollView messageSV = new ScrollView(activity);
				messageSV.setSmoothScrollingEnabled(true);
				messageSV.setLayoutParams(messageRLParams);
				messageTV.setText(textData.get("message"));
				messageTV.setTextColor(Color.rgb(68, 68, 68));
				messageTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeData.get("message"));
				// Extra spacing in pixels added to each line, with a line height multiplier of 1.
				messageTV.setLineSpacing(fontSizeData.get("spacing"), 1.0f);
				messageSV.addView(messageTV);
				topRL.addView(messageSV);

				// java.util.Timer runs its task on a background thread. Each tick therefore posts
				// to the UI thread, and the text view and remain_second are only touched there.
				final TextView timerTextView = new TextView(activity);
				final Timer timer = new Timer();

				// Counts the remaining maintenance time down once per second
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {

							    // With a first delay of 0, the first tick already subtracts one.
							    // remainingTime 3 shows 00:00:02, 00:00:01 and 00:00:00, and the
							    // next tick finds zero and cancels. A start value of 0 shows
							    // 00:00:00 and cancels on the first tick.
							    if(remain_second <= 0)
							    {
							    	remain_second = 0;
							    	String temp = calTime(remain_second);

									timerTextView.setText(temp);
									// Cancelling stops further ticks. remain_second stays at zero,
									// which makes action 1 finish the activity instead of opening
									// the URL.
									timer.cancel();
							    }
							    else
							    {
							    	remain_second = remain_second - 1;
							    	String temp = calTime(remain_second);

									timerTextView.setText(temp);
							    }

							}
					    });
					}
				}, 0, 1000);


				// The timer text is laid over the article at the scaled TLM and TTM offsets, in
				// red, using the timer font size.
				RelativeLayout.LayoutParams timerRLParams = new RelativeLayout.LayoutParams(dialogSpec.get("TW"), LayoutParams.WRAP_CONTENT);
				timerRLParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				timerRLParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				timerRLParams.setMargins(dialogSpec.get("TLM"), dialogSpec.get("TTM"), dialogSpec.get("TRM"), 0);

				timerTextView.setLayoutParams(timerRLParams);
				timerTextView.setTextColor(Color.rgb(216, 42, 42));
				timerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeData.get("timer"));
				timerTextView.setGravity(Gravity.CENTER);
				topRL.addView(timerTextView);

				// The button label takes its size and position from rlParams, so it overlays the
				// normal button image.
				TextView bottomTV = new TextView(activity);
				bottomTV.setText(textData.get("btn"));
				bottomTV.setTextColor(Color.rgb(42, 132, 216));
				bottomTV.setGravity(Gravity.CENTER);
				bottomTV.setLayoutParams(rlParams);
				bottomRL.addView(bottomTV);

				// The pressed image has the same scaled size as the normal button. It is added
				// last with no rules, so it also sits at the top-left of bottomRL, and it stays
				// hidden until a press.
				ivBottomBtnClicked = new ImageView(activity);
				ivBottomBtnClicked.setTag("ivBottomBtnClicked");
				ivBottomBtnClicked.setId(10010);
				final String btnClickedPathStr = imgPathData.get("btnClicked");
				bottomBtnClickedImg = BitmapFactory.decodeStream(activity.getAssets().open(btnClickedPathStr));
				bottomBtnClickedImg = Bitmap.createScaledBitmap(bottomBtnClickedImg, dialogSpec.get("BBW"), dialogSpec.get("BBH"), true);
				ivBottomBtnClicked.setImageBitmap(bottomBtnClickedImg);
				ivBottomBtnClicked.setVisibility(View.INVISIBLE);
				bottomRL.addView(ivBottomBtnClicked);

				// The action runs on ACTION_DOWN, not on release. Returning true consumes the down
				// event, so ACTION_UP is still delivered and can hide the pressed image.
				bottomTV.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch(event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							ivBottomBtnClicked.setVisibility(View.VISIBLE);

							// The action code comes from notice_action: 1 opens the URL, 3 closes
							// with callbacks, 11 opens settings, and any other value finishes the
							// activity.
							switch(numData.get("action")) {
							case 1: // Update
								// Once the countdown has reached zero, action 1 only dismisses the
								// dialog and finishes the activity. Before that it opens the URL
								// first.
								if(numData.get("dialogType") == 0 && remain_second == 0)
								{
									dismiss();
									activity.finish();
								}
								else
								{
									// The url text is parsed into the intent data, and
									// FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task. A
									// start failure, such as no app handling the URI, is only
									// printed; the dialog and the activity close either way.
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(textData.get("url")));
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

									try
									{
										activity.startActivity(intent);
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}

									dismiss();
									activity.finish();
								}
								break;
							case 3: // Close
								// The touch handler already runs on the UI thread, so
								// runOnUiThread runs the callback at once, before the listener and
								// dismiss. The activity stays open on this path.
								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if ( nspCallBack != null ) {
											nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.CLOSE);
										}
									}

								});
								if(mlistener != null)
								{
									mlistener.onFinish();
								}
								dismiss();
								break;
							case 11: // app detail settings
								Intent settingIntent = null;
								// An empty or null url opens the general settings screen.
								// Otherwise the url becomes the data of the app details screen,
								// which Android expects as a package: URI.
								if ( TextUtils.isEmpty(textData.get("url")) ) {
									settingIntent = new Intent(Settings.ACTION_SETTINGS);
								}
								else {
									settingIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(textData.get("url")));
								}
								settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								try
								{
									activity.startActivity(settingIntent);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								dismiss();
								activity.finish();
								break;
							// Any other action code dismisses the dialog and finishes the
							// activity.
							default: //close
								dismiss();
								activity.finish();
								break;
							}
							break;
						case MotionEvent.ACTION_UP:
							// Hides the pressed image again when the finger lifts.
							ivBottomBtnClicked.setVisibility(View.INVISIBLE);
							break;
						}
						return true;
					}
				});
			}
			else if(numData.get("dialogType") == 1) // Update
			{
				// Same structure and spec keys as the maintenance layout, but with no timer view
				// and no countdown, and the button label gets its own btn font size.
				ll = new LinearLayout(activity);
				ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				ll.setGravity(Gravity.CENTER);
				ll.setBackgroundColor(Color.TRANSPARENT);
				ll.setOrientation(LinearLayout.VERTICAL);

				LinearLayout topLL = new LinearLayout(activity);
				topLL.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				topLL.setOrientation(LinearLayout.VERTICAL);
				ll.addView(topLL);

				LinearLayout bottomLL = new LinearLayout(activity);
				bottomLL.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				bottomLL.setOrientation(LinearLayout.VERTICAL);
				ll.addView(bottomLL);

				RelativeLayout topRL = new RelativeLayout(activity);
				topRL.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				topLL.addView(topRL);

				RelativeLayout bottomRL = new RelativeLayout(activity);
				bottomRL.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				bottomLL.addView(bottomRL);

				ivArticleMain = new ImageView(activity);
				ivArticleMain.setTag("ivArticleMain");
				ivArticleMain.setId(10000);
				final String articleMainPathStr = imgPathData.get("articleMain");
				articleMainImg = BitmapFactory.decodeStream(activity.getAssets().open(articleMainPathStr));
				articleMainImg = Bitmap.createScaledBitmap(articleMainImg, dialogSpec.get("AW"), dialogSpec.get("AH"), true);
				ivArticleMain.setImageBitmap(articleMainImg);
				topRL.addView(ivArticleMain);

				ivBottomBtnNormal = new ImageView(activity);
				ivBottomBtnNormal.setTag("ivBottomBtn");
				ivBottomBtnNormal.setId(10001);
				final String btnPathStr = imgPathData.get("btn");
				bottomBtnNormalImg = BitmapFactory.decodeStream(activity.getAssets().open(btnPathStr));
				bottomBtnNormalImg = Bitmap.createScaledBitmap(bottomBtnNormalImg, dialogSpec.get("BBW"), dialogSpec.get("BBH"), true);
				ivBottomBtnNormal.setImageBitmap(bottomBtnNormalImg);
				bottomRL.addView(ivBottomBtnNormal);

				RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				rlParams.addRule(RelativeLayout.ALIGN_TOP, ivBottomBtnNormal.getId());
				rlParams.addRule(RelativeLayout.ALIGN_LEFT, ivBottomBtnNormal.getId());
				rlParams.addRule(RelativeLayout.ALIGN_RIGHT, ivBottomBtnNormal.getId());
				rlParams.addRule(RelativeLayout.ALIGN_BOTTOM, ivBottomBtnNormal.getId());

				TextView titleTV = new TextView(activity);
				final TextView messageTV = new TextView(activity);
				RelativeLayout.LayoutParams titleRLParams = new RelativeLayout.LayoutParams(dialogSpec.get("TTW"), LayoutParams.WRAP_CONTENT);
				titleRLParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				titleRLParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				titleRLParams.setMargins(dialogSpec.get("TTLM"), dialogSpec.get("TTTM"), dialogSpec.get("TTRM"), 0);
				titleTV.setLayoutParams(titleRLParams);
				titleTV.setText(textData.get("title"));
				titleTV.setTextColor(Color.rgb(68, 68, 68));
				titleTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeData.get("title"));
				titleTV.setPaintFlags(titleTV.getPaintFlags()|Paint.FAKE_BOLD_TEXT_FLAG);
				titleTV.setGravity(Gravity.CENTER);
				topRL.addView(titleTV);

				RelativeLayout.LayoutParams messageRLParams = new RelativeLayout.LayoutParams(dialogSpec.get("MTW"), dialogSpec.get("MTH"));
				messageRLParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				messageRLParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				messageRLParams.setMargins(dialogSpec.get("MTLM"), dialogSpec.get("MTTM"), dialogSpec.get("MTRM"), 0);

				final ScrollView messageSV = new ScrollView(activity);
				messageSV.setSmoothScrollingEnabled(true);
				messageSV.setLayoutParams(messageRLParams);
				messageTV.setText(textData.get("message"));
				messageTV.setTextColor(Color.rgb(68, 68, 68));
				messageTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeData.get("message"));
				messageTV.setLineSpacing(fontSizeData.get("spacing"), 1.0f);
				messageSV.addView(messageTV);
				topRL.addView(messageSV);

				TextView bottomTV = new TextView(activity);
				bottomTV.setText(textData.get("btn"));
				bottomTV.setTextColor(Color.rgb(42, 132, 216));
				bottomTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeData.get("btn"));
				bottomTV.setGravity(Gravity.CENTER);
				bottomTV.setLayoutParams(rlParams);
				bottomRL.addView(bottomTV);

				ivBottomBtnClicked = new ImageView(activity);
				ivBottomBtnClicked.setTag("ivBottomBtnClicked");
				ivBottomBtnClicked.setId(10010);
				final String btnClickedPathStr = imgPathData.get("btnClicked");
				bottomBtnClickedImg = BitmapFactory.decodeStream(activity.getAssets().open(btnClickedPathStr));
				bottomBtnClickedImg = Bitmap.createScaledBitmap(bottomBtnClickedImg, dialogSpec.get("BBW"), dialogSpec.get("BBH"), true);
				ivBottomBtnClicked.setImageBitmap(bottomBtnClickedImg);
				ivBottomBtnClicked.setVisibility(View.INVISIBLE);
				bottomRL.addView(ivBottomBtnClicked);

				bottomTV.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch(event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							ivBottomBtnClicked.setVisibility(View.VISIBLE);

							switch(numData.get("action")) {
							case 1: // Update
								// With no countdown in this layout, action 1 always opens the URL
								// before closing.
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(textData.get("url")));
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

								try
								{
									activity.startActivity(intent);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}

								dismiss();
								activity.finish();
								break;
							case 3: // Close
								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if ( nspCallBack != null ) {
											nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.CLOSE);
										}
									}

								});
								if(mlistener != null)
								{
									mlistener.onFinish();
								}
								dismiss();
								break;
							case 11: // app detail settings
								Intent settingIntent = null;
								if ( TextUtils.isEmpty(textData.get("url")) ) {
									settingIntent = new Intent(Settings.ACTION_SETTINGS);
								}
								else {
									settingIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(textData.get("url")));
								}
								settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								try
								{
									activity.startActivity(settingIntent);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								dismiss();
								activity.finish();
								break;
							default: //close
								dismiss();
								activity.finish();
								break;
							}
							break;
						case MotionEvent.ACTION_UP:
							ivBottomBtnClicked.setVisibility(View.INVISIBLE);
							break;
						}
						return true;
					}
				});
			}
			else
			{
				// An unknown dialogType produces an empty layout, so setContentView still receives
				// a view.
				logger.d("createUI : Invalid dialogType");
				ll = new LinearLayout(activity);
			}
		}
		catch(IOException ioe)
		{
			// Asset open or read failed; the views built so far are dropped and an empty layout is
			// returned.
			ioe.printStackTrace();
			logger.d("createUI : fall in exception");
			ll = new LinearLayout(activity);
		}

		return ll;
	}

	/**
	 * Layout 현재 화면 사이즈 값 설정 용 Region
	 */
	private HashMap<String, Integer> getLayoutDialogSpec(Activity activity, ReceivedConfigurationData configurationData, ReceivedGetNoticeData getNoticeData) {
		/* dialogSpec : width & height
		 * for Title : margin(LM, RM, TM)
		 * for Message : margin(LM, RM, TM), width, height
		 * for Timer: margin(LM, RM, TM), width, height
		 **/
		final int dialogSpec[][][] = {
				/* Maintenance */
				/* Phone    Pad */
				/** 현재 Portrait 기준이지만 Landscape 고려 시 배수 확인 필요**/
				{	{40, 50},		// Title LM, RM
					{50, 64},		// Title TM
					{480, 616},	// Title Width
					{28, 34},		//Margin
					{40, 50},		// Message LM, RM
					{108, 140},	// Message TM
					{480, 616},	// Message Width
					{174, 228},	// Message Height
					{560, 716},	// Article Width
					{398, 490},	// Article Height
					{560, 716},	// Button Width
					{82, 106},	// Button Height
					{180, 228},	// Timer LM, RM
					{326, 408},	// Timer TM
					{200, 260},	// Timer Width
					{26, 32}	// Timer Height
				},
				/* Update */
				/* Phone    Pad */
				/** 현재 Portrait 기준이지만 Landscape 고려 시 배수 확인 필요**/
				{
					{40, 50},		// Title LM, RM
					{50, 64},		// Title TM
					{480, 616},	// Title Width
					{28, 34},		//Margin
					{40, 50},		// Message LM, RM
					{108, 140},	// Message TM
					{480, 616},	// Messages Width
					{142, 188},	// Message Height
					{560, 716},	// Article Width
					{288, 370},	// Article Height
					{560, 716},	// Button Width
					{82, 106},	// Button Height
					{0, 0},		// Timer Margin, Width, Height
					{0, 0},
					{0, 0},
					{0, 0}
				}
		};
		// Reference width that the scale divides by. Tablets use the tablet constant. Phones use
		// the phone constant plus 45 or 15 units depending on display size, so a larger reference
		// width gives a smaller ratio and shrinks every element slightly on those phones.
		int newOriginWidthMain	=	0;

		// createPad picks the table column (0 phone, 1 tablet) and createType picks the block (0
		// maintenance, 1 update). The remaining_time test matches getLayoutNumData, so the spec
		// fits the layout createUI builds.
		int createPad	=	0;
		int createType	=	0;
		// Both constructors pass exactly one non-null data argument; the null one decides which
		// source's remaining_time is tested.
		if ( getNoticeData == null ) {
			if (  isTablet(activity) == true ) {	/**< Pad */
				createPad	=	1;
				if ( configurationData.remaining_time >= 0 ) { /**< Maintenance */
					newOriginWidthMain = originMaintenanceDlgWidthForTablet;
					createType = 0;
				}
				else {		/**< Update */
					newOriginWidthMain = originUpdateDlgWidthForTablet;
					createType = 1;
				}
			}
			else {	/**< Phone */
				if ( configurationData.remaining_time >= 0 ) { /**< Maintenance */
					// For fit to ratio by device size
					if ( deviceHeight >= 1794 && deviceWidth >= 1080 )
					{
						// A 1080 by 1920 display meets both bounds and gets 45, which makes the
						// maintenance reference width 605.
						newOriginWidthMain = 45;
					}
					else if ((deviceHeight * 1024 / deviceWidth) > 760) {
						// Otherwise the height-to-width ratio times 1024 must exceed 760. 720 by
						// 1280 portrait gives 1310720 / 720 = 1820 and adds 15; 1280 by 720
						// landscape gives 576 and adds nothing.
						newOriginWidthMain = 15;
					}

					// Phone maintenance reference width: 560 plus the padding, so 560, 575 or 605.
					newOriginWidthMain += originMaintenanceDlgWidthForPhone;
					createType = 0;
				}
				else {		/**< Update */
					// The update dialog uses the same padding rule on the phone update width.
					createType = 1;
					// For fit to ratio by device size
					if ( deviceHeight >= 1794 && deviceWidth >= 1080 )
					{
						newOriginWidthMain = 45;
					}
					else if ((deviceHeight * 1024 / deviceWidth) > 760) {
						newOriginWidthMain = 15;
					}

					newOriginWidthMain += originUpdateDlgWidthForPhone;
				}
			}
		}
		else {
			// Get-notice path; the same device and padding rules are applied to
			// getNoticeData.remaining_time.
			if ( configurationData == null ) {
				if (  isTablet(activity) == true ) { /**< Pad */
					createPad = 1;
					if ( getNoticeData.remaining_time >= 0 ) { /**< Maintenance */
						newOriginWidthMain = originMaintenanceDlgWidthForTablet;
						createType = 0;
					}
					else		/**< Update */
					{
						newOriginWidthMain = originUpdateDlgWidthForTablet;
						createType = 1;
					}
				}
				else { /**< Phone */
					if ( getNoticeData.remaining_time >= 0 ) { /**< Maintenance */
						// For fit to ratio by device size
						if ( deviceHeight >= 1794 && deviceWidth >= 1080 )
						{
							newOriginWidthMain = 45;
						}
						else if ( (deviceHeight * 1024 / deviceWidth) > 760 ) {
							newOriginWidthMain = 15;
						}
						newOriginWidthMain += originMaintenanceDlgWidthForPhone;
						createType = 0;
					}
					else /**< Update */
					{
						// For fit to ratio by device size
						if ( deviceHeight >= 1794 && deviceWidth >= 1080 )
						{
							newOriginWidthMain = 45;
						}
						else if ( (deviceHeight * 1024 / deviceWidth) > 760 ) {
							newOriginWidthMain = 15;
						}
						newOriginWidthMain += originUpdateDlgWidthForPhone;
						createType = 1;
					}
				}
			}
		}

		// Scale of the reference layout to the current screen
		float ratio;

		// Portrait scales against the screen width. Landscape scales against the height, using the
		// same portrait margin shares.
		if ( activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT )
		{
			if ( createPad == 1 ) { /**< Pad */
				// Example for a 1200-pixel-wide tablet in maintenance mode: (1200 - 637.5) / 716 =
				// 562.5 / 716, about 0.786.
				ratio = (float)((float) deviceWidth - (2.0f * (deviceWidth * marginRatioWidthPortrait_Tablet))) / (float)newOriginWidthMain;
			}
			else { /**< Phone */
				// Example for a 1080-pixel-wide phone in maintenance mode with 45 padding: (1080 -
				// 168.75) / 605 = 911.25 / 605, about 1.506.
				ratio = (float)((float) deviceWidth - (2.0f * (deviceWidth * marginRatioWidthPortrait))) / (float)newOriginWidthMain;
			}
		}
		else {
			if ( createPad == 1 ) {	/**< Pad */
				ratio = (float)((float) deviceHeight - (2.0f * (deviceHeight * marginRatioWidthPortrait_Tablet))) / (float)newOriginWidthMain;
			}
			else { /**< Phone */
				ratio = (float)((float) deviceHeight - (2.0f * (deviceHeight * marginRatioWidthPortrait))) / (float)newOriginWidthMain;
			}
		}

		// Saved for getLayoutTextSize, which createUI calls after this method.
		scale = ratio;

		// Each key holds one table row for the chosen block and column, multiplied by the ratio
		// and truncated to int; for example, AW comes from the Article Width row.
		HashMap<String, Integer> layoutThemeData = new HashMap<String, Integer>();

		// With a ratio of about 1.506, the 560 Article Width becomes 843 pixels and the 398
		// Article Height becomes 599.
		layoutThemeData.put("AW", (int) (dialogSpec[createType][8][createPad] * ratio));
		layoutThemeData.put("AH", (int) (dialogSpec[createType][9][createPad] * ratio));
		layoutThemeData.put("BBW", (int) (dialogSpec[createType][10][createPad] * ratio));
		layoutThemeData.put("BBH", (int) (dialogSpec[createType][11][createPad] * ratio));

		layoutThemeData.put("TTW", (int) (dialogSpec[createType][2][createPad] * ratio));
		layoutThemeData.put("TTLM", (int) (dialogSpec[createType][0][createPad] * ratio));
		layoutThemeData.put("TTTM", (int) (dialogSpec[createType][1][createPad] * ratio));
		// The right margin reuses row 0, so the title's left and right margins are equal and it
		// stays centered.
		layoutThemeData.put("TTRM", (int) (dialogSpec[createType][0][createPad] * ratio));

		layoutThemeData.put("MTW", (int) (dialogSpec[createType][6][createPad] * ratio));
		layoutThemeData.put("MTH", (int) (dialogSpec[createType][7][createPad] * ratio));
		layoutThemeData.put("MTLM", (int) (dialogSpec[createType][4][createPad] * ratio));
		// The message also reuses its left margin row on the right, keeping it centered over the
		// article.
		layoutThemeData.put("MTRM", (int) (dialogSpec[createType][4][createPad] * ratio));
		layoutThemeData.put("MTTM", (int) (dialogSpec[createType][5][createPad] * ratio));

		// In the update block these rows are 0, so the timer entries are 0; only the maintenance
		// branch reads them.
		layoutThemeData.put("TW", (int) (dialogSpec[createType][14][createPad] * ratio));
		layoutThemeData.put("TH", (int) (dialogSpec[createType][15][createPad] * ratio));
		layoutThemeData.put("TLM", (int) (dialogSpec[createType][12][createPad] * ratio));
		layoutThemeData.put("TRM", (int) (dialogSpec[createType][12][createPad] * ratio));
		layoutThemeData.put("TTM", (int) (dialogSpec[createType][13][createPad] * ratio));

		return layoutThemeData;
	}


	/**
	 * Chooses the asset paths of the article, normal button and pressed button images by dialog
	 * kind (remaining_time zero or more is maintenance) and device class. Both dialog kinds on the
	 * same device class share one pressed image. createUI opens these paths from the app assets.
	 */
	private HashMap<String, String> getLayoutImgPath(Activity activity, ReceivedConfigurationData configurationData, ReceivedGetNoticeData getNoticeData) {
		HashMap<String, String> layoutImgPath = new HashMap<String, String>();
		if ( getNoticeData == null ) {
			if ( configurationData.remaining_time >= 0 ) { /**< Maintenance */
				if (  isTablet(activity) == true ){	/**< Pad */
					layoutImgPath.put("articleMain", "common/ActiveUserDialog/popup_box_maintenance_pad_0_article.png");
					layoutImgPath.put("btn", "common/ActiveUserDialog/popup_box_maintenance_pad_1_btn.png");
					layoutImgPath.put("btnClicked", "common/ActiveUserDialog/popup_box_pad_1_touch.png");
				}
				else { /**< Phone */
					layoutImgPath.put("articleMain", "common/ActiveUserDialog/popup_box_maintenance_phone_0_article.png");
					layoutImgPath.put("btn", "common/ActiveUserDialog/popup_box_maintenance_phone_1_btn.png");
					layoutImgPath.put("btnClicked", "common/ActiveUserDialog/popup_box_phone_1_touch.png");
				}

			}
			else { /**< Update */
				if (  isTablet(activity) == true ) { /**< Pad */
					layoutImgPath.put("articleMain", "common/ActiveUserDialog/popup_box_update_pad_0_article.png");
					layoutImgPath.put("btn", "common/ActiveUserDialog/popup_box_update_pad_1_btn.png");
					layoutImgPath.put("btnClicked", "common/ActiveUserDialog/popup_box_pad_1_touch.png");
				}
				else {/**< Phone */
					layoutImgPath.put("articleMain", "common/ActiveUserDialog/popup_box_update_phone_0_article.png");
					layoutImgPath.put("btn", "common/ActiveUserDialog/popup_box_update_phone_1_btn.png");
					layoutImgPath.put("btnClicked", "common/ActiveUserDialog/popup_box_phone_1_touch.png");
				}
			}
		}
		else {
			// The same selection, made from get-notice data.
			if ( configurationData == null ) {
				if ( getNoticeData.remaining_time >= 0 ) { /**< Maintenance */
					if (  isTablet(activity) == true ){	/**< Pad */
						layoutImgPath.put("articleMain", "common/ActiveUserDialog/popup_box_maintenance_pad_0_article.png");
						layoutImgPath.put("btn", "common/ActiveUserDialog/popup_box_maintenance_pad_1_btn.png");
						layoutImgPath.put("btnClicked", "common/ActiveUserDialog/popup_box_pad_1_touch.png");
					}
					else { /**< Phone */
						layoutImgPath.put("articleMain", "common/ActiveUserDialog/popup_box_maintenance_phone_0_article.png");
						layoutImgPath.put("btn", "common/ActiveUserDialog/popup_box_maintenance_phone_1_btn.png");
						layoutImgPath.put("btnClicked", "common/ActiveUserDialog/popup_box_phone_1_touch.png");
					}

				}
				else { /**< Update */
					if (  isTablet(activity) == true ) { /**< Pad */
						layoutImgPath.put("articleMain", "common/ActiveUserDialog/popup_box_update_pad_0_article.png");
						layoutImgPath.put("btn", "common/ActiveUserDialog/popup_box_update_pad_1_btn.png");
						layoutImgPath.put("btnClicked", "common/ActiveUserDialog/popup_box_pad_1_touch.png");
					}
					else {/**< Phone */
						layoutImgPath.put("articleMain", "common/ActiveUserDialog/popup_box_update_phone_0_article.png");
						layoutImgPath.put("btn", "common/ActiveUserDialog/popup_box_update_phone_1_btn.png");
						layoutImgPath.put("btnClicked", "common/ActiveUserDialog/popup_box_phone_1_touch.png");
					}
				}
			}
		}

		return layoutImgPath;
	}

	/**
	 * Copies remaining_time and notice_action from whichever data object was supplied and derives
	 * dialogType: 0 when remaining_time is zero or more, so 0 seconds still shows the maintenance
	 * layout, and 1 when it is negative.
	 */
	private HashMap<String, Integer> getLayoutNumData(ReceivedConfigurationData configurationData, ReceivedGetNoticeData getNoticeData) {
		HashMap<String, Integer> layoutNumData = new HashMap<String, Integer>();

		if ( getNoticeData == null ) {
			layoutNumData.put("remainingTime", configurationData.remaining_time);
			layoutNumData.put("action", configurationData.notice_action);

			if ( configurationData.remaining_time >= 0 ) {
				layoutNumData.put("dialogType", 0);
			}
			else {
				layoutNumData.put("dialogType", 1);
			}
		}
		else {
			if ( configurationData == null ) {
				layoutNumData.put("remainingTime", getNoticeData.remaining_time);
				layoutNumData.put("action", getNoticeData.notice_action);

				if ( getNoticeData.remaining_time >= 0 ) {
					layoutNumData.put("dialogType", 0);
				}
				else {
					layoutNumData.put("dialogType", 1);
				}
			}
		}

		return layoutNumData;
	}

	/**
	 * Copies the title, message, button label and url strings from the supplied data unchanged,
	 * nulls included; the url is read by the button handler.
	 */
	private HashMap<String, String> getLayoutText(ReceivedConfigurationData configurationData, ReceivedGetNoticeData getNoticeData) {
		HashMap<String, String> layoutTextData = new HashMap<String, String>();

		if ( getNoticeData == null ) {
			layoutTextData.put("title", configurationData.notice_title);
			layoutTextData.put("message", configurationData.notice_message);
			layoutTextData.put("btn", configurationData.notice_button);
			layoutTextData.put("url", configurationData.notice_url);
		}
		else {
			if ( configurationData == null ) {
				layoutTextData.put("title", getNoticeData.notice_title);
				layoutTextData.put("message", getNoticeData.notice_message);
				layoutTextData.put("btn", getNoticeData.notice_button);
				layoutTextData.put("url", getNoticeData.notice_url);
			}
		}

		return layoutTextData;
	}

	/**
	 * Font sizes in pixels: reference sizes times the shared scale, truncated. On a phone with
	 * scale about 1.506, the title is 30 * 1.506 = 45 pixels and the message 33. The timer key is
	 * added only for maintenance, the only layout that shows a timer.
	 */
	private HashMap<String, Integer> getLayoutTextSize(Activity activity, ReceivedConfigurationData configurationData, ReceivedGetNoticeData getNoticeData) {
		HashMap<String, Integer> layoutFontSizeData = new HashMap<String, Integer>();

		if ( getNoticeData == null ) {
			if ( configurationData.remaining_time >= 0 ) { /**< Maintenance */
				if (  isTablet(activity) == true ){	/**< Pad */
					// Tablets use larger reference sizes; with scale about 0.786, a title of 36
					// becomes 28 pixels.
					layoutFontSizeData.put("title", (int) (36.0f * scale));
					layoutFontSizeData.put("message", (int) (28.0f * scale));
					layoutFontSizeData.put("timer", (int) (40.0f * scale));
					layoutFontSizeData.put("btn", (int) (34.0f * scale));
					layoutFontSizeData.put("spacing", (int) (10.0f * scale));
				}
				else { /**< Phone */
					layoutFontSizeData.put("title", (int) (30.0f * scale));
					layoutFontSizeData.put("message", (int) (22.0f * scale));
					layoutFontSizeData.put("timer", (int) (34.0f * scale));
					layoutFontSizeData.put("btn", (int) (28.0f * scale));
					layoutFontSizeData.put("spacing", (int) (8.0f * scale));
				}

			}
			else { /**< Update */
				if (  isTablet(activity) == true ) {	/**< Pad */
					layoutFontSizeData.put("title", (int) (36.0f * scale));
					layoutFontSizeData.put("message", (int) (28.0f * scale));
					layoutFontSizeData.put("btn", (int) (34.0f * scale));
					layoutFontSizeData.put("spacing", (int) (10.0f * scale));
				}
				else {	/**< Phone */
					layoutFontSizeData.put("title", (int) (30.0f * scale));
					layoutFontSizeData.put("message", (int) (22.0f * scale));
					layoutFontSizeData.put("btn", (int) (28.0f * scale));
					layoutFontSizeData.put("spacing", (int) (8.0f * scale));
				}
			}
		}
		else {
			if ( configurationData == null ) {
				if ( getNoticeData.remaining_time >= 0 ) { /**< Maintenance */
					if (isTablet(activity) == true) { /**< Pad */
						layoutFontSizeData.put("title", (int) (36.0f * scale));
						layoutFontSizeData.put("message", (int) (28.0f * scale));
						layoutFontSizeData.put("timer", (int) (40.0f * scale));
						layoutFontSizeData.put("btn", (int) (34.0f * scale));
						layoutFontSizeData.put("spacing", (int) (10.0f * scale));
					} else { /**< Phone */
						layoutFontSizeData.put("title", (int) (30.0f * scale));
						layoutFontSizeData.put("message", (int) (22.0f * scale));
						layoutFontSizeData.put("timer", (int) (34.0f * scale));
						layoutFontSizeData.put("btn", (int) (28.0f * scale));
						layoutFontSizeData.put("spacing", (int) (8.0f * scale));
					}
				}
				else { /**< Update */
					if ( isTablet(activity) == true) {	/**< Pad */
						layoutFontSizeData.put("title", (int) (36.0f * scale));
						layoutFontSizeData.put("message", (int) (28.0f * scale));
						layoutFontSizeData.put("btn", (int) (34.0f * scale));
						layoutFontSizeData.put("spacing", (int) (10.0f * scale));
					}
					else {	/**< Phone */
						layoutFontSizeData.put("title", (int) (30.0f * scale));
						layoutFontSizeData.put("message", (int) (22.0f * scale));
						layoutFontSizeData.put("btn", (int) (28.0f * scale));
						layoutFontSizeData.put("spacing", (int) (8.0f * scale));
					}
				}
			}
		}

		return layoutFontSizeData;
	}


	/* Layout 현재 화면 사이즈 값 설정 용 Region 끝 */

	private WindowManager.LayoutParams processSize(Activity activity)
	{
		// getAttributes returns the window's own attribute object, which is edited in place here
		// and also returned to the constructor.
		WindowManager.LayoutParams lp = getWindow().getAttributes();

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Starts from 90 percent of each display dimension.
		int setWidth = (int) (metrics.widthPixels * 0.9d); /**< 0.9(90%) for display metrics */
		int setHeight = (int) (metrics.heightPixels * 0.9d); /**< 0.9(90%) for display metrics */

		// Caps each side at 690 pixels, then sets both to the smaller of the two.
		if ( setWidth > 690 ) { setWidth = 690; }
		if ( setHeight > 690 ) { setHeight = 690; }

		if ( setWidth > setHeight ) {
			setWidth = setHeight;
		}
		else {
			setHeight = setWidth;
		}

		lp.width = setWidth;
		// The height is 78 percent of the square side. On 1080 by 1920, 972 and 1728 both cap to
		// 690, giving a window 690 wide and 538 high. On 480 by 800, 432 and 720 become a 432
		// square with height 336.
		lp.height = (int) (setHeight*0.78);

		// Also stored in the width and height fields.
		width = lp.width;
		height = lp.height;

		return lp;
	}

	/**
	 * Returns the screen size in pixels from the resource display metrics. On API levels 11 and 12
	 * the decor view's current size replaces those values, and a decor view that has not been laid
	 * out yet reports 0.
	 */
	public Point getScreenSize (Activity activity)
	{
		Point retVal = null;
		View layout =activity.getWindow().getDecorView();
		int width =0,height=0;

		/**< On SDK version 11 or 12 the decor view size is used instead of the display metrics */
		if (Build.VERSION.SDK_INT==11 || Build.VERSION.SDK_INT==12){
			width= activity.getResources().getDisplayMetrics().widthPixels;
			height= activity.getResources().getDisplayMetrics().heightPixels;

			width = layout.getWidth();
			height = layout.getHeight();
		}
		else{
			width= activity.getResources().getDisplayMetrics().widthPixels;
			height= activity.getResources().getDisplayMetrics().heightPixels;
		}
		retVal = new Point(width,height);
		return retVal;
	}

	/**
	 * Treats the device as a tablet when the shorter side in pixels, divided by densityDpi with
	 * integer division, is more than 2, which means at least 3 whole inches. 1200 pixels at 320
	 * dpi gives 3 and is a tablet; 1080 at 420 dpi gives 2 and is a phone.
	 */
	public boolean isTablet (Activity activity) /**< screen size */
	{
		Point size = getScreenSize(activity);
		// big holds the smaller side, so swapping width and height on rotation does not change the
		// result.
		int big = Math.min(size.x, size.y);
		int density =activity.getResources().getDisplayMetrics().densityDpi;
		if ((big/density)>2) return true;

		else return false;
	}



	/**
	 * Replaces any earlier listener; passing null turns off the close notification.
	 */
	public void setOnFinishListener(OnFinishListener listener){
		mlistener = listener;
	}

	/**
	 * Notified by action code 3 just before the dialog dismisses itself; the activity is not
	 * finished on that path.
	 */
	public interface OnFinishListener{
		public void onFinish();
	}



}
