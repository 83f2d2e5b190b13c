/*
 * Key-value storage for account and role data. Persistent values go to a private SharedPreferences
 * file named after the app package; temporary strings sit in an in-memory map that is lost when
 * the process ends. init must run before any other call, since both stores are null until then.
 */
package com.miririx;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class NKDataCenter {
    public static NKDataCenter instance;

    private Map<String, String> database;
    private SharedPreferences sharedPreferences;

    public static NKDataCenter getInstance() {
        if(instance == null) {
            instance = new NKDataCenter();
        }
        return instance;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background.
     */
    public void delData(String key) {
        this.sharedPreferences.edit().remove(key).apply();
        return;
    }

    public boolean getBooleanData(String key, boolean defaultValue) {
        boolean result = this.sharedPreferences.getBoolean(key, defaultValue);
        return result;
    }

    /**
     * Returns -1 when the key is missing, so a missing key can't be told apart from a stored -1.
     */
    public int getIntData(String key) {
        int val = this.sharedPreferences.getInt(key, -1);
        return val;
    }

    /**
     * A missing key reads as an empty string, which isUserLogged relies on to detect that no uuid
     * is stored.
     */
    public String getStringData(String key) {
        String val = this.sharedPreferences.getString(key, "");
        return val;
    }

    /**
     * Returns null for a key that was never set.
     */
    public String getTempData(String key) {
        String val = this.database.get(key);
        return val;
    }

    public void init(Context ctx) {
        this.database = new HashMap<String, String>();
        this.sharedPreferences = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
    }

    public void putData(String key, int val) {
        this.sharedPreferences.edit().putInt(key, val).apply();
    }

    public void putData(String key, long val) {
        this.sharedPreferences.edit().putLong(key, val).apply();
    }

    /**
     * A null Boolean throws NullPointerException when unboxed for putBoolean.
     */
    public void putData(String key, Boolean val) {
        this.sharedPreferences.edit().putBoolean(key, val).apply();
    }

    public void putData(String key, String val) {
        this.sharedPreferences.edit().putString(key, val).apply();
    }

    public void setTempData(String key, String val) {
        this.database.put(key, val);
    }

}
