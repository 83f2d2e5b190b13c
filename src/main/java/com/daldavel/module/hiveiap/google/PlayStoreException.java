/*
 * Exception that carries a PlayStoreResult built from a response code and a message. The result's
 * message also becomes the exception message. Every constructor passes through the one that takes
 * a result and an optional cause, so the result must be non-null.
 */
package com.daldavel.module.hiveiap.google;

public class PlayStoreException extends Exception {
    PlayStoreResult mResult;

    public PlayStoreException(int responseCode, String message) {
        this(new PlayStoreResult(responseCode, message));
    }

    public PlayStoreException(int responseCode, String message, Exception e) {
        this(new PlayStoreResult(responseCode, message), e);
    }

    public PlayStoreException(PlayStoreResult result) {
        this(result, null);
    }

    public PlayStoreException(PlayStoreResult result, Exception e) {
        super(result.getMessage(), e);
        mResult = result;
    }

    public PlayStoreResult getResult() {
        return mResult;
    }
}
