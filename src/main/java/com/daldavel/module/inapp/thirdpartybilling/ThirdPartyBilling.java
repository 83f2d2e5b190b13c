/*
 * Implements the billing module on top of DefaultBilling by showing a web purchase page in a
 * dialog and then polling a result endpoint until the purchase settles. A purchase request first
 * saves pid, quantity, uid, order key (additionalInfo) and a progress counter through
 * propertyUtil. It then posts the order data into a WebView dialog and starts a background poller.
 * The poller reports its progress to a UI-thread Handler, which drives a horizontal progress
 * dialog. When the poll ends, the saved order is cleared and the outcome is passed to
 * resultPostInApp, unless the reply is unrecognised. Because the order is kept in properties,
 * iapStoreStart can resume an unfinished order from the saved counter; restores are a separate
 * one-shot POST whose JSON array is reported item by item.
 */
package com.daldavel.module.inapp.thirdpartybilling;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.daldavel.module.inapp.DefaultBilling;
import com.daldavel.module.inapp.InAppCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Dialogs, the poller thread and the flags are static, so every instance shares one purchase flow
 * and one poller at a time.
 */
public class ThirdPartyBilling extends DefaultBilling {
    public static final String Ver = "2.10.0";

    /**
     * Created in iapBuyItem but shown only by WebViewCallBack once the purchase page has finished
     * loading.
     */
    private static Dialog billingDialog = null;
    private static ProgressDialog progressDialog = null;
    private static Thread progressThread = null;

    /**
     * Starts true, so the first purchase request goes through iapStoreStart; isBilling() then
     * resets it from the stored order key, and a new purchase starts only when the flag is false.
     */
    private static boolean isBilling = true;
    /**
     * Loop condition for the poller; set true when a poller starts and false when the progress
     * dialog is cancelled, which ends the loop at its next check.
     */
    private static boolean isProgressThreadAlive = true;
    /**
     * Poll interval in one-second ticks once the count reaches 120 or more.
     */
    private static int resultCheckDelay = 10;
    /**
     * Scales both the tick limit (18 * 10 = 180 ticks) and the progress value (ticks * 10 / 18, so
     * 180 ticks reach 100).
     */
    private static int resultCheckLimitDelayNum = 18;

    /**
     * Default English texts; setLanguage replaces them during iapInitialize.
     */
    private String Toast_BillingViewClose = "Checking buy item...";
    private String Toast_ProgressDialogCanceled = "Item buy canceled.";
    private String Toast_ProgressBuySuccess = "Item buy Success.";
    private String Toast_ProgressStoreStart = "Found previous progress.";
    private String Toast_ProgressClose = "Check progress timeout.";
    private String Toast_RestoreItemSuccess = "Item Restored.";
    private String Progress_Message = "Waiting for check buy item...";
    private String Progress_WebViewLoading = "Loading...";

    /**
     * Built on the UI thread, so messages sent from the poller thread update the progress dialog
     * there; it stays null until that runnable has run.
     */
    Handler progressHandler = null;

