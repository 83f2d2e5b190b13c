/*
 * Keeps one process-wide map from tag to Logger, so every createLogger call with the same tag
 * returns the same instance and one setLogged call affects them all.
 */
package com.daldavel.module.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The modules' loggers, one per tag, so that the classes of one module share its log switch.
 */
public class LoggerGroup {
    private static final Map<String, Logger> loggers = new HashMap<String, Logger>();

    /**
     * Synchronized, so two threads asking for a new tag cannot each build and store their own
     * Logger.
     */
    public static synchronized Logger createLogger(String tag) {
        Logger logger = loggers.get(tag);
        if (logger == null) {
            logger = new Logger(tag);
            loggers.put(tag, logger);
        }
        return logger;
    }
}
