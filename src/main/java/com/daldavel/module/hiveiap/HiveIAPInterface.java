/*
 * Groups the callback interfaces through which HiveIAP returns results; each callback receives a
 * HiveIAPResult first, then the data for that request.
 */
package com.daldavel.module.hiveiap;

/**
 * All the callback interface (listener) for HiveIAP
 */
public class HiveIAPInterface {
    /***************************** CALLBACK_INTERFACE ******************************/
    public interface OnBadgeListener {
        public void onBadgeListener(HiveIAPResult hiveIAPResult, Badge badge);
    }

    public interface OnBalanceListener {
        public void onBalanceListener(HiveIAPResult hiveIAPResult, int balance);
    }

    public interface OnMarketListener {
        /**
         * restoreCount is varargs, so a caller may pass no count and the listener then gets an
         * empty array.
         */
        public void onMarketListener(HiveIAPResult hiveIAPResult, int... restoreCount);
    }

    public interface OnPurchaseListener {
        public void onPurchaseListener(HiveIAPResult hiveIAPResult, MarketProduct marketProduct);
    }

    public interface OnRestoreListener {
        public void onRestoreListener(HiveIAPResult hiveIAPResult, MarketProduct[] marketProducts);
    }
    
    public interface OnShopInfoListener {
        public void onShopInfoListener(HiveIAPResult hiveIAPResult, Shop shop, int version);
    }
}
