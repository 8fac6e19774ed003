/*
 * Wraps android.util.Log, formatting messages with String.format in Locale.ROOT so output doesn't
 * vary with the device locale.
 */
package com.huawei.hms.framework.common;

import android.util.Log;

import java.util.Locale;

public final class Logger {
    private static String format(String msg, Object... args) {
        // With no arguments the message is used verbatim, so a '%' in a plain message isn't read
        // as a format specifier.
        return args.length == 0 ? msg : String.format(Locale.ROOT, msg, args);
    }

    public static void v(String tag, String msg, Object... args) {
        Log.v(tag, format(msg, args));
    }

    public static void d(String tag, String msg, Object... args) {
        Log.d(tag, format(msg, args));
    }

    public static void i(String tag, String msg, Object... args) {
        Log.i(tag, format(msg, args));
    }

    public static void w(String tag, String msg, Object... args) {
        Log.w(tag, format(msg, args));
    }

    /**
     * Java picks this non-varargs overload when the third argument is a Throwable, so the stack
     * trace is logged.
     */
    public static void w(String tag, String msg, Throwable e) {
        Log.w(tag, msg, e);
    }

    public static void e(String tag, String msg, Object... args) {
        Log.e(tag, format(msg, args));
    }
}
