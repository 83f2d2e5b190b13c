/*
 * Stand-in for LG U+'s in-app billing library (com.feelingk.lguiab), which no registry serves: the
 * settings of one billing activity (application, billing server, server type and the listener).
 */
package com.feelingk.lguiab.vo;

import android.app.Activity;

import com.feelingk.lguiab.LguIAPLib;

public class IAPLibSetting {
    public final Activity activity;
    public final String appId;
    public final String bpIP;
    public final String bpPort;
    public final boolean serverType;
    public final LguIAPLib.OnClientListener listener;

    public IAPLibSetting(Activity activity, String appId, String bpIP, String bpPort, boolean serverType, LguIAPLib.OnClientListener listener) {
        this.activity = activity;
        this.appId = appId;
        this.bpIP = bpIP;
        this.bpPort = bpPort;
        this.serverType = serverType;
        this.listener = listener;
    }
}
