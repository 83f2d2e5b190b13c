/*
 * Builds a non-cancelable, title-less dialog that shows a block notice: a title, a scrollable
 * message and a button label taken from a guest or regular login response, laid over bitmaps
 * loaded from assets. Each constructor records the screen size, then createUI asks helper methods
 * for scaled sizes, texts, the action code, image paths and text sizes, and assembles the view
 * tree from them. getLayoutDialogSpec must run before getLayoutTextSize, because it sets the
 * shared scale field that the text sizes are multiplied by. Pressing the button label with action
 * code 1 dismisses the dialog and finishes the host activity; with code 2 it notifies the
 * registered OnFinishListener and dismisses.
 */
package com.daldavel.module.internal.sns.hub;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daldavel.module.C2SModuleNetwork.ResponseGuestloginData;
import com.daldavel.module.C2SModuleNetwork.ResponseLoginData;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class C2SModuleSnsHubDialog extends Dialog {
	
	/**
	 * Callback run when the button is pressed with action code 2, before the dialog is dismissed.
	 */
	public interface OnFinishListener {
		public void onFinish();
	}
	
	/**
	 * Set through setOnFinishListener; while it is null, action 2 only dismisses the dialog.
	 */
	private OnFinishListener mlistener = null;
	
	private static Context context = null;
	/**
	 * Overwritten by processSize with the computed window width and height.
	 */
	private int width = 690;
	private int height = 690;
	private ImageView ivArticleMain = null;
	private ImageView ivBottomBtnNormal = null;
	private ImageView ivBottomBtnClicked = null;
	private Bitmap articleMainImg = null;
	private Bitmap bottomBtnNormalImg = null;
	private Bitmap bottomBtnClickedImg = null;
	
	/**
	 * Screen size in pixels, filled by the constructors before createUI runs; getLayoutDialogSpec
	 * reads it to derive scale.
	 */
	public int device_width = 0;
	public int device_height = 0;
	
	/**
	 * Fraction of the screen side left as margin on each side of the dialog; getLayoutDialogSpec
	 * applies the portrait phone or tablet value.
	 */
	private float marginRatioWidthPortrait=0.078125f;
	private float marginRatioWidthLandscape=0.21875f;
	private float marginRatioWidthPortrait_Tablet=0.265625f;
	private float marginRatioWidthLandscape_Tablet=0.32421875f;
	
	/**
	 * Pixels per design unit, recomputed by getLayoutDialogSpec and read by getLayoutTextSize; it
	 * stays 1.0 until the former runs.
	 */
	private float scale = 1.0f;
	
	/**
	 * Design-unit size of the dialog art; scale maps this width onto the screen width left after
	 * the margins.
	 */
	public static final int originBlockDialogWidthForPhone	= 560;
	public static final int originBlockDialogHeightForPhone	= 440;		
	
	public static final int originBlockDialogWidthForTablet	= 716;	
	public static final int originBlockDialogHeightForTablet= 566;	
		
	public C2SModuleSnsHubDialog(Activity activity, ResponseGuestloginData guestData)
	{
		super(activity);		
		// The title feature has to be requested before setContentView, which is why the content is
		// set last.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
				
		// A transparent window background leaves only the bitmaps visible, while the activity
		// behind is dimmed at 0.8.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
		lpWindow.dimAmount = 0.8f;
		getWindow().setAttributes(lpWindow);
		
		DisplayMetrics metrics = new DisplayMetrics();
    	activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	device_width = metrics.widthPixels;
    	device_height = metrics.heightPixels;
    	// processSize, as an argument, runs before createUI's body; device_width and device_height
    	// must already be set here for getLayoutDialogSpec.
    	setContentView(createUI(activity,guestData, null, processSize(activity)));
	}
	
	/**
	 * Same setup as the guest constructor, but the texts and the action code come from loginData.
	 */
	public C2SModuleSnsHubDialog(Activity activity, ResponseLoginData loginData)
	{
		super(activity);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
		lpWindow.dimAmount = 0.8f;
		getWindow().setAttributes(lpWindow);
		
		DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        device_width = metrics.widthPixels;
        device_height = metrics.heightPixels;
		
        setContentView(createUI(activity, null, loginData, processSize(activity)));		
	}
	
	/**
	 * Builds the root with llTop holding the article image, title and scrolling message, then
	 * llBottom holding the button image, its label and the pressed image. If opening an asset
	 * throws IOException, an empty LinearLayout is returned instead, so the dialog shows nothing.
	 */
	@SuppressWarnings("deprecation")
	private View createUI(final Activity activity, final ResponseGuestloginData guestData, final ResponseLoginData loginData, WindowManager.LayoutParams params)
	{
		LinearLayout rootDialog = null;
		try
		{
			// Order matters: this call sets scale, which getLayoutTextSize reads a few lines
			// below.
			HashMap<String, Integer> mDialogSpec = getLayoutDialogSpec(activity);
			HashMap<String, String>  mTexts = getLayoutText(guestData, loginData);
			final HashMap<String, Integer> mNumData = getLayoutNumData(guestData, loginData);
			HashMap<String, String>  mImgPath = getLayoutImgPath(activity);
			HashMap<String, Integer> mTTS = getLayoutTextSize(activity);
			
			rootDialog = new LinearLayout(activity);
			rootDialog.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	    	rootDialog.setGravity(Gravity.CENTER);
	        rootDialog.setBackgroundColor(Color.TRANSPARENT);
	        rootDialog.setOrientation(LinearLayout.VERTICAL);	    
	        
	        
	        LinearLayout llTop = new LinearLayout(activity);
	        llTop.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	        llTop.setOrientation(LinearLayout.VERTICAL);
	        rootDialog.addView(llTop);

	        
	        LinearLayout llBottom = new LinearLayout(activity);
	        llBottom.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	        llBottom.setOrientation(LinearLayout.VERTICAL);
	        rootDialog.addView(llBottom);
	        
	        
	        RelativeLayout rlLocalArticle = new RelativeLayout(activity);
	        rlLocalArticle.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));	        
	        
	        llTop.addView(rlLocalArticle);
	        
	        RelativeLayout rlLocalButton = new RelativeLayout(activity);
	        rlLocalButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));	  
	        
	        llBottom.addView(rlLocalButton);
	        
	        
	        
        
						
			AssetManager am = activity.getAssets();
			
			/* Article Main */		
			ivArticleMain = new ImageView(activity);
			ivArticleMain.setTag(new String("ivArticleMain"));
			// Explicit ids let RelativeLayout rules refer to these views.
			ivArticleMain.setId(10000);
			InputStream ismain = am.open(mImgPath.get("articleImg"));
			articleMainImg =  BitmapFactory.decodeStream(ismain);
			// Example: on a phone in portrait, 1080 px wide, scale is about 1.627, so the 560×358
			// art becomes 911×582 pixels.
			articleMainImg = Bitmap.createScaledBitmap(articleMainImg, mDialogSpec.get("AW"), mDialogSpec.get("AH"), true);
			ivArticleMain.setImageBitmap(articleMainImg);
			rlLocalArticle.addView(ivArticleMain);
			
			
			
			/* Bottom Button */
			ivBottomBtnNormal = new ImageView(activity);
			ivBottomBtnNormal.setTag(new String("ivBottomBtn"));
			ivBottomBtnNormal.setId(10001);
			InputStream isbutton = am.open(mImgPath.get("btnImg"));
			bottomBtnNormalImg =  BitmapFactory.decodeStream(isbutton);
			bottomBtnNormalImg = Bitmap.createScaledBitmap(bottomBtnNormalImg, mDialogSpec.get("BBW"), mDialogSpec.get("BBH"), true);
			ivBottomBtnNormal.setImageBitmap(bottomBtnNormalImg);
			rlLocalButton.addView(ivBottomBtnNormal);
	        
			// Aligning all four edges to the button image makes the label cover exactly the
			// image's bounds, so the label's centered gravity puts the text in the middle of the
			// art.
			final RelativeLayout.LayoutParams roParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        roParams.addRule(RelativeLayout.ALIGN_TOP, ivBottomBtnNormal.getId());
	        roParams.addRule(RelativeLayout.ALIGN_LEFT, ivBottomBtnNormal.getId());
	        roParams.addRule(RelativeLayout.ALIGN_RIGHT, ivBottomBtnNormal.getId());
	        roParams.addRule(RelativeLayout.ALIGN_BOTTOM, ivBottomBtnNormal.getId());
	        
	        
	        
	        
			/* Title, Message, Btn Text */
			TextView tvTitle = new TextView(activity);
			TextView tvMessage = new TextView(activity);			
			/* Title */
		    RelativeLayout.LayoutParams rlProbParams1 = new RelativeLayout.LayoutParams(
		    		mDialogSpec.get("TTW"), LayoutParams.WRAP_CONTENT);
		    // Title and message are both measured from the top of rlLocalArticle and placed over
		    // the article image by their top margins (50 and 108 design units on phones).
		    rlProbParams1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		    rlProbParams1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		    // Margins plus width add up to the art width in design units: 40 + 480 + 40 = 560 on
		    // phones and 50 + 616 + 50 = 716 on tablets.
		    rlProbParams1.setMargins(mDialogSpec.get("TTLM"), mDialogSpec.get("TTTM"), mDialogSpec.get("TTRM"), 0);
			tvTitle.setLayoutParams(rlProbParams1);
			tvTitle.setText(mTexts.get("title"));		
			tvTitle.setTextColor(Color.rgb(68, 68, 68));
			// Sizes are raw pixels already multiplied by scale, not sp, so they follow the dialog
			// art rather than the user's font setting.
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTTS.get("title"));
			tvTitle.setPaintFlags(tvTitle.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
			tvTitle.setGravity(Gravity.CENTER);
			rlLocalArticle.addView(tvTitle);
			
			
			/* Message */
		    RelativeLayout.LayoutParams roParams1 = new RelativeLayout.LayoutParams(
		    		mDialogSpec.get("MTW"), mDialogSpec.get("MTH"));
		    roParams1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		    roParams1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		    roParams1.setMargins(mDialogSpec.get("MTLM"), mDialogSpec.get("MTTM"), mDialogSpec.get("MTRM"), 0);		
			// A ScrollView with the fixed MTH height lets long messages scroll inside the box
			// instead of enlarging it.
			ScrollView mScrollView = new ScrollView(activity);	 
			mScrollView.setSmoothScrollingEnabled(true);
			mScrollView.setLayoutParams(roParams1);
			
			tvMessage.setText(mTexts.get("message"));
			tvMessage.setTextColor(Color.rgb(68, 68, 68));
			tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTTS.get("message"));
			// Adds spacing pixels between lines on top of the normal line height.
			tvMessage.setLineSpacing(mTTS.get("spacing"), 1.0f);
			tvMessage.setGravity(Gravity.CENTER);
			mScrollView.addView(tvMessage);
			
			
			
			rlLocalArticle.addView(mScrollView);			
			
			/* Button */
			TextView tvBtnText = new TextView(activity);
			tvBtnText.setText(mTexts.get("btn"));
			tvBtnText.setTextColor(Color.rgb(42, 132, 216));
			tvBtnText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTTS.get("btn"));
			tvBtnText.setGravity(Gravity.CENTER);
			tvBtnText.setLayoutParams(roParams);
			rlLocalButton.addView(tvBtnText);
			
			
			
			
			
			/* Bottom Button Clicked Image*/
			ivBottomBtnClicked = new ImageView(activity);
			ivBottomBtnClicked.setTag(new String("ivBottomBtnClicked"));
			ivBottomBtnClicked.setId(10010);
			InputStream isclickedButton = activity.getAssets().open("common/SnsHub/popup_box_phone_1_touch.png");
			bottomBtnClickedImg =  BitmapFactory.decodeStream(isclickedButton);
			bottomBtnClickedImg = Bitmap.createScaledBitmap(bottomBtnClickedImg, mDialogSpec.get("BBW"), mDialogSpec.get("BBH"), true);
			ivBottomBtnClicked.setImageBitmap(bottomBtnClickedImg);
			// Starts hidden; the touch listener shows it while the label is pressed.
			ivBottomBtnClicked.setVisibility(View.INVISIBLE);
			rlLocalButton.addView(ivBottomBtnClicked);
			
			
			tvBtnText.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The work is done on ACTION_DOWN, so the action fires on press, not on
					// release.
					switch(event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
						{
							ivBottomBtnClicked.setVisibility(View.VISIBLE);
							// 1 dismisses the dialog and also finishes the host activity; 2 calls
							// the listener first, then dismisses; any other value only shows the
							// pressed image until ACTION_UP hides it.
							switch (mNumData.get("action")) 
							{
								case 1:
									dismiss();
									activity.finish();
									return true;
								case 2:
									if(mlistener != null)
									{
										mlistener.onFinish();
									}
									dismiss();
									return true;
							}
							return true;
						}
						case MotionEvent.ACTION_UP:
						{
							ivBottomBtnClicked.setVisibility(View.INVISIBLE);
							break;
						}
					}
							
					// Returning true consumes each event, so the label keeps receiving the rest of
					// the gesture after ACTION_DOWN.
					return true;
				}
						
			});
			
		}
		catch (IOException e) {
			e.printStackTrace();
			rootDialog = new LinearLayout(activity);
		}
		
		return rootDialog;		
	}
	
	
	/**
	 * Derives scale from the screen size and orientation, then multiplies each design-unit value
	 * by it, truncating to int. Column 0 of originSpec holds phone values and column 1 holds
	 * tablet values, chosen through pTables.
	 */
	private HashMap<String, Integer> getLayoutDialogSpec(Activity activity) {
		
		int originSpec[][] = new int[][]{
				{40,50}, //marginLeftRight
				{50,64}, //titleMarginTop
				{480,616}, // title width
				{28,34}, // title text size
				{40,50}, // message margin left, right
				{108,140}, // message margin top
				{480,616}, // message width
				{220,276},	// message height
				{originBlockDialogWidthForPhone,originBlockDialogWidthForTablet}, //article width
				{358,460}, //article height
				{originBlockDialogWidthForPhone,originBlockDialogWidthForTablet}, // btn width
				{82,106}	// btn height
		};
		
		int pTables = 0;		
		if(isTablet(activity)) {
			pTables = 1;
		}
		
		int width = device_width;
		int height = device_height;
		
		Configuration mConfig = activity.getResources().getConfiguration();
		int orientation = mConfig.orientation;
		if(orientation==Configuration.ORIENTATION_PORTRAIT) {
			if(pTables==1) {
				// Example: a tablet 1600 px wide in portrait gives (1600 − 2 × 425) / 716 ≈ 1.047.
				scale = (float)(width-2*(width*marginRatioWidthPortrait_Tablet))/(float)originBlockDialogWidthForTablet;
			} else {
				// Example: a phone 1080 px wide gives (1080 − 2 × 84.375) / 560 = 911.25 / 560 ≈
				// 1.627.
				scale = (float)(width-2*(width*marginRatioWidthPortrait))/(float)originBlockDialogWidthForPhone;
			}
		} else {
			// In landscape the screen height, less the same portrait margin ratios, is divided by
			// the design width.
			if(pTables==1) {
				scale = (float)(height-2*(height*marginRatioWidthPortrait_Tablet))/(float)originBlockDialogWidthForTablet;
			} else {
				scale = (float)(height-2*(height*marginRatioWidthPortrait))/(float)originBlockDialogWidthForPhone;
			}
		}
		
		HashMap<String, Integer> toReturn = new HashMap<String, Integer>();
		// Truncation can shrink a value by up to one pixel; for example, 358 × 1.627 ≈ 582.6
		// becomes 582.
		toReturn.put("AW", (int)(originSpec[8][pTables] * scale)); 			/* Article Width */
		toReturn.put("AH", (int)(originSpec[9][pTables] * scale)); 			/* Article Height */
		toReturn.put("BBW", (int)(originSpec[10][pTables] * scale)); 		/* Button Width */
		toReturn.put("BBH", (int)(originSpec[11][pTables] * scale)); 		/* Button Height */
		toReturn.put("TTW", (int)(originSpec[2][pTables] * scale)); 		/* Title Width */
		toReturn.put("TTLM", (int)(originSpec[0][pTables] * scale)); 		/* Title LeftMargin */
		toReturn.put("TTTM", (int)(originSpec[1][pTables] * scale)); 		/* Title TopMargin */
		toReturn.put("TTRM", (int)(originSpec[0][pTables] * scale)); 		/* Title RightMargin */
		toReturn.put("MTW", (int)(originSpec[6][pTables] * scale)); 		/* Message Width */
		toReturn.put("MTH", (int)(originSpec[7][pTables] * scale)); 		/* Message Height */
		toReturn.put("MTLM", (int)(originSpec[4][pTables] * scale)); 		/* Message LeftMargin */
		toReturn.put("MTRM", (int)(originSpec[4][pTables] * scale)); 		/* Message RightMargin */
		toReturn.put("MTTM", (int)(originSpec[5][pTables] * scale)); 		/* Message TopMargin */
		
		
		return toReturn;
	}
	
	/**
	 * Maps image keys to asset paths, picking the tablet or phone set through isTablet.
	 */
	private HashMap<String, String> getLayoutImgPath(Activity activity)
	{		
		HashMap<String, String> toReturn = new HashMap<String, String>();
		boolean bTable = isTablet(activity);
		
		if(bTable)
		{
			toReturn.put("articleImg", "common/SnsHub/popup_box_sanctions_pad_0_article.png");
			toReturn.put("btnImg", "common/SnsHub/popup_box_sanctions_pad_1_btn.png");
			toReturn.put("btnClickedImg", "common/SnsHub/popup_box_pad_1_touch.png");
		}
		else
		{
			toReturn.put("articleImg", "common/SnsHub/popup_box_sanctions_phone_0_article.png");
			toReturn.put("btnImg", "common/SnsHub/popup_box_sanctions_phone_1_btn.png");
			toReturn.put("btnClickedImg", "common/SnsHub/popup_box_phone_1_touch.png");			
		}
				
		return toReturn;
	}
	
	/**
	 * Each constructor passes null for the data object it did not receive, so a null loginData
	 * selects the guest fields and a null guestData selects the login fields.
	 */
	private HashMap<String, Integer> getLayoutNumData(ResponseGuestloginData guestData, ResponseLoginData loginData)
	{
		HashMap<String, Integer> toReturn = new HashMap<String, Integer>();		
		
		if(loginData == null)
		{
			toReturn.put("action", guestData.block_action);
		}
		else if(guestData == null)
		{
			toReturn.put("action", loginData.block_action);
		}
		
		return toReturn;
	}
	
	/**
	 * Uses the same selection as getLayoutNumData, here for the title, message and button label
	 * strings.
	 */
	private HashMap<String, String> getLayoutText(ResponseGuestloginData guestData, ResponseLoginData loginData)
	{
		HashMap<String, String> toReturn = new HashMap<String, String>();		
		
		if(loginData == null)
		{
			toReturn.put("title", guestData.block_title);
			toReturn.put("message", guestData.block_message);
			toReturn.put("btn", guestData.block_button);
		}
		else if(guestData == null)
		{
			toReturn.put("title", loginData.block_title);
			toReturn.put("message", loginData.block_message);
			toReturn.put("btn", loginData.block_button);
		}
		
		return toReturn;
	}
	
	/**
	 * Reads scale, so it gives plain design-unit sizes unless getLayoutDialogSpec ran first.
	 * Example: a phone title is 30 × 1.627 ≈ 48 px.
	 */
	private HashMap<String, Integer> getLayoutTextSize(Activity activity) {
		boolean bTable = isTablet(activity);
		HashMap<String, Integer> toReturn = new HashMap<String, Integer>();
		if(bTable)
		{
			toReturn.put("title", (int)(36 * scale));
			toReturn.put("message", (int)(28 * scale));
			toReturn.put("btn", (int)(34 * scale));
			toReturn.put("spacing", (int)(10 * scale));
		}
		else
		{
			toReturn.put("title", (int)(30 * scale));
			toReturn.put("message", (int)(22 * scale));
			toReturn.put("btn", (int)(28 * scale));
			toReturn.put("spacing", (int)(8 * scale));
		}
		
		return toReturn;
	}
	
	/**
	 * Takes 90% of each screen side, caps each at 690 px, uses the smaller one as the width and
	 * 78% of it as the height, and stores both in width and height. Example: 1080×1920 gives
	 * 972×1728, capped to 690×690, so the result is 690 wide and 538 high.
	 */
	private WindowManager.LayoutParams processSize(Activity activity)
	{
		WindowManager.LayoutParams lParams = getWindow().getAttributes();
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int dialogWidth=(int)(dm.widthPixels*0.9);
		int dialogHeight=(int)(dm.heightPixels*0.9);
		
		int maxWidth=690;
		int maxHeight=690;
		
		if(dialogWidth>maxWidth) dialogWidth=maxWidth;
		if(dialogHeight>maxHeight) dialogHeight=maxHeight;
		
		int imageWorH=0;
		
		if(dialogWidth>dialogHeight) 
			imageWorH=dialogHeight;
		else
			imageWorH=dialogWidth;		
		
		lParams.width = imageWorH;
		lParams.height =(int)(imageWorH*0.78);
		width = lParams.width;
		height = lParams.height;
		
		return lParams;		
	}
	
	/**
	 * On the two Honeycomb API levels this returns the activity decor view's size, which is 0×0
	 * before that view is laid out; on other levels the decor values are replaced by the display
	 * metrics' pixel size.
	 */
	@SuppressWarnings("deprecation")
	public Point getScreenSize(Activity activity) {
		Point screenSize = new Point();
		
		View visibleDecorView = activity.getWindow().getDecorView();
		
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB || Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR1){
			int x_size = activity.getResources().getDisplayMetrics().widthPixels;
			int y_size = activity.getResources().getDisplayMetrics().heightPixels;
			screenSize.x = visibleDecorView.getWidth();
			screenSize.y = visibleDecorView.getHeight();
		} else {
			screenSize.x = visibleDecorView.getWidth();
			screenSize.y = visibleDecorView.getHeight();
			screenSize.x = activity.getResources().getDisplayMetrics().widthPixels;
			screenSize.y = activity.getResources().getDisplayMetrics().heightPixels;
		}
				
		return screenSize;
	}
	
	public boolean isTablet(Activity activity) {
		Point screenSize = getScreenSize(activity);
		// Integer division of the shorter side in pixels by densityDpi gives whole inches, and
		// more than 2 counts as a tablet. Example: 1200 px at 320 dpi gives 3, a tablet; 1080 px
		// at 480 dpi gives 2, a phone.
		boolean isTablet = (Math.min(screenSize.x, screenSize.y) / activity.getResources().getDisplayMetrics().densityDpi > 2) ? true : false;
		return isTablet;
	}
	
	/**
	 * The listener is read only when the button is pressed, so setting it at any time before the
	 * press takes effect.
	 */
	public void setOnFinishListener(OnFinishListener listener)
	{
		this.mlistener = listener;
	}	
}
