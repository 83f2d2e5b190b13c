/*
 * Builds, entirely in code, a full-screen panel whose ViewFlipper shows one or two pages of image
 * and text, with page dots, a skip label and an arrow. The constructor turns display metrics into
 * scale factors, builds the slide animations, loads asset bitmaps, creates the view tree and then
 * arranges it for the current orientation. onOrientationChanged can be called again later to
 * rearrange the same views. Swipes and the arrow move between pages through moveNextView and
 * movePreviousView, which keep the dots in step. Moving past the last page or touching skip calls
 * finish, which only notifies the listener, and release recycles the loaded bitmaps.
 */
package com.daldavel.module.activeuser.checkpermission;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.io.IOException;

/**
 * Vertical LinearLayout that is itself the whole panel; its three children are recreated in order
 * by onOrientationChanged.
 */
public class CheckPermissionUILayout extends LinearLayout {

	private final static Logger logger = LoggerGroup.createLogger("ActiveUser");

	/**
	 * Callback raised by finish; the layout does not remove or hide itself, so the listener
	 * decides what happens next.
	 */
	public interface OnFinishedListener {
		void onFinished();
	}

	private Activity activity = null;

	/**
	 * Chooses which pages are built: 0 builds nothing and finishes at once, 3 or 4 shows only the
	 * phone page, 5 or 6 only the storage page, and any other value both pages; 1 is what the
	 * one-argument constructor passes.
	 */
	private int checkPermissionCase = 1;
	private OnFinishedListener finishedListener = null;
	private int orientation = Configuration.ORIENTATION_PORTRAIT;

	private String[] flipperText = null;

	private Bitmap bmp_arrow = null;
	private Bitmap bmp_pointOff = null;
	private Bitmap bmp_pointOn = null;
	private Bitmap bmp_sdCard = null;
	private Bitmap bmp_phone = null;

	private int color_background = Color.rgb( 0xf6, 0x7c, 0x01 );
	private int color_flipperText = Color.rgb( 0xff, 0xff, 0xff );
	private int color_buttonText = Color.rgb( 0x9e, 0x57, 0x0f );
	/**
	 * Used as both the slide duration and the start delay of the incoming slide, so a page change
	 * takes about twice this value.
	 */
	private long ani_duration = 300L;

	/**
	 * X position of the last ACTION_DOWN on the flipper, compared against the ACTION_UP position
	 * to detect a swipe.
	 */
	private int preTouchPosX = 0;
	
	private LinearLayout layout_pagePointBlock;
	private RelativeLayout layout_buttonBlock;
	private ViewFlipper layout_flipperBlock;
	private LinearLayout layout_pagePointWrap;
	private LinearLayout layout_flipperPhone;
	private LinearLayout layout_flipperStorage;

	private ImageView iv_pagePoint1;
	private ImageView iv_pagePoint2;
	private TextFitTextView tv_skipButton;
	private ImageView iv_arrowButton;
	private ImageView iv_flipperPhoneImage;
	private ImageView iv_flipperStorageImage;

	private TextFitTextView tv_flipperPhoneText;
	private TextFitTextView tv_flipperStorageText;

	private int displayWidth;
	private int displayHeight;
	/**
	 * DP is the display density, while xDP and yDP are per-axis pixel factors derived from xdpi
	 * and ydpi and then reduced by screen size; fontDP divides nominal text sizes.
	 */
	private float DP;
	private float xDP;
	private float yDP;
	private float fontDP;

	private TranslateAnimation ani_appearFromLeft;
	private TranslateAnimation ani_appearFromRight;
	private TranslateAnimation ani_disappearToLeft;
	private TranslateAnimation ani_disappearToRight;

	public CheckPermissionUILayout(Activity activity) {
		this(activity, 1, null);
	}

