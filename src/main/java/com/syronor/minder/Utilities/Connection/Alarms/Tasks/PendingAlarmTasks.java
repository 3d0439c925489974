/*
 * Coordinates one alarm from start to send: the constructor either records panic audio or starts
 * the upload at once, the recording task starts the upload when it ends, and the upload reports
 * back through UploadTaskComplete. The alarm goes out only once the upload has completed and
 * sendAlarm or SerialAlarmSending has cleared isCountDownWaiting, whichever happens last; the
 * synchronized methods keep that check and the flags consistent. The child tasks read type,
 * severity, message, GPS and the audio flag through the getters, and call NotifyUponComplete to
 * wake a thread waiting on the Runnable passed in.
 */
package com.syronor.minder.Utilities.Connection.Alarms.Tasks;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.syronor.minder.Main.UI.MinderMainUI;
import com.syronor.minder.R;
import com.syronor.minder.Utilities.Connection.Alarms.DataTypes.CommunicationDataTypes;
import com.syronor.minder.Utilities.Settings;
import com.syronor.utilities.sensorUtilities.enumerations.eSensorType;
import com.syronor.utilities.sensorUtilities.factories.fSensors;
import com.syronor.utilities.sensorUtilities.implementations.gps.GPS;

import java.util.Calendar;
import java.util.Locale;

public class PendingAlarmTasks {
    //  ((ANDROID)) System Notification:
    private static final int NotificationID = 15003;

    private final Context context;
    private final String alarmType;
    private final int alarmSeverity;
    private String alarmMessage;
    /**
     * Progress text for callers: "Recording Audio...", "Uploading..." or "Ready to send.".
     */
    private String CurrentStatus;
    /**
     * Never run; its monitor is notified so that a thread waiting on it wakes when the alarm cycle
     * ends.
     */
    private final Runnable notifyUponComplete;

    private final GPS gps;
    private final UploadFile uploadTask;
    private final SendAlarm alarmTask;
    private final RecordAudioForAlarm recordAudioForAlarm;
    private final PhoneCall phoneCall;

    /**
     * True until sendAlarm or SerialAlarmSending runs; while it is true, a finished upload does
     * not send the alarm by itself.
     */
    private boolean isCountDownWaiting = true;

    /**
     * Set by UploadTaskComplete. The constructor starts the upload before SerialAlarmSending can
     * clear isCountDownWaiting, so an upload may complete first; SerialAlarmSending or sendAlarm
     * then sends.
     */
    private boolean isUploadComplete = false;

    /**
     * Set once, where the constructor decides to record. UploadFile and SendAlarm attach panic
     * audio only when it is true, so no older recording goes with another panic.
     */
    private boolean isAudioRecorded = false;


    //  ----------------------------------------------------------------------------------
    //      Constructors
    //  ----------------------------------------------------------------------------------
    public PendingAlarmTasks (Context context, String alarmType, int alarmSeverity, String alarmMessage) {
        this(context,alarmType,alarmSeverity,alarmMessage,null);
    }

    /**
     * alarmType must not be null, and alarmMessage is dereferenced for a panic alarm or when a job
     * location is added. GPS and all four tasks are created before any work starts, so the tasks
     * find them through the getters.
     */
    public PendingAlarmTasks (Context context, String alarmType, int alarmSeverity, String alarmMessage, Runnable notifyUponComplete) {
        this.context = context;
        this.alarmType = alarmType;
        this.alarmSeverity = alarmSeverity;
        this.alarmMessage = alarmMessage;
        this.notifyUponComplete = notifyUponComplete;

        gps = (GPS)fSensors.getSensor(context, eSensorType.GPS);
        uploadTask = new UploadFile(this);
        alarmTask = new SendAlarm(this);
        recordAudioForAlarm = new RecordAudioForAlarm(this);
        phoneCall = new PhoneCall(this);

        Settings settings = new Settings(context);

        // Audio is recorded only for a panic alarm sent with the default no-message text and with
        // recording enabled in settings; the upload then starts when recording ends.
        if(          alarmType.contentEquals(CommunicationDataTypes.ALARM_TYPE_PANIC)
                && alarmMessage.contentEquals(context.getString(R.string.alarm_description_no_message))
                && settings.getPanicAudioRecordingEnabled() ) {

            this.alarmMessage       = context.getString(R.string.dialog_panic_width_audio_message);
            isAudioRecorded = true;
            startAudioRecording();
            CurrentStatus = "Recording Audio...";

        } else {

            if(settings.getSettingsLoneworkerStatus() && !settings.getLoneWorkerJobLocation().isEmpty()) {
                // Example: message "Help" with job location "Site A" becomes "Help Job Location:
                // Site A".
                this.alarmMessage = this.alarmMessage.concat(" Job Location: " + settings.getLoneWorkerJobLocation());
            }

            startUpload();

        }
    }


