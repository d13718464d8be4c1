/*
 * Forwards each level method unchanged to a Log4j 2 logger named after the class given to the
 * constructor, so Log4j fills the {} placeholders.
 */
package com.telvatra.log;

import org.apache.logging.log4j.LogManager;

/**
 * Реализация Logger поверх Log4j 2.
 */
public class LoggerLog4j extends Logger {

    private final org.apache.logging.log4j.Logger log;

    /**
     * Logger.getLogger calls this constructor by reflection, so its single Class parameter must
     * stay.
     */
    public LoggerLog4j(Class<?> clazz) {
        this.log = LogManager.getLogger(clazz);
    }

    @Override
    public void trace(String message, Object... params) {
        log.trace(message, params);
    }

    @Override
    public void debug(String message, Object... params) {
        log.debug(message, params);
    }

    @Override
    public void warn(String message, Object... params) {
        log.warn(message, params);
    }

    @Override
    public void error(String message, Object... params) {
        log.error(message, params);
    }
}