	/**
	 * The listener is stored before the case-0 check, so a listener passed here receives the
	 * immediate finish, while one set later through setOnFinishedListener does not.
	 */
	public CheckPermissionUILayout(Activity activity, int flipperViewCase, OnFinishedListener listener) {
		super(activity);

		this.activity = activity;
		this.checkPermissionCase = flipperViewCase;
		this.finishedListener = listener;
		this.orientation = this.activity.getResources().getConfiguration().orientation;

		if(checkPermissionCase == 0) {
			finish();
		} else {
			// Entries 0, 1 and 2 of this array are read later as the phone text, the storage text
			// and the skip label.
			this.flipperText = CheckPermission.getInstance().getFlipperText(this.activity);

			DisplayMetrics dm = new DisplayMetrics();
			this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

			displayWidth = dm.widthPixels;
			displayHeight = dm.heightPixels;
			DP = dm.density;
			
			float dpiX = dm.xdpi;
			float dpiY = dm.ydpi;
			
			// 160 dpi is Android's baseline density, so a 320 dpi axis gives a factor of 2.0
			// before the size reduction below.
			xDP = dpiX / 160f;
			yDP = dpiY / 160f;
			
			// physical screen diagonal in inches
			float x = displayWidth/dpiX;
            float y = displayHeight/dpiY;
            double screenInches = Math.sqrt(x*x+y*y);
            
			// Text scale starts at density but is capped at 1.5, or forced to 1.7 when both sides
			// are under 500 px; for example density 3.0 becomes 1.5, and a 480x320 display gets
			// 1.7.
			this.fontDP = DP;
			if(displayHeight < 500 && displayWidth < 500) {
				this.fontDP = 1.7f;
			} else if(this.fontDP > 1.5f) {
				this.fontDP = 1.5f;
			}

			// Larger screens keep less of the dpi factor, so drawn sizes grow less than the raw
			// dpi would suggest; for example 1080x1920 at 400 dpi gives 2.7 by 4.8 inches, a
			// diagonal of about 5.51, so the >5 branch keeps 0.7 of 2.5, which is 1.75.
			if(screenInches > 10)
			{
				xDP				= xDP * 0.85f;
				yDP				= yDP * 0.85f;
				fontDP 			= fontDP * 0.9f;
			} else if( screenInches > 7 ) {
			    xDP             = xDP * 0.8f;
                yDP             = yDP * 0.8f;
                fontDP          = fontDP * 0.92f;
			} else if( screenInches > 6 ) {
                xDP             = xDP * 0.75f;
                yDP             = yDP * 0.75f;
                fontDP          = fontDP * 0.95f;
			} else if( screenInches > 5 ) {
                xDP             = xDP * 0.7f;
                yDP             = yDP * 0.7f;
                fontDP          = fontDP * 1.0f;
			} else if( screenInches > 4.75 ) {
			    xDP             = xDP * 0.65f;
                yDP             = yDP * 0.65f;
                fontDP          = fontDP * 1.15f;
			} else if( screenInches > 4.5 ) {
            	xDP 			= xDP * 0.6f;
            	yDP 			= yDP * 0.6f;
            	fontDP 			= fontDP * 1.2f;
			} else if( screenInches > 4 ) {
			    xDP             = xDP * 0.55f;
                yDP             = yDP * 0.55f;
                fontDP          = fontDP * 1.4f;
			} else {
			    xDP             = xDP * 0.5f;
                yDP             = yDP * 0.5f;
                fontDP          =  fontDP * 1.7f;
			}

			// Offsets are RELATIVE_TO_SELF, so -1 starts the page one full width to the left; the
			// start offset on both appear animations lets the outgoing page slide away before the
			// incoming one slides in.
			ani_appearFromLeft = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
			ani_appearFromLeft.setDuration(ani_duration);
			ani_appearFromLeft.setStartOffset(ani_duration);
			ani_appearFromLeft.setInterpolator(new AccelerateDecelerateInterpolator());
			ani_appearFromRight = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
			ani_appearFromRight.setDuration(ani_duration);
			ani_appearFromRight.setStartOffset(ani_duration);
			ani_appearFromRight.setInterpolator(new AccelerateDecelerateInterpolator());
			ani_disappearToLeft = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, -1f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
			ani_disappearToLeft.setDuration(ani_duration);
			ani_disappearToLeft.setInterpolator(new AccelerateDecelerateInterpolator());
			ani_disappearToRight = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 1f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
			ani_disappearToRight.setDuration(ani_duration);
			ani_disappearToRight.setInterpolator(new AccelerateDecelerateInterpolator());

			// Bitmaps must exist before createLayouts, which hands them to the ImageViews, and
			// scaling them needs xDP and yDP already computed.
			loadBitmaps();

			createLayouts();

			// Adds the three blocks to this layout; createLayouts only builds them and does not
			// attach them here.
			this.onOrientationChanged(orientation);
		}
	}

