/*
 * Stand-in for OneStore's IAP plugin (com.skplanet.dodo), which no registry serves: how a request
 * may bring the store to the foreground. The stand-in has no store app, so it only carries the value.
 */
package com.skplanet.dodo;

public enum ProcessType {
    FOREGROUND_IF_NEEDED,
    BACKGROUND_ONLY
}
