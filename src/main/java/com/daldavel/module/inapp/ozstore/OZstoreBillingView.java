/*
 * Activity, built on LguIAPLib, that carries out one billing request described by its launching
 * Intent. onCreate reads a state code and app id, initializes the library with mClientListener,
 * and opens the purchase dialog only for the buy state; unknown states finish at once. The
 * listener callbacks record an outcome row in BillingDatabase through setDB and most of them then
 * finish the activity. The callbacks depend on the static introAct and the intent field, both set
 * in onCreate. The isCB flag marks that an outcome has already been recorded.
 */
package com.daldavel.module.inapp.ozstore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.daldavel.module.inapp.DefaultBilling;
import com.feelingk.lguiab.LguIAPLib;
import com.feelingk.lguiab.vo.IAPLibSetting;
import com.feelingk.lguiab.vo.ProductItemInfo;
import com.feelingk.lguiab.vo.UseItemInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class OZstoreBillingView extends LguIAPLib {

	/**
	 * Static, and reassigned in every onCreate, so the callbacks finish whichever instance was
	 * created last.
	 */
	private static Activity introAct;

	int mState = -1;
	private String mAppID = "";
	private String mPID = "";
	private static final int BUY_ITEM = 0;
	private static final int RESTORE_ITEM = 1;
	private static final int USE_ITEM = 2;
	
	/**
	 * These endpoint values (null IP, port "0", null URI and data) and serverType are passed to
	 * the library unchanged in onCreate.
	 */
	private String mBpIP = null;
	private String mBpPort = "0";
	private String mBpUri = null;
	private String mBpData = null;
	
	private boolean serverType = true; 
	Intent intent;
	
	/**
	 * Set true by setDB, so it tells later callbacks that an outcome row already exists for this
	 * instance.
	 */
	private boolean isCB = false;

	LguIAPLib.OnClientListener mClientListener = new LguIAPLib.OnClientListener() {

		@Override
		public void lguIABonDlgPurchaseCancel() {
			DefaultBilling.LogI("OZstoreBillingView - lguIABonDlgPurchaseCancel");
			setDB("onPurchaseCancel", null, null);
			introAct.finish();
		}

		@Override
		public void lguIABonDlgClick() {
			DefaultBilling.LogI("OZstoreBillingView - lguIABonDlgClick");
			// The dialog click records error "1"/"-99" only when no earlier callback has written a
			// row; either way the activity closes.
			if (!isCB) setDB("onError", "1", "-99");
			introAct.finish();
		}

		@Override
		public void lguIABonError(int type, int errorcode) {
			DefaultBilling.LogI("OZstoreBillingView - onError - value : " + type + " code : " + errorcode);
			
			// Type 1 with code 15 is stored as "onRestore"; every other pair is stored as
			// "onError", e.g. type 2, code 5 gives "2" and "5". Only type 1 can finish the
			// activity below, so errors of other types leave it open.
			if (type == 1 && errorcode == 15) setDB("onRestore", String.valueOf(type), String.valueOf(errorcode));
			else setDB("onError", String.valueOf(type), String.valueOf(errorcode));
			
			if (type == 1) 
			{
				// These error codes keep the activity open; all others close it
				switch (errorcode) 
				{
				case 2:
				case 3:
				case 6:
				case 7:
				case 8:
				case 11:
				case 12:
				case 16:
				case 34:
					break;
				default: 
					introAct.finish();
					break;
				}
			}
		}

		@Override
		public void lguIABonWholeQuery(List<ProductItemInfo> listItems) {
			DefaultBilling.LogI("OZstoreBillingView - lguIABonWholeQuery");
			introAct.finish();
		}

		@Override
		public void lguIABonItemUseQuery(UseItemInfo useInfo) {
			DefaultBilling.LogI("OZstoreBillingView - lguIABonItemUseQuery");
			introAct.finish();
		}

		@Override
		public void lguIABonItemAuthInfo(ProductItemInfo authInfo) {
			DefaultBilling.LogI("OZstoreBillingView - lguIABonItemAuthInfo");
			introAct.finish();
		}

		@Override
		public void lguIABonBuyVerifyComplete(String a, String b) {
			// Closes the activity without recording anything.
			introAct.finish();	
		}

		@Override
		public void lguIABonItemPurchaseComplete(String valueA, String valueB) 
		{ 
			DefaultBilling.LogI("OZstoreBillingView - lguIABonItemPurchaseComplete");
			// valueA is stored as the UKEY and valueB as the TXID. Unlike most callbacks, this one
			// does not finish the activity.
			setDB("onResultPurchase", null, null, valueA, valueB);
		}

		@Override
		public boolean lguIABonItemQueryComplete() {
			return true;
		}
		
	};

	private void setDB(String result, String error_value, String error_code) {
		// Outcomes without purchase identifiers leave the UKEY and TXID columns null.
		setDB(result, error_value, error_code, null, null);
	}
	
	/**
	 * Writes one purchase row whose id is DefaultBilling.makeHash of the current epoch
	 * milliseconds. pid, quantity, uid and addtionalInfo are copied from the launching intent's
	 * extras, while trid and receiveData are stored as null. It needs onCreate to have set intent
	 * and introAct first.
	 */
	private void setDB(String result, String error_value, String error_code, String strukey, String strtxid) {
		isCB = true;
		// The static OZstoreBilling.isCBSuccess flag is set on every recorded outcome, whatever
		// its result.
		OZstoreBilling.isCBSuccess = true;
		
		Date nowDate = new Date();
		// Local device time at one-second precision, stored as text.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");		
		String dateLocal = dateFormat.format(nowDate);
		
		// A fresh database object is opened for this single write and closed straight after. The
		// lock in updatePurchase covers only this one instance.
		BillingDatabase bdb = new BillingDatabase(introAct.getApplicationContext());
		bdb.updatePurchase(DefaultBilling.makeHash(String.valueOf(System.currentTimeMillis())), 
				intent.getStringExtra("pid"), 
				intent.getStringExtra("quantity"), 
				intent.getStringExtra("uid"), 
				null, 
				result, 
				error_value, 
				error_code, 
				dateLocal, 
				null, 
				intent.getStringExtra("addtionalInfo"),
				strukey,
				strtxid);
		bdb.close();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be assigned before IAPLibSetting is built and before any callback fires, because
		// both use introAct.
		introAct = this;

		intent = getIntent();
		// A missing "state" extra yields -1, which reaches the default branch and finishes the
		// activity.
		mState = intent.getIntExtra("state", -1);
		mAppID = intent.getStringExtra("appid");

		DefaultBilling.LogI("OZstoreBillingView - serverType : " + serverType);
		IAPLibSetting mInfo = new IAPLibSetting(introAct, mAppID, mBpIP, mBpPort, serverType, mClientListener);
		// The library is initialized before lguIABpopPurchaseDlg below, which receives the same
		// setting object.
		LguIAPLibInit(mInfo);

		switch (mState) {
			case BUY_ITEM :
				mPID = intent.getStringExtra("pid");
				lguIABpopPurchaseDlg(introAct, mAppID, mPID, mBpUri, mBpData, mInfo);
				break;
			// Restore and use make no library call here; restore only keeps the pid.
			case RESTORE_ITEM :
				mPID = intent.getStringExtra("pid");
				break;
			case USE_ITEM :
				break;
			default :
				finish();
				break;
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
