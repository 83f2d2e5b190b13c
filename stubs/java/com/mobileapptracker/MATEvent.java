/*
 * Stand-in for the Tune SDK's event (com.mobileapptracker), which no registry here serves; not the
 * real SDK. An event name with its items, revenue and reference.
 */
package com.mobileapptracker;

import java.util.List;

public class MATEvent {
    private final String name;
    private List<MATEventItem> items;
    private Double revenue;
    private String currency;
    private String refId;

    public MATEvent(String name) {
        this.name = name;
    }

    public MATEvent withEventItems(List<MATEventItem> items) {
        this.items = items;
        return this;
    }

    public MATEvent withRevenue(double revenue) {
        this.revenue = revenue;
        return this;
    }

    public MATEvent withCurrencyCode(String currency) {
        this.currency = currency;
        return this;
    }

    public MATEvent withAdvertiserRefId(String refId) {
        this.refId = refId;
        return this;
    }

    @Override
    public String toString() {
        return revenue == null ? name : name + " revenue " + revenue + " " + currency + " items " + items + " ref " + refId;
    }
}
