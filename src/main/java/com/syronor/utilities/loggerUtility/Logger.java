/*
 * Provides static entry points for logging at five Android levels: verbose, info, debug, warning
 * and error. Every overload forwards straight to the inherited Log with its level. It passes null
 * when no throwable is given and false when no rate-limit flag is given. Because each wrapper is
 * one call deep, the frame of the code that called it sits at a fixed stack depth, and Log reads
 * that depth to name the source class and method.
 */
package com.syronor.utilities.loggerUtility;

import android.util.Log;

/**
 * Extending the package-private LoggerAbstract lets outside code reach its public static members,
 * such as getLogs and ClearLog, through Logger.
 */
@SuppressWarnings("WeakerAccess")
public class Logger extends LoggerAbstract {

    // <editor-fold desc="Verbose">
    public static void LogVerbose(String message) {
        // Each overload calls Log directly rather than going through another overload, which keeps
        // the stack depth the same for every wrapper. Routing one overload through another would
        // shift the reported caller by one frame.
        Log(Log.VERBOSE, message, null, false);
    }

    public static void LogVerbose(String message, boolean rateLimit) {
        // With rateLimit true, a call is dropped if it matches the previous stored entry in class,
        // method, level and message and arrives within the configured window.
        Log(Log.VERBOSE, message, null, rateLimit);
    }

    public static void LogVerbose(String message, Throwable throwable) {
        Log(Log.VERBOSE, message, throwable, false);
    }

    public static void LogVerbose(String message, Throwable throwable, boolean rateLimit) {
        Log(Log.VERBOSE, message, throwable, rateLimit);
    }
    // </editor-fold>

    // <editor-fold desc="Info">
    public static void LogInfo(String message) {
        Log(Log.INFO, message, null, false);
    }

    public static void LogInfo(String message, boolean rateLimit) {
        Log(Log.INFO, message, null, rateLimit);
    }

    public static void LogInfo(String message, Throwable throwable) {
        // The throwable's stack trace goes to standard error. Only the message reaches logcat and
        // the log files.
        Log(Log.INFO, message, throwable, false);
    }

    public static void LogInfo(String message, Throwable throwable, boolean rateLimit) {
        Log(Log.INFO, message, throwable, rateLimit);
    }
    // </editor-fold>

    // <editor-fold desc="Debug">
    public static void LogDebug(String message) {
        Log(Log.DEBUG, message, null, false);
    }

    public static void LogDebug(String message, boolean rateLimit) {
        Log(Log.DEBUG, message, null, rateLimit);
    }

    public static void LogDebug(String message, Throwable throwable) {
        Log(Log.DEBUG, message, throwable, false);
    }

    public static void LogDebug(String message, Throwable throwable, boolean rateLimit) {
        Log(Log.DEBUG, message, throwable, rateLimit);
    }
    // </editor-fold>

    // <editor-fold desc="Warning">
    public static void LogWarning(String message) {
        Log(Log.WARN, message, null, false);
    }

    public static void LogWarning(String message, boolean rateLimit) {
        Log(Log.WARN, message, null, rateLimit);
    }

    public static void LogWarning(String message, Throwable throwable) {
        Log(Log.WARN, message, throwable, false);
    }

    public static void LogWarning(String message, Throwable throwable, boolean rateLimit) {
        Log(Log.WARN, message, throwable, rateLimit);
    }
    // </editor-fold>

    // <editor-fold desc="Error">
    public static void LogError(String message) {
        // Error entries take the same path as the other levels; the level only decides which
        // android.util.Log method prints the entry.
        Log(Log.ERROR, message, null, false);
    }

    public static void LogError(String message, boolean rateLimit) {
        Log(Log.ERROR, message, null, rateLimit);
    }

    public static void LogError(String message, Throwable throwable) {
        Log(Log.ERROR, message, throwable, false);
    }

    public static void LogError(String message, Throwable throwable, boolean rateLimit) {
        // Passing a throwable does not exempt a call from rate limiting, because the match ignores
        // the throwable.
        Log(Log.ERROR, message, throwable, rateLimit);
    }
    // </editor-fold>
}
