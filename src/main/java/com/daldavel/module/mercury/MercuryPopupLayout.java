/*
 * Builds a full-screen dimmed popup: an article image with a title and subtitle on it, above a row
 * of three image buttons that each carry a text label. Call setLayout after construction. It first
 * asks getLayoutPopupSpec for a map of pixel sizes, which also stores the scale factor later used
 * for text sizes. It then loads and scales asset bitmaps and nests the views. Text, colors, sizes
 * and image paths come from MercuryPopupDialog.instance, and screen metrics from Mercury.instance.
 * Each label's touch listener records the choice on the dialog, shows a pressed image and logs;
 * the right label also opens the dialog's URL.
 */
package com.daldavel.module.mercury;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Extends FrameLayout so the dim backdrop child can fill the whole view; the view has no children
 * until setLayout runs.
 */
public class MercuryPopupLayout extends FrameLayout {
	
	/**
	 * Reference widths and heights in unscaled units. getLayoutPopupSpec divides the usable screen
	 * extent by the end-dialog width for the device class to get scale, so a table value equal to
	 * that width scales to the usable extent.
	 */
	public static final int originEndDialogWidthForPhone = 560;
	public static final int originEndDialogHeightForPhone = 240;
	
	public static final int originReviewDialogWidthForPhone = 560;
	public static final int originReviewDialogHeightForPhone = 300;
	
	/**
	 * Tablet counterparts, chosen when Mercury.instance.isTablet() returns true.
	 */
	public static final int originEndDialogWidthForTablet = 716;
	public static final int originEndDialogHeightForTablet = 306;
	
	public static final int originReviewDialogWidthForTablet = 716;
	public static final int originReviewDialogHeightForTablet = 386;
	
	private Context context = null;
	private Activity activity = null;
	
	private Bitmap bmArticleBox = null;
	private Bitmap bmArticleBoxMoregames = null;

	private ImageView ivArticleBox = null;
	private ImageView ivArticleBoxMoregames = null;
	
	private Rect touchRect1;
	private Rect touchRect2;
	private Rect touchRect3;
	
	/**
	 * Fraction of the screen side left empty on each side before scaling. On a 1080-pixel side,
	 * 0.078125 leaves 84.375 per side, so 911.25 pixels remain for the popup.
	 */
	private float marginRatioWidthPortrait = 0.078125f;
	private float marginRatioWidthLandscape = 0.21875f;
	
	/**
	 * Tablet ratio is larger, so the popup covers a smaller share of the screen: on a 1600-pixel
	 * side, 0.265625 leaves 425 per side and 750 for the popup.
	 */
	private float marginRatioWidthPortrait_Tablet = 0.265625f;
	private float marginRatioWidthLandscape_Tablet = (float) 0.32421875;
	
	/**
	 * Pixels per unscaled unit. getLayoutPopupSpec writes it and setLayout reads it for text
	 * sizes; it stays 1.0 until the spec has been computed.
	 */
	private float scale = 1.0f;
	
	/**
	 * Must be 0 or 1: it indexes the second dimension of every size table, is passed to the
	 * logging call, and picks how the right label opens its URL.
	 */
	private int popupType;
	
	/**
	 * Line count of the main title, written by the runnable posted in setLayout once the title has
	 * been measured.
	 */
	private int lineCnt = 0;
	
	private boolean onTouch1 = false;
	private boolean onTouch2 = false;
	private boolean onTouch3 = false;
	
	/**
	 * Views and bitmaps are kept in fields so the touch listeners can reach the pressed images;
	 * each button's normal and pressed variants share one size.
	 */
	private ImageView ivArticleMain = null;
	private ImageView ivLeftBtnNormal = null;
	private ImageView ivCenterBtnNormal = null;
	private ImageView ivRightBtnNormal = null;
	
	private Bitmap articleMainImg = null;
	private Bitmap leftBtnNormalImg = null;
	private Bitmap centerBtnNormalImg = null;
	private Bitmap rightBtnNormalImg = null;
	
