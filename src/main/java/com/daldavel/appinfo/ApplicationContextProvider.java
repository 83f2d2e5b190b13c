/*
 * Keeps the application context in a static field when the app starts, so any code can fetch it.
 * getContext returns null until onCreate has run.
 */
package com.daldavel.appinfo;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application, named in the manifest, so that the modules can reach the app's context
 * without being handed one.
 */
public class ApplicationContextProvider extends Application {
    private static Context context = null;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