    /**
     * Defers Handler creation to runOnUiThread so the handler binds to the main looper whatever
     * thread builds this object.
     */
    public ThirdPartyBilling(final Activity act) {
        super(act);
        VERSION = Ver;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Each message carries the poller's scaled tick count; reaching the dialog maximum
                // of 100 also cancels an open purchase page and shows the timeout toast.
                progressHandler = new Handler(){
                    public void handleMessage(Message msg){
                        int progressTime = msg.getData().getInt("progressTime");
                        LogI("progressTime : " + progressTime);
                        if(progressDialog!= null )
                        {
                        	progressDialog.setProgress(progressTime);
                            // The maximum is 100, set in onCreateProgressDialog, and the poller
                            // sends 100 at tick 180 (180 * 10 / 18).
                            if(progressTime >= progressDialog.getMax())
                            {
                            	if(billingDialog != null && billingDialog.isShowing())
                            		billingDialog.cancel();
                            	Toast.makeText(activity, Toast_ProgressClose, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                };
            }
        });
    }

    @Override protected void iapBuyFinish() { }

    /**
     * Either resumes a saved order or starts a new one; nothing happens when checkNetworkState()
     * is false.
     */
    @Override protected void iapBuyItem(final String pid, final int quantity, final String uid, final String additionalInfo) {
        LogI("BuyItem");

        if (checkNetworkState()) {
            // Passes iapStoreStart as the runnable to showPreviousProgressInfoDialog, so a saved
            // order is polled again and the new request's arguments are not used.
            if(isBilling) {

                LogI("Found previous progress.");

                showPreviousProgressInfoDialog(activity,new Runnable() {
                    public void run() {
                        iapStoreStart();
                    }
                });
            }  else {
                // Saves the order before the page opens, so an interrupted purchase can be found
                // again by isBilling() and resumed by iapStoreStart; progressTime 0 makes the
                // poller count from the start.
                propertyUtil.setProperty("pid", pid);
                propertyUtil.setProperty("quantity", String.valueOf(quantity));
                propertyUtil.setProperty("uid", uid);
                propertyUtil.setProperty("additionalInfo", additionalInfo);
                propertyUtil.setProperty("progressTime", "0");

                propertyUtil.storeProperty(null);

                // Dialog and WebView creation has to happen on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        String postDataString = strPostDataBuilder(pid, quantity, uid, additionalInfo, appid);
                        View view = createBillingView(postDataString);
                        billingDialog = onCreateBillingDialog(view);

                        progressThread();
                        // progressThread() showed the progress dialog; it is hidden while the
                        // purchase page is up and shown again by the billing dialog's cancel
                        // listener.
                        progressDialog.hide();
                    }
                });
            }
        }

    }

    /**
     * Stores the app id, auto-verify flag and callback reference used by later requests, picks the
     * language for the UI texts and always returns 1; pidArray is not read.
     */
    @Override protected int iapInitialize(String[] pidArray, String appID, boolean autoVerify, int callBackRef) {
        appid = appID;
        this.autoVerify = autoVerify;
        CallBackRef = callBackRef;

        setLanguage();

        return 1;
    }

    /**
     * Fetches restorable items for uid on a background thread; useRestoring blocks a second
     * restore until the first one's response has been handled.
     */
    @Override protected void iapRestoreItem(final String uid) {
        LogI("RestoreItem");

        if (checkNetworkState()) {
            // A restore already running only gets a toast on the UI thread.
            if(useRestoring) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity, "Now being restored...", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            else {
                useRestoring = true;
                new Thread(new Runnable() {
                    public void run() {
                        // With pid, additionalInfo and appID null and quantity -1, the body is
                        // just "&udid=...&uid=..." (see strPostDataBuilder).
                        String postDataString = strPostDataBuilder(null, -1, uid, null, null);
                        String responseStr = sendToPostStr(postDataString, isUseTestServer ? Utility.getString(5) : Utility.getString(4));

                        LogI("iapRestoreItem, responseStr : " + responseStr);

                        try {
                            // Expects an array of objects with itemcode, quantity and orderkey;
                            // each one is reported with code 5 and the orderkey as the success
                            // payload. A "500" error reply is not a JSON array, so it goes to the
                            // catch block.
                            JSONArray JSONresponse = new JSONArray(responseStr);

                            for (int i = 0; i < JSONresponse.length(); i++) {
                                resultPostInApp(5, JSONresponse.getJSONObject(i).getString("itemcode"),
                                        JSONresponse.getJSONObject(i).getInt("quantity"), uid, JSONresponse.getJSONObject(i).getString("orderkey"),
                                        makeSuccessStateValue(JSONresponse.getJSONObject(i).getString("orderkey")));
                            }

                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(activity, Toast_RestoreItemSuccess, Toast.LENGTH_SHORT).show();
                                }
                            });

                            // The flag is cleared on both the success path and the JSON failure
                            // path, so a new restore can start afterwards.
                            useRestoring = false;

                        } catch (JSONException e) {
                            e.printStackTrace();
                            LogI("RestoreItem Failed" + responseStr);

                            useRestoring = false;
                        }
                    }
                }).start();
            }

        }



    }

    @Override protected void iapStoreEnd() {
        LogI("StoreEnd");
    }

    /**
     * Polls a saved order again only when the network check passes and isBilling() finds a
     * non-empty stored order key; the dialog runs progressThread(), which resumes from the stored
     * progressTime.
     */
    @Override protected void iapStoreStart() {

        if (checkNetworkState() && isBilling()) {

            showPreviousProgressInfoDialog(activity,new Runnable() {
                public void run() {
                    progressThread();
                }
            });
                
        }
    }

    /**
     * Clears the callback reference and app id set by iapInitialize.
     */
    @Override protected void iapUninitialize() {
        CallBackRef = 0;
        appid = "";
    }

    @Override protected void pause() { }

    @Override protected void resume() { }

    /**
     * Builds the purchase page view: a full-size WebView that POSTs the order form to the test or
     * live URL chosen by isUseTestServer.
     */
    private View createBillingView(String PostData) {
        WebView webView = new WebView(activity);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setInitialScale(0);

        webView.setPadding(0, 0, 0, 0);
        webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT));

        try {
            // The form is sent as UTF-8 bytes; if that encoding is rejected, the view is returned
            // without a client or a loaded page.
            byte[] postData = PostData.getBytes("UTF-8");

            webView.setWebViewClient(new WebViewCallBack());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.postUrl(isUseTestServer ? Utility.getString(1) : Utility.getString(0), postData);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return webView;
    }

    /**
     * Shows a loading dialog while the page loads and then swaps it for the billing dialog.
     */
    class WebViewCallBack extends WebViewClient {
        ProgressDialog webProgressDialog = null;

        /**
         * Only the first resource load creates the loading dialog; it cannot be cancelled, so it
         * stays until onPageFinished.
         */
        public void onLoadResource (WebView view, String url) {
            if(webProgressDialog == null) {
                webProgressDialog = new ProgressDialog(activity);
                webProgressDialog.setMessage(Progress_WebViewLoading);
                webProgressDialog.setCancelable(false);
                webProgressDialog.show();
            }

            super.onLoadResource(view, url);
        }

        /**
         * The billing dialog is shown only while the loading dialog is still up; later page loads
         * find it dismissed and do not show the dialog again.
         */
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LogI("url : " + url);

            if(webProgressDialog != null && webProgressDialog.isShowing()) {
                webProgressDialog.dismiss();
                billingDialog.show();
            }

        }
    };

    /**
     * Recomputes the static flag from the stored order key: null or "" means no order is pending
     * (false), anything else means one is (true), and the result is also returned.
     */
    private boolean isBilling() {
        boolean rst = false;

        String additionalInfo = propertyUtil.getProperty("additionalInfo");

        if(additionalInfo == null) {
            LogI("isBilling : false");
            isBilling = false;
        }
        else {
            if(additionalInfo.equals("")) {
                LogI("isBilling : false");
                isBilling = false;
            }
            else {
                LogI("isBilling : true");

                isBilling = true;
                rst = true;
            }
        }

        return rst;
    }

    /**
     * Builds a title-less dialog around the WebView; it is not shown here.
     */
    private Dialog onCreateBillingDialog(View view) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Closing the page, by the user or by the timeout handler's cancel(), shows the progress
        // dialog again so polling stays visible.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Toast.makeText(activity, Toast_BillingViewClose, Toast.LENGTH_SHORT).show();
                progressDialog.show();
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);

        if(view != null)    dialog.setContentView(view, params);

        return dialog;
    }

    /**
     * Reads the saved order from properties, shows a fresh progress dialog and starts the poller
     * thread that decides the purchase outcome.
     */
    private void progressThread() {
        isProgressThreadAlive = true;
        
        int quantity = 0;
        final String pid = propertyUtil.getProperty("pid");
        String strQuantity = propertyUtil.getProperty("quantity");
        // An empty or missing quantity stays 0; the value only goes into the final resultPostInApp
        // call.
        if(strQuantity!= null && !strQuantity.equals("")) quantity   = Integer.valueOf(strQuantity);
        final String uid = propertyUtil.getProperty("uid");
        final String additionalInfo = propertyUtil.getProperty("additionalInfo");

        LogI("progressThread pid : " + pid);
        LogI("progressThread quantity : " + strQuantity);
        LogI("progressThread uid : " + uid);
        LogI("progressThread additionalInfo : " + additionalInfo);
        
        progressDialog = onCreateProgressDialog(pid, quantity, uid, additionalInfo);
        progressDialog.show();

        // A poller that is still alive is interrupted before the new one is assigned, since only
        // one thread reference is kept.
        if (progressThread != null && progressThread.isAlive()) {
            progressThread.interrupt();
        }

        final int quantityFinal = quantity;
        
        progressThread = new Thread(new Runnable() { 
        	int loopCnt;
        	
            public void run() {
            	Bundle bundle;
            	
            	// Resumes counting from the saved tick, so a restart after 90 ticks has 90 ticks
            	// left before the 180 limit.
            	String progressTime = propertyUtil.getProperty("progressTime");
            	
            	if(progressTime== null || progressTime.equals("")) {
            		loopCnt   = 0;
            	}
            	else
            	{
            		loopCnt  = Integer.valueOf(progressTime);
            	}
            	
            	bundle = new Bundle();
            	// A TreeMap sorts the form keys alphabetically: appid, itemcode, orderkey, udid,
            	// uid. The quantity is not sent.
            	Map<String, String> postData = listPostDataBuilder(pid, -1, uid, additionalInfo, appid);
                String responseStr = "WAIT";

                // The loop ends when a reply no longer starts with "WAIT", when the tick limit is
                // reached or when the dialog is cancelled; the seeded "WAIT" makes the first pass
                // run.
                while (responseStr.startsWith("WAIT") && loopCnt < (resultCheckLimitDelayNum * 10) && isProgressThreadAlive) {//(resultCheckLimitDelayNum * 10) 반복회수 만큼 계속 반복한다.
                	loopCnt++;
                	LogI("loopCnt : " + loopCnt);
                	// Each tick is saved right away, so a resumed poll counts the time already
                	// spent.
                	propertyUtil.setProperty("progressTime", String.valueOf(loopCnt));
                    propertyUtil.storeProperty(null);
                	
                	// Polls every 5 ticks below 120 and every 10 ticks after that: ticks 5, 10,
                	// ..., 115, then 120, 130, ..., 180.
                	if(loopCnt < 120 && loopCnt % 5 == 0) {
                		responseStr = sendToPostList(postData, isUseTestServer ? Utility.getString(3) : Utility.getString(2));
                        LogI("progressThread responeTmp : " + responseStr);
                	} else if(loopCnt % resultCheckDelay == 0) {    //resultCheckDelay초 마다 계속 체크한다.                
                		responseStr = sendToPostList(postData, isUseTestServer ? Utility.getString(3) : Utility.getString(2));
                        LogI("progressThread responeTmp : " + responseStr);
                	}
                	
                    try{ 
                    	Thread.sleep(1000);
                    	
                    	// Scales ticks to the 0-100 dialog range, e.g. tick 90 sends 90 * 10 / 18
                    	// = 50.
                    	bundle.putInt("progressTime", loopCnt  * 10 / resultCheckLimitDelayNum);
                        Message msg = progressHandler.obtainMessage();
                        msg.setData(bundle);
                        progressHandler.sendMessage(msg);
                    } catch(InterruptedException e) { 
                            e.printStackTrace(); 
                            LogI("Thread Sleep Failed");
                    } 

                }
                
                // Branches are chosen by reply prefix; ending by timeout or by cancel leaves
                // "WAIT", which is reported as canceled.
                progressDialog.dismiss();

                // All four known outcomes clear the saved order and reset isBilling, so
                // isBilling() finds no pending order afterwards.
                if (responseStr.startsWith("WAIT")) {
                    LogI("BUY_CANCELED");

                    propertyUtil.setProperty("pid", "");
                    propertyUtil.setProperty("quantity", "0");
                    propertyUtil.setProperty("uid", "");
                    propertyUtil.setProperty("additionalInfo", "");
                    propertyUtil.setProperty("progressTime", "0");

                    propertyUtil.storeProperty(null);

                    isBilling = false;

                    resultPostInApp(4, pid, quantityFinal, uid, additionalInfo, "BUY_CANCELED");
                }
                else if (responseStr.startsWith("OK")) {
                    LogI("BUY_SUCCESS");

                    propertyUtil.setProperty("pid", "");
                    propertyUtil.setProperty("quantity", "0");
                    propertyUtil.setProperty("uid", "");
                    propertyUtil.setProperty("additionalInfo", "");
                    propertyUtil.setProperty("progressTime", "0");

                    propertyUtil.storeProperty(null);

                    isBilling = false;

                    resultPostInApp(2, pid, quantityFinal, uid, additionalInfo, makeSuccessStateValue(additionalInfo));

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, Toast_ProgressBuySuccess, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                else if (responseStr.startsWith("FAIL")) {
                    LogI("BUY_FAILED");

                    propertyUtil.setProperty("pid", "");
                    propertyUtil.setProperty("quantity", "0");
                    propertyUtil.setProperty("uid", "");
                    propertyUtil.setProperty("additionalInfo", "");
                    propertyUtil.setProperty("progressTime", "0");

                    propertyUtil.storeProperty(null);

                    isBilling = false;

                    InAppCallback.ErrorStateValue errorState = new InAppCallback.ErrorStateValue("c2s", "7", "Buy failed.");
                    resultPostInApp(3, pid, quantityFinal, uid, additionalInfo, errorState);
                }
                else if (responseStr.startsWith("RESTORE")) {
                    LogI("RESTORE_SUCCESS");

                    propertyUtil.setProperty("pid", "");
                    propertyUtil.setProperty("quantity", "0");
                    propertyUtil.setProperty("uid", "");
                    propertyUtil.setProperty("additionalInfo", "");
                    propertyUtil.setProperty("progressTime", "0");

                    propertyUtil.storeProperty(null);

                    isBilling = false;

                    resultPostInApp(5, pid, quantityFinal, uid, additionalInfo, makeSuccessStateValue(additionalInfo));
                }
                else {
                    LogI("Wrong Return Value : " + responseStr);
                }
            }
        });
        progressThread.start();
    }

    /**
     * The maximum of 100 matches the scaled progress sent by the poller.
     */
    private ProgressDialog onCreateProgressDialog(String pid, int quantity, String uid, String additionalInfo) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage(Progress_Message);
        dialog.setCancelable(true);
        dialog.setMax(100);
        // Cancelling stops the poller loop through the shared flag; the thread then reports the
        // order as canceled if no final reply has arrived yet.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                LogI("ProgressDialog Canceled");
                isProgressThreadAlive = false;
                Toast.makeText(activity, Toast_ProgressDialogCanceled, Toast.LENGTH_SHORT).show();
            }
        });
        
        return dialog;
    }

    /**
     * Returns a 41-slot array where only index 0 ("5"), index 1 ("ThirdParty") and index 9 (the
     * given string) are set and the rest stay null.
     */
    private String[] makeSuccessStateValue(String originJson) {
        String[] errorState = new String[41];
        errorState[0] = String.valueOf(5);
        errorState[1] = "ThirdParty";
        errorState[9] = originJson;

        return errorState;
    }

    /**
     * Joins only the non-null fields, and a quantity only when it is positive, each after the
     * first with a leading "&". For example ("p", 2, "u", "k", "a") gives
     * "itemcode=p&quantity=2&udid=<id>&uid=u&orderkey=k&appid=a", and a null pid makes the string
     * start with "&".
     */
    private String strPostDataBuilder(String pid, int quantity, String uid, String additionalInfo, String appID) {
        StringBuffer postDataBuilder = new StringBuffer();
        if (pid != null) {
            postDataBuilder.append("itemcode=").append(pid);
        }
        if (quantity > 0) {
            postDataBuilder.append("&quantity=").append(Integer.toString(quantity));
        }
        if (uid != null) {
            postDataBuilder.append("&udid=").append(GetUDID().toString());
            postDataBuilder.append("&uid=").append(uid);
        }
        if (additionalInfo != null) {
            postDataBuilder.append("&orderkey=").append(additionalInfo);
        }
        if (appID != null) {
            postDataBuilder.append("&appid=").append(appID);
        }

        LogI("postDataBuilder : " + postDataBuilder.toString());

        return postDataBuilder.toString();
    }

    /**
     * Puts all five keys into the map even when a value is null; sendToPostList joins them in key
     * order.
     */
    private Map<String, String> listPostDataBuilder(String pid, int quantity, String uid, String additionalInfo, String appID) {
    	Map<String, String> sPostData	= new TreeMap<String, String>();

    	sPostData.put("udid"			, GetUDID().toString());
    	sPostData.put("itemcode"		, pid);
    	sPostData.put("uid"		    	, uid);
    	sPostData.put("orderkey"		, additionalInfo);
    	sPostData.put("appid"			, appID);

        return sPostData;
    }

    /**
     * POSTs a prepared form string and returns the body as text, "500" after a RuntimeException or
     * IOException, and disconnects in every case.
     */
    private String sendToPostStr(String sPostData, String url) {
        HttpURLConnection conn = null;
        String responseStr = null;
        String ret = "100";

        try {
            URL conUrl = new URL(url);
            conn = (HttpURLConnection)conUrl.openConnection();

            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            // For HTTPS the verifier delegates to the platform default hostname verifier.
            if (conn instanceof HttpsURLConnection) {
                HttpsURLConnection con = (HttpsURLConnection)conn;
                HostnameVerifier localVerifier = new HostnameVerifier()
                {
                    public boolean verify(String hostname, SSLSession session)
                    {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                };
                con.setHostnameVerifier(localVerifier);
            }

            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            os.write(sPostData.getBytes());
            os.close();

            InputStream is = conn.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte buffer[] = new byte[8096];
            int bytesRead = 0;
            // Reads in 8096-byte chunks until read returns a value of 0 or less, then decodes with
            // the platform default charset.
            while ((bytesRead = is.read(buffer)) > 0) {
                baos.write(buffer, 0, bytesRead);
            }
            responseStr = baos.toString();

            if( responseStr != null )
            {
                LogI("sendToPost " + "RESPONSE : " + responseStr);
                ret = responseStr;
            }
        } catch(RuntimeException e) {
        	
            LogI("RuntimeException : " + e.toString());
            ret = "500";
            
        } catch(IOException e) {
        	
            LogI("IOException : " + e.toString());
            ret = "500";
            
        }finally {
        	
            if( conn != null ) {
            	LogI("connection is not null. so try to disconnect.");
            	
                conn.disconnect();
            }
        }
        
        return ret;
    }

    /**
     * Same request flow as sendToPostStr, but it first joins the map into "key=value" pairs
     * separated by "&" with no trailing separator.
     */
    private String sendToPostList(Map<String, String> listPostData, String url) {
        HttpURLConnection conn = null;
        String responseStr = null;
        String ret = "100";

        // Values are appended as they are, in the map's iteration order.
        StringBuilder postDataBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = listPostData.entrySet().iterator();
        while (iterator.hasNext()) {
        	Map.Entry<String, String> param = iterator.next();
        	postDataBuilder.append(param.getKey()).append('=').append(param.getValue());
            if (iterator.hasNext()) {
                postDataBuilder.append('&');
            }
        }

        try {
            URL conUrl = new URL(url);
            conn = (HttpURLConnection)conUrl.openConnection();

            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            if (conn instanceof HttpsURLConnection) {
                HttpsURLConnection con = (HttpsURLConnection)conn;
                HostnameVerifier localVerifier = new HostnameVerifier()
                {
                    public boolean verify(String hostname, SSLSession session)
                    {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                };
                con.setHostnameVerifier(localVerifier);
            }

            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            os.write(postDataBuilder.toString().getBytes());
            os.close();

            InputStream is = conn.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte buffer[] = new byte[8096];
            int bytesRead = 0;
            while ((bytesRead = is.read(buffer)) > 0) {
                baos.write(buffer, 0, bytesRead);
            }
            responseStr = baos.toString();

            if( responseStr != null )
            {
                LogI("sendToPost " + "RESPONSE : " + responseStr);
                ret = responseStr;
            }
        } catch(RuntimeException e) {
        	
            LogI("RuntimeException : " + e.toString());
            ret = "500";
            
        } catch(IOException e) {
        	
            LogI("IOException : " + e.toString());
            ret = "500";
            
        }finally {
        	
            if( conn != null ) {
            	LogI("connection is not null. so try to disconnect.");
            	
                conn.disconnect();
            }
        }
        
        return ret;
    }

    /**
     * Only the language code "kr" swaps the UI texts, including the inherited network toast; every
     * other code keeps the English defaults.
     */
    private void setLanguage() {
        if("kr".equals(moduleData.getLanguage())) {
            Toast_BillingViewClose = "구매 아이템 확인중...";
            Toast_ProgressDialogCanceled = "구매가 취소되었습니다.";
            Toast_ProgressBuySuccess = "구매에 성공하였습니다.";
            Toast_ProgressStoreStart = "이전에 완료하지 못한 구매결과를 조회합니다.";
            Toast_ProgressClose = "구매 시간이 종료되었습니다.";
            Toast_RestoreItemSuccess = "아이템이 복구되었습니다.";
            Toast_NetworkInactive = "네트워크가 활성화되어있지 않습니다.";
            Progress_Message = "구매한 아이템 확인중...";
            Progress_WebViewLoading = "로딩 중...";
        }
    }
}
