package com.daldavel.module.hiveiap;

/**
 * Outcome of an IAP call: a result code with a message. Any code of zero or above counts as
 * success, any negative code as failure.
 */
public class HiveIAPResult {
    int mResultCode;
    String mResultMsg;

    public HiveIAPResult(int resultCode, String resultMsg) {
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
        // Zero is a success, so only negative codes such as -1005 mark a failure.
        return mResultCode >= 0;
    }

    public String toString() {
        return "HiveIAPResult Info : (ResultCode : " + mResultCode + ", ResultMsg : " + mResultMsg + ")"; 
    }
}
