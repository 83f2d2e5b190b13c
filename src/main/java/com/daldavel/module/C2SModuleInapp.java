/*
 * Connects an in-app billing library (InApp) to this module's result channels. The static entry
 * points Prepare, Purchase, Restore, Finish and RequestBalance take an argument map or a JSON
 * string, drive the InApp instance reached through inapp, and return at once with either a
 * default-constructed C2SModuleError or a specific error. Results arrive later through FnIapCB:
 * the library calls it, and it packs a C2SModuleArgument and posts it on the activity's UI thread
 * to completionHandler or delegate. initialize builds the helper and picks the billing target, and
 * Purchase and Restore read that helper, so initialize must run before them. Prepare, Purchase and
 * Restore overwrite the one static completionHandler, so whichever ran last receives the next
 * purchase or restore callback.
 */
package com.daldavel.module;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.helper.C2SModuleInappHelper;
import com.daldavel.module.inapp.InApp;
import com.daldavel.module.inapp.InAppCallback;
import com.daldavel.module.inapp.LicenseCallback;
import com.daldavel.module.inapp.SelectTargetCallback;
import com.daldavel.module.tracking.C2SRevenueInfo;
import com.daldavel.module.tracking.C2STrackingManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one InApp per module instance and forwards the activity lifecycle to it. The static API
 * methods reach that instance through inapp rather than this, so they act on whichever module
 * inapp refers to.
 */
public class C2SModuleInapp extends C2SModule
{
    /**
     * Created in initialize from its argument. It stays null until then, and Purchase and Restore
     * call isExistRestoreData on it.
     */
    C2SModuleInappHelper helper;
    /**
     * Built in the constructor with the FnIapCB callback. It is public, so the lifecycle
     * forwarders below still null-check it.
     */
    public InApp         libInApp = null;
    /**
     * Set true only when initialize resolves target 11, which also starts license authorization.
     * Any other resolved target resets it to false.
     */
    public boolean       asyncInitialize = false;
    /**
     * Set in initialize when the helper reports target 99. Prepare and RequestBalance do their
     * work only when it is true; otherwise they return NotSupported.
     */
    public boolean       googlePlay_Lebi = false;

    /**
     * Receives every result from InApp. Each method turns the library's positional values into a
     * C2SModuleArgument and posts the result to the UI thread through weakActivity, so handlers
     * and delegate always run there.
     */
    private class FnIapCB implements InAppCallback
    {
        /**
         * Called with the store's product details. Only obj carries data, and it must be an
         * InAppCallback.ItemList[]. The other parameters are not read.
         */
        public void GET_ITEM_LIST(String pid, int quantity, String currency, String price, Object obj)
        {
            // Casting any other type throws ClassCastException here, before anything is posted.
            InAppCallback.ItemList[] list = (InAppCallback.ItemList[]) obj;
            final int $size = list.length;

            // An empty array is reported as an InvalidArg error under InappDescription, with a
            // null argument and no tracking update.
            if( $size != 0 )
            {
                ArrayList<C2SModuleArgument> itemList = new ArrayList<C2SModuleArgument>();
                for( int $index = 0; $index < $size; $index++ )
                {
                    C2SModuleArgument arg = new C2SModuleArgument();
                    arg.put( "pid", list[$index].productID );
                    arg.put( "formattedString", list[$index].formattedString );
                    arg.put( "localizedDescription", list[$index].localizedDescription );
                    arg.put( "localizedTitle", list[$index].localizedTitle );
                    arg.put( "currencyCode", list[$index].currencyCode );
                    arg.put( "amountMicros", list[$index].amountMicros );
                    itemList.add(arg);
                }

                // Tracking gets a revenue price list only for billing targets 15 and 2, and only
                // when the tracking module exists. Other targets skip this but still reach
                // delegate.
                if((null != tracking) && (inapp.libInApp.getBillingTargetNumber() == 15 || inapp.libInApp.getBillingTargetNumber() == 2))
                {
                    ArrayList<C2SRevenueInfo> libItemList = new ArrayList<C2SRevenueInfo>();
                    for( int $index = 0; $index < $size; $index++ )
                    {
                        C2SRevenueInfo info = new C2SRevenueInfo();
                        info.pid             =  list[$index].productID;
                        info.title           =  list[$index].localizedTitle;
                        info.description     =  list[$index].localizedDescription;
                        info.currency        =  list[$index].currencyCode;
                        // Target 2 products with a null or empty currency code are recorded as
                        // "KRW". For target 15 an empty code is passed through unchanged.
                        if((null == info.currency || info.currency.equals("")) && inapp.libInApp.getBillingTargetNumber() == 2)
                            info.currency    =  "KRW";
                        info.amountMicros    =  list[$index].amountMicros;
                        info.formattedString =  list[$index].formattedString;

                        libItemList.add(info);
                    }

                    tracking.setItemList(libItemList);
                }
                
                // The list goes out as an Object[] of per-product maps, each keyed pid,
                // formattedString, localizedDescription, localizedTitle, currencyCode and
                // amountMicros. The array has the same length and order as the library's array.
                final C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("list", itemList.toArray(new Object[$size]));
                // Item lists always go to delegate under InappDescription and never to
                // completionHandler, so a pending purchase handler is left in place.
                weakActivity.get().runOnUiThread( new Runnable() {
                    public void run() {
                        delegate.C2SModuleResult( C2SModuleApi.InappDescription, delegateArg, null );
                    }
                    } );
            }
            else
            {
                weakActivity.get().runOnUiThread( new Runnable() {
                    public void run() {
                        delegate.C2SModuleResult( C2SModuleApi.InappDescription, null,
                                new C2SModuleError( "item list is empty", C2SModuleError.Code.InvalidArg ) );
                    }
                    } );
            }
        }

