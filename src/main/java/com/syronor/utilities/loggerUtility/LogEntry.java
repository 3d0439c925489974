/*
 * Captures one log event: the moment it was built, the caller's package, class and method, the
 * Android log level, the message and an optional throwable. The logger builds one entry per call.
 * It uses the getters for its rate-limit checks and toString for the text written to file. All
 * fields are final, so an entry never changes after construction.
 */
package com.syronor.utilities.loggerUtility;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LogEntry {
    private final long timeOfEvent;
    private final String packageName;
    private final String className;
    private final String methodName;
    private final int logLevel;
    private final String message;
    private final Throwable throwable;

    /**
     * qualifiedClassName must contain a dot because it is split at the last one: "com.example.Foo"
     * gives package "com.example" and class "Foo". Without a dot, lastIndexOf returns -1 and
     * substring(0, -1) throws StringIndexOutOfBoundsException.
     */
    public LogEntry(String qualifiedClassName, String methodName, int logLevel, String message, Throwable throwable) {
        // The timestamp is taken here, in milliseconds since the epoch, not when the entry is
        // later written out.
        timeOfEvent = Calendar.getInstance().getTimeInMillis();

        packageName = qualifiedClassName.substring(0, qualifiedClassName.lastIndexOf("."));
        className = qualifiedClassName.substring(qualifiedClassName.lastIndexOf(".") + 1);
        this.methodName = methodName;
        this.logLevel = logLevel;
        this.message = message;
        this.throwable = throwable;
    }

    public long getTimeOfEvent() {
        return timeOfEvent;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        LogEntry logEntry = (LogEntry) obj;

        // Two entries are equal only if every field matches, down to the millisecond timestamp.
        // The last clause is true when both throwables are null or when the first equals the
        // second.
        return timeOfEvent == logEntry.timeOfEvent &&
                logLevel == logEntry.logLevel &&
                packageName.equals(logEntry.packageName) &&
                className.equals(logEntry.className) &&
                methodName.equals(logEntry.methodName) &&
                message.equals(logEntry.message) &&
                !(throwable != null ? !throwable.equals(logEntry.throwable) : logEntry.throwable != null);
    }

    @Override
    public String toString() {
        // Pads the time to 22 characters, the level name to 7 and the class name to 35 so that
        // lines align in a file. The class name appears again as the prefix of the
        // class->method->message column.
        return String.format(Locale.getDefault(), "%-22s  Level: %-7s  Class: %-35s  %s",
                getFormattedTime(),
                getLevelToString(),
                getClassName(),
                getClassName() + "->" + getMethodName() + "->" + getMessage());
    }

    public String getFormattedTime() {
        // Builds a new formatter on each call in the default locale, so month abbreviations follow
        // the device language.
        return new SimpleDateFormat("dd/MMM/yy HH:mm:ss:SSS", Locale.getDefault()).format(new Date(timeOfEvent));
    }

    public String getLevelToString() {
        // Maps android.util.Log level constants to names. Any other int, ASSERT included, prints
        // as Unknown.
        switch (logLevel) {
            case Log.ERROR:
                return "Error";
            case Log.WARN:
                return "Warning";
            case Log.INFO:
                return "Info";
            case Log.DEBUG:
                return "Debug";
            case Log.VERBOSE:
                return "Verbose";
            default:
                return "Unknown";
        }
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMessage() {
        return message;
    }
}
