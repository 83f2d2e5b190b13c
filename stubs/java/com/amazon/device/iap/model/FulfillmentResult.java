/*
 * Stand-in for Amazon's In-App Purchasing API (com.amazon.device.iap), which no registry serves:
 * whether the app delivered what was bought.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}
