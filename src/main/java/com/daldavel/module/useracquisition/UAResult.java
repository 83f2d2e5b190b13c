/*
 * Pairs a result code with a message. Zero and above count as success, so
 * USER_ACQUISITION_RESULT_OK succeeds and every negative error code in UserAcquisition fails.
 */
package com.daldavel.module.useracquisition;

public class UAResult {

	int 	mResultCode;
	String 	mResultMsg;

	public UAResult(int resultCode, String resultMsg) {
		mResultCode = resultCode;
		mResultMsg = resultMsg;
	}
	
	public int getResultCode() {
		return mResultCode;
	}

	public String getResultMsg() {
		return mResultMsg;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public boolean isSuccess() {
		return mResultCode >= 0;
	}
	
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("UAResult Info : (");
		buf.append("ResultCode : " + mResultCode);
		buf.append(", ResultMsg : " + mResultMsg + ")");
		return buf.toString();
	}
}