    //  ----------------------------------------------------------------------------------
    //      Non-static
    //  ----------------------------------------------------------------------------------
    /** Starts the recording for the audio file for panic. */
    private void startAudioRecording() {
        // The PENDING check keeps a second call from executing the task again, which AsyncTask
        // would reject with an exception.
        if(recordAudioForAlarm != null && recordAudioForAlarm.getStatus() == AsyncTask.Status.PENDING)
            recordAudioForAlarm.execute();
    }

    /**
     * Called by the constructor, by the recording task when it ends, and by SerialAlarmSending;
     * only the first call, while the task is still pending, executes it.
     */
    public void startUpload() {
        if(uploadTask != null && uploadTask.getStatus() == AsyncTask.Status.PENDING) {
            uploadTask.execute();
            CurrentStatus = "Uploading...";
        }
    }

    /**
     * Sends without waiting for sendAlarm: the alarm goes out as soon as the upload completes, or
     * here when it has completed already.
     */
    public synchronized void SerialAlarmSending() {
        isCountDownWaiting = false;
        startUpload();

        // With the upload still running nothing is sent here; UploadTaskComplete sends once it
        // sees the cleared flag.
        if(isUploadComplete && alarmTask.getStatus() == AsyncTask.Status.PENDING)
            alarmTask.execute();
    }

    public synchronized void sendAlarm() {
        //  ((IMPORTANT)) If the upload is not complete, send the alarm as soon as it finishes:
        // clearing the flag lets UploadTaskComplete send. Once the upload has completed, or
        // without an upload task, the alarm task is run here.
        isCountDownWaiting = false;

        if((uploadTask == null || isUploadComplete) && alarmTask != null && alarmTask.getStatus() == AsyncTask.Status.PENDING)
            alarmTask.execute();
    }


    //  ----------------------------------------------------------------------------------
    //      Static:
    //  ----------------------------------------------------------------------------------
    public static void CreateNotification(Context context, String NotificationMessage) {
        // NotificationMessage is a format string given the current hour and minute as two int
        // arguments, so "Sent at %02d:%02d" at 9:05 gives "Sent at 09:05"; a message without
        // placeholders, such as "Sending Failed!", ignores them.
        Intent intent = new Intent(context, MinderMainUI.class);                            // Pressing on the notification will take you to the MainMenu.
        // Using the current time as request code together with FLAG_CANCEL_CURRENT gives each call
        // a fresh PendingIntent; FLAG_IMMUTABLE meets the rule of newer Android versions that a
        // mutability flag be given.
        PendingIntent pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder;

        // Channels exist only from Android O; creating the channel on every call does not
        // duplicate it, since an existing channel ID is reused.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationStatusBar = new NotificationChannel("Minder", "Minder", NotificationManager.IMPORTANCE_HIGH);
            notificationStatusBar.setBypassDnd(true);
            notificationManager.createNotificationChannel(notificationStatusBar);
            builder = new NotificationCompat.Builder(context, notificationStatusBar.getId());
        }else {
            builder = new NotificationCompat.Builder(context, "Minder");
        }

