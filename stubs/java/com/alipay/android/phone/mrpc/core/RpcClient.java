/*
 * Stand-in for the mobile RPC client (com.alipay.android.phone.mrpc.core), which no registry serves
 * here: it hands out proxies of RPC service interfaces.
 */
package com.alipay.android.phone.mrpc.core;

public interface RpcClient {
    <T> T getRpcProxy(Class<T> service, RpcParams params);
}
