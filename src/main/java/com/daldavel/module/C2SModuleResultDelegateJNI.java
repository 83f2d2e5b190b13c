/*
 * Relays a module result to native code. The argument is serialized to JSON with the shared gson
 * and the error becomes a numeric code and message; all of it goes through a static native method
 * with the pointer given at construction.
 */
package com.daldavel.module;

public class C2SModuleResultDelegateJNI implements C2SModuleResultDelegate {
    private long pointer;
    
    private static native void JNIResultDelegate(long pointer, int api, String argument, int error, String message);
    
    public C2SModuleResultDelegateJNI(long pointer) {
        this.pointer = pointer;
    }

    @Override
    public void C2SModuleResult(C2SModuleApi api, C2SModuleArgument argument, C2SModuleError error) {
        String jsonArgument = null;
        try {
            jsonArgument = C2SModule.gson.toJson(argument);
        } catch(Exception e) {
            
        }
        
        // With no error, the code stays 0 and the message stays null.
        int code = 0;
        String message = null;

        if(error != null) {
            code = error.getCode().getValue();
            message = error.getMessage();
        }

        // The api is sent by ordinal, so the native side depends on C2SModuleApi's declaration
        // order.
        JNIResultDelegate(pointer, api.ordinal(), jsonArgument, code, message);
    }
}
