package com.syronor.minder.Utilities.Connection.Model.EventModel.Enumerations;

/**
 * Notifications have a severity attached to them.
 */

public enum NotificationSeverity {
    /**
     * Order matters: ordinal() is sent as the alarm severity, so reordering changes what receivers
     * read.
     */
    Critical,       // Minder Panic Alarm's
    High,
    Medium,
    Low,
    Info
}
