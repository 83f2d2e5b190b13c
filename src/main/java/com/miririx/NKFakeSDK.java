/*
 * Fallback implementation that getInstance installs when no configured class was built. It answers
 * init, login, logout and quit at once through the listener with ResultOK, reports platform ID 0
 * and version 0.1, and does nothing in sdkPay.
 */
package com.miririx;

import org.json.JSONException;
import org.json.JSONObject;

public class NKFakeSDK extends NKBaseSDK {
    @Override
    public int getPlatformID() {
        return 0;
    }

    @Override
    public String getVersion() {
        return "0.1";
    }

    @Override
    public void sdkInit() {
        JSONObject result = new JSONObject();
        try {
            result.put(NKConsts.JsonResult, NKConsts.ResultOK);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Called from NKBaseSDK.init after listener is set, so listener is non-null here.
        this.listener.onInit(NKConsts.ResultOK, result);
    }

    @Override
    public void sdkPay() {

    }

    @Override
    public boolean hasUserCenter() {
        return false;
    }

    @Override
    public boolean hasQuitPanel() {
        return true;
    }

    /**
     * Reports a fixed uuid and token in the JSON only. Nothing is written to NKDataCenter and
     * isLogged stays false, so isUserLogged and pay's login check still fail after this call.
     */
    @Override
    public void login(String zoneID, String zoneName) {
        super.login(zoneID, zoneName);

        JSONObject result = new JSONObject();
        try {
            result.put(NKConsts.JsonResult, NKConsts.ResultOK);
            result.put(NKConsts.JsonUUID, "1234567890");
            result.put(NKConsts.JsonToken, "invalid token");
        } catch (JSONException e) {
            NKLog.MiriRix.e(e);
        }
        this.listener.onLogin(NKConsts.ResultOK, result);
    }

    @Override
    public void logout() {
        super.logout();
        JSONObject result = new JSONObject();
        try {
            result.put(NKConsts.JsonResult, NKConsts.ResultOK);
        } catch (JSONException e) {
            NKLog.MiriRix.e(e);
        }
        this.listener.onLogout(NKConsts.ResultOK, result);
    }

    @Override
    public void pay(NKPayInfo payInfo) {
        super.pay(payInfo);
    }

    @Override
    public void quit() {
        super.quit();
        JSONObject result = new JSONObject();
        try {
            result.put(NKConsts.JsonResult, NKConsts.ResultOK);
        } catch (JSONException e) {
            NKLog.MiriRix.e(e);
        }
        this.listener.onQuit(NKConsts.ResultOK, result);
    }

}
