/*
 * Passes a module call's outcome to native code: the result is serialized with C2SModule's shared
 * Gson, the error is reduced to an integer code and message, and both go out with the native
 * handle given at construction.
 */
package com.daldavel.module;

/**
 * Completion handler which forwards the result of a module call to a native
 * handler through JNI.
 */
public class C2SModuleCompletionHandlerJNI implements C2SModuleCompletionHandler {
    private long handler;
    
    
    public C2SModuleCompletionHandlerJNI(long inHandler) {
        handler = inHandler;
    }

    
    private native void JNIComplete(long handler, String result, int errorCode, String msg);

    
    @Override	
    public void onComplete(C2SModuleArgument result, C2SModuleError error) {
        String errorMsg = null;
        String resultJsonString = null;
        int errorCode = 0;

        try {
            resultJsonString = C2SModule.gson.toJson(result);
        } catch (Exception e) {
            resultJsonString = null;
        }
        // A null error is sent as code 0 with a null message, and a failed serialization sends a
        // null result string.
        if (error != null) {
            errorCode = error.getCode().getValue();
            errorMsg = error.getMessage();
        }
        this.JNIComplete(handler, resultJsonString, errorCode, errorMsg);
    }

}
