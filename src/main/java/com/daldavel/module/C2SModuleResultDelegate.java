/*
 * A single listener for all results: the api value tells which call or event each result belongs
 * to.
 */
package com.daldavel.module;

/**
 * Receives the results of calls made without a completion handler, and the events that the
 * modules send on their own.
 */
public interface C2SModuleResultDelegate {
    void C2SModuleResult(C2SModuleApi api, C2SModuleArgument argument, C2SModuleError error);
}