	/**
	 * Builds every child view and wires the touch handlers, but attaches only the inner page and
	 * dot views, leaving the top-level arrangement to onOrientationChanged.
	 */
	private void createLayouts() {
		this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		this.setBackgroundColor(color_background);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.TOP);
		// Side padding and all image paddings go through xDP and yDP, so with a factor of 1.75
		// this 40 becomes 70 px.
		this.setPadding(xDP(40), 0, xDP(40), 0);

		iv_pagePoint1 = new ImageView(activity);
		iv_pagePoint1.setImageBitmap(bmp_pointOn);
		iv_pagePoint1.setPadding(xDP(10), yDP(10), xDP(10), yDP(10));
		iv_pagePoint2 = new ImageView(activity);
		iv_pagePoint2.setImageBitmap(bmp_pointOff);
		iv_pagePoint2.setPadding(xDP(10), yDP(10), xDP(10), yDP(10));

		layout_pagePointBlock = new LinearLayout(activity);
		layout_pagePointBlock.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		layout_pagePointBlock.setBackgroundColor(Color.TRANSPARENT);
		layout_pagePointBlock.setGravity(Gravity.CENTER);

		layout_pagePointWrap = new LinearLayout(activity);
		layout_pagePointWrap.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		layout_pagePointWrap.setBackgroundColor(Color.TRANSPARENT);
		layout_pagePointWrap.setOrientation(LinearLayout.HORIZONTAL);
		layout_pagePointWrap.setGravity(Gravity.CENTER);