        /**
         * obj must be a String[] whose element 0 is the billing target as a decimal number. The
         * receipt fields sit at fixed indexes that depend on that target. adpid is reported as
         * both additionalInfo and transactionId.
         */
        public void BUY_SUCCESS(String pid, final int quantity, String cannotMsg, String adpid, Object obj)
        {
            final C2SModuleArgument delegateArg = new C2SModuleArgument();
            delegateArg.put( "pid", pid );
            delegateArg.put( "quantity", quantity );
            delegateArg.put( "additionalInfo", adpid );
            delegateArg.put( "transactionId", adpid );

            final C2SModuleArgument receiptArg = new C2SModuleArgument();
            // Integer.parseInt below throws NumberFormatException if element 0 is not a decimal
            // integer. Each case reads only its own indexes, so the array must be long enough for
            // the target it names.
            String[] msgParse = (String[]) obj ;

            // Only the fields of the reported target are copied into receiptArg. For example,
            // target 3 reads elements 6 and 7 into the two OLLEHMARKET keys. An unlisted target,
            // such as 14, leaves the receipt map empty.
            switch(Integer.parseInt(msgParse[0])) {
            case 2 :
                receiptArg.put( "TSTORE_TRANSACTION", msgParse[4] );
                break;
            case 3 :
                receiptArg.put( "OLLEHMARKET_TRANSACTIONID", msgParse[6] );
                receiptArg.put( "OLLEHMARKET_DATELOCAL", msgParse[7] );
                break;
            case 4 :
                receiptArg.put( "OZSTORE_DATELOCAL", msgParse[8] );
                break;
            case 5 :
                receiptArg.put( "THIRDPARTY_ADDITIONALINFO", msgParse[9] );
                break;
            case 6 :
                receiptArg.put( "QIIP_DATELOCAL", msgParse[10] );
                break;
            case 7 :
                receiptArg.put( "HAMI_DATELOCAL", msgParse[11] );
                break;
            case 8 :
                receiptArg.put( "LEBI_BILLINGNUM", msgParse[12] );
                break;
            case 9 :
                receiptArg.put("PLASMA_PAYMENTID", msgParse[13]);
                receiptArg.put("PLASMA_PURCHASEID", msgParse[14]);
                receiptArg.put("PLASMA_ITEMID", msgParse[15]);
                receiptArg.put("PLASMA_VERIFYURL", msgParse[16]);
                receiptArg.put("PLASMA_PARAM1", msgParse[17]);
                receiptArg.put("PLASMA_PARAM2", msgParse[18]);
                receiptArg.put("PLASMA_PARAM3", msgParse[19]);
                receiptArg.put("PLASMA_PURCHASEDATE", msgParse[20]);
                break;
            case 10:        
                receiptArg.put("AMAZON_PRODUCTID", msgParse[21]);
                receiptArg.put("AMAZON_USERID", msgParse[22]);
                receiptArg.put("AMAZON_RECEIPTID", msgParse[23]);
                receiptArg.put("AMAZON_REQUESTID", msgParse[24]);
                // This target also reads index 40, past the contiguous 21 to 24 block, so the
                // array must have at least 41 elements.
                receiptArg.put("AMAZON_MARKETPLACE", msgParse[40]);
                break;
            case 11 :
                receiptArg.put("KDDI_TRANSACTION", msgParse[25]);
                receiptArg.put("KDDI_SIGNATURE", msgParse[26]);
                break;
            case 12 :
                receiptArg.put("MM_ORDERID", msgParse[27]);
                receiptArg.put("MM_PURCHASEDATE", msgParse[28]);
                break;
            case 13 :
                receiptArg.put("MBIZ_EMONEY", msgParse[29]);
                receiptArg.put("MBIZ_PURCHASEDATE", msgParse[30]);
                break;
            // Elements 35 and 36 are the receipt JSON and signature strings. The block after the
            // switch parses the receipt to get a reference id.
            case 15 :
                receiptArg.put("GOOGLEPLAY_RECEIPT", msgParse[35]);
                receiptArg.put("GOOGLEPLAY_SIGNATURE", msgParse[36]);
                break;

            default:
                break;
            }
            // The receipt map is nested under "receipt", so callers read, for example,
            // receipt.GOOGLEPLAY_RECEIPT rather than a top-level key.
            delegateArg.put("receipt", receiptArg);

            // The reference id comes from orderId, or from purchaseToken when orderId is missing
            // or JSON null. For example, {"purchaseToken":"t1"} sets "t1". Malformed JSON or a
            // missing purchaseToken is caught and logged, and no id is set.
            if (Integer.parseInt(msgParse[0]) == 15)
            {
                try
                {
                    String receipt = (String) receiptArg.getObject("GOOGLEPLAY_RECEIPT");
                    String ref_id = "";
                    if( !TextUtils.isEmpty( receipt )  )
                    {
                        JSONObject jsonObject = new JSONObject( receipt );
                        if( jsonObject.isNull( "orderId" ) )
                        {
                            ref_id = jsonObject.getString( "purchaseToken" );
                        }
                        else
                        {
                            ref_id = jsonObject.getString( "orderId" );
                        }
                        if (tracking != null)
                            C2STrackingManager.SetRefId(ref_id);
                    }
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }
            }
            else if (Integer.parseInt(msgParse[0]) == 2)
            {
                // The target 2 receipt must be JSON with a "result" object holding "txid". If
                // either is missing, getJSONObject or getString throws, the exception is caught,
                // and no reference id is set.
                try
                {
                    String receipt = (String) receiptArg.getObject("TSTORE_TRANSACTION");
                    if( !TextUtils.isEmpty( receipt )  )
                    {
                        String txid =  "";
                        JSONObject jsonObject = new JSONObject( receipt );

                        jsonObject = jsonObject.getJSONObject("result");

                        if (jsonObject != null)
                            txid = jsonObject.getString("txid");

                        if (tracking != null)
                            C2STrackingManager.SetRefId(txid);
                    }
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }
            }

            // Remembers the purchased pid so that Finish can send the revenue event for it later.
            // Finish clears it after sending.
            if (tracking != null)
                tracking.setItemPid(pid);

            // A stored completionHandler takes priority over delegate. Because the handler is
            // static, the handler from the latest Prepare, Purchase or Restore receives this
            // purchase.
            weakActivity.get().runOnUiThread(new Runnable() {
                public void run() {
                    if( completionHandler != null ) {
                        completionHandler.onComplete( delegateArg, null );
                    } else {
                        delegate.C2SModuleResult( C2SModuleApi.InappPurchase, delegateArg, null );
                    }
                }
            });
        }

