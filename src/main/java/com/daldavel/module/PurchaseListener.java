/*
 * Receives a purchase outcome from the library and passes it to a C2SModuleCompletionHandler on
 * the UI thread, using the shared weak activity of C2SModuleHiveIAP. On success the handler gets
 * the MarketProduct under "marketProduct" and no error. On failure it gets a null argument and a
 * C2SModuleError built with getHiveIAPErrorCode, with the description added only when present.
 */
package com.daldavel.module;

import com.daldavel.module.hiveiap.HiveIAPInterface;
import com.daldavel.module.hiveiap.HiveIAPResult;
import com.daldavel.module.hiveiap.MarketProduct;

class PurchaseListener implements HiveIAPInterface.OnPurchaseListener {
    private final C2SModuleCompletionHandler handlerForCompletion;

    PurchaseListener(C2SModuleCompletionHandler handlerForCompletion) {
        this.handlerForCompletion = handlerForCompletion;
    }

    @Override
    public void onPurchaseListener(final HiveIAPResult result, final MarketProduct marketProduct) {
        if (result.isSuccess()) {
            // weakActivity.get() is dereferenced without a check, so the activity must still be
            // held when the library calls back.
            C2SModuleHiveIAP.weakActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    C2SModuleArgument argument = new C2SModuleArgument();
                    argument.put("marketProduct", marketProduct);
                    handlerForCompletion.onComplete(argument, null);
                }
            });
        } else {
            C2SModuleHiveIAP.weakActivity.get().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    C2SModuleError error = new C2SModuleError(result.getResultMsg(),
                            C2SModuleHiveIAP.getHiveIAPErrorCode(result.getResultCode()));
                    if (result.getResultDesc() != null)
                        error.setMsgDescription(result.getResultDesc());
                    handlerForCompletion.onComplete(null, error);
                }
            });
        }
    }
}
