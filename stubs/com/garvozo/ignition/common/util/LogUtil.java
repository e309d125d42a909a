// Stand-in for the gateway platform: logging that repeats a message at most once a minute at its level.
package com.garvozo.ignition.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;

public final class LogUtil {
    private static final long MINUTE_MS = 60_000L;
    private static final Map<String, Long> LAST_LOGGED = new ConcurrentHashMap<>();

    private LogUtil() {
    }

    /** Logs message at level unless the same message was logged at its level less than a minute ago. */
    public static void logOncePerMinute(LoggerEx logger, Level level, String message) {
        logOncePerMinute(logger, level, null, message);
    }

    /**
     * Logs message at level when it was not logged at its level in the last minute; otherwise at
     * repeatLevel, or not at all when repeatLevel is null.
     */
    public static void logOncePerMinute(LoggerEx logger, Level level, Level repeatLevel, String message) {
        long now = System.currentTimeMillis();
        Long last = LAST_LOGGED.get(message);
        if (last == null || now - last >= MINUTE_MS) {
            if (LAST_LOGGED.size() > 1000) {
                LAST_LOGGED.values().removeIf(t -> now - t >= MINUTE_MS);
            }
            LAST_LOGGED.put(message, now);
            log(logger, level, message);
        } else if (repeatLevel != null) {
            log(logger, repeatLevel, message);
        }
    }

    private static void log(LoggerEx logger, Level level, String message) {
        if (level.isGreaterOrEqual(Level.ERROR)) {
            logger.error(message);
        } else if (level.isGreaterOrEqual(Level.WARN)) {
            logger.warn(message);
        } else if (level.isGreaterOrEqual(Level.INFO)) {
            logger.info(message);
        } else if (level.isGreaterOrEqual(Level.DEBUG)) {
            logger.debug(message);
        } else {
            logger.trace(message);
        }
    }
}
