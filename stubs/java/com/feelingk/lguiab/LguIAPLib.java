/*
 * Stand-in for LG U+'s in-app billing library (com.feelingk.lguiab), which no registry serves; not
 * the store. The app's billing activity extends it and gets the outcome of the purchase dialog
 * through its OnClientListener, on the main thread. It is a billing stand-in: the purchase dialog
 * ends canceled unless a test's own call to setPaying(true) lets it pay; a paid purchase gives a
 * new ukey and transaction id, and the dialog is then closed by its OK.
 */
package com.feelingk.lguiab;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.feelingk.lguiab.vo.IAPLibSetting;
import com.feelingk.lguiab.vo.ProductItemInfo;
import com.feelingk.lguiab.vo.UseItemInfo;

import java.util.List;
import java.util.UUID;

public class LguIAPLib extends Activity {
    private static volatile boolean paying;

    public interface OnClientListener {
        void lguIABonDlgPurchaseCancel();

        void lguIABonDlgClick();

        void lguIABonError(int type, int errorCode);

        void lguIABonWholeQuery(List<ProductItemInfo> listItems);

        void lguIABonItemUseQuery(UseItemInfo useInfo);

        void lguIABonItemAuthInfo(ProductItemInfo authInfo);

        void lguIABonBuyVerifyComplete(String a, String b);

        void lguIABonItemPurchaseComplete(String ukey, String txid);

        boolean lguIABonItemQueryComplete();
    }

    /** Only a test's own call: whether purchases are paid. */
    public static void setPaying(boolean pay) {
        paying = pay;
    }

    protected void LguIAPLibInit(IAPLibSetting setting) {
    }

    /**
     * No dialog is shown, and activity, appId, pid, bpUri and bpData are ignored, unlike LG U+'s
     * library, which bills the product pid through its dialog; the outcome rests on paying alone,
     * read at this call.
     */
    protected void lguIABpopPurchaseDlg(Activity activity, String appId, String pid, String bpUri, String bpData, final IAPLibSetting setting) {
        final boolean paid = paying;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (paid) {
                    setting.listener.lguIABonItemPurchaseComplete(UUID.randomUUID().toString(), "TX" + System.currentTimeMillis());
                    setting.listener.lguIABonDlgClick();
                } else {
                    setting.listener.lguIABonDlgPurchaseCancel();
                }
            }
        });
    }
}