        /**
         * obj must be an InAppCallback.ErrorStateValue. The error keeps the pid, quantity and
         * adpid in the argument so callers can match it to their request.
         */
        public void BUY_FAILED(String pid, int quantity, String extra, String adpid, Object obj)
        {
            final C2SModuleArgument delegateArg = new C2SModuleArgument();
            delegateArg.put( "pid", pid );
            delegateArg.put( "quantity", quantity );
            delegateArg.put( "additionalInfo", adpid );
            delegateArg.put( "transactionId", adpid );

            // The cast happens before posting, so a wrong obj type throws on the library's thread
            // and nothing is reported.
            final InAppCallback.ErrorStateValue $errorStateValue = (InAppCallback.ErrorStateValue) obj;
            weakActivity.get().runOnUiThread(new Runnable() {
                public void run() {
                    // Combines the three library fields into one FailOperation message. For
                    // example, errorMsg "declined", errorCode 3 and errorValue "x" give "declined
                    // (3: x)".
                    C2SModuleError err = new C2SModuleError(
                            $errorStateValue.errorMsg+" ("+ $errorStateValue.errorCode
                            +": "+ $errorStateValue.errorValue +")",
                            C2SModuleError.Code.FailOperation);
                    if( completionHandler != null  )
                        completionHandler.onComplete(delegateArg, err);
                    else
                        delegate.C2SModuleResult( C2SModuleApi.InappPurchase, delegateArg, err );
                }
            } );
        }

        /**
         * Called per restored item. An empty or null pid means nothing was restored, and only in
         * that case is a null argument reported.
         */
        public void RESTORE_SUCCESS(String pid, int quantity, String extra, String adpid, Object obj)
        {
            // This path returns before touching obj, so the library may pass anything there when
            // it reports no items.
            if( TextUtils.isEmpty(pid) )
            {
                weakActivity.get().runOnUiThread(new Runnable() {
                    public void run() {
                        if( completionHandler != null  )
                            completionHandler.onComplete(null,null);
                        else
                            delegate.C2SModuleResult( C2SModuleApi.InappRestore, null, null );
                    }
                } );
                return;
            }

            // From here on the steps match BUY_SUCCESS: the same receipt layout, the same
            // reference-id extraction and the same tracking pid update. Only the delegate API
            // differs, InappRestore here.
            final C2SModuleArgument delegateArg = new C2SModuleArgument();
            delegateArg.put( "pid", pid );
            delegateArg.put( "quantity", quantity );
            delegateArg.put( "additionalInfo", adpid );
            delegateArg.put( "transactionId", adpid );

            final C2SModuleArgument receiptArg = new C2SModuleArgument();
            String[] msgParse = (String[]) obj ;

            // Uses the same index table as BUY_SUCCESS, so a change to the library's array layout
            // must be made in both switches.
            switch(Integer.parseInt(msgParse[0])) {
            case 2 :
                receiptArg.put( "TSTORE_TRANSACTION", msgParse[4] );
                break;
            case 3 :
                receiptArg.put( "OLLEHMARKET_TRANSACTIONID", msgParse[6] );
                receiptArg.put( "OLLEHMARKET_DATELOCAL", msgParse[7] );
                break;
            case 4 :
                receiptArg.put( "OZSTORE_DATELOCAL", msgParse[8] );
                break;
            case 5 :
                receiptArg.put( "THIRDPARTY_ADDITIONALINFO", msgParse[9] );
                break;
            case 6 :
                receiptArg.put( "QIIP_DATELOCAL", msgParse[10] );
                break;
            case 7 :
                receiptArg.put( "HAMI_DATELOCAL", msgParse[11] );
                break;
            case 8 :
                receiptArg.put( "LEBI_BILLINGNUM", msgParse[12] );
                break;
            case 9 :
                receiptArg.put("PLASMA_PAYMENTID", msgParse[13]);
                receiptArg.put("PLASMA_PURCHASEID", msgParse[14]);
                receiptArg.put("PLASMA_ITEMID", msgParse[15]);
                receiptArg.put("PLASMA_VERIFYURL", msgParse[16]);
                receiptArg.put("PLASMA_PARAM1", msgParse[17]);
                receiptArg.put("PLASMA_PARAM2", msgParse[18]);
                receiptArg.put("PLASMA_PARAM3", msgParse[19]);
                receiptArg.put("PLASMA_PURCHASEDATE", msgParse[20]);
                break;
            case 10:        //Amazon
                receiptArg.put("AMAZON_PRODUCTID", msgParse[21]);
                receiptArg.put("AMAZON_USERID", msgParse[22]);
                receiptArg.put("AMAZON_RECEIPTID", msgParse[23]);
                receiptArg.put("AMAZON_REQUESTID", msgParse[24]);
                receiptArg.put("AMAZON_MARKETPLACE", msgParse[40]);
                break;
            case 11 :
                receiptArg.put("KDDI_TRANSACTION", msgParse[25]);
                receiptArg.put("KDDI_SIGNATURE", msgParse[26]);
                break;
            case 12 :
                receiptArg.put("MM_ORDERID", msgParse[27]);
                receiptArg.put("MM_PURCHASEDATE", msgParse[28]);
                break;
            case 13 :
                receiptArg.put("MBIZ_EMONEY", msgParse[29]);
                receiptArg.put("MBIZ_PURCHASEDATE", msgParse[30]);
                break;
            case 15 :
                receiptArg.put("GOOGLEPLAY_RECEIPT", msgParse[35]);
                receiptArg.put("GOOGLEPLAY_SIGNATURE", msgParse[36]);
                break;

            default:
                break;
            }
            delegateArg.put("receipt", receiptArg);

            // Restored target 15 and target 2 receipts also set the tracking reference id, so
            // Finish can report revenue for a restored item as it does for a purchase.
            if (Integer.parseInt(msgParse[0]) == 15)
            {
                try
                {
                    String receipt = (String) receiptArg.getObject("GOOGLEPLAY_RECEIPT");
                    String ref_id = "";
                    if( !TextUtils.isEmpty( receipt )  )
                    {
                        JSONObject jsonObject = new JSONObject( receipt );
                        if( jsonObject.isNull( "orderId" ) )
                        {
                            ref_id = jsonObject.getString( "purchaseToken" );
                        }
                        else
                        {
                            ref_id = jsonObject.getString( "orderId" );
                        }
                        if (tracking != null)
                            C2STrackingManager.SetRefId(ref_id);
                    }
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }
            }
            else if (Integer.parseInt(msgParse[0]) == 2)
            {
                try
                {
                    String receipt = (String) receiptArg.getObject("TSTORE_TRANSACTION");
                    if( !TextUtils.isEmpty( receipt )  )
                    {
                        String txid =  "";
                        JSONObject jsonObject = new JSONObject( receipt );

                        jsonObject = jsonObject.getJSONObject("result");

                        if (jsonObject != null)
                            txid = jsonObject.getString("txid");

                        if (tracking != null)
                            C2STrackingManager.SetRefId(txid);
                    }
                }
                catch( JSONException e )
                {
                    e.printStackTrace();
                }
            }

            // Overwrites any pid left by an earlier purchase that Finish has not yet cleared.
            if (tracking != null)
                tracking.setItemPid(pid);

            // With several restored items this runs once per item, and a stored completionHandler
            // is called each time.
            weakActivity.get().runOnUiThread(new Runnable() {
                public void run() {
                    if( completionHandler != null  )
                        completionHandler.onComplete(delegateArg,null);
                    else
                        delegate.C2SModuleResult( C2SModuleApi.InappRestore, delegateArg, null );
                }
            } );
        }

