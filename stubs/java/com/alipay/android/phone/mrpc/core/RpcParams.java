/*
 * Stand-in for the mobile RPC client's call settings (com.alipay.android.phone.mrpc.core), which no
 * registry serves here: the gateway URL that the proxies post to.
 */
package com.alipay.android.phone.mrpc.core;

public class RpcParams {
    private String gwUrl;

    public void setGwUrl(String gwUrl) {
        this.gwUrl = gwUrl;
    }

    public String getGwUrl() {
        return gwUrl;
    }
}