	private ImageView ivLeftBtnClicked = null;
	private ImageView ivCenterBtnClicked = null;
	private ImageView ivRightBtnClicked = null;
	
	private Bitmap leftBtnClickedImg = null;
	private Bitmap centerBtnClickedImg = null;
	private Bitmap rightBtnClickedImg = null;
	
	/**
	 * Only stores the arguments and makes the view fill its parent (FILL_PARENT is the older name
	 * of MATCH_PARENT); setLayout must be called to build any content.
	 */
	public MercuryPopupLayout(Context context, int popupType) {
		super(context);
		
		this.context = context;
		this.popupType = popupType;

		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		setLayoutParams(params);
	}
	
	/**
	 * Returns pixel sizes keyed by short names, each an unscaled table value times scale,
	 * truncated to int. It reads Mercury.instance for screen size, orientation and device class,
	 * so that instance must be ready, and it sets the scale field as a side effect.
	 */
	private HashMap<String, Integer> getLayoutPopupSpec() {
		HashMap<String, Integer> mapSpec = new HashMap<String, Integer>();
		
		// Every table is indexed [phoneTabletIndex][popupType]. The three button widths add up to
		// the reference width: 186+188+186=560 on phone and 238+240+238=716 on tablet.
		int[][] aw = {
			{ 560, 560 }, // Phone
			{ 716, 716 }, // Tablet
		};
		int[][] ah = {
			{ 218, 158 }, // Phone
			{ 280, 210 }, // Tablet
		};
		int[][] lbw = {
			{ 186, 186 }, // Phone
			{ 238, 238 }, // Tablet
		};
		int[][] lbh = {
			{ 82, 82 }, // Phone
			{ 106, 106 }, // Tablet
		};
		int[][] cbw = {
			{ 188, 188 }, // Phone
			{ 240, 240 }, // Tablet
		};
		int[][] cbh = {
			{ 82, 82 }, // Phone
			{ 106, 106 }, // Tablet
		};
		int[][] rbw = {
			{ 186, 186 }, // Phone
			{ 238, 238 }, // Tablet
		};
		int[][] rbh = {
			{ 82, 82 }, // Phone
			{ 106, 106 }, // Tablet
		};
		int[][] ttlm = {
			{ 40, 40 }, // Phone
			{ 50, 50 }, // Tablet
		};
		int[][] ttrm = {
			{ 40, 40 }, // Phone
			{ 50, 50 }, // Tablet
		};	
		// Top margins for the main title. The next table holds half of each value (50 and 25, 94
		// and 47) and is used when the title wraps to two lines.
		int[][] tttm = {
			{ 50, 70 }, // Phone
			{ 64, 94 }, // Tablet
		};
		int[][] tttm2 = {
			{ 25, 35 }, // Phone
			{ 32, 47 }, // Tablet
		};
		// Title width plus its side margins equals the reference width: 480+40+40=560 on phone and
		// 616+50+50=716 on tablet; the subtitle tables below match the same way.
		int[][] ttw = {
			{ 480, 480 }, // Phone
			{ 616, 616 }, // Tablet
		};
		int[][] tth = {
			{ 480, 480 }, // Phone
			{ 62, 62 }, // Tablet
		};
		int[][] mtlm = {
			{ 40, 40 }, // Phone
			{ 50, 50 }, // Tablet
		};
		int[][] mtrm = {
			{ 40, 40 }, // Phone
			{ 50, 50 }, // Tablet
		};
		// Subtitle top margin is deeper than the title's, so the subtitle sits below it even
		// though both align to the top of the same RelativeLayout.
		int[][] mttm = {
			{ 108, 108 }, // Phone
			{ 170, 170 }, // Tablet
		};
		int[][] mtw = {
			{ 480, 480 }, // Phone
			{ 616, 616 }, // Tablet
		};
		
		float marginRatioWidth = 0;
		
		Point p = Mercury.instance.getScreenSize();
		final int screenW = p.x;
		final int screenH = p.y;
		final int screenOrientation = Mercury.instance.getScreenOrientation();
		
		int widthZero = 1;
		int phoneTabletIndex = 0;
		
		// Both popup types pick the end-dialog width, so the divisor depends only on the device
		// class: 560 on phone, 716 on tablet.
		if(Mercury.instance.isTablet())
		{
			phoneTabletIndex = 1;
			
			if(popupType == 0)
			{
				widthZero = originEndDialogWidthForTablet;
			}
			else
			{
				widthZero = originEndDialogWidthForTablet;
			}
		}
		else
		{
			if(popupType == 0)
			{
				widthZero = originEndDialogWidthForPhone;
			}
			else
			{
				widthZero = originEndDialogWidthForPhone;
			}
		}
		
		// Orientation value 1 scales by screen width; every other value takes the height branch.
		if(screenOrientation == 1)
		{
			if(phoneTabletIndex == 1)
				marginRatioWidth = marginRatioWidthPortrait_Tablet;
			else
				marginRatioWidth = marginRatioWidthPortrait;
			
			// Phone portrait example: screenW 1080 gives (1080-168.75)/560, about 1.627. A
			// 560-wide article then becomes (int)911.2=911 pixels and a 218-high one
			// (int)354.7=354.
			scale = (screenW - screenW*marginRatioWidth*2.0f)/ (float)widthZero;
		}
		else
		{
			// Landscape scales by the screen height with the portrait margin ratios
			if(phoneTabletIndex == 1)
				marginRatioWidth = marginRatioWidthPortrait_Tablet;
			else
				marginRatioWidth = marginRatioWidthPortrait;
			
			scale = (screenH - screenH*marginRatioWidth*2.0f)/ (float)widthZero;
		}
		
		// Each value is truncated separately, so sums can fall short of AW: at scale 1.627 the
		// button widths give 302+305+302=909 against AW 911.
		mapSpec.put("AW", (int)(aw[phoneTabletIndex][popupType] * scale));
		mapSpec.put("AH", (int)(ah[phoneTabletIndex][popupType] * scale));
		mapSpec.put("LBW", (int)(lbw[phoneTabletIndex][popupType] * scale));
		mapSpec.put("LBH", (int)(lbh[phoneTabletIndex][popupType] * scale));
		mapSpec.put("CBW", (int)(cbw[phoneTabletIndex][popupType] * scale));
		mapSpec.put("CBH", (int)(cbh[phoneTabletIndex][popupType] * scale));
		mapSpec.put("RBW", (int)(rbw[phoneTabletIndex][popupType] * scale));
		mapSpec.put("RBH", (int)(rbh[phoneTabletIndex][popupType] * scale));
		mapSpec.put("TTLM", (int)(ttlm[phoneTabletIndex][popupType] * scale));
		mapSpec.put("TTTM", (int)(tttm[phoneTabletIndex][popupType] * scale));
		mapSpec.put("TTRM", (int)(ttrm[phoneTabletIndex][popupType] * scale));
		mapSpec.put("TTTM2", (int)(tttm2[phoneTabletIndex][popupType] * scale));
		mapSpec.put("TTW", (int)(ttw[phoneTabletIndex][popupType] * scale));
		mapSpec.put("TTH", (int)(tth[phoneTabletIndex][popupType] * scale));
		mapSpec.put("MTLM", (int)(mtlm[phoneTabletIndex][popupType] * scale));
		mapSpec.put("MTTM", (int)(mttm[phoneTabletIndex][popupType] * scale));
		mapSpec.put("MTRM", (int)(mtrm[phoneTabletIndex][popupType] * scale));
		mapSpec.put("MTW", (int)(mtw[phoneTabletIndex][popupType] * scale));
		
		return mapSpec;
	}
	
