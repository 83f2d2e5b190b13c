/*
 * The outcome of each call arrives in one callback as an argument and an error.
 */
package com.daldavel.module;

/**
 * Receives the result of one module call.
 */
public interface C2SModuleCompletionHandler {
    void onComplete(C2SModuleArgument result, C2SModuleError error);
}
