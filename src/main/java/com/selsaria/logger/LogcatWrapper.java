/*
 * Sends log calls to Android's Log under the caller's simple class name. Verbose, debug and info
 * calls, plus the formatted warn and error calls, only print when two flags set in the constructor
 * allow it: the app must be debuggable and the mode must not be FORCE_DISABLED. Plain and
 * Throwable warn, error and wtf calls always reach Log. The debug and info overloads that take a
 * boolean can bypass that check, and the plain and varargs debug and info calls delegate to them
 * with false.
 */
package com.selsaria.logger;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public class LogcatWrapper implements Logger {

    /**
     * DEFAULT leaves the debuggable check in charge, while FORCE_DISABLED silences the gated calls
     * even in a debuggable build.
     */
    public static enum LogcatWrapperMode {
        DEFAULT,
        FORCE_DISABLED
    }

    /**
     * Set once in the constructor and never recomputed by setMode, so filtering always follows the
     * mode given at construction.
     */
    private boolean forceDisabled;

    /**
     * True only when a non-null context reports FLAG_DEBUGGABLE; a null context leaves it false,
     * which silences every gated call that is not forced.
     */
    private boolean debug;

    private String tag;

    private LogcatWrapperMode mode;

    public LogcatWrapper(final Context context, final Class<?> caller, LogcatWrapperMode mode) {
        super();
        // Passing VPBaseActivity.class, for example, makes every line log under the tag
        // "VPBaseActivity".
        this.tag = caller.getSimpleName();
        if(context != null) {
            debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
        setMode(mode);
        // A null mode counts as not disabled.
        forceDisabled = mode != null && mode.compareTo(LogcatWrapperMode.FORCE_DISABLED) == 0;
    }

    public LogcatWrapperMode getMode() {
        return mode;
    }

    /**
     * Only stores the value that getMode returns; none of the logging methods reads it.
     */
    public void setMode(LogcatWrapperMode mode) {
        this.mode = mode;

    }

    @Override
    public void verb(String message) {
        if(debug && !forceDisabled) {
            Log.v(tag, message);
        }
    }

    @Override
    public void verb(String message, Throwable tr) {
        if(debug && !forceDisabled) {
            Log.v(tag, message, tr);
        }
    }

    @Override
    public void debug(String message) {
        // The call binds to the boolean overload rather than the varargs one, because Java picks
        // matches that need no varargs first, so this call stays under the check.
        debug(message, false);
    }

    @Override
    public void debug(String message, Throwable tr) {
        if(debug && !forceDisabled) {
            Log.d(tag, message, tr);
        }
    }

    @Override
    public void info(String message) {
        info(message, false);
    }

    @Override
    public void info(String message, Throwable tr) {
        if(debug && !forceDisabled) {
            Log.i(tag, message, tr);
        }
    }

    @Override
    public void warn(String message) {
        // Unlike verbose, debug and info, plain warn, error and wtf ignore both flags and always
        // log.
        Log.w(tag, message);
    }

    @Override
    public void warn(String message, Throwable tr) {
        Log.w(tag, message, tr);
    }

    @Override
    public void error(String message) {
        Log.e(tag, message);
    }

    @Override
    public void error(String message, Throwable tr) {
        Log.e(tag, message, tr);
    }

    @Override
    public void wtf(String message) {
        Log.wtf(tag, message);
    }

    @Override
    public void wtf(String message, Throwable tr) {
        Log.wtf(tag, message, tr);
    }

    @Override
    public void debug(String message, Object... objects) {
        debug(false, message, objects);
    }

    @Override
    public void info(String message, Object... objects) {
        info(false, message, objects);
    }

    @Override
    public void warn(String message, Object... objects) {
        // Unlike the plain warn, this formatted form is checked, so String.format only runs when
        // the line will actually print.
        if(debug && !forceDisabled) {
            Log.w(tag, String.format(message, objects));
        }
    }

    @Override
    public void error(String message, Object... objects) {
        if(debug && !forceDisabled) {
            Log.e(tag, String.format(message, objects));
        }
    }

    @Override
    public void debug(String message, boolean forceDisplayed) {
        // Passing true overrides both flags, so with debug false or FORCE_DISABLED the line still
        // prints.
        if((debug && !forceDisabled) || forceDisplayed) {
            Log.d(tag, message);
        }
    }

    @Override
    public void info(String message, boolean forceDisplayed) {
        if((debug && !forceDisabled) || forceDisplayed) {
            Log.i(tag, message);
        }
    }

    @Override
    public void debug(boolean forceDisplayed, String message, Object... objects) {
        if((debug && !forceDisabled) || forceDisplayed) {
            Log.d(tag, String.format(message,objects));
        }
    }

    @Override
    public void info(boolean forceDisplayed, String message, Object... objects) {
        if((debug && !forceDisabled) || forceDisplayed) {
            Log.i(tag, String.format(message, objects));
        }
    }
}
