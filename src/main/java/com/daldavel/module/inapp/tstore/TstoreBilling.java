/*
 * Implements DefaultBilling's in-app purchase hooks on top of IapPlugin. Initialization loads the
 * product list, buying sends a payment request, and restoring queries the purchase history of
 * non-consumable products. Payment callbacks never report to the caller directly: setDB stores
 * each outcome as a BillingDatabase row and sets isCBSuccess, and resume or a store start later
 * hands those rows to processPurchasedData, which can verify the first row with a server before
 * reporting through resultPostInApp. iapBuyFinish turns the finished row into a log entry, which
 * sendLog posts on a worker thread. Plugin requests are sent on the UI thread, and a shared static
 * progress dialog spans each request.
 */
package com.daldavel.module.inapp.tstore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;

import com.daldavel.module.inapp.DefaultBilling;
import com.daldavel.module.inapp.InApp;
import com.daldavel.module.inapp.InAppCallback.ErrorStateValue;
import com.daldavel.module.inapp.InAppCallback.ItemList;
import com.daldavel.module.manager.ModuleManager;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapPlugin.RequestCallback;
import com.skplanet.dodo.IapResponse;
import com.skplanet.dodo.ProcessType;
import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.helper.PaymentParams;
import com.skplanet.dodo.pdu.Response;
import com.skplanet.dodo.pdu.Response.Product;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase rows are read back as 11 columns in the order setDB writes them: key, pid, quantity,
 * uid, raw store response, state, error value, error code, error message, cached server result,
 * and additionalInfo.
 */
public class TstoreBilling extends DefaultBilling {

  /**
   * The constructor copies this into the inherited VERSION, which strPostDataBuilder sends as
   * "libver".
   */
  public final static String Ver = "2.13.4";

  /**
   * This is static, so every instance shares one dialog. ProgressDialogShow replaces it with a
   * newly built dialog each time it shows one.
   */
  private static ProgressDialog progressDialog = null;

  /**
   * This is set only when the product info reply has code "0000", and it is cleared by
   * iapUninitialize. iapRestoreItem refuses to run while it is false.
   */
  private boolean isSuccessInitialize = false;
  /**
   * setDB sets this after a payment callback has stored its row. resume reads it once and then
   * clears it.
   */
  private boolean isCBSuccess = false;
  /**
   * This is true between iapStoreStart and iapStoreEnd or iapUninitialize. Outside that window,
   * restore requests return without any callback.
   */
  private boolean isStore = false;

  /**
   * The plugin is created on the UI thread by iapInitialize or iapUseTestServer, and
   * iapUninitialize calls exit on it.
   */
  private IapPlugin mPlugin = null;
  /**
   * Filled from a successful product info reply. requestPurchaseHistory takes its non-consumable
   * ids from this list.
   */
  private List<Product> productList = null;

  /**
   * Both threads are static, so at most one verification run and one log upload are alive across
   * all instances. A call made while one is alive is dropped, not queued.
   */
  private static Thread sendThread = null;
  private static Thread logThread = null;

  /**
   * Each callback is held here while its request is outstanding and set back to null when a result
   * or error arrives.
   */
  private RequestCallback requestProductInfoCallback = null;
  private RequestCallback requestPaymentCallback = null;
  private RequestCallback requestPurchaseHistoryCallback = null;

  public TstoreBilling(Activity activity) {
    super(activity);
    VERSION = Ver;
  }

  /**
   * A debug value of true selects the plugin's "development" mode; false selects "release".
   */
  private IapPlugin getPlugin(boolean debug) {
    if (debug) {
      return IapPlugin.getPlugin(activity, "development");
    } else {
      return IapPlugin.getPlugin(activity, "release");
    }
  }

