/*
 * Stand-in for the Adjust SDK's event (com.adjust.sdk), which no registry here serves; not the real
 * SDK. An event token with its revenue, if any.
 */
package com.adjust.sdk;

public class AdjustEvent {
    private final String eventToken;
    private Double revenue;
    private String currency;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    /**
     * Stored unchecked, unlike the real event, which rejects negative revenue.
     */
    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    @Override
    public String toString() {
        return revenue == null ? eventToken : eventToken + " revenue " + revenue + " " + currency;
    }
}
