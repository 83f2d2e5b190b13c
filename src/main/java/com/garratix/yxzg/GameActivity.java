/*
 * Wires two SDKs into one Activity. onCreate creates the NKBaseSDK singleton and initializes it
 * with this activity as its NKListener. It then registers this activity with C2SModuleSocial as
 * main activity and common result delegate, and passes the whole c2smodule.json text to
 * Initialize. Each later lifecycle method forwards to NKBaseSDK and then to C2SModule. They are
 * told after super while starting, restarting and resuming, and before super while pausing,
 * stopping and destroying. All result callbacks only log.
 */
package com.garratix.yxzg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleApi;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.C2SModuleResultDelegate;
import com.daldavel.module.C2SModuleSocial;
import com.miririx.NKBaseSDK;
import com.miririx.NKListener;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The game's activity, opened after the splash: it does the host game's part for the channel SDK
 * and for the game-services SDK, creating them, listening to their results and handing them the
 * activity's lifecycle. The game-services settings ship in assets/c2smodule.json.
 */
public class GameActivity extends Activity implements NKListener, C2SModuleResultDelegate {
    private static final String TAG = "GameActivity";
    private static final String MODULE_SETTINGS = "c2smodule.json";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NKBaseSDK.createInstance(this);
        // The activity is passed both as the context and as the NKListener whose onInit, onLogin
        // and other methods below receive the SDK's results.
        NKBaseSDK.getInstance().init(this, "yxzg", "yxzg", true, this);
        // The SDK is created inside this onCreate, so its own onCreate is forwarded here by hand
        // after init; later events reach it through the overrides below.
        NKBaseSDK.getInstance().onCreate();
        // Both are set before Initialize, so any result that Initialize reports already has an
        // activity and a delegate to reach.
        C2SModuleSocial.SetMainActivity(this);
        C2SModuleSocial.SetCommonResultDelegate(this);
        // try-with-resources closes the asset stream; if the asset cannot be opened, the failure
        // is logged and Initialize is never called.
        try (InputStream in = getAssets().open(MODULE_SETTINGS)) {
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // file as one string.
            C2SModuleError error = C2SModuleSocial.Initialize(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            Log.i(TAG, "Initialize " + error);
        } catch (IOException e) {
            Log.e(TAG, "no " + MODULE_SETTINGS, e);
        }
    }

    /**
     * The common delegate for module results; each one is logged with its api, argument and error,
     * and nothing else happens.
     */
    @Override
    public void C2SModuleResult(C2SModuleApi api, C2SModuleArgument arg, C2SModuleError error) {
        Log.i(TAG, "C2SModuleResult " + api + " " + arg + " " + error);
    }

    /**
     * The NKListener results are logged with their ret code and JSON; nothing in the activity
     * depends on them.
     */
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
        C2SModule.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        NKBaseSDK.getInstance().onRestart();
        C2SModule.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NKBaseSDK.getInstance().onResume();
        C2SModule.onResume();
    }

    /**
     * Here the SDKs are told before super, the reverse of start, restart and resume, where super
     * runs first.
     */
    @Override
    protected void onPause() {
        NKBaseSDK.getInstance().onPause();
        C2SModule.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        NKBaseSDK.getInstance().onStop();
        C2SModule.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        NKBaseSDK.getInstance().onDestroy();
        C2SModule.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // super.onNewIntent does not replace getIntent(), so the SDKs receive the new intent
        // directly.
        NKBaseSDK.getInstance().onNewIntent(intent);
        C2SModule.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        NKBaseSDK.getInstance().onActivityResult(requestCode, resultCode, data);
        // Every activity result goes to both SDKs, whatever its request code.
        C2SModule.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only C2SModule receives permission results, and its argument order differs from the
        // Activity callback: permissions and results first, requestCode last.
        C2SModule.onRequestPermissionsResult(permissions, grantResults, requestCode);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only C2SModule is told about focus changes.
        C2SModule.onWindowFocusChanged(hasFocus);
    }
}
