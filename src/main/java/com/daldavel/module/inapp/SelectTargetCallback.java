/*
 * Receives the answer to InApp.iapSelectTarget, which in this build is always TARGETING_FAILED.
 */
package com.daldavel.module.inapp;

/**
 * The result of a store selection: the target that was chosen, or the target for which none could
 * be.
 */
public interface SelectTargetCallback {
    void TARGETING_SUCCESS(int target);

    void TARGETING_FAILED(int target);
}
