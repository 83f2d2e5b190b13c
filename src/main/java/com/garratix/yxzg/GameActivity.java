package com.garratix.yxzg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.miririx.NKBaseSDK;
import com.miririx.NKListener;

import org.json.JSONObject;

/**
 * The game's activity, opened after the splash: it does the host game's part for the channel SDK,
 * creating it, listening to its results and handing it the activity's lifecycle.
 */
public class GameActivity extends Activity implements NKListener {
    private static final String TAG = "GameActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NKBaseSDK.createInstance(this);
        NKBaseSDK.getInstance().init(this, "yxzg", "yxzg", true, this);
        NKBaseSDK.getInstance().onCreate();
    }

    @Override
    public void onInit(int ret, JSONObject result) {
        Log.i(TAG, "onInit " + ret + " " + result);
    }

    @Override
    public void onLogin(int ret, JSONObject result) {
        Log.i(TAG, "onLogin " + ret + " " + result);
    }

    @Override
    public void onLogout(int ret, JSONObject result) {
        Log.i(TAG, "onLogout " + ret + " " + result);
    }

    @Override
    public void onPay(int ret, JSONObject result) {
        Log.i(TAG, "onPay " + ret + " " + result);
    }

    @Override
    public void onQuit(int ret, JSONObject result) {
        Log.i(TAG, "onQuit " + ret + " " + result);
    }

    @Override
    protected void onStart() {
        super.onStart();
        NKBaseSDK.getInstance().onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        NKBaseSDK.getInstance().onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NKBaseSDK.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        NKBaseSDK.getInstance().onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        NKBaseSDK.getInstance().onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        NKBaseSDK.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        NKBaseSDK.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        NKBaseSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
