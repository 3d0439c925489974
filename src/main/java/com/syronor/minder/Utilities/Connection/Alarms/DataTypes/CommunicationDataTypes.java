/*
 * Defines the intent extra keys for an alarm broadcast and the alarm type strings. The tasks
 * compare alarm types against these with equals or contentEquals: panic may start audio recording,
 * audio, video and photo choose what is uploaded, safe and well changes the confirmation text, and
 * the three panic variants may start a phone call. The type string also goes into the sent event,
 * so changing a value changes what the server receives.
 */
package com.syronor.minder.Utilities.Connection.Alarms.DataTypes;

public class CommunicationDataTypes {

    //  ((INTENT)) Alarm BroadCast Extras:
    public static final String INTENT_EXTRA_ALARM_MESSAGE = "message";
    public static final String INTENT_EXTRA_ALARM_TYPE = "type";
    public static final String INTENT_EXTRA_ALARM_SEVERITY = "severity";


    //  ((TYPE)) Alarm Type Parameters:
    public static final String ALARM_TYPE_PANIC = "Panic Alarm";
    public static final String ALARM_TYPE_AUDIO = "Audio Alarm";
    public static final String ALARM_TYPE_VIDEO = "Video Alarm";
    public static final String ALARM_TYPE_PHOTO = "Photo Alarm";
    public static final String ALARM_TYPE_CUSTOM = "Custom Alarm";

    public static final String ALARM_TYPE_SAFE_AND_WELL = "Safe and Well.";

    public static final String ALARM_TYPE_Button_PANIC = "Panic Button: Man-Down!";

    public static final String ALARM_TYPE_LoneWorker_PANIC = "LoneWorker: Man-Down!";
    public static final String ALARM_TYPE_LoneWorker_VITALS_CHECK = "LoneWorker: Possible Man-Down!";
    public static final String ALARM_TYPE_LoneWorker_MISSED_CHECK_CALL = "LoneWorker: Missed Check Call!";
    public static final String ALARM_TYPE_LoneWorker_STARTED_CUSTOM_JOB = "LoneWorker: User started a new job.";
    public static final String ALARM_TYPE_LoneWorker_UPDATED_CUSTOM_JOB = "LoneWorker: User updated a job.";
    public static final String ALARM_TYPE_LoneWorker_FINISHED_CUSTOM_JOB = "LoneWorker: User finished a job.";

    public static final String ALARM_TYPE_DIAGNOSTIC = "Diagnostic";

}
