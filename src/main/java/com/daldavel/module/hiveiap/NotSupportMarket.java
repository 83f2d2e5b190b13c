/*
 * Answers every market operation with a refusal. Each method logs a warning and calls its listener
 * at once, on the calling thread, with result code -1005 and a HIVEIAP_NOT_SUPPORTED message.
 * Because the code is negative, HiveIAPResult.isSuccess returns false for every reply. Data
 * arguments are ignored, and payload arguments are filled with null or 0. One lazily created
 * instance is shared through getInstance.
 */
package com.daldavel.module.hiveiap;

import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

class NotSupportMarket extends BaseMarketAPI {
    private static final Logger logger = LoggerGroup.createLogger("HiveIAP");

    /**
     * Set on the first getInstance call, so later calls return the same object.
     */
    private static NotSupportMarket mInstance = null;

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private NotSupportMarket() {       
    }

    public static NotSupportMarket getInstance() {
        if (mInstance == null)
            mInstance = new NotSupportMarket();
        return mInstance;
    }

    @Override
    public void badge(HiveIAPUser user, String naUid, String gpUid, String countryCode, HiveIAPInterface.OnBadgeListener onBadgeListener) {
        logger.w("[HiveIAP] NotSupportMarket badge");
        // The listener must be non-null, because each method calls it without a check; the badge
        // payload is always null here.
        onBadgeListener.onBadgeListener(new HiveIAPResult(-1005, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null);
    }

    @Override
    public void balance(HiveIAPUser user, HiveIAPInterface.OnBalanceListener onBalanceListener) {
        logger.w("[HiveIAP] NotSupportMarket balance");
        onBalanceListener.onBalanceListener(new HiveIAPResult(-1005, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), 0);
    }

    @Override
    public void initialize(HiveIAPInterface.OnMarketListener onMarketListener) {
        logger.w("[HiveIAP] NotSupportMarket initialize");
        onMarketListener.onMarketListener(new HiveIAPResult(-1005, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null);
    }

    @Override
    public void purchase(HiveIAPUser user, String pid, HiveIAPInterface.OnPurchaseListener onPurchaseListener) {
        logger.w("[HiveIAP] NotSupportMarket purchase");
        onPurchaseListener.onPurchaseListener(new HiveIAPResult(-1005, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null);
    }

    @Override
    public void restore(HiveIAPUser user, HiveIAPInterface.OnRestoreListener onRestoreListener) {
        logger.w("[HiveIAP] NotSupportMarket restore");
        onRestoreListener.onRestoreListener(new HiveIAPResult(-1005, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null);
    }

    @Override
    public void shopInfo(HiveIAPUser user, String naUid, String gpUid, String countryCode, HiveIAPInterface.OnShopInfoListener onShopInfoListener) {
        logger.w("[HiveIAP] NotSupportMarket shopInfo");
        // The shop payload is null, and the trailing 0 fills the listener's third argument.
        onShopInfoListener.onShopInfoListener(new HiveIAPResult(-1005, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null, 0);
    }

    @Override
    public void showCharge(HiveIAPUser user, String title, HiveIAPInterface.OnBalanceListener onBalanceListener) {
        logger.w("[HiveIAP] NotSupportMarket showCharge");
        // showCharge reports through the balance listener with a balance of 0, the same reply that
        // balance gives.
        onBalanceListener.onBalanceListener(new HiveIAPResult(-1005, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), 0);
    }

    @Override
    public void showPayment(String locationName, HiveIAPInterface.OnMarketListener onMarketListener) {
        logger.w("[HiveIAP] NotSupportMarket showPayment");
        onMarketListener.onMarketListener(new HiveIAPResult(-1005, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), 0);
    }
}