		iv_flipperPhoneImage = new ImageView(activity);
		iv_flipperPhoneImage.setImageBitmap(bmp_phone);
		iv_flipperPhoneImage.setPadding(xDP(122), yDP(54), xDP(42), 0);
		LinearLayout.LayoutParams flipperTextParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tv_flipperPhoneText = new TextFitTextView(activity);
		tv_flipperPhoneText.setLayoutParams(flipperTextParam);
		tv_flipperPhoneText.setTextColor(color_flipperText);
		tv_flipperPhoneText.setTextSize(this.fontSize(28.f));
		tv_flipperPhoneText.setLineSpacing(1.2f, 1.2f);
		// Gravity.START exists only from API 14, so older releases fall back to LEFT.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			tv_flipperPhoneText.setGravity(Gravity.LEFT);
		} else {
			tv_flipperPhoneText.setGravity(Gravity.START);	
			
		}
		tv_flipperPhoneText.setText(flipperText[0]);
		
		iv_flipperStorageImage = new ImageView(activity);
		iv_flipperStorageImage.setImageBitmap(bmp_sdCard);
		iv_flipperStorageImage.setPadding(0, 0, xDP(114), 0);
		tv_flipperStorageText = new TextFitTextView(activity);
		tv_flipperStorageText.setLayoutParams(flipperTextParam);
		tv_flipperStorageText.setTextColor(color_flipperText);
		tv_flipperStorageText.setTextSize(this.fontSize(28.f));
		tv_flipperStorageText.setLineSpacing(1.2f, 1.2f);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			tv_flipperStorageText.setGravity(Gravity.LEFT);
		} else {

			tv_flipperStorageText.setGravity(Gravity.START);
			
		}
		tv_flipperStorageText.setText(flipperText[1]);

		layout_flipperBlock = new ViewFlipper(activity);
		layout_flipperBlock.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true for every event makes the flipper receive the rest of the
				// gesture; without consuming ACTION_DOWN the ACTION_UP used here would never
				// arrive.
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					preTouchPosX = (int)event.getX();
				}
				if(event.getAction() == MotionEvent.ACTION_UP) {
					int posX = (int)event.getX();
					int diffX = posX - preTouchPosX;

					// A leftward drag of more than 50 px advances and a rightward one of more than
					// 50 px goes back; for example down at 400 and up at 320 gives -80 and moves
					// next, while anything within 50 px in either direction is ignored.
					if(diffX < -50) {
						moveNextView();
					} else if(diffX > 50) {
						movePreviousView();
					}

					preTouchPosX = posX;
				}
				return true;
			}
		});
		layout_flipperPhone = new LinearLayout(activity);
		layout_flipperPhone.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		layout_flipperPhone.setBackgroundColor(Color.TRANSPARENT);
		layout_flipperStorage = new LinearLayout(activity);
		layout_flipperStorage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		layout_flipperStorage.setBackgroundColor(Color.TRANSPARENT);

		RelativeLayout.LayoutParams buttonParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		buttonParam.addRule(RelativeLayout.CENTER_VERTICAL);
		tv_skipButton = new TextFitTextView(activity);
		tv_skipButton.setLayoutParams(buttonParam);
		tv_skipButton.setTextColor(color_buttonText);
		tv_skipButton.setTextSize(this.fontSize(40.f));
		tv_skipButton.setPaintFlags(tv_skipButton.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		tv_skipButton.setPadding(0, yDP(20), xDP(40), yDP(20));
		tv_skipButton.setText(flipperText[2]);
		// Any touch event on the label, not only a completed tap, calls finish.
		tv_skipButton.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				finish();
				return false;
			}
		});
		buttonParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		buttonParam.addRule(RelativeLayout.CENTER_VERTICAL);
		iv_arrowButton = new ImageView(activity);
		iv_arrowButton.setLayoutParams(buttonParam);
		iv_arrowButton.setImageBitmap(bmp_arrow);
		iv_arrowButton.setPadding(xDP(60), yDP(20), 0, yDP(20));
		// As with skip, any touch event on the arrow triggers the move.
		iv_arrowButton.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				moveNextView();
				return false;
			}
		});
		layout_buttonBlock = new RelativeLayout(activity);
		layout_buttonBlock.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		layout_flipperPhone.addView(iv_flipperPhoneImage);
		layout_flipperPhone.addView(tv_flipperPhoneText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout_flipperStorage.addView(iv_flipperStorageImage);
		layout_flipperStorage.addView(tv_flipperStorageText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Single-page cases add only the first dot and one page; iv_pagePoint2 is still created so
		// pagePointChanged can set it without a null check.
		switch(checkPermissionCase) {
		case 3:
		case 4:
			layout_pagePointWrap.addView(iv_pagePoint1);
			layout_flipperBlock.addView(layout_flipperPhone);
			break;
		case 5:
		case 6:
			layout_pagePointWrap.addView(iv_pagePoint1);
			layout_flipperBlock.addView(layout_flipperStorage);
			break;
		default:
			layout_pagePointWrap.addView(iv_pagePoint1);
			layout_pagePointWrap.addView(iv_pagePoint2);
			layout_flipperBlock.addView(layout_flipperPhone);
			layout_flipperBlock.addView(layout_flipperStorage);
			break;
		}

		// Starts on the first page, which matches iv_pagePoint1 being created with the on image.
		layout_flipperBlock.setDisplayedChild(0);
	}

	/**
	 * Divides rather than multiplies, so a larger fontDP gives smaller text; for example 28 with
	 * fontDP 1.5 becomes about 18.67.
	 */
	private float fontSize(float size) {
		return size / fontDP;
	}

	/**
	 * Returns null when the asset cannot be opened; otherwise the decoded image is scaled per
	 * axis, so 100x50 with factors 1.75 and 1.75 becomes 175x87 after int truncation.
	 */
	private Bitmap loadBitmap(String path) {
		Bitmap bmp = null;
		try {
			Bitmap bmp_before = BitmapFactory.decodeStream(activity.getResources().getAssets().open(path));
			bmp = Bitmap.createScaledBitmap(bmp_before, xDP(bmp_before.getWidth()), yDP(bmp_before.getHeight()), true);
		} catch (IOException e) {
			logger.w("[CheckPermissionUILayout] loadBitmap IOException: " + e.toString());
		}
		return bmp;
	}

	/**
	 * Each field is loaded only while it is null, so after recycleBitmap has nulled them a later
	 * call would load them again.
	 */
	private void loadBitmaps() {
		if(bmp_arrow == null)
			bmp_arrow = loadBitmap("common/ActiveUserImage/checkPermission/00_arrow.png");

		if(bmp_pointOff == null)
			bmp_pointOff = loadBitmap("common/ActiveUserImage/checkPermission/01_page_point_off.png");

		if(bmp_pointOn == null)
			bmp_pointOn = loadBitmap("common/ActiveUserImage/checkPermission/01_page_point_on.png");

		if(bmp_sdCard == null)
			bmp_sdCard = loadBitmap("common/ActiveUserImage/checkPermission/02_img_sd-card.png");

		if(bmp_phone == null)
			bmp_phone = loadBitmap("common/ActiveUserImage/checkPermission/03_img_phone.png");
	}

	/**
	 * In single-page cases any forward move finishes; with two pages it finishes from index 1 and
	 * otherwise slides in from the right while the current page leaves to the left.
	 */
	private void moveNextView() {
		switch(checkPermissionCase) {
		case 3:
		case 4:
		case 5:
		case 6:
			finish();
			break;
		default:
			if(layout_flipperBlock.getDisplayedChild() == 1) {
				finish();
			} else {
				layout_flipperBlock.setInAnimation(ani_appearFromRight);
				layout_flipperBlock.setOutAnimation(ani_disappearToLeft);
				layout_flipperBlock.showNext();
				// Reads the index after showNext so the dots follow the page actually displayed.
				pagePointChanged(layout_flipperBlock.getDisplayedChild());
			}
			break;
		}
	}

	/**
	 * Uses the mirrored pair of animations so the pages slide rightward; it does not check the
	 * current index before moving back.
	 */
	private void movePreviousView() {
		layout_flipperBlock.setInAnimation(ani_appearFromLeft);
		layout_flipperBlock.setOutAnimation(ani_disappearToRight);
		layout_flipperBlock.showPrevious();
		pagePointChanged(layout_flipperBlock.getDisplayedChild());
	}

	/**
	 * Turns both dots off first, then lights the second only for index 1 and the first for every
	 * other index.
	 */
	private void pagePointChanged(int position) {
		iv_pagePoint1.setImageBitmap(bmp_pointOff);
		iv_pagePoint2.setImageBitmap(bmp_pointOff);
		switch(position) {
		case 1:
			iv_pagePoint2.setImageBitmap(bmp_pointOn);
			break;
		default:
			iv_pagePoint1.setImageBitmap(bmp_pointOn);
			break;
		}
	}

	public void release() {
		this.recycleBitmap();
	}

	/**
	 * Each field is set to null after recycling, so calling this twice does not recycle the same
	 * bitmap again.
	 */
	private void recycleBitmap() {
		if(bmp_arrow != null)
			bmp_arrow.recycle();
		bmp_arrow = null;

		if(bmp_pointOff != null)
			bmp_pointOff.recycle();
		bmp_pointOff = null;

		if(bmp_pointOn != null)
			bmp_pointOn.recycle();
		bmp_pointOn = null;

		if(bmp_sdCard != null)
			bmp_sdCard.recycle();
		bmp_sdCard = null;

		if(bmp_phone != null)
			bmp_phone.recycle();
		bmp_phone = null;
	}

	/**
	 * Scales a design size by the x factor and truncates toward zero; yDP below does the same on
	 * the y axis.
	 */
	private int xDP(int size) {
		return (int)(size * xDP);
	}

	private int yDP(int size) {
		return (int)(size * yDP);
	}

	public void onBackKeyDown() {
	}

	/**
	 * Requires the views from createLayouts, which do not exist when the case was 0. Every branch
	 * first empties this layout and both reusable containers, because a view already attached to a
	 * parent cannot be added to another one.
	 */
	public void onOrientationChanged(int orientation) {
		switch(orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			this.removeAllViews();
			layout_pagePointBlock.removeAllViews();
			layout_buttonBlock.removeAllViews();

			// Landscape places image and text side by side; portrait stacks them vertically and
			// uses a larger top padding on the text.
			layout_flipperPhone.setOrientation(LinearLayout.HORIZONTAL);
			layout_flipperPhone.setGravity(Gravity.FILL_VERTICAL);
			tv_flipperPhoneText.setPadding(0, yDP(73), 0, 0);
			layout_flipperStorage.setOrientation(LinearLayout.HORIZONTAL);
			layout_flipperStorage.setGravity(Gravity.FILL_VERTICAL);
			tv_flipperStorageText.setPadding(0, yDP(73), 0, 0);

			// This declaration stays in scope for the default branch, which reassigns it instead
			// of declaring its own.
			RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
			this.layout_buttonBlock.addView(tv_skipButton, layoutParam);
			layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
			this.layout_buttonBlock.addView(iv_arrowButton, layoutParam);
			// In landscape the dots sit centred between skip and arrow in the button block, so the
			// top block is added empty and only reserves space.
			layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
			this.layout_buttonBlock.addView(layout_pagePointWrap, layoutParam);

			// All three children wrap content, and leftover height is shared by weight 20 : 10 :
			// 22, so the flipper gets the smallest share of the extra space.
			this.addView(layout_pagePointBlock, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 20.f));
			this.addView(layout_flipperBlock, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 10.f));
			this.addView(layout_buttonBlock, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 22.f));
			break;
		default:
			this.removeAllViews();
			layout_pagePointBlock.removeAllViews();
			layout_buttonBlock.removeAllViews();

			// Portrait puts the dots back in the top block, after the removeAllViews calls above
			// detached them from the button block.
			layout_pagePointBlock.addView(layout_pagePointWrap);
			layout_flipperPhone.setOrientation(LinearLayout.VERTICAL);
			layout_flipperPhone.setGravity(Gravity.CENTER_HORIZONTAL);
			tv_flipperPhoneText.setPadding(0, yDP(90), 0, 0);
			layout_flipperStorage.setOrientation(LinearLayout.VERTICAL);
			layout_flipperStorage.setGravity(Gravity.CENTER_HORIZONTAL);
			tv_flipperStorageText.setPadding(0, yDP(90), 0, 0);

			layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
			this.layout_buttonBlock.addView(tv_skipButton, layoutParam);
			layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
			this.layout_buttonBlock.addView(iv_arrowButton, layoutParam);

	        this.addView(layout_pagePointBlock, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 20.f));
			this.addView(layout_flipperBlock, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 10.f));
			this.addView(layout_buttonBlock, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 22.f));
			break;
		}
	}

	/**
	 * Only notifies the listener; nothing in this class disables further touches, so it can run
	 * more than once.
	 */
	public void finish() {
		if(this.finishedListener != null) {
			this.finishedListener.onFinished();
		}
	}

	public void setOnFinishedListener(OnFinishedListener listener) {
		this.finishedListener = listener;
	}
	
	/**
	 * TextView that can lower its own text size during drawing while shrinking is enabled; this
	 * file creates these views but does not enable shrinking.
	 */
	class TextFitTextView extends TextView {    
		public TextFitTextView(Context context) {
	        super(context);
	    }

	    public TextFitTextView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }

	    public TextFitTextView(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	    }

	    boolean fit = false;
	    /**
	     * Any value of zero or less leaves the size untouched, and -1 is the default.
	     */
	    int maxHeight = -1;

	    /**
	     * Uses the baseline of the first line from getLineBounds and, while it is below maxHeight,
	     * reduces the size by one and recurses until it fits.
	     */
	    protected void _shrinkToFit() {
	        int availableHeight;
	        Rect textRect = new Rect();

	        availableHeight = getLineBounds(0, textRect);
	        float textSize = getTextSize();
	        if (maxHeight > 0 && availableHeight > maxHeight) {
	            setTextSize(textSize - 1);
	            _shrinkToFit();
	        } 
	    }

	    @Override
	    protected void onDraw(Canvas canvas) {
	        super.onDraw(canvas);

	        // Shrinking happens after each draw, and the size change requests another layout and
	        // draw with the smaller text.
	        if (fit) {
	            _shrinkToFit();
	        }
	    }

	    /**
	     * Passes -1 as the limit, which leaves shrinking inactive even when fit is true.
	     */
	    public void setFitTextToBox(Boolean fit) {
	        setFitTextToBox(fit, -1);
	    }

	    public void setFitTextToBox(Boolean fit, int maxHeight) {
	        this.fit        = fit;
	        this.maxHeight    = maxHeight;
	    }
	}
}
