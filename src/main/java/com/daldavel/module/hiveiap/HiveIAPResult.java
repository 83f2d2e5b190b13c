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

    /**
     * The name of the HiveIAP code constant that this result carries, such as
     * "HIVEIAP_NEED_LOGIN"; null for a code that has none.
     */
    public String getResultDesc() {
        for (java.lang.reflect.Field field : HiveIAP.class.getFields()) {
            try {
                if (field.getName().startsWith("HIVEIAP_") && field.getType() == int.class && field.getInt(null) == mResultCode) {
                    return field.getName();
                }
            } catch (IllegalAccessException e) {
                // public fields only
            }
        }
        return null;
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
