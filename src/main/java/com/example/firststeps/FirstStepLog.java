/*
 * Static wrappers that forward info, warn and error messages to one SLF4J logger named firststeps,
 * so the mod's classes share a single log without each creating its own logger.
 */
package com.example.firststeps;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's log, over the SLF4J logger named "firststeps". Messages take {} placeholders.
 */
public final class FirstStepLog {
    private static final Logger LOGGER = LoggerFactory.getLogger("firststeps");

    /**
     * Private so the class is only used through its static methods.
     */
    private FirstStepLog() {
    }

    public static void info(String message, Object... args) {
        LOGGER.info(message, args);
    }

    public static void warn(String message, Object... args) {
        LOGGER.warn(message, args);
    }

    public static void error(String message, Throwable throwable) {
        LOGGER.error(message, throwable);
    }

    public static boolean isDebugEnabled() {
        return LOGGER.isDebugEnabled();
    }
}
