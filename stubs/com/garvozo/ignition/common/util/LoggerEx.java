// Stand-in for the gateway platform: a logger with printf-style methods, over slf4j.
package com.garvozo.ignition.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Messages are prefixed with "[ident] " when the logger was built with an ident object. */
public class LoggerEx {
    private final Logger logger;
    private final String prefix;

    private LoggerEx(Logger logger, Object ident) {
        this.logger = logger;
        this.prefix = ident == null ? "" : "[" + ident + "] ";
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private Object ident;

        public Builder identObject(Object ident) {
            this.ident = ident;
            return this;
        }

        public LoggerEx build(Class<?> clazz) {
            return new LoggerEx(LoggerFactory.getLogger(clazz), ident);
        }

        public LoggerEx build(String name) {
            return new LoggerEx(LoggerFactory.getLogger(name), ident);
        }
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public void trace(String msg) {
        logger.trace(prefix + msg);
    }

    public void trace(String msg, Throwable t) {
        logger.trace(prefix + msg, t);
    }

    public void tracef(String fmt, Object... args) {
        if (logger.isTraceEnabled()) {
            logger.trace(prefix + String.format(fmt, args));
        }
    }

    public void debug(String msg) {
        logger.debug(prefix + msg);
    }

    public void debug(String msg, Throwable t) {
        logger.debug(prefix + msg, t);
    }

    public void debugf(String fmt, Object... args) {
        if (logger.isDebugEnabled()) {
            logger.debug(prefix + String.format(fmt, args));
        }
    }

    public void info(String msg) {
        logger.info(prefix + msg);
    }

    public void info(String msg, Throwable t) {
        logger.info(prefix + msg, t);
    }

    public void infof(String fmt, Object... args) {
        if (logger.isInfoEnabled()) {
            logger.info(prefix + String.format(fmt, args));
        }
    }

    public void warn(String msg) {
        logger.warn(prefix + msg);
    }

    public void warn(String msg, Throwable t) {
        logger.warn(prefix + msg, t);
    }

    public void warnf(String fmt, Object... args) {
        if (logger.isWarnEnabled()) {
            logger.warn(prefix + String.format(fmt, args));
        }
    }

    public void error(String msg) {
        logger.error(prefix + msg);
    }

    public void error(String msg, Throwable t) {
        logger.error(prefix + msg, t);
    }

    public void errorf(String fmt, Object... args) {
        if (logger.isErrorEnabled()) {
            logger.error(prefix + String.format(fmt, args));
        }
    }
}
