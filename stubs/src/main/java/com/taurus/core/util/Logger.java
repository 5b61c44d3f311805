// Stand-in for the taurus framework's Logger, which cannot be had: hands every call on to slf4j,
// which fills {} placeholders and prints a trailing Throwable.
package com.taurus.core.util;

import org.slf4j.LoggerFactory;

public final class Logger {

    private final org.slf4j.Logger logger;

    private Logger(Class<?> type) {
        this.logger = LoggerFactory.getLogger(type);
    }

    public static Logger getLogger(Class<?> type) {
        return new Logger(type);
    }

    public void debug(String format, Object... args) {
        logger.debug(format, args);
    }

    public void info(String format, Object... args) {
        logger.info(format, args);
    }

    public void warn(String format, Object... args) {
        logger.warn(format, args);
    }

    public void error(String format, Object... args) {
        logger.error(format, args);
    }
}
