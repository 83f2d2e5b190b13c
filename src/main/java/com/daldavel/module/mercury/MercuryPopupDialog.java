/*
 * Shows a full-screen translucent dialog for one of two popup kinds, review or more-games, and
 * hands out the text styles, image asset paths and button choice for that kind. The second
 * constructor fills the per-kind text styles, and then both constructors call Initialize, which
 * builds a MercuryPopupLayout for the kind and makes it the content view. getPopupImgPath,
 * getPopupLayoutText and getUserInput all index arrays by popupType or the stored selection, so
 * they need a valid type and, for getUserInput, a prior setUserSelected. Every dismissal resets
 * Mercury.isPopupOpened.
 */
package com.daldavel.module.mercury;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;

import java.util.HashMap;

public class MercuryPopupDialog extends Dialog {
    static final int MERCURY_POPUP_NULL = -1;
    static final int MERCURY_POPUP_REVIEW = 0;
    static final int MERCURY_POPUP_MOREGAMES = 1;
    /**
     * Popup type values 0 and 1 index the per-type arrays below, and MERCURY_POPUP_MAX is their
     * length.
     */
    static final int MERCURY_POPUP_MAX = 2;

    /**
     * Static and overwritten by each Initialize call, so it refers to the most recently
     * initialized dialog.
     */
    public static MercuryPopupDialog instance = null;
    private static Context context = null;

    private MercuryPopupLayout popupLayoutReview = null;
    private MercuryPopupLayout popupLayoutMoregames = null;


    /**
     * Stays -1 when Initialize gets an unknown type, and the getters that index arrays with it
     * then throw ArrayIndexOutOfBoundsException.
     */
    int popupType = MERCURY_POPUP_NULL;

    /**
     * Only the second constructor fills these arrays, at the popup type's slot. After the first
     * constructor every slot is null, so getPopupLayoutText returns null values.
     */
    LayoutText[] ltMainTitle = new LayoutText[MERCURY_POPUP_MAX];
    LayoutText[] ltSubTitle = new LayoutText[MERCURY_POPUP_MAX];
    LayoutText[] ltTextButton1 = new LayoutText[MERCURY_POPUP_MAX];
    LayoutText[] ltTextButton2 = new LayoutText[MERCURY_POPUP_MAX];
    LayoutText[] ltTextButton3 = new LayoutText[MERCURY_POPUP_MAX];

    private String strUrl = null;
    /**
     * Stays -1 until setUserSelected runs, and getUserInput throws while it is -1.
     */
    private int nButtonUserSelected = -1;

    
	public MercuryPopupDialog(Context context, int type) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