  /**
   * The dismiss is posted to the UI thread, so it may run after this method returns. It does
   * nothing if no dialog was ever created, and any exception is printed rather than thrown.
   */
  private void ProgressDialogDismiss() {
    synchronized (this) {
      LogI("Dismiss Dialog");
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            if (progressDialog != null) {
              progressDialog.dismiss();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    }
  }

  private void ProgressDialogShow() {
    synchronized (this) {
      LogI("Show Dialog");
      // The isShowing check runs on the calling thread, before the UI thread builds the new
      // dialog.
      if (progressDialog == null || !progressDialog.isShowing()) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            try {
              progressDialog = onCreateProgressDialog();
              progressDialog.show();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });
      }
    }
  }

  /**
   * Builds a spinner with a fixed Korean "checking payment information" message.
   * setCancelable(true) lets the user dismiss it with the back key.
   */
  private ProgressDialog onCreateProgressDialog() {
    ProgressDialog progressDialog = new ProgressDialog(activity);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setMessage("결제 정보를 확인하고 있습니다...");
    progressDialog.setCancelable(true);

    return progressDialog;
  }

  @Override
  protected void iapUninitialize() {
    LogI("uninitialize");
    // Resets every flag, so a later restore is refused until iapStoreStart and a successful
    // product info reply happen again.
    isStore = false;
    isSuccessInitialize = false;
    productList = null;
    CallBackRef = 0;
    appid = "";

    // The plugin is null if iapInitialize never ran, so there is nothing to exit.
    if (mPlugin != null) {
      mPlugin.exit();
    }
  }

  @Override
  protected void iapBuyItem(final String pid, final int quantity, final String uid, final String additionalInfo) {
    LogI("BuyItem");

    // Pending purchase rows are checked before a new payment is started.
    BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
    String[][] purchasedData = db.getPurchaseData();
    db.close();

    // 이전 구매한 데이터가 있을 경우
    if (purchasedData != null && purchasedData.length > 0) {
      LogI("Found previous progress.");
      // No new payment is sent in this case: the stored row is processed instead, and the pid,
      // quantity and uid passed in are ignored.
      showPreviousProgressInfoDialog(activity, new Runnable() {
        @Override
        public void run() {
          processPurchasedData();
        }
      });
    } else {
      // The spinner stays up until setDB or a failed request dismisses it.
      ProgressDialogShow();

      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Bundle extras = new Bundle();
          extras.putString("pid", pid);
          extras.putString("quantity", String.valueOf(quantity));
          extras.putString("uid", uid);
          // A null or empty additionalInfo becomes "" here, which checkValidation then rejects
          // with c2s-11.
          extras.putString("additionalInfo", TextUtils.isEmpty(additionalInfo) ? "" : (additionalInfo));

          requestPurchaseItem(extras);
        }
      });
    }
  }

  @Override
  protected void iapRestoreItem(final String uid) {
    LogI("RestoreItem");
    // Outside the store, the method returns with no resultPostInApp call at all.
    if (!isStore) {
      LogI("not in Store");
      return;
    }
    if (!isSuccessInitialize) {
      LogI("initialize failed");
      // Reports code 3 with c2s-15 when product info never returned "0000".
      resultPostInApp(3, "", 0, uid, "", new ErrorStateValue("c2s", "15", "Initialize setup error."));
      return;
    }

    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Sent on the UI thread, like the other plugin requests.
        requestPurchaseHistory(uid);
      }
    });
  }

  @Override
  protected void iapStoreEnd() {
    LogI("StoreEnd");
    isStore = false;
    BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
    String[][] logData = db.getLogData();
    db.close();
    // A store exit only flushes pending log rows; pending purchase rows are left for the next
    // start or resume.
    if (logData != null && logData.length > 0) {
      sendLog();
    }
  }

  @Override
  protected int iapInitialize(String[] skuList, String appid, boolean bAutoVerify, int callbackRef) {
    LogI("initialize");
    // appid is a static field, so the latest initialize call sets it for every instance, and
    // checkValidation and the plugin requests read it.
    TstoreBilling.appid = appid;
    autoVerify = bAutoVerify;
    CallBackRef = callbackRef;

    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Sandbox and staging both use the development plugin; every other server state uses
        // release.
        if(InApp.getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER) {
          mPlugin = getPlugin(true);
        } else if(InApp.getServerState() == ModuleManager.SERVER_STATE.STAGING_SERVER) {
          mPlugin = getPlugin(true);
        } else {
          mPlugin = getPlugin(false);
        }
        requestProductInfo();
      }
    });

    // Returns 1 at once. The real outcome arrives later: requestProductInfo reports success as a
    // code 1 item list and only logs a failure.
    return 1;
  }

  @Override
  protected void pause() {
    LogI("pause");
  }

  @Override
  protected void resume() {
    LogI("resume");

    // Runs only after setDB has stored a callback result. The flag is cleared whether or not any
    // rows were found.
    if (isCBSuccess) {
      BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
      String[][] purchasedData = db.getPurchaseData();
      db.close();

      if (purchasedData != null && purchasedData.length > 0) {
        processPurchasedData();
      }
      isCBSuccess = false;
    }
  }

  @Override
  protected void iapUseTestServer() {
    super.iapUseTestServer();

    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Rebuilds the plugin from isUseTestServer as the superclass call just left it.
        mPlugin = getPlugin(isUseTestServer);
      }
    });
  }

  @Override
  protected void iapBuyFinish() {
    LogI("BuyFinish");
    BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
    String[][] purchasedData = db.getPurchaseData();
    try {
      // Only the first row is finished: it is recorded as a type 2 log entry, deleted, and then
      // sendLog uploads every stored log row.
      if(purchasedData != null && purchasedData.length > 0) {
        db.updateLogData(strPostDataBuilder(2, purchasedData[0]));
        db.deletePurchase(purchasedData[0][0]);
        // The database is closed before the log thread opens its own, and the finally block closes
        // it again on every path.
        db.close();
        sendLog();
      }
    } finally {
      db.close();
    }
  }

  @Override
  protected void iapStoreStart() {
    LogI("StoreStart");
    isStore = true;
    BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
    String[][] purchasedData = db.getPurchaseData();
    String[][] logData = db.getLogData();
    db.close();

    // Pending purchases take priority. Logs are flushed only when no purchase row is waiting, and
    // otherwise wait for a later flush.
    if (purchasedData != null && purchasedData.length > 0) {
      LogI("StoreStart - Found previous progress.");
      showPreviousProgressInfoDialog(activity, new Runnable() {
        @Override
        public void run() {
          processPurchasedData();
        }
      });
    } else if (logData != null && logData.length > 0) {
      sendLog();
    }
  }

  private void requestPurchaseItem(Bundle extras) {
    LogI("requestPurchaseItem");

    // If validation fails, no plugin request is made. The spinner is closed and code 3 with c2s-11
    // is reported, with quantity parsed back from the bundle string.
    if (!checkValidation(extras)) {
      ProgressDialogDismiss();
      ErrorStateValue errorStateValue = new ErrorStateValue("c2s", "11", "Wrong request data.");
      resultPostInApp(3, extras.getString("pid"), extras.containsKey("quantity") ? Integer.valueOf(extras.getString("quantity")) : 0, extras.getString("uid"), extras.getString("additionalInfo"), errorStateValue);
    } else {
      // additionalInfo travels to the store as the payment's tid.
      PaymentParams paymentParams = new PaymentParams.Builder(appid, extras.getString("pid")).addTid(extras.getString("additionalInfo")).build();
      requestPaymentCallback = null;
      requestPaymentCallback = new RequestCallback() {
        public void onError(String requestId, String errorCode, String errorMsg) {
          LogI("requestPurchaseItem : onError() identifier: " + requestId + " code: " + errorCode + " msg: " + errorMsg);
          // The plugin error code "-101" is stored as a cancel. Any other plugin error is stored
          // as onError with error value "tstore".
          if (TextUtils.equals("-101", errorCode)) {
            setDB("onPurchaseCancel", extras, requestId, "tstore", errorCode, errorMsg);
          } else {
            setDB("onError", extras, requestId, "tstore", errorCode, errorMsg);
          }
          requestPaymentCallback = null;
        }

        public void onResponse(IapResponse iapResponse) {
          LogI("requestPurchaseItem : onResponse");
          // An empty or missing reply is stored as c2s-12. A reply the converter cannot parse is
          // stored as c2s-13, with the raw text kept in column 4.
          if (iapResponse != null && iapResponse.getContentLength() > 0) {
            Response response = ConverterFactory.getConverter().fromJson(iapResponse.getContentToString());
            if (response == null) {
              LogI("onResponse() c2s-13 invalid response data");
              setDB("onError", extras, iapResponse.getContentToString(), "c2s", "13", "Invalid response data.");
              requestPaymentCallback = null;
            } else {
              StringBuffer sb = new StringBuffer("requestPurchaseItem - onResponse() From: \n----------\n");
              sb.append(iapResponse.getContentToString()).append("\n----------\n").append("To:" + response.toString()).append("\n----------");
              LogI(sb.toString());

              // On "0000", one onResultPurchase row is written per product in the reply, each
              // holding the full raw reply in column 4. processPurchasedData handles only the
              // first row per run.
              if (TextUtils.equals("0000", response.result.code)) {
                LogI("onResponse() response code success");
                for (Product product : response.result.product) {
                  Bundle bundle = new Bundle();
                  bundle.putString("pid", product.id);
                  bundle.putString("quantity", extras.getString("quantity"));
                  bundle.putString("uid", extras.getString("uid"));
                  bundle.putString("additionalInfo", extras.getString("additionalInfo"));
                  setDB("onResultPurchase", bundle, iapResponse.getContentToString(), "", "", "");
                }
                requestPaymentCallback = null;
              } else if (TextUtils.equals("9100", response.result.code) || TextUtils.equals("9200", response.result.code) || TextUtils.equals("9300", response.result.code)) {
                LogI("Failed to request to purchase a item - user cancel");
                setDB("onPurchaseCancel", extras, iapResponse.getContentToString(), "tstore", response.result.code, response.result.message);
                requestPaymentCallback = null;
              } else {
                LogI("Failed to request to purchase a item");
                setDB("onError", extras, iapResponse.getContentToString(), "tstore", response.result.code, response.result.message);
                requestPaymentCallback = null;
              }
            }
          } else {
            LogI("onResponse() c2s-12 response data is null.");
            setDB("onError", extras, iapResponse != null ? iapResponse.getContentToString() : null, "c2s", "12", "Response data is null.");
            requestPaymentCallback = null;
          }
        }
      };
      // An empty request id is treated as an immediate failure: code 3 with c2s-14 is reported,
      // and the callback reference is dropped.
      String requestId = mPlugin.sendPaymentRequest(requestPaymentCallback, paymentParams);
      if (TextUtils.isEmpty(requestId)) {
        LogI("requestPurchaseItem - request failure : Request ID is null");
        ProgressDialogDismiss();
        ErrorStateValue errorStateValue = new ErrorStateValue("c2s", "14", "Request purchase failure. Request ID is null");
        resultPostInApp(3, extras.getString("pid"), extras.containsKey("quantity") ? Integer.valueOf(extras.getString("quantity")) : 0, extras.getString("uid"), extras.getString("additionalInfo"), errorStateValue);
        requestPaymentCallback = null;
      } else {
        LogI("requestPurchaseItem - requestId : " + requestId);
      }
    }
  }

  /**
   * Only appid, pid and additionalInfo must be non-empty; quantity and uid are not checked. For
   * example, pid "a1" with additionalInfo "" returns false.
   */
  private boolean checkValidation(Bundle extras) {
    String appid = TstoreBilling.appid;
    String pid = extras.getString("pid");
    String additionalInfo = extras.getString("additionalInfo");

    if (TextUtils.isEmpty(appid) || TextUtils.isEmpty(pid) || TextUtils.isEmpty(additionalInfo)) {
      LogI("checkValidation false");
      return false;
    } else {
      LogI("checkValidation true");
      return true;
    }
  }

  /**
   * Reports the outcome of the first stored purchase row on a worker thread; rows after the first
   * wait for another call. If a run is already alive, this call does nothing.
   */
  private void processPurchasedData() {
    LogI("processPurchasedData");
    if (sendThread == null || !sendThread.isAlive()) {
      sendThread = new Thread(new Runnable() {
        @Override
        public void run() {
          // The finally block closes the database and dismisses the spinner on every path,
          // including the early returns below.
          BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
          try {
            ProgressDialogShow();
            String[][] purchasedData = db.getPurchaseData();

            if (purchasedData != null && purchasedData.length > 0) {
              LogI("processPurchasedData - autoVerify : " + autoVerify);
              // Logs all 11 columns of every row, although only row 0 is acted on.
              for (int i = 0; i < purchasedData.length; i++) {
                LogI("purchasedData[" + i + "][0] : " + purchasedData[i][0]);
                LogI("purchasedData[" + i + "][1] : " + purchasedData[i][1]);
                LogI("purchasedData[" + i + "][2] : " + purchasedData[i][2]);
                LogI("purchasedData[" + i + "][3] : " + purchasedData[i][3]);
                LogI("purchasedData[" + i + "][4] : " + purchasedData[i][4]);
                LogI("purchasedData[" + i + "][5] : " + purchasedData[i][5]);
                LogI("purchasedData[" + i + "][6] : " + purchasedData[i][6]);
                LogI("purchasedData[" + i + "][7] : " + purchasedData[i][7]);
                LogI("purchasedData[" + i + "][8] : " + purchasedData[i][8]);
                LogI("purchasedData[" + i + "][9] : " + purchasedData[i][9]);
                LogI("purchasedData[" + i + "][10] : " + purchasedData[i][10]);
              }
              // Dispatches on the state column, which setDB wrote from the payment callback.
              if ("onResultPurchase".compareTo(purchasedData[0][5]) == 0) {
                LogI("onResultPurchase");
                if (autoVerify) {
                  String strResult = null;

                  // A null server-result column means the row has not been verified yet. In that
                  // case a type 1 post is sent to a URL chosen by server state, and the reply is
                  // saved into column 9 before it is parsed, so a later run reuses it instead of
                  // posting again.
                  if (purchasedData[0][9] == null) {
                    String url = null;
                    if(InApp.getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER) {
                      url = Utility.getString(23);
                    } else if(InApp.getServerState() == ModuleManager.SERVER_STATE.STAGING_SERVER) {
                      url = Utility.getString(4);
                    } else {
                      url = Utility.getString(3);
                    }
                    // The URL comes from Utility's string table, with a different index for each
                    // server state.
                    strResult = sendToServer(strPostDataBuilder(1, purchasedData[0]), url);
                    // 서버에서 받은 데이터 저장
                    db.updatePurchase(purchasedData[0][0], purchasedData[0][1], purchasedData[0][2], purchasedData[0][3], purchasedData[0][4], purchasedData[0][5], purchasedData[0][6], purchasedData[0][7], purchasedData[0][8], strResult, purchasedData[0][10]);
                  } else {
                    strResult = purchasedData[0][9];
                  }

                  // A null reply becomes "", which makes JSONObject throw and leads to the c2s-8
                  // path below.
                  if (strResult == null) {
                    strResult = "";
                  }

                  int result = -1;
                  // A reply without an integer "result" also throws JSONException and takes the
                  // same path.
                  try {
                    JSONObject jsonObj = new JSONObject(strResult);
                    result = jsonObj.getInt("result");
                    LogI("ErrorMsg : " + jsonObj.optString("errormsg"));
                  } catch (JSONException e) {
                    e.printStackTrace();
                    // The cached reply is reset to null, so the next run posts to the server
                    // again; the row itself is kept.
                    db.updatePurchase(purchasedData[0][0], purchasedData[0][1], purchasedData[0][2], purchasedData[0][3], purchasedData[0][4], purchasedData[0][5], purchasedData[0][6], purchasedData[0][7], purchasedData[0][8], null, purchasedData[0][10]);
                    db.close();
                    LogI("JSONObject Parse Failed : " + strResult);
                    ProgressDialogDismiss();
                    ErrorStateValue errorStateValue = new ErrorStateValue("c2s", "8", "Wrong receive data. Please try again.");
                    resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], errorStateValue);
                    return;
                  }

                  // Server results map as follows: 0 reports success, 1 deletes the row, and 2 or
                  // any other value clears the cache and keeps the row. For example, {"result":1}
                  // reports code 3 with c2s-1 and drops the purchase.
                  switch (result) {
                    case 0: {
                      db.close();
                      ProgressDialogDismiss();
                      // On success the row is kept; it is removed later by iapBuyFinish, which
                      // also logs it.
                      resultPostInApp(2, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], makeSuccessStateValue(purchasedData[0]));
                      return;
                    }
                    case 2: {
                      // 서버 데이터 재전송 필요
                      db.updatePurchase(purchasedData[0][0], purchasedData[0][1], purchasedData[0][2], purchasedData[0][3], purchasedData[0][4], purchasedData[0][5], purchasedData[0][6], purchasedData[0][7], purchasedData[0][8], null, purchasedData[0][10]);
                      db.close();
                      ProgressDialogDismiss();
                      ErrorStateValue errorStateValue = new ErrorStateValue("c2s", "2", "검증 요청이 원활하지 않습니다, 잠시 후 다시 시도해 주세요.");
                      resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], errorStateValue);
                      return;
                    }
                    case 1: {
                      // 영수증 복원하면 안됨
                      db.deletePurchase(purchasedData[0][0]);
                      db.close();
                      ProgressDialogDismiss();
                      ErrorStateValue errorStateValue = new ErrorStateValue("c2s", "1", "검증 실패");
                      resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], errorStateValue);
                      return;
                    }
                    default: {
                      // 기타 error
                      db.updatePurchase(purchasedData[0][0], purchasedData[0][1], purchasedData[0][2], purchasedData[0][3], purchasedData[0][4], purchasedData[0][5], purchasedData[0][6], purchasedData[0][7], purchasedData[0][8], null, purchasedData[0][10]);
                      db.close();
                      ProgressDialogDismiss();
                      ErrorStateValue errorStateValue = new ErrorStateValue("c2s", "3", "서버 응답이 원활하지 않습니다, 잠시 후 다시 시도해 주세요.");
                      resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], errorStateValue);
                      return;
                    }
                  }
                } else {
                  // Without autoVerify, success is reported at once with the raw store response as
                  // the transaction. The row stays until iapBuyFinish.
                  db.close();
                  ProgressDialogDismiss();
                  resultPostInApp(2, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], makeSuccessStateValue(purchasedData[0]));
                  return;
                }
              } else if ("onRestore".compareTo(purchasedData[0][5]) == 0) {
                LogI("onRestore");
                // A restore row is deleted and reported with code 5.
                db.deletePurchase(purchasedData[0][0]);
                db.close();
                ProgressDialogDismiss();
                resultPostInApp(5, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], makeSuccessStateValue(purchasedData[0]));
                return;
              } else if ("onError".compareTo(purchasedData[0][5]) == 0) {
                LogI("onError");
                LogI("errorValue : " + purchasedData[0][6] + ", errorCode : " + purchasedData[0][7]);
                LogI("errorMsg : " + purchasedData[0][8]);
                // An error row is first kept as a type 2 log entry and then deleted. The log is
                // not uploaded here; it waits for the next sendLog call.
                db.updateLogData(strPostDataBuilder(2, purchasedData[0]));
                db.deletePurchase(purchasedData[0][0]);
                db.close();
                ProgressDialogDismiss();
                // The error value, code and message come from columns 6 to 8, exactly as setDB
                // stored them.
                ErrorStateValue errorStateValue = new ErrorStateValue(purchasedData[0][6], purchasedData[0][7], purchasedData[0][8]);
                resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], errorStateValue);
                return;
              } else if ("onPurchaseCancel".compareTo(purchasedData[0][5]) == 0) {
                db.deletePurchase(purchasedData[0][0]);
                db.close();
                ProgressDialogDismiss();
                // A cancel row is deleted and reported with code 4 and a plain message instead of
                // an ErrorStateValue.
                resultPostInApp(4, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], "User Canceled.");
                return;
              } else { // 그 외 알수 없는 오류
                // Rows in any other state are deleted and reported as c2s-7.
                db.deletePurchase(purchasedData[0][0]);
                db.close();
                ProgressDialogDismiss();
                ErrorStateValue errorStateValue = new ErrorStateValue("c2s", "7", "Buy failed");
                resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], errorStateValue);
                return;
              }
            } else {
              LogI("processPurchasedData is nothing");
              db.close();
              ProgressDialogDismiss();
            }
          } finally {
            db.close();
            ProgressDialogDismiss();
          }
        }
      });
      sendThread.start();
    }
  }

  //////////////////////////////////////////////////////////////////
  // server interface start
  //////////////////////////////////////////////////////////////////

  private String[] makeSuccessStateValue(String[] purchasedData) {
    // Builds a 41-slot array with slot 0 = "2", slot 1 = "Tstore" and slot 4 = the row's column 4
    // (the raw store response, or "" on restore). All other slots stay null.
    String[] stateValue = new String[41];
    stateValue[0] = String.valueOf(2);
    stateValue[1] = "Tstore";
    stateValue[4] = purchasedData[4];
    return stateValue;
  }

  /**
   * data must hold at least 11 entries, since the body reads columns 3, 4 and 10. Types 1 and 2
   * produce the same body; any other type omits apiver, tstore_appid and transaction.
   */
  private String strPostDataBuilder(int type, String[] data) {
    JSONObject jsonObjectPostData = new JSONObject();

    String mdn = this.moduleData.getMobileDeviceNumber();
    String mac = this.moduleData.getMacAddress();

    try {
      jsonObjectPostData.put("market", "tstore");
      jsonObjectPostData.put("appid", this.moduleData.getAppID());
      jsonObjectPostData.put("appversion", this.moduleData.getAppVersion());
      jsonObjectPostData.put("device", this.moduleData.getDeviceModel());
      jsonObjectPostData.put("udid", GetUDID());
      jsonObjectPostData.put("osversion", this.moduleData.getOSVersion());
      jsonObjectPostData.put("country", this.moduleData.getCountry());
      jsonObjectPostData.put("language", this.moduleData.getLanguage());
      // mac and mdn are omitted entirely when null instead of being sent as JSON null.
      if (mac != null) {
        jsonObjectPostData.put("mac", mac);
      }
      if (mdn != null) {
        jsonObjectPostData.put("mdn", mdn);
      }
      jsonObjectPostData.put("androidid", this.moduleData.getAndroidID());
      jsonObjectPostData.put("uid", data[3]);
      jsonObjectPostData.put("did", moduleData.getDID());
      jsonObjectPostData.put("libver", VERSION);
      jsonObjectPostData.put("vid", getVID());
      jsonObjectPostData.put("additionalInfo", data[10]);

      switch (type) {
        case 1: // process
        case 2: { // log
          jsonObjectPostData.put("apiver", 1);
          jsonObjectPostData.put("tstore_appid", appid);
          jsonObjectPostData.put("transaction", data[4]);
          break;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    LogI("jsonObjectPostData : " + jsonObjectPostData.toString());
    return jsonObjectPostData.toString();
  }

  /**
   * Uploads every stored log row on a worker thread. If an upload is already alive, this call does
   * nothing.
   */
  private void sendLog() {
    LogI("sendLog");
    if (logThread == null || !logThread.isAlive()) {
      logThread = new Thread(new Runnable() {
        public void run() {
          BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
          try {
            String[][] data = db.getLogData();
            for (int i = 0; data != null && i < data.length; i++) {
              LogI("logData[" + i + "][0] : " + data[i][0]);
            }

            if (data != null) {
              String url = null;
              // Logs go to a different URL from verification, chosen by server state from the same
              // string table.
              if (InApp.getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER) {
                url = Utility.getString(24);
              } else if (InApp.getServerState() == ModuleManager.SERVER_STATE.STAGING_SERVER) {
                url = Utility.getString(6);
              } else {
                url = Utility.getString(5);
              }

              String res = null;
              for (int i = 0; i < data.length; i++) {
                // Column 0 of each log row is the JSON body built earlier by strPostDataBuilder.
                res = sendToServer(data[i][0], url);
                // The result stays -1 when the reply is null or unparseable, so that row is kept
                // for the next upload.
                int result = -1;

                if (res != null) {
                  try {
                    JSONObject jsonObject = new JSONObject(res);
                    result = jsonObject.getInt("result");
                    LogI("ErrorMsg : " + jsonObject.optString("errormsg"));
                  } catch (JSONException e) {
                    e.printStackTrace();
                  }
                } else {
                  LogI("responseStr is null");
                }

                switch (result) {
                  // Results 0 and 2 both delete the row. Any other result leaves it to be sent
                  // again.
                  case 0: {
                    db.deleteLogData(data[i][0]);
                    break;
                  }
                  case 2: {
                    db.deleteLogData(data[i][0]);
                    break;
                  }
                  default: {
                    break;
                  }
                }
              }
            }
          } finally {
            db.close();
          }
        }
      });
      logThread.start();
    }
  }

  /**
   * Sends the product info request. A successful reply sets isSuccessInitialize and productList
   * and reports the list as code 1; every failure is only logged. Returns false when no request id
   * comes back.
   */
  private boolean requestProductInfo() {

    LogI("requestProductInfo");

    requestProductInfoCallback = null;

    requestProductInfoCallback = new RequestCallback() {
      public void onError(String requestId, String errorCode, String errorMsg) {
        LogI("requestProductInfo : onError() identifier: " + requestId + " code: " + errorCode + " msg: " + errorMsg);
        requestProductInfoCallback = null;
      }

      public void onResponse(IapResponse iapResponse) {
        LogI("requestCommand - request_product_info : onResponse()");

        // A missing or empty reply only logs, so initialization stays unsuccessful.
        if (iapResponse == null || iapResponse.getContentLength() == 0L) {
          LogI("onResponse() response data is null.");
          requestProductInfoCallback = null;
          return;
        }

        final Response response = ConverterFactory.getConverter().fromJson(iapResponse.getContentToString());

        if (response == null) {
          LogI("reponse is null.");
          requestProductInfoCallback = null;
          return;
        } else {
          StringBuffer sb = new StringBuffer("requestProductInfo - onResponse() From: \n----------\n");
          sb.append(iapResponse.getContentToString()).append("\n----------\n").append("To:" + response.toString()).append("\n----------");
          LogI(sb.toString());

          // Only "0000" marks initialization as successful. Any other code leaves
          // isSuccessInitialize false, so later restores report c2s-15.
          if (TextUtils.equals("0000", response.result.code)) {
            isSuccessInitialize = true;
            productList = response.result.product;
            if (productList != null) {
              try {
                int i = 0;
                // One ItemList per product. The price becomes its decimal string, for example 1000
                // becomes "1000", and the description is always "".
                ItemList[] itemListData = new ItemList[productList.size()];
                for (Product product : productList) {
                  itemListData[i] = new ItemList();
                  itemListData[i].productID = product.id;
                  itemListData[i].formattedString = String.valueOf(product.price);
                  itemListData[i].localizedTitle = product.name;
                  itemListData[i].localizedDescription = "";
                  i++;
                }
                // Posts code 1 with the product count as the quantity argument. Any exception
                // while building the list is only logged, and no list is posted.
                resultPostInApp(1, "", productList.size(), "", "", itemListData);
              } catch (Exception e) {
                LogI("itemListData Exception : " + e.toString());
              }
            } else {
              LogI("productList is null");
            }
          } else {
            LogI("requestProductInfo error : " + response.result.code + ", msg : " + response.result.message);
          }
        }
        requestProductInfoCallback = null;
      }
    };
    // FOREGROUND_IF_NEEDED is passed to the plugin along with the static appid.
    String requestId = mPlugin.sendCommandProductInfo(requestProductInfoCallback, ProcessType.FOREGROUND_IF_NEEDED, appid);
    if (TextUtils.isEmpty(requestId)) {
      LogI("requestProductInfo : request failure : RequestId is invalid");
      requestProductInfoCallback = null;
      return false;
    } else {
      LogI("requestProductInfo - requestId : " + requestId);
      return true;
    }
  }

  /**
   * Restores non-consumable products. productList must already be filled by a successful product
   * info reply.
   */
  private void requestPurchaseHistory(final String uid) {
    LogI("requestPurchaseHistory");
    ProgressDialogShow();

    List<String> nonConsumableList = new ArrayList<String>();
    // Only products whose kind is "non-consumable" are asked about. For example, for A
    // (consumable), B and C (non-consumable), the request carries [B, C].
    for (Product product : productList) {
      if (product != null && TextUtils.equals(product.kind, "non-consumable")) {
        nonConsumableList.add(product.id);
      }
    }

    // With no non-consumable products, a restore result with empty pid and quantity 0 is reported
    // at once, and no plugin request is sent.
    if (nonConsumableList.size() < 1) {
      LogI("nonConsumableList size : " + nonConsumableList.size() + ", RESTORE_SUCCESS nothing");
      ProgressDialogDismiss();
      resultPostInApp(5, "", 0, uid, "", "");
    } else {
      requestPurchaseHistoryCallback = null;
      requestPurchaseHistoryCallback = new RequestCallback() {
        public void onError(String requestId, String errorCode, final String errorMsg) {
          LogI("requestPurchaseHistory : onError() identifier: " + requestId + " code: " + errorCode + " msg: " + errorMsg);
          ProgressDialogDismiss();
          // A plugin error is reported as code 3 with error value "tstore".
          ErrorStateValue errorStateValue = new ErrorStateValue("tstore", errorCode, errorMsg);
          resultPostInApp(3, "", 0, uid, "", errorStateValue);
          requestProductInfoCallback = null;
        }

        public void onResponse(IapResponse iapResponse) {
          LogI("requestCommand - requestPurchaseHistory : onResponse()");

          // An empty reply reports c2s-12, and an unparseable one reports c2s-13.
          if (iapResponse == null || iapResponse.getContentLength() == 0L) {
            LogI("onResponse() response data is null.");
            ProgressDialogDismiss();
            ErrorStateValue errorStateValue = new ErrorStateValue("c2s", "12", "Response data is null.");
            resultPostInApp(3, "", 0, uid, "", errorStateValue);
            requestProductInfoCallback = null;
            return;
          }

          final Response response = ConverterFactory.getConverter().fromJson(iapResponse.getContentToString());

          if (response == null) {
            LogI("reponse is null.");
            ProgressDialogDismiss();
            ErrorStateValue errorStateValue = new ErrorStateValue("c2s", "13", "Invalid response data.");
            resultPostInApp(3, "", 0, uid, "", errorStateValue);
            requestProductInfoCallback = null;
            return;
          } else {
            StringBuffer sb = new StringBuffer("requestPurchaseHistory - onResponse() From: \n----------\n");
            sb.append(iapResponse.getContentToString()).append("\n----------\n").append("To:" + response.toString()).append("\n----------");
            LogI(sb.toString());

            if (TextUtils.equals("0000", response.result.code)) {
              List<Product> history = response.result.product;
              if (history != null) {
                try {
                  boolean nothing = true;
                  for (Product product : history) {
                    // A product counts as restored only when its kind is non-consumable and its
                    // status code is "PH00". Each one is reported separately with code 5 and
                    // quantity 1.
                    if (TextUtils.equals(product.kind, "non-consumable") && TextUtils.equals(product.status.code, "PH00")) {
                      LogI("restore success id : " + product.id + ", name : " + product.name);
                      nothing = false;
                      // A 5-slot array with slot 4 set to "" makes makeSuccessStateValue return an
                      // empty transaction.
                      String[] restoreData = new String[5];
                      restoreData[4] = "";
                      resultPostInApp(5, product.id, 1, uid, "", makeSuccessStateValue(restoreData));
                    } else {
                      LogI("restore fail id : " + product.id + ", name : " + product.name + ", code : " + product.status.code + ", msg : " + product.status.message);
                    }
                  }

                  // If no product matched, a single empty restore result is reported, the same as
                  // when there are no non-consumable products.
                  if (nothing) {
                    LogI("restore success but nothing");
                    resultPostInApp(5, "", 0, uid, "", "");
                  }
                } catch (Exception e) {
                  LogI("itemListData Exception : " + e.toString());
                  ErrorStateValue errorStateValue = new ErrorStateValue("c2s", "13", "Invalid response data.");
                  resultPostInApp(3, "", 0, uid, "", errorStateValue);
                } finally {
                  ProgressDialogDismiss();
                }
              } else {
                LogI("productList is null");
                ProgressDialogDismiss();
                ErrorStateValue errorStateValue = new ErrorStateValue("c2s", "13", "Invalid response data.");
                resultPostInApp(3, "", 0, uid, "", errorStateValue);
              }
            } else {
              // A non-"0000" history reply is reported as code 3, keeping the store's code and
              // message.
              LogI("Failed to request to purchase history.");
              ProgressDialogDismiss();
              ErrorStateValue errorStateValue = new ErrorStateValue("tstore", response.result.code, response.result.message);
              resultPostInApp(3, "", 0, uid, "", errorStateValue);
            }
          }
          requestProductInfoCallback = null;
        }
      };
      String requestId = mPlugin.sendCommandPurchaseHistory(requestPurchaseHistoryCallback, ProcessType.FOREGROUND_IF_NEEDED, appid, nonConsumableList.toArray(new String[nonConsumableList.size()]));
      // An empty request id reports code 3 with c2s-14 at once.
      if (TextUtils.isEmpty(requestId)) {
        LogI("requestPurchaseHistory - request failure : Request ID is null");
        ProgressDialogDismiss();
        ErrorStateValue errorStateValue = new ErrorStateValue("c2s", "14", "Request purchase history failure. Request ID is null");
        resultPostInApp(3, "", 0, uid, "", errorStateValue);
        requestProductInfoCallback = null;
      } else {
        LogI("requestPurchaseHistory - requestId : " + requestId);
      }
    }
  }

  //////////////////////////////////////////////////////////////////
  // server interface end
  //////////////////////////////////////////////////////////////////

  //////////////////////////////////////////////////////////////////
  // common method start
  //////////////////////////////////////////////////////////////////

  private void setDB(String purchaseState, Bundle extras, String strResultSave, String errorValue, String errorCode, String errorMsg) {
    isCBSuccess = true;
    BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
    db.updatePurchase(makeHash(String.valueOf(System.currentTimeMillis())), extras.getString("pid"), extras.getString("quantity"), extras.getString("uid"),
            strResultSave, purchaseState, errorValue, errorCode, errorMsg, null, extras.getString("additionalInfo"));
    db.close();
    ProgressDialogDismiss();
  }
}
