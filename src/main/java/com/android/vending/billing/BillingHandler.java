/*
 * Opens a purchase page from a PendingIntent through a stored Activity, and provides empty
 * callback methods for result codes that subclasses can override. The Activity is held in a static
 * field, so each new instance replaces the Activity that startBuyPage and getAppActivity use.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import java.lang.reflect.Method;

/**
 * 计费窗口
 */
public class BillingHandler {


    private static Activity mActivity;

    /**
     * 设置窗口
     * 
     * @param activity
     *            当前的Activity窗口类
     */
    public BillingHandler(Activity activity) {
        // The field is static, so the most recently constructed handler's Activity is shared by
        // every instance.
        mActivity = activity;
    }

    /**
     * 打开购买窗口
     * 
     * @param pendingIntent
     *            付费页面Intent
     */
    public void startBuyPage(PendingIntent pendingIntent) {
        try {
            Intent intent = new Intent();
            // The method is looked up by reflection with the signature (IntentSender, Intent, int,
            // int, int). It is called with an empty fill-in Intent, and the flag mask, flag values
            // and extra flags are all 0.
            Method startIntentSender = mActivity.getClass().getMethod("startIntentSender", IntentSender.class,
                    Intent.class, int.class, int.class, int.class);
            if (startIntentSender != null) {
                Object[] arg = {pendingIntent.getIntentSender(), intent, 0, 0, 0};
                startIntentSender.invoke(mActivity, arg);
            } else {
                pendingIntent.send(mActivity, 0, intent);
            }
        } catch (Exception e) {
            // Any failure, including a reflection error or a cancelled PendingIntent, is only
            // printed, so the caller gets no signal.
            e.printStackTrace();
        }
    }

    /**
     * 检查支持响应
     * 
     * @param responseCode
     *            结果代码
     */
    public void onCheckBillingSupportedResponse(int responseCode) {
    }

    /**
     * 应用内购买响应
     * 
     */
    public void onPurchaseStateChange() {
    }

    /**
     * 恢复交易记录的响应
     * 
     * @param responseCode
     *            结果代码
     */
    public void onRestoreTransactionResponse(int responseCode) {
    }

    /**
     * 获取应用窗口实例
     * 
     * @return 当前的主窗口
     */
    public static Activity getAppActivity() {
        // Returns null until a handler has been constructed.
        return mActivity;
    }


    /**
     * 错误数据响应结果
     * 
     * @param requestCode
     *            请求代码
     * @param resultCode
     *            结果代码
     */
    public void onError(int requestCode, int resultCode) {
    }



}
