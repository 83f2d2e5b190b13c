/*
 * Connects the in-app purchase library to the module layer through the static entry points Info,
 * Purchase, Restore and Show. Each takes a C2SModuleArgument or a JSON string and calls the
 * matching method on the shared static libHiveIAP. Where a request needs a user, it builds a
 * HiveIAPUser from the C2SModuleLoginUserInfo singleton. The entry point returns right after
 * dispatching, and the outcome arrives later through a C2SModuleCompletionHandler; when none is
 * given, a default handler forwards it to delegate.C2SModuleResult, tagged with the matching
 * C2SModuleApi value. Library failures become C2SModuleError objects whose code comes from
 * getHiveIAPErrorCode. The constructor must run before any static call because it sets libHiveIAP,
 * and the lifecycle hooks forward resume, pause and destroy to the library.
 */
package com.daldavel.module;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.daldavel.module.hiveiap.Badge;
import com.daldavel.module.hiveiap.HiveIAP;
import com.daldavel.module.hiveiap.HiveIAPException;
import com.daldavel.module.hiveiap.HiveIAPInterface;
import com.daldavel.module.hiveiap.HiveIAPResult;
import com.daldavel.module.hiveiap.HiveIAPUser;
import com.daldavel.module.hiveiap.Shop;

import java.util.ArrayList;

public class C2SModuleHiveIAP extends C2SModule {

    /**
     * Holds the handler of the most recent Show call; each Show call overwrites it, and the
     * unknown-type branch of Show reports through it.
     */
    public static C2SModuleCompletionHandler completionHandler = null;

    public boolean asyncInitialize = false;

    /**
     * Shared by the static entry points and the lifecycle hooks; it stays null until a
     * C2SModuleHiveIAP is constructed, and the static methods dereference it without a check.
     */
    static HiveIAP libHiveIAP = null;

    public C2SModuleHiveIAP() {
        // Each construction replaces the static libHiveIAP with what HiveIAP.getInstance returns
        // for the activity currently held by the inherited weakActivity, so the activity must be
        // set before the module is created.
        libHiveIAP = HiveIAP.getInstance(weakActivity.get());
    }

    public static C2SModuleError Info(C2SModuleArgument arg) {
        return Info(arg, null);
    }

