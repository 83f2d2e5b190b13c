/*
 * A mutable holder passed to NKPayRemoteAPI.createOrder. The four product values are fixed at
 * construction and have no setters. The four order fields start null and are filled later through
 * their setters.
 */
package com.miririx;

/**
 * The game's order: what it buys, set by the game before pay, and the order that the pay server
 * built for it, set from the BuildOrder reply before sdkPay runs.
 */
public class NKPayInfo {
    private String productID;
    private String productName;
    /**
     * Sent to the pay server as String.valueOf(amount); for example, 600 becomes "600".
     */
    private int amount;
    /**
     * May be null; createOrder sends a null extra as "".
     */
    private String extra;

    /**
     * These stay null until set; nothing in this class checks that they were set before a getter
     * reads them.
     */
    private String orderID;
    private String prepayid;
    private String time;
    private String sign;

    public NKPayInfo(String productID, String productName, int amount, String extra) {
        this.productID = productID;
        this.productName = productName;
        this.amount = amount;
        this.extra = extra;
    }

    public String getProductID() {
        return productID;
    }

    public String getProductName() {
        return productName;
    }

    public int getAmount() {
        return amount;
    }

    public String getExtra() {
        return extra;
    }

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public void setPrepayid(String prepayid) {
        this.prepayid = prepayid;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
