/*
 * Pairs a response code with a message; success is judged by the code alone, never by the message.
 */
package com.daldavel.module.hiveiap.google;

/**
 * Outcome of a PlayStoreHelper call: Play's response code (0 is success) or one of the helper's
 * own negative codes, with a message.
 */
public class PlayStoreResult {
	int mResponse;
	String mMessage;

	public PlayStoreResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == PlayStoreHelper.BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * The exact negation of isSuccess, so every non-zero code, positive or negative, is a failure.
	 */
	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "PlayStoreResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