        /**
         * Reports a purchase change outside a request. It always goes to delegate under
         * InappUpdated, obj is ignored, and there is no receipt or tracking update.
         */
        public void PURCHASE_UPDATED(String pid, int quantity, String extra, String adpid, Object obj)
        {
            final C2SModuleArgument delegateArg = new C2SModuleArgument();
            delegateArg.put( "pid", pid );
            delegateArg.put( "quantity", quantity );
            delegateArg.put( "additionalInfo", adpid );
            delegateArg.put( "transactionId", adpid );

            weakActivity.get().runOnUiThread(new Runnable() {
                public void run() {
                    delegate.C2SModuleResult( C2SModuleApi.InappUpdated, delegateArg, null );
                }
            } );
        }

        /**
         * Cancellation is reported under InappPurchase, like a failure, but with the
         * CancelOperation code so callers can tell the two apart.
         */
        public void BUY_CANCELED(String pid, int quantity, String extra, String adpid, Object obj)
        {
            final C2SModuleArgument delegateArg = new C2SModuleArgument();
            delegateArg.put( "pid", pid );
            delegateArg.put( "quantity", quantity );
            delegateArg.put( "additionalInfo", adpid );
            delegateArg.put( "transactionId", adpid );

            weakActivity.get().runOnUiThread(new Runnable() {
                public void run() {
                    // obj is added to the message through string concatenation, so any type,
                    // including null, is accepted here.
                    C2SModuleError err = new C2SModuleError( "BUY_CANCELED : "+obj, C2SModuleError.Code.CancelOperation );
                    if( completionHandler != null  )
                        completionHandler.onComplete(delegateArg,err);
                    else
                        delegate.C2SModuleResult( C2SModuleApi.InappPurchase, delegateArg, err );
                }
            } );
        }
    }

    /**
     * Builds InApp with whatever activity weakActivity holds when the module is constructed. The
     * library's callbacks also post through weakActivity, so it must still hold an activity when
     * they fire.
     */
    public C2SModuleInapp ()
    {
        libInApp = new InApp(weakActivity.get(), new FnIapCB());
    }    

	/**
	 * Passing a null handler makes the fuller overload report through delegate under InappPrepare.
	 */
	public static C2SModuleError Prepare( C2SModuleArgument arg )
    {
        return Prepare( arg, null );
    }


