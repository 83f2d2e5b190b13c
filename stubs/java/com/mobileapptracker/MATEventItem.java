/*
 * Stand-in for the Tune SDK's event item (com.mobileapptracker), which no registry here serves; not
 * the real SDK. An item name with its quantity.
 */
package com.mobileapptracker;

public class MATEventItem {
    private final String name;
    private int quantity;

    public MATEventItem(String name) {
        this.name = name;
    }

    public MATEventItem withQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    @Override
    public String toString() {
        return quantity + " x " + name;
    }
}
