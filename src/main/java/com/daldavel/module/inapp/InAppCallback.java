/*
 * Declares the contract through which InApp and the store libraries report results to the game.
 * Every method gets the same request fields plus an untyped obj whose real type depends on the
 * method called, so an implementation must cast obj according to that method. ErrorStateValue and
 * ItemList are the value types that travel in obj.
 */
package com.daldavel.module.inapp;

/**
 * The results of the store libraries, as InApp hands them on: the item list, a purchase's success,
 * failure or cancel, and each restored item. pid, quantity and the two texts are those of the
 * request; obj carries what the kind of result needs.
 */
public interface InAppCallback {
    /** obj is an ItemList[] of the store's items. */
    void GET_ITEM_LIST(String pid, int quantity, String currency, String price, Object obj);

    /** obj is the String[41] of the receipt: slot 0 the target, slot 1 the market, then the store's slots. */
    void BUY_SUCCESS(String pid, int quantity, String uid, String additionalInfo, Object obj);

    /** obj is an ErrorStateValue. */
    void BUY_FAILED(String pid, int quantity, String uid, String additionalInfo, Object obj);

    /** An empty pid means that nothing was restored; else obj is the String[41] as for BUY_SUCCESS. */
    void RESTORE_SUCCESS(String pid, int quantity, String uid, String additionalInfo, Object obj);

    void PURCHASE_UPDATED(String pid, int quantity, String uid, String additionalInfo, Object obj);

    /** obj is the store's text about the cancel. */
    void BUY_CANCELED(String pid, int quantity, String uid, String additionalInfo, Object obj);

    /** One item of the store. */
    public static class ItemList {
        public String productID;
        public String formattedString;
        public String localizedDescription;
        public String localizedTitle;
        public String currencyCode;
        public long amountMicros;
    }

    /** Why a request failed: errorValue names who says so (the store or "c2s"), errorCode its code. */
    public static class ErrorStateValue {
        public String errorValue;
        public String errorCode;
        public String errorMsg;

        /**
         * Stores the three texts as given. InApp builds one with "c2s" and "-1" when no store
         * library exists; the Amazon verify pass uses "c2s" with "1", "2" or "3".
         */
        public ErrorStateValue(String errorValue, String errorCode, String errorMsg) {
            this.errorValue = errorValue;
            this.errorCode = errorCode;
            this.errorMsg = errorMsg;
        }
    }
}
