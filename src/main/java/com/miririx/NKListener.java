/*
 * Callbacks through which SDK implementations report init, login, logout, pay and quit results as
 * an NKConsts result code plus a JSON object.
 */
package com.miririx;

import org.json.JSONObject;

public interface NKListener {
    void onInit(int ret, JSONObject result);

    void onLogin(int ret, JSONObject result);

    void onLogout(int ret, JSONObject result);

    void onPay(int ret, JSONObject result);

    void onQuit(int ret, JSONObject result);
}
