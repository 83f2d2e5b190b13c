/*
 * Stand-in for the security service's log collection RPC interface (com.alipay.tscenter), which no
 * registry serves here: logCollect takes a log and answers JSON with a boolean "success".
 */
package com.alipay.tscenter.biz.rpc.deviceFp;

public interface BugTrackMessageService {
    String logCollect(String data);
}
