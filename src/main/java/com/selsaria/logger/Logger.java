/*
 * Declares the logging contract: each level takes a message, a message with a Throwable, or a
 * format string with arguments, and debug and info also take a forceDisplayed flag. LogcatWrapper
 * is the implementation shown.
 */
package com.selsaria.logger;

public interface Logger {


    public void verb(String message);

    public void verb(String message, Throwable tr);


    public void debug(String message);

    public void debug(String message, Throwable tr);

    public void info(String message);

    public void info(String message, Throwable tr);

    public void warn(String message);

    public void warn(String message, Throwable tr);

    public void error(String message);

    public void error(String message, Throwable tr);

    public void wtf(String message);

    public void wtf(String message, Throwable tr);

    public void debug(String message, Object... objects);

    public void info(String message, Object... objects);

    public void warn(String message, Object... objects);

    public void error(String message, Object... objects);

    /**
     * A call like debug("x", true) binds here rather than to the varargs form, since Java tries
     * overloads without varargs first.
     */
    public void debug(String message, boolean forceDisplayed);

    public void info(String message, boolean forceDisplayed);

    /**
     * The leading boolean keeps this overload apart from the plain format-and-arguments form.
     */
    public void debug(boolean forceDisplayed, String message, Object... objects);

    public void info(boolean forceDisplayed, String message, Object... objects);



}