	/**
	 * Builds the whole view tree and should run once after construction, since each call adds
	 * another overlay. An IOException from any asset ends the method there and keeps the views
	 * already added. Other exceptions, such as a missing text key, are not caught.
	 */
	public void setLayout() {
	
		try {
			// The spec must come first because it sets scale, which the text sizes further down
			// multiply by.
			HashMap<String, Integer> mapSpec = getLayoutPopupSpec();
			// Keys read below: mainTitle, subTitle and textButton1 to textButton3 for text;
			// articleImgPath, leftBtnImgPath, centerBtnImgPath and rightBtnImgPath for images.
			HashMap<String, MercuryPopupDialog.LayoutText> mapLayoutText = MercuryPopupDialog.instance.getPopupLayoutText(); 
			HashMap<String, String> mapImgPath = MercuryPopupDialog.instance.getPopupImgPath();
			
			// One stream variable is reused for every asset opened below.
			InputStream ims = null;

			// Root child fills the view, centers its contents and stacks the article block above
			// the button row.
			LinearLayout layout = new LinearLayout(context);
			layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			layout.setGravity(Gravity.CENTER);
			layout.setBackgroundColor(Color.rgb(0x00, 0x00, 0x00));
			// (int)(255*0.8) is 204, so the black backdrop is 80 percent opaque and dims what lies
			// beneath.
			layout.getBackground().setAlpha((int)(255*0.8));
			layout.setOrientation(LinearLayout.VERTICAL);

			this.addView(layout);
			
			LinearLayout layoutBox = new LinearLayout(context);
			layoutBox.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			layoutBox.setOrientation(LinearLayout.VERTICAL);
			layout.addView(layoutBox);
			
			// Horizontal row holding one vertical column per button, from left to right.
			LinearLayout layoutBox2 = new LinearLayout(context);
			layoutBox2.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			layoutBox2.setOrientation(LinearLayout.HORIZONTAL);
			
			layout.addView(layoutBox2);
			
			LinearLayout leftV = new LinearLayout(context);
			leftV.setLayoutParams(new LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			leftV.setOrientation(LinearLayout.VERTICAL);
			
			layoutBox2.addView(leftV);
			
			LinearLayout centerV = new LinearLayout(context);
			centerV.setLayoutParams(new LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			centerV.setOrientation(LinearLayout.VERTICAL);
			
			layoutBox2.addView(centerV);
			
			LinearLayout rightV = new LinearLayout(context);
			rightV.setLayoutParams(new LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			rightV.setOrientation(LinearLayout.VERTICAL);
			
			layoutBox2.addView(rightV);
			
			// A RelativeLayout lets the title and subtitle sit on top of the article image.
			RelativeLayout layoutBoxImg = new RelativeLayout(context);
			layoutBoxImg.setLayoutParams(new LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			
			layoutBox.addView(layoutBoxImg);
			
			RelativeLayout layoutLeftBtnImg = new RelativeLayout(context);
			layoutLeftBtnImg.setLayoutParams(new LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			
			leftV.addView(layoutLeftBtnImg);
			
			RelativeLayout layoutCenterBtnImg = new RelativeLayout(context);
			layoutCenterBtnImg.setLayoutParams(new LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			
			centerV.addView(layoutCenterBtnImg);
			
			RelativeLayout layoutRightBtnImg = new RelativeLayout(context);
			layoutRightBtnImg.setLayoutParams(new LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			
			rightV.addView(layoutRightBtnImg);
			
			ivArticleMain = new ImageView(context);
			ivArticleMain.setTag("ivArticleMain");
			// Fixed IDs let the RelativeLayout alignment rules below refer to the images.
			ivArticleMain.setId(10000);
			
			{
				String assetPath = mapImgPath.get("articleImgPath");				
	
				ims = context.getAssets().open(assetPath);
				articleMainImg = BitmapFactory.decodeStream(ims);
				
				// Scaled to the summed button widths rather than AW, so the article image lines up
				// with the button row beneath it; AH sets the height.
				articleMainImg = Bitmap.createScaledBitmap(articleMainImg, mapSpec.get("LBW")+mapSpec.get("CBW")+mapSpec.get("RBW"), mapSpec.get("AH"), true);
				ivArticleMain.setImageBitmap(articleMainImg);
			}
			
			layoutBoxImg.addView(ivArticleMain);
			
			ivLeftBtnNormal = new ImageView(context);
			ivLeftBtnNormal.setTag("ivLeftBtnNormal");
			ivLeftBtnNormal.setId(10001);
			
			{
				String assetPath = mapImgPath.get("leftBtnImgPath");
				
				ims = context.getAssets().open(assetPath);
				leftBtnNormalImg = BitmapFactory.decodeStream(ims);
				
				// Each button image is scaled to its own width and height from the spec; the
				// pressed image later uses the same pair, so the two overlap exactly.
				leftBtnNormalImg = Bitmap.createScaledBitmap(leftBtnNormalImg, mapSpec.get("LBW"), mapSpec.get("LBH"), true);
				ivLeftBtnNormal.setImageBitmap(leftBtnNormalImg);
			}
			
			ivCenterBtnNormal = new ImageView(context);
			ivCenterBtnNormal.setTag("ivCenterBtnNormal");
			ivCenterBtnNormal.setId(10002);
			
			{
				String assetPath = mapImgPath.get("centerBtnImgPath");
				
				ims = context.getAssets().open(assetPath);
				centerBtnNormalImg = BitmapFactory.decodeStream(ims);
				
				centerBtnNormalImg = Bitmap.createScaledBitmap(centerBtnNormalImg, mapSpec.get("CBW"), mapSpec.get("CBH"), true);
				ivCenterBtnNormal.setImageBitmap(centerBtnNormalImg);
			}
			
			ivRightBtnNormal = new ImageView(context);
			ivRightBtnNormal.setTag("ivRightBtnNormal");
			ivRightBtnNormal.setId(10003);
			
			{
				String assetPath = mapImgPath.get("rightBtnImgPath");
				
				ims = context.getAssets().open(assetPath);
				rightBtnNormalImg = BitmapFactory.decodeStream(ims);
				
				rightBtnNormalImg = Bitmap.createScaledBitmap(rightBtnNormalImg, mapSpec.get("RBW"), mapSpec.get("RBH"), true);
				ivRightBtnNormal.setImageBitmap(rightBtnNormalImg);
			}
			
			// Normal images go in first, so the labels and pressed images added later draw above
			// them.
			layoutLeftBtnImg.addView(ivLeftBtnNormal);
			layoutCenterBtnImg.addView(ivCenterBtnNormal);
			layoutRightBtnImg.addView(ivRightBtnNormal);
			
			RelativeLayout.LayoutParams readLeftParams1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    
			// Aligning all four edges stretches the label over the normal image, so the text is
			// centered on the button and the label receives the touches.
			readLeftParams1.addRule(RelativeLayout.ALIGN_TOP, ivLeftBtnNormal.getId());
			readLeftParams1.addRule(RelativeLayout.ALIGN_LEFT, ivLeftBtnNormal.getId());
			readLeftParams1.addRule(RelativeLayout.ALIGN_RIGHT, ivLeftBtnNormal.getId());
			readLeftParams1.addRule(RelativeLayout.ALIGN_BOTTOM, ivLeftBtnNormal.getId());
			
			RelativeLayout.LayoutParams readLeftParams2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    
			readLeftParams2.addRule(RelativeLayout.ALIGN_TOP, ivCenterBtnNormal.getId());
			readLeftParams2.addRule(RelativeLayout.ALIGN_LEFT, ivCenterBtnNormal.getId());
			readLeftParams2.addRule(RelativeLayout.ALIGN_RIGHT, ivCenterBtnNormal.getId());
			readLeftParams2.addRule(RelativeLayout.ALIGN_BOTTOM, ivCenterBtnNormal.getId());
			
			RelativeLayout.LayoutParams readLeftParams3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    
			readLeftParams3.addRule(RelativeLayout.ALIGN_TOP, ivRightBtnNormal.getId());
			readLeftParams3.addRule(RelativeLayout.ALIGN_LEFT, ivRightBtnNormal.getId());
			readLeftParams3.addRule(RelativeLayout.ALIGN_RIGHT, ivRightBtnNormal.getId());
			readLeftParams3.addRule(RelativeLayout.ALIGN_BOTTOM, ivRightBtnNormal.getId());
			
			//
			// Text
			//
			
			TextView mainTitleText = new TextView(context);
			TextView subTitleText = new TextView(context);
			TextView textButton1 = new TextView(context);
			TextView textButton2 = new TextView(context);
			TextView textButton3 = new TextView(context);
			
			// Title has width TTW, is centered horizontally and is pinned to the top of the
			// article block by the TTTM top margin.
			RelativeLayout.LayoutParams mainTitleParams = new RelativeLayout.LayoutParams(mapSpec.get("TTW"), LayoutParams.WRAP_CONTENT);
			mainTitleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			mainTitleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			mainTitleParams.setMargins(mapSpec.get("TTLM"), mapSpec.get("TTTM"), mapSpec.get("TTRM"), 0);
			
			mainTitleText.setLayoutParams(mainTitleParams);
			mainTitleText.setText(mapLayoutText.get("mainTitle").getString());
			mainTitleText.setTextColor(mapLayoutText.get("mainTitle").getColor());
			// Text sizes are in pixels. The LayoutText size uses the same unscaled units as the
			// tables, so a size of 30 at scale 1.627 becomes about 48.8 pixels.
			mainTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mapLayoutText.get("mainTitle").getSize()*scale);
			// FAKE_BOLD_TEXT_FLAG is ORed into the existing flags, so the other paint settings are
			// kept.
			mainTitleText.setPaintFlags(mainTitleText.getPaintFlags()|Paint.FAKE_BOLD_TEXT_FLAG);
			mainTitleText.setGravity(Gravity.CENTER);
			layoutBoxImg.addView(mainTitleText);
			
			// A two-line title gets the smaller top margin
			mainTitleText.post(new Runnable(){
	             public void run(){
	            	 // Posted so it runs after the title has been laid out at width TTW, when the
	            	 // line count is known.
	            	 lineCnt = mainTitleText.getLineCount();
	                    
	            	 if(lineCnt == 2)
	            	 {
	            		 // Only exactly two lines switch to TTTM2, changing the params object
	            		 // attached to the title; one line, or three and more, keep TTTM.
	            		 mainTitleParams.setMargins(mapSpec.get("TTLM"), mapSpec.get("TTTM2"), mapSpec.get("TTRM"), 0);
	            	 }
	             }
	         });
			
			RelativeLayout.LayoutParams subTitleParams = new RelativeLayout.LayoutParams(mapSpec.get("MTW"), LayoutParams.WRAP_CONTENT);
			subTitleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			subTitleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			// MTTM puts the subtitle below the title in the same block, e.g. 108 units against a
			// title margin of 50 on a phone with popupType 0.
			subTitleParams.setMargins(mapSpec.get("MTLM"), mapSpec.get("MTTM"), mapSpec.get("MTRM"), 0);
			
			subTitleText.setLayoutParams(subTitleParams);
			subTitleText.setText(mapLayoutText.get("subTitle").getString());
			subTitleText.setTextColor(mapLayoutText.get("subTitle").getColor());
			subTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mapLayoutText.get("subTitle").getSize()*scale);
			subTitleText.setGravity(Gravity.CENTER);
			layoutBoxImg.addView(subTitleText);
			
			// Labels get no size of their own; the readLeftParams set below make each as large as
			// its button image.
			textButton1.setText(mapLayoutText.get("textButton1").getString());
			textButton1.setTextColor(mapLayoutText.get("textButton1").getColor());
			textButton1.setTextSize(TypedValue.COMPLEX_UNIT_PX, mapLayoutText.get("textButton1").getSize()*scale);
			textButton1.setGravity(Gravity.CENTER);
			
			textButton2.setText(mapLayoutText.get("textButton2").getString());
			textButton2.setTextColor(mapLayoutText.get("textButton2").getColor());
			textButton2.setTextSize(TypedValue.COMPLEX_UNIT_PX, mapLayoutText.get("textButton2").getSize()*scale);
			textButton2.setGravity(Gravity.CENTER);
			
			textButton3.setText(mapLayoutText.get("textButton3").getString());
			textButton3.setTextColor(mapLayoutText.get("textButton3").getColor());
			textButton3.setTextSize(TypedValue.COMPLEX_UNIT_PX, mapLayoutText.get("textButton3").getSize()*scale);
			textButton3.setGravity(Gravity.CENTER);
			
			// These params were built from the normal images' IDs; the labels join the same
			// RelativeLayouts as those images.
			textButton1.setLayoutParams(readLeftParams1);
			textButton2.setLayoutParams(readLeftParams2);
			textButton3.setLayoutParams(readLeftParams3);
			
			layoutLeftBtnImg.addView(textButton1);
			layoutCenterBtnImg.addView(textButton2);
			layoutRightBtnImg.addView(textButton3);
			
			ivLeftBtnClicked = new ImageView(context);
			ivLeftBtnClicked.setTag("ivLeftBtnClicked");
			ivLeftBtnClicked.setId(10001);
			
			{
				// Pressed images come from fixed asset paths, unlike the normal ones, which come
				// from the dialog's path map.
				ims = context.getAssets().open("common/mercury/popup_box_phone_1_touch_left.png");
				leftBtnClickedImg = BitmapFactory.decodeStream(ims);
				
				leftBtnClickedImg = Bitmap.createScaledBitmap(leftBtnClickedImg, mapSpec.get("LBW"), mapSpec.get("LBH"), true);
				ivLeftBtnClicked.setImageBitmap(leftBtnClickedImg);
			}
			
			ivCenterBtnClicked = new ImageView(context);
			ivCenterBtnClicked.setTag("ivCenterBtnClicked");
			ivCenterBtnClicked.setId(10002);
			
			{
				ims = context.getAssets().open("common/mercury/popup_box_phone_2_touch_center.png");
				centerBtnClickedImg = BitmapFactory.decodeStream(ims);
				
				centerBtnClickedImg = Bitmap.createScaledBitmap(centerBtnClickedImg, mapSpec.get("CBW"), mapSpec.get("CBH"), true);
				ivCenterBtnClicked.setImageBitmap(centerBtnClickedImg);
			}
			
			ivRightBtnClicked = new ImageView(context);
			ivRightBtnClicked.setTag("ivRightBtnClicked");
			ivRightBtnClicked.setId(10003);
			
			{
				ims = context.getAssets().open("common/mercury/popup_box_phone_3_touch_right.png");
				rightBtnClickedImg = BitmapFactory.decodeStream(ims);
				
				rightBtnClickedImg = Bitmap.createScaledBitmap(rightBtnClickedImg, mapSpec.get("RBW"), mapSpec.get("RBH"), true);
				ivRightBtnClicked.setImageBitmap(rightBtnClickedImg);
			}
			
			// Added after the labels, so a visible pressed image draws over the label text.
			layoutLeftBtnImg.addView(ivLeftBtnClicked);
			layoutCenterBtnImg.addView(ivCenterBtnClicked);
			layoutRightBtnImg.addView(ivRightBtnClicked);
			
			// Hidden until a touch lands on the matching label.
			ivLeftBtnClicked.setVisibility(View.INVISIBLE);
			ivCenterBtnClicked.setVisibility(View.INVISIBLE);
			ivRightBtnClicked.setVisibility(View.INVISIBLE);
			
			// Left label handler, recording index 0; the centre and right handlers below follow
			// the same pattern with indexes 1 and 2.
			textButton1.setOnTouchListener(new OnTouchListener(){
	            
	            public boolean onTouch(View v, MotionEvent event) 
	            {
	            	// Runs before the switch, so the choice is recorded for every event on this
	            	// label, including moves and any action not listed.
	            	MercuryPopupDialog.instance.setUserSelected(0);
	            	
	                switch (event.getAction()) {
	                    case MotionEvent.ACTION_UP:
	                    {
	                    	ivLeftBtnClicked.setVisibility(View.INVISIBLE);
	                    	
	                    	Mercury.isPopupOpened = false;
	                        break;
	                    }
	                    case MotionEvent.ACTION_DOWN:
	                    {
	                    	// Press shows the pressed image; release hides it again.
	                    	ivLeftBtnClicked.setVisibility(View.VISIBLE);
	                    	
	                    	// Logging happens on press, once per ACTION_DOWN, with popupType
	                    	// passed through.
	                    	Mercury.instance.sendPopoupLogging(popupType);	                    	
	                    	
	                    	// Every handled action clears the shared open flag on Mercury.
	                    	Mercury.isPopupOpened = false;
	                        break;
	                    }
	                    case MotionEvent.ACTION_MOVE:
	                    {
	                    	Mercury.isPopupOpened = false;
	                        break;
	                    }
	                }
	                
	                // Returning true consumes the event, so the MOVE and UP events of this gesture
	                // keep coming to this listener.
	                return true;
	            }
	        });
			
            textButton2.setOnTouchListener(new OnTouchListener(){
	            
	            public boolean onTouch(View v, MotionEvent event) 
	            {
	            	// Centre label: same handling as the left one, recording index 1 and toggling
	            	// the centre pressed image.
	            	MercuryPopupDialog.instance.setUserSelected(1);
	            	
	                switch (event.getAction()) {
	                    case MotionEvent.ACTION_UP:
	                    {
	                    	ivCenterBtnClicked.setVisibility(View.INVISIBLE);
	                    	
	                    	Mercury.isPopupOpened = false;
	                        break;
	                    }
	                    case MotionEvent.ACTION_DOWN:
	                    {
	                    	ivCenterBtnClicked.setVisibility(View.VISIBLE);
	                    	
	                    	Mercury.instance.sendPopoupLogging(popupType);
	                    	
	                    	Mercury.isPopupOpened = false;
	                        break;
	                    }
	                    case MotionEvent.ACTION_MOVE:
	                    {
	                    	Mercury.isPopupOpened = false;
	                        break;
	                    }
	                }
	                
	                return true;
	            }
	        });
            
            
            textButton3.setOnTouchListener(new OnTouchListener(){
	            
	            public boolean onTouch(View v, MotionEvent event) 
	            {
	            	// Right label records index 2 and is the only one that opens a URL.
	            	MercuryPopupDialog.instance.setUserSelected(2);
	            	
	                switch (event.getAction()) {
	                    case MotionEvent.ACTION_UP:
	                    {
	                    	ivRightBtnClicked.setVisibility(View.INVISIBLE);
	                    	
	                    	Mercury.isPopupOpened = false;
	                        break;
	                    }
	                    case MotionEvent.ACTION_DOWN:
	                    {
	                    	ivRightBtnClicked.setVisibility(View.VISIBLE);
	                    	
	                    	Mercury.instance.sendPopoupLogging(popupType);
	                    	
	                    	// The dialog's URL opens on press, not release: popupType 0 uses the
	                    	// activity view type and 1 the webview type; any other value opens
	                    	// nothing.
	                    	if(popupType == 0)
	    	  				{
	    	  		      		Mercury.instance.openUrl(MercuryPopupDialog.instance.getStrUrl(), Mercury.VIEW_TYPE.ACTIVITY_TYPE);
	    	  				}
	    	  				
	    	  				if(popupType == 1)
	    	  				{
	    	  					Mercury.instance.openUrl(MercuryPopupDialog.instance.getStrUrl(), Mercury.VIEW_TYPE.WEBVIEW_TYPE);
	    	  				}
	    	  		
	    	  				Mercury.isPopupOpened = false;
	                        
	                        break;
	                    }
	                    case MotionEvent.ACTION_MOVE:
	                    {
	                    	Mercury.isPopupOpened = false;
	                        break;
	                    }
	                }
	                
	                return true;
	            }
	        });
            
			} catch (IOException e) {
				// Only prints the stack trace; the popup stays in whatever partly built state the
				// failing asset left it.
				e.printStackTrace();
			}
	}
}