	/**
	 * Works only when initialize has set googlePlay_Lebi. It asks the library to choose a target,
	 * then reinitializes InApp for target 8. The return value only says whether the request was
	 * started; the outcome arrives through SelectTargetCallback.
	 */
	public static C2SModuleError Prepare( C2SModuleArgument arg, C2SModuleCompletionHandler block )
    {
        if( arg == null )
            arg = new C2SModuleArgument();

        // After this line block is never null, so every later result in this method goes to a
        // handler rather than straight to delegate.
        if( block == null )
            block = new C2SModuleCompletionHandler() {
                public void onComplete( C2SModuleArgument argument, C2SModuleError error ) {
                    delegate.C2SModuleResult( C2SModuleApi.InappPrepare, argument, error );
                }
            };

        // Stored in the shared static so that purchase callbacks fired by the reinitialized
        // library reach this handler until another call replaces it.
        completionHandler = block;

        final C2SModuleArgument targetingArg = arg;
        final C2SModuleCompletionHandler handlerForCompletion = block;

        C2SModuleError moduleError = null;

        // googlePlay_Lebi is set only when initialize's helper reported 99, so Prepare returns
        // NotSupported for every other target without calling the library.
        if (inapp.googlePlay_Lebi)
        {
            inapp.libInApp.iapSelectTarget(new SelectTargetCallback() 
            {
                @Override
                public void TARGETING_SUCCESS(int target) 
                {
                    // Only target 8 is accepted. The InApp set up by initialize for target 15 is
                    // uninitialized before the helper's target changes, so the next iapInitialize
                    // starts from a clean state.
                    if(target == 8)
                    {
                        // Runs before the pidList check, so an empty pidList still leaves the
                        // library uninitialized and the prepare error is reported.
                        inapp.libInApp.iapUninitialize();
                        inapp.helper.setInappTarget(target);
                        
                        boolean showLog = targetingArg.getBoolean("showLog");
                        boolean autoVerify = targetingArg.getBoolean("autoVerify");
                        String appId = C2SModuleAppInfo.getInstance().getAppId();
                        String inappId = appId;
                        
                        if( targetingArg.containsKey("inappId") )
                        {
                            inappId = targetingArg.getString("inappId");
                        }
                        // pidList must be an Object[] of Strings. A different type makes this cast
                        // throw inside the library callback.
                        Object[] items = (Object[]) targetingArg.getObject("pidList");
                        String[] itemList = null;
                        if( items != null )
                        {
                            itemList = new String[items.length];
                            int index = 0;
                            for( Object item : items )
                            {
                                // Copying stops at the first non-String, and the array keeps its
                                // full length. For example, ["a", 5, "b"] becomes ["a", null,
                                // null].
                                if( !(item instanceof String) )
                                {
                                    break;
                                }
                                itemList[index++] = (String) item;
                            }
                        }
            
                        // itemList is null only when pidList is absent. An empty array gives an
                        // empty itemList and goes on to initialize.
                        if (itemList == null)
                        {
                            weakActivity.get().runOnUiThread(new Runnable() {
                                public void run() {
                                    if( handlerForCompletion != null  )
                                        handlerForCompletion.onComplete(targetingArg, new C2SModuleError("pid list is empty", C2SModuleError.Code.InvalidArg));
                                    else
                                        delegate.C2SModuleResult( C2SModuleApi.InappPrepare, targetingArg,
                                            new C2SModuleError("pid list is empty", C2SModuleError.Code.InvalidArg) );
                                }
                            } );
                        }
                        else
                        {
                            inapp.libInApp.setLogged(showLog);
                            // No success result is posted here. This branch reports through the
                            // handler only on failure.
                            inapp.libInApp.iapInitialize(target, itemList, inappId, autoVerify);
                        }
                    }
                    else
                    {   
                        // Any target other than 8 is reported as NotSupported, and the InApp from
                        // initialize is left as it was.
                        weakActivity.get().runOnUiThread(new Runnable() {
                            public void run() {
                                if( handlerForCompletion != null  )
                                    handlerForCompletion.onComplete(targetingArg, new C2SModuleError("not supported store", C2SModuleError.Code.NotSupported));
                                else
                                    delegate.C2SModuleResult( C2SModuleApi.InappPrepare, targetingArg,
                                        new C2SModuleError("not supported store", C2SModuleError.Code.NotSupported) );
                            }
                        } );
                    }
                }

                // A failed selection is reported as NotSupported with the original argument, so
                // the caller can see the values it passed.
                @Override
                public void TARGETING_FAILED(int target)
                {
                  weakActivity.get().runOnUiThread(new Runnable() {
                        public void run() {
                            if( handlerForCompletion != null  )
                                handlerForCompletion.onComplete(targetingArg, new C2SModuleError("not supported store", C2SModuleError.Code.NotSupported));
                            else
                                delegate.C2SModuleResult( C2SModuleApi.InappPrepare, targetingArg,
                                    new C2SModuleError("not supported store", C2SModuleError.Code.NotSupported) );
                        }
                    } );
                }
            });
            // A default C2SModuleError is returned while the target selection is still pending, so
            // the caller must wait for the handler to learn the outcome.
            moduleError = new C2SModuleError();
        }
        else
        {
            moduleError = new C2SModuleError("not supported market", C2SModuleError.Code.NotSupported);
        }
        return moduleError;
    }
    
    /**
     * A null or empty string becomes a null argument, which the core overload replaces with an
     * empty map. JSON that Gson cannot parse returns InvalidJsonFormat with the parser's message,
     * and no handler is called.
     */
    public static C2SModuleError Prepare( String json )
    {
        C2SModuleArgument arg = null;
        if( json != null && !json.isEmpty() )
        {        
            try
            {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            }
            catch( Exception e )
            {
                return new C2SModuleError( e.getMessage(), C2SModuleError.Code.InvalidJsonFormat );
            }
        }    
        return Prepare( arg );
    }

    public static C2SModuleError Prepare( String json, C2SModuleCompletionHandler block )
    {
        C2SModuleArgument arg = null;
        if( json != null && !json.isEmpty() )
        {        
            try
            {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            }
            catch( Exception e )
            {
                return new C2SModuleError( e.getMessage(), C2SModuleError.Code.InvalidJsonFormat );
            }
        }
        return Prepare( arg, block );
    }
    

	/**
	 * A null handler makes the fuller overload create one that reports to delegate under
	 * InappPurchase.
	 */
	public static C2SModuleError Purchase( C2SModuleArgument arg )
    {
        return Purchase( arg, null );
    }