		Initialize(context, type);
	}
	
	public MercuryPopupDialog(Context context, int popupType, String mainTitle, String subTitle, String textButton1, String textButton2, String textButton3) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		
		// Mercury.instance must already exist, because it decides tablet or phone sizing.
		boolean isTablet = Mercury.instance.isTablet();
		
		// The type indexes the arrays here before Initialize checks it, so a type outside 0..1
		// throws at this point. Tablets get larger text, for example a 36 rather than 30 main
		// title.
		this.ltMainTitle[popupType] = new LayoutText(mainTitle, Color.rgb(0x44, 0x44, 0x44), (isTablet) ? 36 : 30);
		this.ltSubTitle[popupType] = new LayoutText(subTitle, Color.rgb(0x77, 0x77, 0x77), (isTablet) ? 28 : 22);
		// The button texts use the four-argument LayoutText, which copies the string without a
		// null check, so these must not be null.
		this.ltTextButton1[popupType] = new LayoutText(textButton1, Color.rgb(0x44, 0x44, 0x44), (isTablet) ? 28 : 22, Gravity.CENTER);
		this.ltTextButton2[popupType] = new LayoutText(textButton2, Color.rgb(0x44, 0x44, 0x44), (isTablet) ? 28 : 22, Gravity.CENTER);
		this.ltTextButton3[popupType] = new LayoutText(textButton3, Color.rgb(0x2A, 0x84, 0xD8), (isTablet) ? 28 : 22, Gravity.CENTER);

		Initialize(context, popupType);
	}

	/**
	 * For an unknown type, no content view is set and popupType becomes MERCURY_POPUP_NULL.
	 */
	public void Initialize(Context context, int type) {
        // The context is static, so it is shared by all dialogs and replaced by the latest one.
        MercuryPopupDialog.context = context;
        instance = this;

        switch (type) {
        case MERCURY_POPUP_REVIEW:
            this.popupType = type;
            this.popupLayoutReview = new MercuryPopupLayout(MercuryPopupDialog.context, MERCURY_POPUP_REVIEW);
            this.popupLayoutReview.setLayout();
            setContentView(this.popupLayoutReview);
            break;

        case MERCURY_POPUP_MOREGAMES:
            this.popupType = type;
            this.popupLayoutMoregames = new MercuryPopupLayout(MercuryPopupDialog.context, MERCURY_POPUP_MOREGAMES);
            this.popupLayoutMoregames.setLayout();
            setContentView(this.popupLayoutMoregames);
            break;

        default:
            this.popupType = MERCURY_POPUP_NULL;
            break;
        }
	}
    
    public void close() {
        dismiss();
    }

    /**
     * close and any other dismissal both pass through here, so the flag is cleared however the
     * dialog closes.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        Mercury.isPopupOpened = false;
    }

    /**
     * Returns four asset paths under the keys articleImgPath, leftBtnImgPath, centerBtnImgPath and
     * rightBtnImgPath. Each path is picked by device class and popupType.
     */
    public HashMap<String, String> getPopupImgPath(){
        HashMap<String, String> hashmapPopupImgPath = new HashMap<String, String>();

        //[phone,pad][popup case number(review, moregames)]
        final String articleImgPath[][] = {
                {"common/mercury/popup_box_review_phone_0_article.png", "common/mercury/popup_box_end_phone_0_article.png"},
                {"common/mercury/popup_box_review_pad_0_article.png", "common/mercury/popup_box_end_pad_0_article.png"}
        };

        //[phone,pad][popup case number(review, moregames)]
        final String leftBtnImgPath[][] = {
                {"common/mercury/popup_box_review_phone_1_btn_left.png", "common/mercury/popup_box_end_phone_1_btn_left.png"},
                {"common/mercury/popup_box_review_pad_1_btn_left.png", "common/mercury/popup_box_end_pad_1_btn_left.png"}
        };

        //[phone,pad][popup case number(review, moregames)]
        final String centerBtnImgPath[][] = {
                {"common/mercury/popup_box_review_phone_2_btn_center.png", "common/mercury/popup_box_end_phone_2_btn_center.png"},
                {"common/mercury/popup_box_review_pad_2_btn_center.png", "common/mercury/popup_box_end_pad_2_btn_center.png"}
        };

        //[phone,pad][popup case number(review, moregames)]
        final String rightBtnImgPath[][] = {
                {"common/mercury/popup_box_review_phone_3_btn_right.png", "common/mercury/popup_box_end_phone_3_btn_right.png"},
                {"common/mercury/popup_box_review_pad_3_btn_right.png", "common/mercury/popup_box_end_pad_3_btn_right.png"}
        };

        // The row is 0 for phone and 1 for tablet. For example, a tablet more-games popup picks
        // articleImgPath[1][1], the pad "end" article image.
        int t0 = (!Mercury.instance.isTablet()) ? 0:1;

        hashmapPopupImgPath.put("articleImgPath", articleImgPath[t0][this.popupType]);
        hashmapPopupImgPath.put("leftBtnImgPath", leftBtnImgPath[t0][this.popupType]);
        hashmapPopupImgPath.put("centerBtnImgPath", centerBtnImgPath[t0][this.popupType]);
        hashmapPopupImgPath.put("rightBtnImgPath", rightBtnImgPath[t0][this.popupType]);

        return hashmapPopupImgPath;
    }

    /**
     * Returns the styles stored for popupType under the keys mainTitle, subTitle and
     * textButton1..3.
     */
    public HashMap<String, LayoutText> getPopupLayoutText() {
	    HashMap<String, LayoutText> hashmapPopupLayoutText = new HashMap<String, LayoutText>();
	    
	    hashmapPopupLayoutText.put("mainTitle", ltMainTitle[this.popupType]);
        hashmapPopupLayoutText.put("subTitle", ltSubTitle[this.popupType]);
        hashmapPopupLayoutText.put("textButton1", ltTextButton1[this.popupType]);
        hashmapPopupLayoutText.put("textButton2", ltTextButton2[this.popupType]);
        hashmapPopupLayoutText.put("textButton3", ltTextButton3[this.popupType]);
        
        return hashmapPopupLayoutText;
	}

	public String getStrUrl(){
        return this.strUrl;
    }

    /**
     * The row is the popup type and the column is the selected button, 0..2. For example, type 1
     * with selection 2 yields "more", and selection 0 on a review popup yields "next".
     */
    public String getUserInput(int typePopup){
        //[popup type(review, moregames)][selected button]
        String[][] ret = {
                {"next","no","ok"},
                {"close","cancel","more"}
        };

        return ret[typePopup][this.nButtonUserSelected];
    }

    public int getUserSelected(){
        return this.nButtonUserSelected;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
    }

    public void setStrUrl(String strUrl){
        // Copies the string, and a null argument throws NullPointerException.
        this.strUrl = new String(strUrl);
    }

    public void setUserSelected(int nButtonUserSelected){
        this.nButtonUserSelected = nButtonUserSelected;
    }
    
    /**
     * Holds one text element's string, color, size and gravity for the layout to read.
     */
    class LayoutText {
    	String str;
    	int color;
    	int size;
    	int gravity;

    	/**
    	 * A null string becomes empty here, and gravity defaults to Gravity.LEFT.
    	 */
    	LayoutText(String str, int color, int size) {
            if (str == null) str = "";
            this.str = new String(str);
            this.color = color;
            this.size = size;
            this.gravity = Gravity.LEFT;
    	}
    	
    	LayoutText(String str, int color, int size, int gravity) {
            this.str = new String(str);
            this.color = color;
            this.size = size;
            this.gravity = gravity;
    	}
    	
    	public String getString() {
            return this.str;
    	}
    	
    	public int getColor() {
            return this.color;
    	}
    	
    	public int getSize() {
            return this.size;
    	}
    	
    	public int getGravity() {
            return this.gravity;
    	}
    }
}
