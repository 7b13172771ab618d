/*
 * Every level method funnels into one private writer. That writer checks the static switch,
 * formats the pattern with its arguments and prints under one fixed tag. Only write takes its own
 * tag and skips formatting.
 */
package cn.m4399.operate;

import android.util.Log;

/**
 * Logcat output of the SDK, on only after setEnabled(true). The messages are String.format patterns.
 */
public class Logger {
    private static final String TAG = "OperateSdk";
    /**
     * Static, so the switch covers the whole process; it is false until setEnabled(true) is
     * called.
     */
    private static boolean enabled;

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void write(String tag, String msg) {
        // msg is printed as given under the caller's tag; a null msg prints as the text "null".
        if (enabled) Log.i(tag, String.valueOf(msg));
    }

    public static void debug(String fmt, Object... args) {
        log(Log.DEBUG, fmt, args);
    }

    public static void debugFormat(String fmt, Object... args) {
        log(Log.DEBUG, fmt, args);
    }

    public static void printf(String fmt, Object... args) {
        log(Log.DEBUG, fmt, args);
    }

    public static void info(String fmt, Object... args) {
        log(Log.INFO, fmt, args);
    }

    public static void i(String fmt, Object... args) {
        log(Log.INFO, fmt, args);
    }

    public static void warn(String fmt, Object... args) {
        log(Log.WARN, fmt, args);
    }

    public static void error(String fmt, Object... args) {
        log(Log.ERROR, fmt, args);
    }

    public static void e(String fmt, Object... args) {
        log(Log.ERROR, fmt, args);
    }

    private static void log(int priority, String fmt, Object... args) {
        if (!enabled) return;
        String msg = String.valueOf(fmt);
        // With no arguments the text is not formatted, so debug("50%") writes 50% as it is.
        if (args != null && args.length > 0) {
            try {
                msg = String.format(msg, args);
            } catch (RuntimeException ignored) {
                // A message that is not a valid pattern is logged as it is.
            }
        }
        Log.println(priority, TAG, msg);
    }
}