    /**
     * Dispatches on the "type" key: "shopInfo", "badge" and "balance" each start an asynchronous
     * library query. Any other value, including a missing key, reports InvalidArg through the
     * handler before the method returns. The returned C2SModuleError is always freshly constructed
     * and says nothing about how the query ends.
     */
    public static C2SModuleError Info(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
        if (arg == null)
            arg = new C2SModuleArgument();

        if (handler == null) {
            handler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument argument, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.HiveIapInfo, argument, error);
                }
            };
        }
        // A final copy is needed because the anonymous listeners below capture it; handler itself
        // is reassigned above, so it is not effectively final.
        final C2SModuleCompletionHandler handlerForCompletion = handler;

        String type = arg.getString("type");

        if ("shopInfo".equals(type)) {
            C2SModuleLoginUserInfo info = C2SModuleLoginUserInfo.getInstance();
            HiveIAPUser user = null;
            try {
                // If the HiveIAPUser constructor throws, the trace is printed and user stays null,
                // and that null user is passed to the library as is.
                user = new HiveIAPUser(info.getUid(), info.getUidSessionKey(), info.getVid(), info.getVidSessionKey());
            } catch (HiveIAPException e) {
                e.printStackTrace();
            }
            String locationCode = arg.getString("locationCode");
            String worldName = arg.getString("worldName");
            String gameLanguage = arg.getString("gameLanguage");
            // This listener calls the handler directly on whatever thread the library calls back
            // on, unlike PurchaseListener and RestoreListener, which post to the UI thread.
            libHiveIAP.shopInfo(user, locationCode, worldName, gameLanguage, new HiveIAPInterface.OnShopInfoListener() {
                @Override
                public void onShopInfoListener(HiveIAPResult result, Shop goodsInfo, int lebiBalance) {
                    final C2SModuleArgument responseArg = new C2SModuleArgument();
                    if (result.isSuccess()) {
                        responseArg.put("goodsInfo", goodsInfo);
                        handlerForCompletion.onComplete(responseArg, null);
                    } else {
                        // Failure mapping used by every listener in this file: the library message
                        // becomes the error message, the numeric code goes through
                        // getHiveIAPErrorCode, and the description is attached only when it is
                        // non-null.
                        C2SModuleError error = new C2SModuleError(result.getResultMsg(), getHiveIAPErrorCode(result.getResultCode()));
                        if (result.getResultDesc() != null)
                            error.setMsgDescription(result.getResultDesc());
                        handlerForCompletion.onComplete(null, error);
                    }
                }
            });
        } else if ("badge".equals(type)) {
            C2SModuleLoginUserInfo info = C2SModuleLoginUserInfo.getInstance();
            HiveIAPUser user = null;
            try {
                user = new HiveIAPUser(info.getUid(), info.getUidSessionKey(), info.getVid(), info.getVidSessionKey());
            } catch (HiveIAPException e) {
                e.printStackTrace();
            }
            String locationCode = arg.getString("locationCode");
            String worldName = arg.getString("worldName");
            String gameLanguage = arg.getString("gameLanguage");
            libHiveIAP.badge(user, locationCode, worldName, gameLanguage, new HiveIAPInterface.OnBadgeListener() {
                @Override
                public void onBadgeListener(HiveIAPResult result, Badge badgeInfo) {
                    final C2SModuleArgument responseArg = new C2SModuleArgument();
                    if (result.isSuccess()) {
                        // The single Badge is wrapped in a one-element array, so callers receive a
                        // list under the plural key "badgeInfos".
                        responseArg.put("badgeInfos", new Badge[] {badgeInfo});
                        handlerForCompletion.onComplete(responseArg, null);
                    } else {
                        C2SModuleError error = new C2SModuleError(result.getResultMsg(), getHiveIAPErrorCode(result.getResultCode()));
                        if (result.getResultDesc() != null)
                            error.setMsgDescription(result.getResultDesc());
                        handlerForCompletion.onComplete(null, error);
                    }
                }
            });
        } else if ("balance".equals(type)) {
            C2SModuleLoginUserInfo info = C2SModuleLoginUserInfo.getInstance();
            HiveIAPUser user = null;
            try {
                user = new HiveIAPUser(info.getUid(), info.getUidSessionKey(), info.getVid(), info.getVidSessionKey());
            } catch (HiveIAPException e) {
                e.printStackTrace();
            }
            // The balance query takes only the user; no location, world or language values are
            // read for it.
            libHiveIAP.balance(user, new HiveIAPInterface.OnBalanceListener() {
                @Override
                public void onBalanceListener(HiveIAPResult result, int balance) {
                    final C2SModuleArgument responseArg = new C2SModuleArgument();
                    if (result.isSuccess()) {
                        // The balance is sent as a double string, so a balance of 12 arrives as "12.0".
                        responseArg.put("balance", Double.toString(balance));
                        handlerForCompletion.onComplete(responseArg, null);
                    } else {
                        C2SModuleError error = new C2SModuleError(result.getResultMsg(), getHiveIAPErrorCode(result.getResultCode()));
                        if (result.getResultDesc() != null)
                            error.setMsgDescription(result.getResultDesc());
                        handlerForCompletion.onComplete(null, error);
                    }

                }
            });
        } else {
            // Uses the local handler, so the error reaches either the caller's handler or the
            // default delegate forwarder.
            handler.onComplete(null, new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg));
        }

        return new C2SModuleError();
    }

    /**
     * A null or empty string skips parsing and leaves the argument null, which Info(arg, handler)
     * replaces with an empty argument and then reports as a missing type. A JSON parse failure
     * returns InvalidJsonFormat immediately, and no handler is called.
     */
    public static C2SModuleError Info(String json) {
        C2SModuleArgument jsonToArg = null;
        if (json != null && !json.isEmpty()) {
            try {
                jsonToArg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Info(jsonToArg);
    }

    /**
     * Follows the same parsing rules as the one-argument form, but sends the outcome to the given
     * handler; a null handler falls back to the delegate forwarder.
     */
    public static C2SModuleError Info(String json, C2SModuleCompletionHandler handler) {
        C2SModuleArgument jsonToArg = null;
        if (json != null && !json.isEmpty()) {
            try {
                jsonToArg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Info(jsonToArg, handler);
    }

    public static C2SModuleError Purchase(C2SModuleArgument arg) {
        return Purchase(arg, null);
    }

    /**
     * Unlike the other entry points, Purchase checks login first: when social.vid is null it
     * returns the NeedLogin error directly, and no handler, default or given, is called.
     */
    public static C2SModuleError Purchase(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
        if (social.vid == null) {
            return new C2SModuleError("login first", C2SModuleError.Code.NeedLogin);
        }
        if (arg == null) {
            arg = new C2SModuleArgument();
        }
        if (handler == null) {
            handler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument argument, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.HiveIapPurchase, argument, error);
                }
            };
        }

        C2SModuleLoginUserInfo info = C2SModuleLoginUserInfo.getInstance();
        HiveIAPUser user = null;
        try {
            user = new HiveIAPUser(info.getUid(), info.getUidSessionKey(), info.getVid(), info.getVidSessionKey());
        } catch (HiveIAPException e) {
            e.printStackTrace();
        }
        // The product id comes from the "pid" key, and nothing here checks it before the purchase
        // starts.
        String pid = arg.getString("pid");
        // PurchaseListener posts the outcome to the UI thread before calling the handler.
        libHiveIAP.purchase(user, pid, new PurchaseListener(handler));

        return new C2SModuleError();
    }

    public static C2SModuleError Purchase(String json) {
        C2SModuleArgument jsonToArg = null;
        if (json != null && !json.isEmpty()) {
            try {
                jsonToArg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        // Passing a null handler here has the same effect as calling the one-argument Purchase,
        // which also delegates with null.
        return Purchase(jsonToArg, null);
    }

    public static C2SModuleError Purchase(String json, C2SModuleCompletionHandler handler) {
        C2SModuleArgument jsonToArg = null;
        if (json != null && !json.isEmpty()) {
            try {
                jsonToArg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Purchase(jsonToArg, handler);
    }


    public static C2SModuleError Restore(C2SModuleArgument arg) {
        return Restore(arg, null);
    }

    /**
     * The argument is only normalized and its contents are never read, so the request depends on
     * the logged-in user alone. Results, including the no-owned-item case, arrive through
     * RestoreListener.
     */
    public static C2SModuleError Restore(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
        if (arg == null)
            arg = new C2SModuleArgument();

        if (handler == null) {
            handler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument argument, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.HiveIapRestore, argument, error);
                }
            };
        }

        C2SModuleLoginUserInfo info = C2SModuleLoginUserInfo.getInstance();
        HiveIAPUser user = null;
        try {
            user = new HiveIAPUser(info.getUid(), info.getUidSessionKey(), info.getVid(), info.getVidSessionKey());
        } catch (HiveIAPException e) {
            e.printStackTrace();
        }
        libHiveIAP.restore(user, new RestoreListener(handler));

        return new C2SModuleError();
    }

    public static C2SModuleError Restore(String json) {
        C2SModuleArgument jsonToArg = null;
        if (json != null && !json.isEmpty()) {
            try {
                jsonToArg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Restore(jsonToArg);
    }

    public static C2SModuleError Restore(String json, C2SModuleCompletionHandler handler) {
        C2SModuleArgument jsonToArg = null;
        if (json != null && !json.isEmpty()) {
            try {
                jsonToArg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Restore(jsonToArg, handler);
    }

    public static C2SModuleError Show(C2SModuleArgument arg) {
        return Show(arg, null);
    }

    /**
     * Supports the types "payment" and "charge"; any other type reports InvalidArg through
     * completionHandler, which holds this call's handler at that point.
     */
    public static C2SModuleError Show(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
        if (arg == null)
            arg = new C2SModuleArgument();

        if (handler == null) {
            handler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument argument, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.HiveIapShow, argument, error);
                }
            };
        }

        // Must be assigned before the type check, because the else branch below calls
        // completionHandler, which would otherwise hold an earlier call's handler or null.
        completionHandler = handler;
        final C2SModuleCompletionHandler handlerForCompletion = handler;

        String type = arg.getString("type");

        if ("payment".equals(type)) {
            String gameLanguage = arg.getString("gameLanguage");
            // The payment screen is opened from the calling thread. A success carries no data, and
            // the marketId values returned by the library are not forwarded.
            libHiveIAP.showPayment(gameLanguage, new HiveIAPInterface.OnMarketListener() {
                @Override
                public void onMarketListener(HiveIAPResult result, int... marketId) {
                    if (result.isSuccess()) {
                        handlerForCompletion.onComplete(null, null);
                    } else {
                        C2SModuleError error = new C2SModuleError(result.getResultMsg(), getHiveIAPErrorCode(result.getResultCode()));
                        if (result.getResultDesc() != null)
                            error.setMsgDescription(result.getResultDesc());
                        handlerForCompletion.onComplete(null, error);
                    }
                }
            });
        } else if ("charge".equals(type)) {
            C2SModuleLoginUserInfo info = C2SModuleLoginUserInfo.getInstance();
            HiveIAPUser user = null;
            try {
                user = new HiveIAPUser(info.getUid(), info.getUidSessionKey(), info.getVid(), info.getVidSessionKey());
            } catch (HiveIAPException e) {
                e.printStackTrace();
            }
            // Read with getObject and a cast, so a non-string value under "gameLanguage" throws
            // ClassCastException here, before any work is posted to the UI thread.
            final String gameLanguage = (String) arg.getObject("gameLanguage");
            // A final copy of user is needed for the Runnable to capture it, because user is
            // assigned inside the try block.
            final HiveIAPUser finalUser = user;
            // showCharge is started on the UI thread, unlike showPayment. The balance passed to
            // its listener is not forwarded, and a success is reported as a completion with
            // neither argument nor error.
            weakActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    libHiveIAP.showCharge(finalUser, gameLanguage, new HiveIAPInterface.OnBalanceListener() {
                        @Override
                        public void onBalanceListener(HiveIAPResult result, int balance) {
                            if (result.isSuccess()) {
                                handlerForCompletion.onComplete(null, null);
                            } else {
                                C2SModuleError error = new C2SModuleError(result.getResultMsg(), getHiveIAPErrorCode(result.getResultCode()));
                                if (result.getResultDesc() != null)
                                    error.setMsgDescription(result.getResultDesc());
                                handlerForCompletion.onComplete(null, error);
                            }
                        }
                    });
                }
            });
        } else {
            completionHandler.onComplete(null, new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg));
        }


        return new C2SModuleError();
    }

    public static C2SModuleError Show(String json) {
        C2SModuleArgument jsonToArg = null;
        if (json != null && !json.isEmpty()) {
            try {
                jsonToArg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Show(jsonToArg);
    }

    public static C2SModuleError Show(String json, C2SModuleCompletionHandler handler) {
        C2SModuleArgument jsonToArg = null;
        if (json != null && !json.isEmpty()) {
            try {
                jsonToArg = gson.fromJson(json, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Show(jsonToArg, handler);
    }

    /**
     * Maps library result codes to module error codes. For example, -1007 and -1008 both become
     * NetworkError, 10 becomes RestoreNotOwnedItem, and any unlisted value such as -1500 falls to
     * FailOperation, the same as -1000.
     */
    static C2SModuleError.Code getHiveIAPErrorCode(int errorCode) {
        C2SModuleError.Code resultCode;
        switch (errorCode) {
            case -2000:
                resultCode = C2SModuleError.Code.Unknown;
                break;
            case -1012:
                resultCode = C2SModuleError.Code.NeedInitialize;
                break;
            case -1011:
                resultCode = C2SModuleError.Code.PurchaseTransactionError;
                break;
            case -1010:
                resultCode = C2SModuleError.Code.PurchaseStateUnavilable;
                break;
            case -1009:
                resultCode = C2SModuleError.Code.ServerResponseFail;
                break;
            case -1008:
            case -1007:
                resultCode = C2SModuleError.Code.NetworkError;
                break;
            case -1006:
                resultCode = C2SModuleError.Code.CancelOperation;
                break;
            case -1005:
                resultCode = C2SModuleError.Code.NotSupported;
                break;
            case -1004:
                resultCode = C2SModuleError.Code.NeedRestore;
                break;
            case -1003:
                resultCode = C2SModuleError.Code.NeedLogin;
                break;
            case -1002:
                resultCode = C2SModuleError.Code.InvalidJsonFormat;
                break;
            case -1001:
                resultCode = C2SModuleError.Code.InvalidArg;
                break;
            case -1000:
                resultCode = C2SModuleError.Code.FailOperation;
                break;
            case 10:
                resultCode = C2SModuleError.Code.RestoreNotOwnedItem;
                break;
            default:
                resultCode = C2SModuleError.Code.FailOperation;
        }
        return resultCode;
    }

    /**
     * Reads "showLog" to set library logging before initializing, so arg must not be null. Unlike
     * the static calls, this method takes no handler: the outcome always goes to
     * delegate.C2SModuleResult under HiveIapInitialize, posted to the UI thread.
     */
    public C2SModuleError initialize(C2SModuleArgument arg) {
        boolean showLog = arg.getBoolean("showLog");
        HiveIAP.setLogged(showLog);

        libHiveIAP.initialize(new HiveIAPInterface.OnMarketListener() {
            @Override
            public void onMarketListener(HiveIAPResult result, int... marketId) {
                if (result.isSuccess()) {
                    weakActivity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The varargs int array is copied into a list of Integer so it can be
                            // stored under "marketIds"; an empty array gives an empty list.
                            ArrayList<Integer> marketIds = new ArrayList<Integer>();
                            for (int i = 0; i < marketId.length; i++) {
                                marketIds.add(marketId[i]);
                            }
                            // The tracker's current market is set only when exactly one market id
                            // is reported, and zero or several ids leave it unchanged.
                            // RestoreSuccessRunnable reads this value to decide whether to send
                            // revenue events.
                            if (tracking != null && marketId.length == 1) {
                                tracking.setCurrentMarket(marketId[0]); // add for tracking
                            }
                            C2SModuleArgument arg = new C2SModuleArgument();
                            arg.put("marketIds", marketIds);
                            delegate.C2SModuleResult(C2SModuleApi.HiveIapInitialize, arg, null);
                        }
                    });
                } else {
                    weakActivity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The result code is appended to the message in parentheses, so the
                            // message "X" with code -1009 becomes "X(-1009)". The raw code skips
                            // getHiveIAPErrorCode, and every failure is reported as
                            // FailInitialization.
                            delegate.C2SModuleResult(C2SModuleApi.HiveIapInitialize, null, new C2SModuleError(result.getResultMsg() + "(" + result.getResultCode() + ")", C2SModuleError.Code.FailInitialization));
                        }
                    });
                }

            }
        });

        return new C2SModuleError();
    }

    @Override
    public void onStartInternal() {

    }

    @Override
    public void onRestartInternal() {

    }

    @Override
    public void onResumeInternal() {
        // libHiveIAP is static and null until a module instance exists, hence the null guard in
        // each forwarding hook.
        if (libHiveIAP != null)
            libHiveIAP.resume();
    }

    @Override
    public void onPauseInternal() {
        if (libHiveIAP != null)
            libHiveIAP.pause();
    }

    @Override
    public void onStopInternal() {

    }

    @Override
    public void onDestroyInternal() {
        if (libHiveIAP != null)
            libHiveIAP.destroy();
    }

    @Override
    public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onNewIntentInternal(Intent intent) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }

    @Override
    public void onWindowFocusChangedInternal(boolean hasFocus) {

    }
}