	/**
	 * Checks the preconditions in order: login, then pid, then leftover restore data. Only when
	 * all three pass are the handler stored and the purchase started. Any failure returns an error
	 * without calling a handler.
	 */
	public static C2SModuleError Purchase( C2SModuleArgument arg, C2SModuleCompletionHandler block )
    {
        C2SModuleError ret = null;

        // Login is detected only by social.vid being non-null. social.uid is passed to the library
        // below as the buyer.
        if( social.vid == null) {
            ret = new C2SModuleError("login first", C2SModuleError.Code.NeedLogin);
        }else{
            if( arg == null )
                arg = new C2SModuleArgument();

            if( block == null )
                block = new C2SModuleCompletionHandler() {
                    public void onComplete( C2SModuleArgument argument, C2SModuleError error ) {
                        delegate.C2SModuleResult( C2SModuleApi.InappPurchase, argument, error );
                    }
                };

            // Only a null pid is rejected. An empty string is passed on to the library.
            String pid = arg.getString("pid");

            // Leftover restore data blocks new purchases with OperationPending. The caller is
            // expected to run Restore first, which restarts the store without a new restore
            // request.
            if( pid == null )
                ret = new C2SModuleError( "Purchase pid is empty", C2SModuleError.Code.InvalidArg );
            else if( inapp.helper.isExistRestoreData() )
                ret = new C2SModuleError("need restore", C2SModuleError.Code.OperationPending);
            else {
                // The handler is stored only on the path that actually starts a purchase, so a
                // rejected call leaves the previous handler in place.
                completionHandler = block;

                // Restarts the store session before each buy.
                inapp.StoreStart();

                // The transaction id comes from "additionalInfo", then "transactionId", then the
                // current time in milliseconds as a string. For example, a missing additionalInfo
                // and a transactionId "T9" give "T9". The callbacks return it as adpid.
                String transactionId = arg.getString("additionalInfo");
                if( TextUtils.isEmpty(transactionId) )
                    transactionId = arg.getString("transactionId");
                if( TextUtils.isEmpty(transactionId) )
                    transactionId = String.valueOf( System.currentTimeMillis() );

                // Quantity defaults to 1. A present "quantity" key is read with getInteger, so the
                // value must convert to an integer.
                int count = 1;

                if( arg.containsKey("quantity") )
                {
                    count = arg.getInteger("quantity");
                }
                // The result comes back later through FnIapCB as BUY_SUCCESS, BUY_FAILED or
                // BUY_CANCELED.
                inapp.libInApp.iapBuyItem(pid, count, social.uid, transactionId);

                ret = new C2SModuleError();
            }
        }
        return ret;
    }

    /**
     * Passes null as the handler, so the result goes to delegate exactly as with Purchase(arg).
     */
    public static C2SModuleError Purchase( String json )
    {
        C2SModuleArgument arg = null;
        if( json != null && !json.isEmpty() )
        {
            try
            {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            }
            catch( Exception e )
            {
                return new C2SModuleError( e.getMessage(), C2SModuleError.Code.InvalidJsonFormat );
            }
        }
        return Purchase( arg, null );
    }

    public static C2SModuleError Purchase( String json, C2SModuleCompletionHandler block )
    {
        C2SModuleArgument arg = null;
        if( json != null && !json.isEmpty() )
        {
            try
            {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            }
            catch( Exception e )
            {
                return new C2SModuleError( e.getMessage(), C2SModuleError.Code.InvalidJsonFormat );
            }
        }
        return Purchase( arg, block );
    }

	/**
	 * A null handler makes the fuller overload install one that reports to delegate under
	 * InappRestore.
	 */
	public static C2SModuleError Restore( C2SModuleArgument arg )
    {
        return Restore( arg, null );
    }

    /**
     * Same JSON handling as the other string overloads: null or empty input means an empty
     * argument, and a parse failure returns InvalidJsonFormat.
     */
    public static C2SModuleError Restore( String json )
    {
        C2SModuleArgument arg = null;
        if( json != null && !json.isEmpty() )
        {        
            try
            {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            }
            catch( Exception e )
            {
                return new C2SModuleError( e.getMessage(), C2SModuleError.Code.InvalidJsonFormat );
            }
        }    
        return Restore( arg );
    }
        
	/**
	 * Unlike Purchase, this has no login check. It starts the store in both branches. A new
	 * restore is requested with social.uid, as Purchase buys with it, only when no restore data is
	 * left over; when data remains, only the store restart runs.
	 */
	public static C2SModuleError Restore( C2SModuleArgument arg, C2SModuleCompletionHandler block )
    {
        C2SModuleError ret = null;

        if( arg == null )
            arg = new C2SModuleArgument();

	    // The passed block is stored first and replaced just below when it is null, so the shared
	    // handler is never left null after a restore starts.
	    completionHandler = block;

        if( block == null )
        {
            completionHandler = new C2SModuleCompletionHandler() {
                public void onComplete( C2SModuleArgument argument, C2SModuleError error ) {
                    delegate.C2SModuleResult( C2SModuleApi.InappRestore, argument, error );
                }
            };
        }

        // arg is never read beyond the null default above, so every option a caller puts in the
        // argument is ignored here.
        if( inapp.helper.isExistRestoreData() )
        {
            inapp.StoreStart();
        }
        else
        {
            inapp.StoreStart();
            inapp.libInApp.iapRestoreItem( social.uid );
        }

        ret = new C2SModuleError();

        return ret;
    }            

    /**
     * Parses the JSON and passes the handler on unchanged. A parse failure returns before the
     * shared handler is touched.
     */
    public static C2SModuleError Restore( String json, C2SModuleCompletionHandler block )
    {        
        C2SModuleArgument arg = null;
        if( json != null && !json.isEmpty() )
        {        
            try
            {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            }
            catch( Exception e )
            {
                return new C2SModuleError( e.getMessage(), C2SModuleError.Code.InvalidJsonFormat );
            }
        }    
        return Restore( arg, block );
    }

    /**
     * A null handler makes the fuller overload report to delegate under InappFinish.
     */
    public static C2SModuleError Finish( C2SModuleArgument arg )
    {
        return Finish( arg, null );
    }

