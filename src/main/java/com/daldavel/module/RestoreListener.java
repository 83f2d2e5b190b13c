/*
 * Receives a restore outcome and reports it on the UI thread through the handler given at
 * construction. Success, whose result code may still mean nothing was owned, is handed to
 * RestoreSuccessRunnable, which also sends revenue tracking for the restored products. Failure
 * builds a C2SModuleError through getHiveIAPErrorCode, with the optional description, and passes a
 * null argument.
 */
package com.daldavel.module;

import com.daldavel.module.hiveiap.HiveIAPInterface;
import com.daldavel.module.hiveiap.HiveIAPResult;
import com.daldavel.module.hiveiap.MarketProduct;

class RestoreListener implements HiveIAPInterface.OnRestoreListener {
    private final C2SModuleCompletionHandler handlerForCompletion;

    RestoreListener(C2SModuleCompletionHandler handlerForCompletion) {
        this.handlerForCompletion = handlerForCompletion;
    }

    @Override
    public void onRestoreListener(final HiveIAPResult result, final MarketProduct[] marketProductList) {
        if (result.isSuccess()) {

            C2SModuleHiveIAP.weakActivity.get().runOnUiThread(new RestoreSuccessRunnable(this, result, handlerForCompletion, marketProductList));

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
