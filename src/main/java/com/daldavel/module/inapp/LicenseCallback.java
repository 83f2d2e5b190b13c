/*
 * Receives the outcome of InApp.iapAuthorizeLicense, which also fails here for an unsupported
 * target.
 */
package com.daldavel.module.inapp;

/**
 * The result of a store's licence check: on success obj is "licence id|signature", on failure the
 * store's message.
 */
public interface LicenseCallback {
    void AUTHORIZE_LICENSE_SUCCESS(Object obj);

    void AUTHORIZE_LICENSE_FAILED(Object obj);
}