	/**
	 * Completes the current buy in the library, sends a revenue event when the purchase succeeded,
	 * and then always calls the handler with a null argument and no error. The handler is not
	 * stored in the shared completionHandler.
	 */
	public static C2SModuleError Finish( C2SModuleArgument arg, C2SModuleCompletionHandler block )
    {
        C2SModuleError ret = null;

        if( arg == null )
            arg = new C2SModuleArgument();

        if( block == null )
            block = new C2SModuleCompletionHandler() {
                public void onComplete( C2SModuleArgument argument, C2SModuleError error ) {
                    delegate.C2SModuleResult( C2SModuleApi.InappFinish, argument, error );
                }
            };

        // The library is told the purchase is finished before tracking runs, whatever
        // isPurchaseSuccess says.
        inapp.libInApp.iapBuyFinish();

        // A missing key gives whatever getBoolean returns for an absent entry, and only true lets
        // the revenue event be sent.
        boolean purchaseResult = arg.getBoolean("isPurchaseSuccess");

        // 결제완료후 google play와 tstore의 경우 사용자결제정보 로그
        if((null != tracking && null != tracking.libTracking) && (null != tracking.getItemPid()) && 
                (inapp.libInApp.getBillingTargetNumber() == 15 || 
                        inapp.libInApp.getBillingTargetNumber() == 2) && 
                        purchaseResult==true)
        {
            // Sends revenue for the pid saved by BUY_SUCCESS or RESTORE_SUCCESS. It then clears
            // the pid and the reference id so a later Finish cannot report the same purchase
            // twice.
            tracking.libTracking.SendRevenueEventFromPid(tracking.getItemPid());
            tracking.setItemPid(null);
            C2STrackingManager.SetRefId(null);
        }

        // The handler runs on the UI thread with null values in every case, including when no
        // revenue event was sent.
        final C2SModuleCompletionHandler handlerForCompletion = block;
        weakActivity.get().runOnUiThread( new Runnable() {
            public void run() {
                handlerForCompletion.onComplete(null, null);
            }
        } );

        ret = new C2SModuleError();

	    return ret;
    }

    public static C2SModuleError Finish( String json )
    {   
        C2SModuleArgument arg = null;
        if( json != null && !json.isEmpty() )
        {        
            try
            {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            }
            catch( Exception e )
            {
                return new C2SModuleError( e.getMessage(), C2SModuleError.Code.InvalidJsonFormat );
            }
        }
        return Finish( arg );
    }
        
    public static C2SModuleError Finish( String json, C2SModuleCompletionHandler block )
    {
        C2SModuleArgument arg = null;
        if( json != null && !json.isEmpty() )
        {
            try
            {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            }
            catch( Exception e )
            {
                return new C2SModuleError( e.getMessage(), C2SModuleError.Code.InvalidJsonFormat );
            }
        }
        return Finish( arg, block );
    }

    /**
     * A null handler makes the fuller overload report to delegate under InappRequestBalance.
     */
    public static C2SModuleError RequestBalance( C2SModuleArgument arg )
    {
        return RequestBalance( arg, null );
    }

	/**
	 * Works only when googlePlay_Lebi is set. The balance query runs on a new thread because
	 * iapRequestBalance returns its value directly.
	 */
	public static C2SModuleError RequestBalance( C2SModuleArgument arg, C2SModuleCompletionHandler block )
    {
        if( arg == null )
            arg = new C2SModuleArgument();

        if( block == null )
            block = new C2SModuleCompletionHandler() {
                public void onComplete( C2SModuleArgument argument, C2SModuleError error ) {
                    delegate.C2SModuleResult( C2SModuleApi.InappRequestBalance, argument, error );
                }
            };
        
        C2SModuleError ret = null;
        
        // Like Prepare, this is limited to the setup where initialize saw target 99. Other targets
        // get NotSupported at once.
        if (inapp.googlePlay_Lebi)
        {  
            // uid is read from the caller's argument, not from social.uid, so the caller chooses
            // whose balance is queried.
            final String uid = arg.getString("uid");

            final C2SModuleArgument userArg = arg;
        	final C2SModuleCompletionHandler handlerForCompletion = block;
            // The handler runs on this background thread, not the UI thread, unlike every other
            // result in this class.
            new Thread( new Runnable() {
                public void run() {
                    try {
                        // The result is written into the caller's own argument under "value", and
                        // that same argument object is passed to the handler.
                        int balance = inapp.libInApp.iapRequestBalance(uid);
                        userArg.putData( "value", balance );
                        handlerForCompletion.onComplete(userArg, null);
                        
                    } catch( Exception e ) {
                        // If the query throws, the stack trace is printed and the handler is never
                        // called, so callers get no result for that request.
                        e.printStackTrace();
                    }
                }
            } ).start();
            
            ret = new C2SModuleError();
        }
        else
        {
            ret = new C2SModuleError("not supported market", C2SModuleError.Code.NotSupported);
        }
	    return ret;
    }
    
	/**
	 * Passes null as the handler, which the fuller overload replaces with a delegate report.
	 */
	public static C2SModuleError RequestBalance( String json )
    {
        C2SModuleArgument arg = null;
        if( json != null && !json.isEmpty() )
        {
            try {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            }
            catch( Exception e )
            {
                return new C2SModuleError( e.getMessage(), C2SModuleError.Code.InvalidJsonFormat );
            }
        }
        return RequestBalance( arg, null);
    }
    
    public static C2SModuleError RequestBalance( String json, C2SModuleCompletionHandler block )
    {
        C2SModuleArgument arg = null;
        if( json != null && !json.isEmpty() )
        {
            try
            {
                arg = gson.fromJson(json, C2SModuleArgument.class);
            }
            catch( Exception e )
            {
                return new C2SModuleError( e.getMessage(), C2SModuleError.Code.InvalidJsonFormat );
            }
        }
        return RequestBalance( arg, block );
    }
    
