/*
 * A tag-bound wrapper over android.util.Log whose switch starts off. A new Logger therefore drops
 * v, d and i lines until setLogged(true) is called. Only LoggerGroup in this package can construct
 * one.
 */
package com.daldavel.module.util;

import android.util.Log;

/**
 * A module's log, under its tag. Verbose, debug and info lines are written only while logging is
 * on; warnings and errors always.
 */
public class Logger {
    private final String tag;
    private boolean logged = false;

    /**
     * Package-private, so code outside the package gets its Logger from LoggerGroup.createLogger.
     */
    Logger(String tag) {
        this.tag = tag;
    }

    public void setLogged(boolean logged) {
        this.logged = logged;
    }

    public boolean isLogged() {
        return logged;
    }

    public void v(String msg) {
        if (logged) {
            Log.v(tag, msg);
        }
    }

    public void d(String msg) {
        if (logged) {
            Log.d(tag, msg);
        }
    }

    public void i(String msg) {
        if (logged) {
            Log.i(tag, msg);
        }
    }

    public void w(String msg) {
        Log.w(tag, msg);
    }

    public void e(String msg) {
        Log.e(tag, msg);
    }
}
