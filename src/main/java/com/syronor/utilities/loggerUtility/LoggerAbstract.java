/*
 * Records every log call in one static in-memory list, prints it to logcat and appends it to a
 * per-run debug file. Log finds the caller from the stack and may drop a repeat of the last stored
 * entry. It then appends, prints and writes, in that order. The list is shared by all callers and
 * lasts as long as the class. The static accessors can read it, dump it to a file or clear it.
 */
package com.syronor.utilities.loggerUtility;

import android.util.Log;

import com.syronor.utilities.LibrarySettings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;

abstract class LoggerAbstract {
    private final static LinkedList<LogEntry> LogList = new LinkedList<>();
    /**
     * A value of Integer.MIN_VALUE from LibrarySettings.getInt counts as unset, so the window
     * falls back to 1000 ms. The setting is read once or twice and fixed when the class loads.
     */
    private static final int RATE_LIMIT_MSSEC = (LibrarySettings.getInt(LoggerAbstract.class, "RATE_LIMIT_MSSEC") == Integer.MIN_VALUE) ? 1000 : LibrarySettings.getInt(LoggerAbstract.class, "RATE_LIMIT_MSSEC");
    /**
     * This is the stack index of the frame reported as the caller. It names the right frame only
     * while the call chain from the caller to Log keeps the same depth, as the one-step Logger
     * wrappers do.
     */
    private static final int ELEMENT_IN_STACK_TRACE = (LibrarySettings.getInt(LoggerAbstract.class, "ELEMENT_IN_STACK_TRACE") == Integer.MIN_VALUE) ? 4 : LibrarySettings.getInt(LoggerAbstract.class, "ELEMENT_IN_STACK_TRACE");
    /**
     * Fixed when the class loads, so every entry of one run goes to the same debug file and a new
     * run starts a new file.
     */
    private static final String DEBUG_LOG_IDENTIFIER = "Debug_" + System.currentTimeMillis();

    static void Log(int logLevel, String message, Throwable throwable, boolean rateLimited) {
        String className = Thread.currentThread().getStackTrace()[ELEMENT_IN_STACK_TRACE].getClassName();
        String methodName = Thread.currentThread().getStackTrace()[ELEMENT_IN_STACK_TRACE].getMethodName();

        LogEntry logEntry = new LogEntry(className, methodName, logLevel, message, throwable);

        // Rate limiting compares only against the last stored entry, not earlier ones. With calls
        // every 500 ms and a 1000 ms window: t=0 is stored, t=500 is dropped (500 < 1000), t=1000
        // is stored (1000 < 1000 is false), and t=1500 is dropped.
        if (rateLimited && LogList.size() > 0) {
            LogEntry lastLog = LogList.getLast();

            if (logEntry.getClassName().contentEquals(lastLog.getClassName())
                    && logEntry.getMethodName().contentEquals(lastLog.getMethodName())
                    && logEntry.getLogLevel() == lastLog.getLogLevel()
                    && logEntry.getMessage().contentEquals(lastLog.getMessage())) {

                // A dropped entry is not stored, printed or written to the debug file.
                if (logEntry.getTimeOfEvent() < (lastLog.getTimeOfEvent() + RATE_LIMIT_MSSEC)) return;
            }
        }

        LogList.addLast(logEntry);

        // An entry with a level outside these five cases is still stored and written to the debug
        // file but is not printed to logcat.
        switch (logLevel) {
            case Log.VERBOSE:
                android.util.Log.v(logEntry.getClassName(), logEntry.getMethodName() + "->" + logEntry.getMessage());
                break;
            case Log.DEBUG:
                android.util.Log.d(logEntry.getClassName(), logEntry.getMethodName() + "->" + logEntry.getMessage());
                break;
            case Log.INFO:
                android.util.Log.i(logEntry.getClassName(), logEntry.getMethodName() + "->" + logEntry.getMessage());
                break;
            case Log.WARN:
                android.util.Log.w(logEntry.getClassName(), logEntry.getMethodName() + "->" + logEntry.getMessage());
                break;
            case Log.ERROR:
                android.util.Log.e(logEntry.getClassName(), logEntry.getMethodName() + "->" + logEntry.getMessage());
                break;
        }

        if (throwable != null) {
            throwable.printStackTrace();
        }

        dumpDebugLog(logEntry);
    }

    private static void dumpDebugLog(LogEntry logEntry) {
        // A failed mkdirs is not checked. A missing directory shows up as FileNotFoundException,
        // which is swallowed. The file is reopened in append mode for every entry. The temporary
        // directory is the app's own cache directory, which the app can write.
        String path = System.getProperty("java.io.tmpdir") + "/Debug/Logs/";

        File file = new File(path);
        file.mkdirs();

        FileWriter fw;
        BufferedWriter bw;

        try {
            // The second argument, true, opens the file named by DEBUG_LOG_IDENTIFIER in append
            // mode. Closing the BufferedWriter flushes it and also closes the FileWriter.
            fw = new FileWriter(path + DEBUG_LOG_IDENTIFIER + ".log", true);
            bw = new BufferedWriter(fw);
            bw.write(logEntry.toString());
            bw.newLine();

            bw.close();

        } catch (FileNotFoundException ignored) {

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static List<LogEntry> getLogs() {
        // Returns the live list itself, so later Log and ClearLog calls show through it.
        return LogList;
    }

    public static List<LogEntry> getLastXLogs(int x) {
        // Returns a view, not a copy. With size 10 and x 3 the view covers indices 7 to 10, the
        // last three entries. If x is at least the size, the whole list comes back. A negative x
        // makes fromIndex exceed the size, so subList throws. Use the view before the list next
        // changes, because after any structural change to LogList it throws
        // ConcurrentModificationException.
        if (LogList.size() > x) {
            return LogList.subList(LogList.size() - x, LogList.size());
        }

        return LogList;
    }

    public static void dumpLogToFile(String path) throws FileNotFoundException {
        // PrintWriter creates the file or truncates an existing one. If the path cannot be opened,
        // FileNotFoundException goes to the caller.
        PrintWriter pw = new PrintWriter(path);

        for (LogEntry logEntry : LogList) {
            pw.println(logEntry.toString());
        }

        pw.flush();
        pw.close();
    }

    public static void ClearLog() {
        // Empties only the in-memory list; the debug file keeps its lines.
        LogList.clear();
    }
}