    /**
     * Called on the module instance before the static API is used. It configures logging, the test
     * server and the billing target, then initializes InApp with the pid list. Target 11 also
     * starts license authorization, whose result completes SocialInitialize.
     */
    public C2SModuleError initialize (C2SModuleArgument arg)
    {
        String appId = C2SModuleAppInfo.getInstance().getAppId();

        // "inappId" overrides the app id from C2SModuleAppInfo when present. Otherwise the app id
        // is used for both.
        String inappId = appId;
        if( arg.containsKey("inappId") )
        {
            inappId = arg.getString("inappId");
        }
        
        boolean showLog = arg.getBoolean("showLog");
        boolean useStaging = arg.getBoolean("useStaging");
        boolean autoVerify = arg.getBoolean("autoVerify");

        // pidList is copied the same way as in Prepare: copying stops at the first non-String and
        // later slots stay null.
        Object[] items = (Object[]) arg.getObject("pidList");
        String[] itemList = null;
        if( items != null )
        {
            itemList = new String[items.length];
            int index = 0;
            for( Object item : items )
            {
                if( !(item instanceof String) )
                {
                    break;
                }
                itemList[index++] = (String) item;
            }
        }

        // Fails only when pidList is absent. The helper is not created on this path, so Purchase
        // and Restore cannot be used afterward.
        if (itemList == null)
        {
            return new C2SModuleError("pid list is empty", C2SModuleError.Code.InvalidArg);
        }

        libInApp.setLogged(showLog);

        // The test-server switch is applied before iapInitialize so that initialization already
        // uses it.
        if( useStaging )
        {
            libInApp.iapUseTestServer();
        }

        // The helper gets the same argument map. getTarget writes into errorInTarget when it
        // cannot resolve a target and returns -1 in that case.
        helper = new C2SModuleInappHelper( arg );
        C2SModuleError errorInTarget = new C2SModuleError();
        int target = helper.getTarget( errorInTarget );
        
        android.util.Log.e("Social init ", "target : "+target);

        // On -1 the error filled by getTarget is returned and InApp is not initialized.
        if( -1 != target)
        {
            // 99 is turned into 15 for the library, and googlePlay_Lebi records it. Prepare can
            // later move the library to target 8.
            if(99 == target)
            {
                this.googlePlay_Lebi = true;
                target = 15;
                inapp.helper.setInappTarget(15);
            }
    
            // Target 11 is initialized like the others, but SocialInitialize completes only when
            // the license callback fires. asyncInitialize tells callers to wait for it.
            if (11 == target)
            {
                this.asyncInitialize = true;
                // The license request starts before iapInitialize below. Its callbacks can arrive
                // after initialize has returned.
                libInApp.iapAuthorizeLicense(
                        new LicenseCallback() 
                        {
                          @Override
                          public void AUTHORIZE_LICENSE_FAILED (Object obj)
                          {
                              // A failed license check resets the social init status and pops the
                              // pending SocialInitialize handler with FailInitialization.
                              social.initStatus = C2SModuleSocial.C2SModuleSocialInitStatus.None;
                              completionHandlerList.Pop( C2SModuleApi.SocialInitialize, null, new C2SModuleError("AUTHORIZE_LICENSE_FAILED", C2SModuleError.Code.FailInitialization) );
                          }
            
                          @Override
                          public void AUTHORIZE_LICENSE_SUCCESS (Object obj)
                          {
                              // On success it reports isAuthorized from social and the device id
                              // from ActiveUser, completing the SocialInitialize request that was
                              // waiting.
                              social.initStatus = C2SModuleSocial.C2SModuleSocialInitStatus.Initted;
                              C2SModuleArgument arg = new C2SModuleArgument();
                              arg.put( "isAuthorized", social.isAuthorized );
                              arg.put( "did", ActiveUser.getDID() );
                              completionHandlerList.Pop( C2SModuleApi.SocialInitialize, arg, null );
                          }
                        }
                );
            }
            else
            {
                // Reset so that a second initialize with another target does not keep the
                // asynchronous flag from an earlier target 11 run.
                this.asyncInitialize = false;
            }
            // Runs for every resolved target, including 11. A fresh default C2SModuleError is
            // returned, replacing whatever getTarget may have written.
            libInApp.iapInitialize(target, itemList, inappId, autoVerify);
            errorInTarget = new C2SModuleError();
        }

        return errorInTarget;
    }
    
    /**
     * Each lifecycle hook forwards the matching activity event to InApp, and does nothing when
     * libInApp is null.
     */
    public void onStartInternal() {
        if( libInApp != null)
            libInApp.onActivityStarted();
    }

    public void onNewIntentInternal( Intent intent ) {
        if( libInApp != null)
            libInApp.onNewIntent(intent);
    }
    
    public void onRestartInternal() {
            if( libInApp != null) {
                    libInApp.onActivityRestarted();
            }
    }

    public void onResumeInternal() {
    	if( libInApp != null)
    		libInApp.onActivityResumed();
    }

    public void onWindowFocusChangedInternal(boolean hasFocus) {
        if( libInApp != null)
            libInApp.onWindowFocusChanged(hasFocus);
    }

    public void onPauseInternal() {
        if( libInApp != null)
            libInApp.onActivityPaused();
    }

    public void onStopInternal() {
        if( libInApp != null)
            libInApp.onActivityStopped();
    }

    public void onDestroyInternal() {
        if( libInApp != null)
            libInApp.onActivityDestroyed();
    }
        
    public void onActivityResultInternal(int requestCode, int resultCode, Intent data){
        if( libInApp != null)
            libInApp.onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
    {
    }

    /**
     * Ends any current store session before starting a new one, so each Purchase and each Restore
     * begins with a newly started session.
     */
    public void StoreStart()
    {    
        libInApp.iapStoreEnd();
        libInApp.iapStoreStart();
    }

    /**
     * Shared by all requests and callbacks. Prepare, Purchase and Restore replace it, and FnIapCB
     * reads it on the UI thread. When it is null, results go to delegate.
     */
    public static C2SModuleCompletionHandler completionHandler = null;
}
