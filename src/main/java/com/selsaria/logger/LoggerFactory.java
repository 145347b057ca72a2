package com.selsaria.logger;

/**
 * Hands out the loggers of the app. The logger library knows no application context, so the
 * loggers behave as in a release build: gated levels stay silent unless forceDisplayed is true.
 */
public class LoggerFactory {

    public static Logger getLogger(Class<?> caller) {
        return getLogger(caller, LogcatWrapper.LogcatWrapperMode.DEFAULT);
    }

    public static Logger getLogger(Class<?> caller, LogcatWrapper.LogcatWrapperMode mode) {
        return new LogcatWrapper(null, caller, mode);
    }
}
