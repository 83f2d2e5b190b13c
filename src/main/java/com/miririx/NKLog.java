/*
 * Each enum constant is a logger with its own level, which starts at Log.ERROR. d lines stay
 * silent until setLevel lowers the level, while both e methods always write.
 */
package com.miririx;

import android.util.Log;

/**
 * The SDK's two loggers. Each writes to android.util.Log under its own name as tag, at or above
 * the level that NKConfig sets from the "log" asset.
 */
public enum NKLog {
    MiriRix,
    gRPC;

    private int level = Log.ERROR;

    public void setLevel(int level) {
        this.level = level;
    }

    public void d(String fmt, Object... args) {
        // android.util.Log levels rise from VERBOSE 2 to ERROR 6, so a level of 3 (DEBUG) or 2
        // lets debug lines through.
        if (level <= Log.DEBUG) {
            Log.d(name(), format(fmt, args));
        }
    }

    public void e(String fmt, Object... args) {
        Log.e(name(), format(fmt, args));
    }

    public void e(Throwable e) {
        Log.e(name(), String.valueOf(e), e);
    }

    private static String format(String fmt, Object[] args) {
        // Without arguments the text is used as is, so a literal % in a plain message never
        // reaches String.format.
        return args.length == 0 ? fmt : String.format(fmt, args);
    }
}
