/*
 * Full-screen, non-cancelable login dialog whose layout is built in code. onCreate stacks a title,
 * an ID input and a password input with a label to the left of each, then a Login button. Clicking
 * Login reads both fields and hands them to the OTACertification singleton's login(), and the
 * polling thread sends the request from there. autoLoginProcess only fills the fields and relies
 * on widgets created in onCreate, so it must run after show().
 */
package com.daldavel.module.otacertification;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class OTAView extends Dialog implements View.OnClickListener, Constants {
	/**
	 * Kept so onCreate can build its views with the context passed at construction.
	 */
	Context mContext = null;
	TextView mOTATitle = null;
	Button mLoginBtn = null;
	EditText mID_TextInput = null;
	EditText mPW_TextInput = null;
	TextView mID_Text = null;
	TextView mPW_Text = null;
	
	/**
	 * These ids are set with setId so that RelativeLayout rules such as BELOW and LEFT_OF, and the
	 * onClick switch, can refer to views by number; each one must be unique within the layout.
	 */
	static final int ID_TEXT_TITLE = 1;
	static final int ID_LOGIN_BTN = 2;
	static final int ID_LOGOUT_BTN = 3;
	
	static final int ID_TEXT_INPUT_ID = 4;
	static final int ID_TEXT_INPUT_PW = 5;
	static final int ID_TEXT_ID = 6;
	static final int ID_TEXT_PW = 7;
	
	public OTAView(Context context) {
		// The theme makes the dialog full-screen with no title bar. The two calls below stop the
		// back key and outside touches from closing it.
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		Log.d(TAG, "OTAView called");
		
		mContext = context;
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);
	}
	
	public void autoLoginProcess(final String id, final String pw) {
		// The inputs are null until onCreate has run. This method sends nothing; ota_load calls
		// login right after it.
		mID_TextInput.setText(id);
		mPW_TextInput.setText(pw);
		// already set, now enter auto login process - send server
		
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the view id. The Login button is the only view that registers this
		// listener.
		int nCase = v.getId();
		switch (nCase) {
		case ID_LOGIN_BTN:
			Log.d(TAG, "onClick - login");
			
			// Process login
			String id = mID_TextInput.getText().toString();
			String pw = mPW_TextInput.getText().toString();
			
			// The same singleton that start() set up, so login reaches the running polling thread.
			OTACertification cert = OTACertification.getInstance();
			cert.login(id, pw);			
			
			break;
		case ID_LOGOUT_BTN:
			Log.d(TAG, "onClick - logout");
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "OTAView-onCreate called");
		
		RelativeLayout mainLayout = null;
		
		// Opaque blue for the background and labels, with a darker shade for the button.
		int colorBlue = Color.argb(255, 47, 168, 228);
		int colorBtn = Color.argb(255, 10, 78, 108);
		
		mainLayout = new RelativeLayout(mContext);
		mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
                android.view.ViewGroup.LayoutParams.FILL_PARENT));
		
		mainLayout.setBackgroundColor(colorBlue);		
		
		mOTATitle = new TextView(mContext);
		mOTATitle.setId(ID_TEXT_TITLE);
		mOTATitle.setText("Examplesoft OTA Login");
		mOTATitle.setTextSize(25);
		mOTATitle.setTextColor(Color.WHITE);
		mOTATitle.setBackgroundColor(colorBlue);
		RelativeLayout.LayoutParams pr = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The title is pinned to the top and centred, with a 70-pixel top margin; every other view
		// is positioned from it.
		pr.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		pr.addRule(RelativeLayout.CENTER_HORIZONTAL);
		pr.setMargins(0, 70, 0, 0);
		mOTATitle.setLayoutParams(pr);	
		
		mainLayout.addView(mOTATitle);
		
		mID_TextInput = new EditText(mContext);
		mID_TextInput.setId(ID_TEXT_INPUT_ID);
		mID_TextInput.setSingleLine();
		// A 20-em width gives both inputs the same size, so the labels to their left line up.
		mID_TextInput.setEms(20);
		
		RelativeLayout.LayoutParams pr3 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Placed below the title by its id, so the title's setId must happen before layout.
		pr3.addRule(RelativeLayout.BELOW, ID_TEXT_TITLE);
		pr3.addRule(RelativeLayout.CENTER_HORIZONTAL);
		pr3.setMargins(0, 20, 0, 0);
		mID_TextInput.setLayoutParams(pr3);		
	
		
		mainLayout.addView(mID_TextInput);
		
		mPW_TextInput = new EditText(mContext);
		mPW_TextInput.setId(ID_TEXT_INPUT_PW);
		mPW_TextInput.setSingleLine();
		mPW_TextInput.setEms(20);		
		
		// text | textPassword
		mPW_TextInput.setInputType(129);
		
		RelativeLayout.LayoutParams pr9 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The password input sits below the ID input, and the Login button depends on it in turn.
		pr9.addRule(RelativeLayout.BELOW, ID_TEXT_INPUT_ID);
		pr9.addRule(RelativeLayout.CENTER_HORIZONTAL);
		pr9.setMargins(0, 20, 0, 0);
		mPW_TextInput.setLayoutParams(pr9);
		
		mainLayout.addView(mPW_TextInput);
		
		mID_Text = new TextView(mContext);
		
		mID_Text.setId(ID_TEXT_ID);
		mID_Text.setText("ID :");
		mID_Text.setTextSize(14);
		mID_Text.setTextColor(Color.WHITE);
		mID_Text.setBackgroundColor(colorBlue);
		
		RelativeLayout.LayoutParams pr10 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The label shares the input's baseline and bottom and sits to its left, with a 10-pixel
		// gap from the right margin.
		pr10.addRule(RelativeLayout.ALIGN_BASELINE, ID_TEXT_INPUT_ID);
		pr10.addRule(RelativeLayout.ALIGN_BOTTOM, ID_TEXT_INPUT_ID);
		pr10.addRule(RelativeLayout.LEFT_OF, ID_TEXT_INPUT_ID);
		pr10.setMargins(0, 0, 10, 0);
		mID_Text.setLayoutParams(pr10);
		mainLayout.addView(mID_Text);
		
		mPW_Text = new TextView(mContext);
		
		mPW_Text.setId(ID_TEXT_PW);
		mPW_Text.setText("PW :");
		mPW_Text.setTextSize(14);
		mPW_Text.setTextColor(Color.WHITE);
		mPW_Text.setBackgroundColor(colorBlue);
		
		RelativeLayout.LayoutParams pr11 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		// Same placement as the ID label, anchored to the password input.
		pr11.addRule(RelativeLayout.ALIGN_BASELINE, ID_TEXT_INPUT_PW);
		pr11.addRule(RelativeLayout.ALIGN_BOTTOM, ID_TEXT_INPUT_PW);
		pr11.addRule(RelativeLayout.LEFT_OF, ID_TEXT_INPUT_PW);
		pr11.setMargins(0, 0, 10, 0);
		mPW_Text.setLayoutParams(pr11);
		mainLayout.addView(mPW_Text);
		
		
		
			mLoginBtn = new Button(mContext);
			mLoginBtn.setId(ID_LOGIN_BTN);
			// This dialog is the click listener; onClick recognises the button by ID_LOGIN_BTN.
			mLoginBtn.setOnClickListener(this);
			mLoginBtn.setText("Login");
			mLoginBtn.setTextSize(20);
			mLoginBtn.setTextColor(Color.WHITE);
			mLoginBtn.setBackgroundColor(colorBtn);
			
			RelativeLayout.LayoutParams pr5 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Placed below the password input, centred, with a 20-pixel gap.
			pr5.addRule(RelativeLayout.BELOW, ID_TEXT_INPUT_PW);
			pr5.addRule(RelativeLayout.CENTER_HORIZONTAL);
			
			pr5.setMargins(0, 20, 0, 0);
			mLoginBtn.setLayoutParams(pr5);
			
			mainLayout.addView(mLoginBtn);
		
		// The whole layout is added to the dialog's content, sized to fill it.
		this.addContentView(mainLayout, new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}

}