        builder.setContentTitle("Alarm Service");
        builder.setContentText(String.format(Locale.getDefault(),NotificationMessage,Calendar.getInstance().get(Calendar.HOUR_OF_DAY),Calendar.getInstance().get(Calendar.MINUTE)));
        builder.setSmallIcon(R.drawable.ic_stat_logo);
        builder.setContentIntent(pIntent);
        builder.setAutoCancel(true);

        notificationManager.notify(NotificationID,builder.build());
    }

    //  Removes the alarm service notification:
    public static void DeleteNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NotificationID);
    }

    /**
     * Same as CreateNotification but with a progress bar; it shares the notification ID, so a
     * later failure notification replaces it and a successful send removes it.
     */
    public static void CreateNotificationWithProgress(Context context, String NotificationMessage) {
        Intent intent = new Intent(context, MinderMainUI.class);                            // Pressing on the notification will take you to the MainMenu.
        PendingIntent pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationStatusBar = new NotificationChannel("Minder", "Minder", NotificationManager.IMPORTANCE_HIGH);
            notificationStatusBar.setBypassDnd(true);
            notificationManager.createNotificationChannel(notificationStatusBar);
            builder = new NotificationCompat.Builder(context, notificationStatusBar.getId());
        }else {
            builder = new NotificationCompat.Builder(context, "Minder");
        }

        builder.setContentTitle("Alarm Service");
        builder.setContentText(String.format(Locale.getDefault(),NotificationMessage,Calendar.getInstance().get(Calendar.HOUR_OF_DAY),Calendar.getInstance().get(Calendar.MINUTE)));
        builder.setSmallIcon(R.drawable.ic_stat_logo);
        builder.setContentIntent(pIntent);
        // Max 100, progress 0 and indeterminate true show a moving bar rather than a percentage.
        builder.setProgress(100,0,true);
        builder.setAutoCancel(true);

        notificationManager.notify(NotificationID,builder.build());
    }

    //      ----------------------------------------------------------------------------------
    //          Getters & Setters:
    //      ----------------------------------------------------------------------------------
    public Context getContext() {
        return context;
    }

    public String getAlarmType() {
        return alarmType;
    }

    public int getAlarmSeverity() {
        return alarmSeverity;
    }

    public String getAlarmMessage() {
        return alarmMessage;
    }

    public boolean isAudioRecorded() {
        return isAudioRecorded;
    }

    public UploadFile getUploadTask() {
        return uploadTask;
    }

    public String getCurrentStatus() {
        return CurrentStatus;
    }

    public GPS getGps() {
        return gps;
    }

    /**
     * False until SendAlarm's onPostExecute runs after a successful send.
     */
    public boolean isAlarmSendSuccessfully() {
        return alarmTask.isAlarmSendSuccessfully();
    }

    /**
     * cancel(true) interrupts running background work, and a cancelled AsyncTask calls onCancelled
     * instead of onPostExecute, so a cancelled upload never reaches UploadTaskComplete. GPS is
     * released here as SendAlarm does after sending.
     */
    public void CancelTasks() {
        recordAudioForAlarm.cancel(true);
        uploadTask.cancel(true);
        alarmTask.cancel(true);

        gps.cleanUp();
    }

    /**
     * Called from UploadFile.onPostExecute whether or not the upload succeeded, so the alarm is
     * still sent without its media.
     */
    public synchronized void UploadTaskComplete() {
        CurrentStatus = "Ready to send.";
        isUploadComplete = true;

        //  If we are not waiting the send the alarm, then send it instantly:
        if(!isCountDownWaiting)
            alarmTask.execute();
    }

    /**
     * Only wakes a thread already waiting on the Runnable's monitor; a notify with no waiter is
     * lost.
     */
    public void NotifyUponComplete() {
        if(notifyUponComplete != null) {
            synchronized (notifyUponComplete) {
                notifyUponComplete.notify();
            }
        }
    }

    public PhoneCall getPhoneCall() {
        return phoneCall;
    }
}
