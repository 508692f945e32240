/*
 * Logs an exception at error level, passing the exception itself so its stack trace is recorded.
 */
package com.supersonic.wisdom.library.util;

import android.util.Log;

public class Logger {
    public static void logError(String tag, Exception e) {
        Log.e(tag, e.toString(), e);
    }
}
