/*
 * Stand-in for Amazon's In-App Purchasing API (com.amazon.device.iap), which no registry serves:
 * the id of one request, which its answer carries.
 */
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
    private final String id = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return id;
    }
}
