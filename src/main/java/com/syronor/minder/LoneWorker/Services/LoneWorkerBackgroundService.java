/*
 * Keeps a lone-worker safety routine running in the background by arming exact wake-up alarms
 * whose broadcasts go to LoneWorkerTimersReceivers and come back here as start commands, which
 * onStartCommand routes by action or extras. Periodic check calls and sensor results open
 * LoneWorkerMainUI to ask the user to respond. A countdown on a single-thread executor then raises
 * a missed-check alarm, a notification and a server report unless a reply stops it first. Settings
 * read in CheckForSettingsChanges set the intervals and decide whether the service stays up, and a
 * stored job with start and end times can delay, start and later end the routine. The boolean
 * flags and PendingIntent fields are shared state that the Start and Stop methods keep in step
 * with the alarms they arm and cancel.
 */
package com.syronor.minder.LoneWorker.Services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateFormat;

import androidx.core.app.NotificationCompat;

import com.syronor.minder.LoneWorker.Services.Helpers.SensorHelper;
import com.syronor.minder.LoneWorker.Services.Receivers.LoneWorkerTimersReceivers;
import com.syronor.minder.LoneWorker.UI.LoneWorkerMainUI;
import com.syronor.minder.Main.UI.MinderMainContainerUI;
import com.syronor.minder.R;
import com.syronor.minder.Utilities.Connection.Alarms.Tasks.PendingAlarmTasks;
import com.syronor.minder.Utilities.Connection.Model.Enumerations.LWDeviceResponseEnum;
import com.syronor.minder.Utilities.Connection.Model.EventModel.Enumerations.NotificationSeverity;
import com.syronor.minder.Utilities.Settings;
import com.syronor.minder.common.communication.controllers.ComController;
import com.syronor.utilities.loggerUtility.Logger;
import com.syronor.utilities.notifyUser.NotifyUser;
import com.syronor.utilities.sensorUtilities.abstracts.aSensor;
import com.syronor.utilities.sensorUtilities.enumerations.eSensorType;
import com.syronor.utilities.sensorUtilities.factories.fSensors;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.format.DateTimeFormat;

public class LoneWorkerBackgroundService extends Service {

    /**
     * Fixed id, so each CreateNotification call replaces the previous notice and
     * DeleteNotification removes whichever one is showing.
     */
    private final static int NotificationID = 15002;
    /**
     * Fetched lazily by each method that arms an alarm; the Stop methods return without cancelling
     * anything while it is still null.
     */
    private AlarmManager alarmManager;
    /**
     * Kept so the matching Stop method can cancel the same broadcast; request codes 83 and 84 keep
     * these apart from the delayed-start (85) and completion (86) alarms.
     */
    private PendingIntent LastScheduledCheckPendingIntent, LastSensorCheckPendingIntent;
    /**
     * Shown on the next prompt; stays null until the first reply or missed check, which the UI
     * launch reports as no previous check.
     */
    private Date LastCheckTime = null;
    private boolean LastCheckStatus = false;
    /**
     * Cleared when a prompt is launched and set by a reply; the timeout task reads it from its own
     * thread after its wait ends.
     */
    private boolean UserResponded = false;
    /**
     * These two record whether the sensor and check-call alarms are armed; the matching Stop
     * method skips cancelling when its flag is false.
     */
    private boolean SensorDetectionEnabled = false;
    private boolean AutomaticRequestsEnabled = false;
    /**
     * Times of the last accepted firing, used to drop a second delivery that arrives less than the
     * interval minus two seconds later.
     */
    private long LastTimeAutomaticCheckFired, LastTimeSensorsFired;
    /**
     * Guards so that a repeated request does not re-arm the completion or delayed-start alarm
     * while one is pending.
     */
    private boolean CompletionTaskRunning = false;
    private boolean DelayJobTaskRunning = false;
    private PendingIntent DelayedLoneWorkerJobPendingIntent;
    private PendingIntent LoneWorkerCompletePendingIntent;
    /**
     * Intervals and timeout in seconds, copied from settings so CheckForSettingsChanges can detect
     * a change; starting at zero, the first pass treats any nonzero setting as changed.
     */
    private int SensorTimer = 0;
    private int SensorDuration = 0;
    private int AutomaticRequestTimer = 0;
    private int UserTimeout = 0;
    /**
     * Runs the location read and server report off the main thread; created on first use and shut
     * down with the service.
     */
    private ExecutorService DeviceReading;
    //Timer to handle receive dialog response
    private ExecutorService UserTimeOutExecutor;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.LogDebug("Background Service Started.");
        // Settings are loaded and the alarms armed here, so an alarm or reply that recreates the
        // service finds them in place.
        CheckForSettingsChanges();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The wake lock LoneWorkerTimersReceivers took to reach this start is released.
        if (intent != null)
            LoneWorkerTimersReceivers.completeWakefulIntent(intent);
        // Replies from the UI, sensor results and timer broadcasts are handled first and return
        // early. They never re-read settings or restart alarms; onCreate has read them once.
        if (CheckForLoneWorkerUIIntent(intent))
            return super.onStartCommand(intent, flags, startId);
        if (CheckForLoneWorkerSensorResponseIntent(intent))
            return super.onStartCommand(intent, flags, startId);
        if (CheckLoneWorkerTimedEventReceiverEvent(intent))
            return super.onStartCommand(intent, flags, startId);
        // CheckForSettingsChanges returns -1 while the service should keep running; any other
        // value is START_NOT_STICKY after it has already asked the service to stop.
        int result = CheckForSettingsChanges();
        if (result != -1)
            return result;  //Service is disabled or stopping.
        // A job intent is checked only after settings, so the alarms it replaces have already been
        // armed or restarted by the settings pass.
        if (CheckForJobIntent(intent))
            return super.onStartCommand(intent, flags, startId);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Every alarm and executor is torn down first, so none can fire a prompt after the final
        // UI launch below.
        Logger.LogInfo("LoneWorker Background Service Stopping... Killing timed events.");
        StopSensorDetection();
        StopAutomaticTimedUserRequest();
        StopLoneWorkerJob();
        StopScheduleCompletionTask();
        StopUserTimeoutCounter();
        StopDeviceReadingToServer();
        // KillMe true passes KillMeKey to the UI and, because RequestResponse is false, starts no
        // timeout counter.
        LaunchLoneWorkerUI(true, false, "");
    }

    //region Service State Management
    public static void Stop(Context context) {
        // Stopping the service leads to onDestroy, which cancels all its alarms and executors.
        context.stopService(new Intent(context, LoneWorkerBackgroundService.class));
    }

    public static void CreateNotification(Context context, String message) {
        // A null intent makes the notice open LoneWorkerMainUI.
        CreateNotification(context, message, null);
    }

    @SuppressLint("MissingPermission")
    @SuppressWarnings("deprecation")
    public static void CreateNotification(Context context, String message, Intent intent) {
        if (intent == null)
            intent = new Intent(context, LoneWorkerMainUI.class);
        // The request code is the current time cast to int, so successive calls usually get
        // distinct codes; FLAG_UPDATE_CURRENT refreshes the extras when two codes match.
        PendingIntent NotificationIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = null;
        // Channels exist only from Android O on; the channel is created on every call with the
        // same id, and older versions pass that id to the builder directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "Minder";
            CharSequence name = "Minder";
            NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setBypassDnd(true);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
                notificationBuilder = new NotificationCompat.Builder(context, mChannel.getId());
            }
        } else {
            notificationBuilder = new NotificationCompat.Builder(context, "Minder");
        }
        if (notificationBuilder != null) {
            notificationBuilder.setContentTitle("Lone Worker Service");
            // The message is used as a format pattern with the current hour and minute as
            // arguments; for example "at %d:%02d" at 14:05 gives "at 14:05", while a message
            // without specifiers, such as "You didn't respond!", ignores them.
            notificationBuilder.setContentText(String.format(Locale.getDefault(), message, Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE)));
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_logo);
            notificationBuilder.setContentIntent(NotificationIntent);
            notificationBuilder.setAutoCancel(true);
            if (notificationManager != null)
                notificationManager.notify(NotificationID, notificationBuilder.build());
        }
    }

    public static void DeleteNotification(Context context) {
        // Cancels by the shared id, so it removes whichever notice CreateNotification last posted.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.cancel(NotificationID);
    }
    //endregion

    //region ======== job tasks ========
    private void StopLoneWorkerJob() {
        // When nothing was armed the running flag is left unchanged; it is cleared only together
        // with the cancel.
        if (alarmManager == null || DelayedLoneWorkerJobPendingIntent == null)
            return;

        Logger.LogDebug("Clearing any LW pending jobs.");
        DelayJobTaskRunning = false;
        alarmManager.cancel(DelayedLoneWorkerJobPendingIntent);
    }

    private void StopAutomaticTimedUserRequest() {
        // The flag is cleared before the alarm manager check, so the automatic check counts as
        // stopped even if no alarm had been armed yet.
        if (!AutomaticRequestsEnabled)
            return;
        AutomaticRequestsEnabled = false;
        if (alarmManager == null || LastScheduledCheckPendingIntent == null)
            return;
        alarmManager.cancel(LastScheduledCheckPendingIntent);
    }

    private void StopSensorDetection() {
        Logger.LogInfo("Sensors are stopping!");
        // The log line runs even when sensors were already off; only the flag and alarm handling
        // depend on SensorDetectionEnabled.
        if (!SensorDetectionEnabled)
            return;
        SensorDetectionEnabled = false;
        if (alarmManager == null || LastSensorCheckPendingIntent == null)
            return;
        alarmManager.cancel(LastSensorCheckPendingIntent);
    }

    private void StopScheduleCompletionTask() {
        Logger.LogDebug("Stopping LW Complete timer!");
        // Unlike the delayed-start stop, the flag is cleared after the cancel, and only when a
        // completion alarm exists.
        if (alarmManager == null || LoneWorkerCompletePendingIntent == null)
            return;

        alarmManager.cancel(LoneWorkerCompletePendingIntent);
        CompletionTaskRunning = false;
    }
    //endregion

    //region ======== Timer Tasks ========
    private void StopUserTimeoutCounter() {
        if (UserTimeOutExecutor != null) {
            // shutdownNow interrupts the waiting timeout task, whose catch ends it without calling
            // HandleNoResponse; clearing the field makes the next prompt create a fresh executor.
            UserTimeOutExecutor.shutdownNow();
            UserTimeOutExecutor = null;
        }
    }

    private void StopDeviceReadingToServer() {
        if (DeviceReading != null) {
            // An interrupt ends the report task's five-second wait early, and tasks still queued
            // are dropped by shutdownNow.
            DeviceReading.shutdownNow();
            DeviceReading = null;
        }
    }

    private boolean CheckLoneWorkerTimedEventReceiverEvent(Intent intent) {
        if (intent != null) {
            String Action = intent.getAction();
            // Each action matches one alarm armed in this class; returning true makes
            // onStartCommand skip the settings pass and job handling.
            if (Action != null && Action.contentEquals("LoneWorker.ScheduledCheck")) {
                ExecuteAutomaticCheck();
                return true;
            } else if (Action != null && Action.contentEquals("LoneWorker.SensorCheck")) {
                ExecuteSensorDetection();
                return true;
            } else if (Action != null && Action.contentEquals("LoneWorker.DelayLoneWorkerJobStart")) {
                Logger.LogInfo("Delayed Job Started!");
                StartLoneWorkerJob();
                return true;
            } else if (Action != null && Action.contentEquals("LoneWorker.LoneWorkerCompleteAction")) {
                Logger.LogInfo("Loneworker Job Ending Time Reached!");
                StartLoneWorkerJobActivity();
                return true;
            }
        }
        return false;
    }

    /**
     * Two paths start a job: an intent carrying NewLoneWorkerJobKey, or an intent with no extras
     * while a stored job has both times set. An intent whose extras lack the key returns false and
     * changes nothing.
     */
    private boolean CheckForJobIntent(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            Settings settings = new Settings(this);
            if (bundle != null) {
                if (bundle.containsKey("NewLoneWorkerJobKey")) {
                    // The periodic check and sensor alarms are stopped so StartLoneWorkerJob, or
                    // the delayed start, rearms them from the job's start.
                    if (AutomaticRequestsEnabled)
                        StopAutomaticTimedUserRequest();
                    if (SensorDetectionEnabled)
                        StopSensorDetection();
                    // These are reset so the new job's start time replaces a pending delayed start
                    // and StartLoneWorkerJob schedules a completion alarm for the new ending time.
                    DelayJobTaskRunning = false;
                    CompletionTaskRunning = false;
                    // A start time already past starts the job now; otherwise the delay is the
                    // difference, for example a start ten minutes ahead gives 600000 ms.
                    if (settings.getLoneWorkerJobStartingTime() < Calendar.getInstance().getTimeInMillis())
                        StartLoneWorkerJob();
                    else
                        DelayLoneWorkerJobStart(settings.getLoneWorkerJobStartingTime() - Calendar.getInstance().getTimeInMillis());
                    return true;
                }
            } else if (settings.getLoneWorkerJobStartingTime() != 0 && settings.getLoneWorkerJobEndingTime() != 0) {
                if (AutomaticRequestsEnabled)
                    StopAutomaticTimedUserRequest();
                if (SensorDetectionEnabled)
                    StopSensorDetection();
                if (settings.getLoneWorkerJobStartingTime() < Calendar.getInstance().getTimeInMillis())
                    StartLoneWorkerJob();
                else
                    DelayLoneWorkerJobStart(settings.getLoneWorkerJobStartingTime() - Calendar.getInstance().getTimeInMillis());
                return true;
            }
        }
        return false;
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private void DelayLoneWorkerJobStart(long milliseconds) {
        // While a delayed start is pending, further calls are ignored. CheckForJobIntent clears
        // the flag so a new job's start time replaces it.
        if (!DelayJobTaskRunning) {
            if (alarmManager == null) {
                alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            }
            Intent intent = new Intent(this, LoneWorkerTimersReceivers.class);
            intent.setAction("LoneWorker.DelayLoneWorkerJobStart");
            // Same class, action and request code 85 give the same PendingIntent, so arming again
            // replaces any earlier delayed-start alarm.
            DelayedLoneWorkerJobPendingIntent = PendingIntent.getBroadcast(this, 85, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // The delay is turned into an absolute wall-clock time, and the exact idle-allowed
            // alarm wakes the device even in Doze.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milliseconds, DelayedLoneWorkerJobPendingIntent);
            DelayJobTaskRunning = true;
            Logger.LogDebug("LoneWorker Job Will Start at: " + DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss").print(System.currentTimeMillis() + milliseconds));
        }
    }

    private void StartLoneWorkerJob() {
        Settings settings = new Settings(this);
        // As in the settings pass, a stored job runs on while Minder is disabled.
        if (!settings.getMinderEnabled() && (settings.getLoneWorkerJobStartingTime() == 0 || settings.getLoneWorkerJobEndingTime() == 0))
            return;
        // Rearming with the same request code replaces any pending check call, so the interval
        // counts from the job start.
        StartAutomaticTimedUserRequest();
        if (new Settings(this).getSettingsLoneworkerSensorEnabled())
            StartSensorDetection();
        //Clear LW Pending job alarm in case it exists.
        StopLoneWorkerJob();
        // The delay is the time left until the stored end; an end already past gives a negative
        // delay, so the alarm time has passed and it fires at once.
        ScheduleCompletionTask(new Settings(this).getLoneWorkerJobEndingTime() - Calendar.getInstance().getTimeInMillis());
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private void ScheduleCompletionTask(long milliseconds) {
        // Once armed, further calls are ignored until StopScheduleCompletionTask or
        // CheckForJobIntent clears the flag.
        if (!CompletionTaskRunning) {
            if (alarmManager == null) {
                alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            }

            Intent intent = new Intent(this, LoneWorkerTimersReceivers.class);
            intent.setAction("LoneWorker.LoneWorkerCompleteAction");
            // Request code 86 with the completion action identifies this alarm so
            // StopScheduleCompletionTask cancels the same one.
            LoneWorkerCompletePendingIntent = PendingIntent.getBroadcast(this, 86, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milliseconds, LoneWorkerCompletePendingIntent);
            CompletionTaskRunning = true;
            Logger.LogDebug("LoneWorker Job Will End at: " + DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss").print(System.currentTimeMillis() + milliseconds));
        }
    }

    /**
     * Runs when the job end alarm fires: it closes out the prompt screen with KillMe, stops any
     * running countdown and brings the main container up on the jobs fragment.
     */
    private void StartLoneWorkerJobActivity() {
        LaunchLoneWorkerUI(true, false, "");
        StopUserTimeoutCounter();
        Intent minderIntent = new Intent(this, MinderMainContainerUI.class);
        minderIntent.putExtra(MinderMainContainerUI.CURRENT_FRAGMENT, MinderMainContainerUI.FRAGMENT_LW_JOBS);
        minderIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        minderIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        minderIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(minderIntent);
        // A notification opening the same screen is posted only when the main container is not
        // visible, and the user is alerted by every method in either case.
        if (!MinderMainContainerUI.isActivityVisible())
            CreateNotification(this, "Reason: Lone worker job.", minderIntent);
        NotifyUser.NotifyWithAllMethods(this);
    }
    //endregion

    private int CheckForSettingsChanges() {
        //Check if any loneworker settings have changed. If so restart all necessary components.
        Settings settings = new Settings(this);
        // The service keeps running when lone worker and Minder are both enabled, or when Minder
        // is disabled but a job with both start and end times is stored.
        if ((settings.getSettingsLoneworkerStatus() && settings.getMinderEnabled()) || (!settings.getMinderEnabled() && settings.getLoneWorkerJobStartingTime() != 0 && settings.getLoneWorkerJobEndingTime() != 0)) {
            // Sensor values are copied only while sensors are enabled, so with sensors off a
            // changed interval is detected again on each pass until they are turned on.
            if (SensorTimer != settings.getSettingsLoneworkerSensorInterval() || SensorDuration != settings.getSettingsLoneworkerSensorDuration()) {
                if (settings.getSettingsLoneworkerSensorEnabled()) {
                    Logger.LogDebug("Changes in sensor settings detected. Restarting Sensors.");
                    StopSensorDetection();
                    SensorDuration = settings.getSettingsLoneworkerSensorDuration();
                    SensorTimer = settings.getSettingsLoneworkerSensorInterval();
                    StartSensorDetection();
                }
            }
            // A changed check interval or timeout restarts the check call so the next firing uses
            // the new interval from now.
            if (AutomaticRequestTimer != settings.getSettingsLoneworkerAutomaticRequestInterval() || UserTimeout != settings.getSettingsLoneworkerUserTimeout()) {
                Logger.LogDebug("Changes in automatic request settings detected. Restarting automatic request.");
                StopAutomaticTimedUserRequest();
                AutomaticRequestTimer = settings.getSettingsLoneworkerAutomaticRequestInterval();
                UserTimeout = settings.getSettingsLoneworkerUserTimeout();
                StartAutomaticTimedUserRequest();
            }
            // Brings the sensor alarm in line with the setting even when its values have not
            // changed.
            if (settings.getSettingsLoneworkerSensorEnabled()) {
                if (!SensorDetectionEnabled) StartSensorDetection();
            } else {
                if (SensorDetectionEnabled) StopSensorDetection();
            }

            // Ensures a check call is armed on every pass, including the first one after a stop.
            if (!AutomaticRequestsEnabled) StartAutomaticTimedUserRequest();
        } else {
            Logger.LogDebug("Background Service Stopping... Disabled by configuration.");
            Stop(this);
            // START_NOT_STICKY stops the system from recreating the service after this requested
            // stop.
            return START_NOT_STICKY;
        }
        return -1;
    }

    /**
     * No check of SensorDetectionEnabled here; calling again reuses request code 84, so the
     * pending sensor alarm is replaced rather than duplicated.
     */
    private void StartSensorDetection() {
        Logger.LogDebug("Sensors started!");
        if (alarmManager == null) {
            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        }
        SensorDetectionEnabled = true;
        Intent intent = new Intent(this, LoneWorkerTimersReceivers.class);
        intent.setAction("LoneWorker.SensorCheck");
        LastSensorCheckPendingIntent = PendingIntent.getBroadcast(this, 84, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        SetNextSensorCheck();
    }

    private void SetNextSensorCheck() {
        // Needs alarmManager and LastSensorCheckPendingIntent already set by StartSensorDetection;
        // the interval is in seconds, so 300 gives 300000 ms.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (SensorTimer * 1000L), LastSensorCheckPendingIntent);
        Logger.LogDebug("Next Scheduled LoneWorker Sensor Event: " + DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss").print(System.currentTimeMillis() + (SensorTimer * 1000L)));
    }

    private void ExecuteSensorDetection() {
        //Check if we didn't get the receiver and the alarm simultaneously
        if ((LastTimeSensorsFired + (SensorTimer - 2) * 1000L) < Calendar.getInstance().getTimeInMillis()) {
            LastTimeSensorsFired = Calendar.getInstance().getTimeInMillis();
            SensorHelper sensorHelper = new SensorHelper(this);
            sensorHelper.StartMonitoring();
            // The alarm is one-shot, so each accepted firing arms the next; a dropped duplicate
            // arms nothing.
            SetNextSensorCheck();
        }
    }

    //region === Automatic request ===
    private void StartAutomaticTimedUserRequest() {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        }
        AutomaticRequestsEnabled = true;
        Intent intent = new Intent(this, LoneWorkerTimersReceivers.class);
        intent.setAction("LoneWorker.ScheduledCheck");
        // Request code 83 ties this alarm to LastScheduledCheckPendingIntent, so rearming replaces
        // the pending check call instead of adding one.
        LastScheduledCheckPendingIntent = PendingIntent.getBroadcast(this, 83, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        SetNextAutomaticCheck();
    }

    private void SetNextAutomaticCheck() {
        // Also called after each reply, so the next check call counts a full interval from the
        // moment the user answered.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (AutomaticRequestTimer * 1000L), LastScheduledCheckPendingIntent);
        Logger.LogDebug("Next Scheduled LoneWorker Event: " + DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss").print(System.currentTimeMillis() + (AutomaticRequestTimer * 1000L)));
    }

    private void ExecuteAutomaticCheck() {
        //Check if we didn't get the receiver and the alarm simultaneously
        if ((LastTimeAutomaticCheckFired + (AutomaticRequestTimer - 2) * 1000L) < Calendar.getInstance().getTimeInMillis()) {
            LastTimeAutomaticCheckFired = Calendar.getInstance().getTimeInMillis();
            Logger.LogDebug("AutomaticTimer: Requesting User Input.");
            // KillMe false with RequestResponse true makes the prompt start a timeout countdown.
            LaunchLoneWorkerUI(false, true, "Reason: Check call");
            SetNextAutomaticCheck();
        }
    }
    //endregion

    //region ======= User interaction Management ========
    private void LaunchLoneWorkerUI(boolean KillMe, boolean RequestResponse, String Reason) {
        Settings settings = new Settings(this);
        // While snoozed no screen opens and no countdown starts, so prompts during a snooze cannot
        // raise missed-check alarms.
        if (settings.getLoneWorkerSnoozed())
            return;
        // Cleared before the screen opens so the countdown started below waits for a reply to this
        // prompt.
        UserResponded = false;
        Intent intent = new Intent(this, LoneWorkerMainUI.class);
        intent.putExtra("ReasonKey", Reason);
        if (LastCheckStatus) {
            intent.putExtra("LastStatusKey", "Last status: Successful Communication!");
        } else {
            intent.putExtra("LastStatusKey", "Last status: You didn't respond!");
        }
        if (LastCheckTime != null) {
            intent.putExtra("LastCheckKey", "Last Check: " + DateFormat.format("dd/MM/yyyy HH:mm:ss", LastCheckTime));
        } else {
            // With no previous check, the status text set just above is overwritten with the
            // no-previous-check message.
            intent.putExtra("LastStatusKey", "Last status: No previous check!!");
            intent.putExtra("LastCheckKey", "Last Check: No previous check!");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("KillMeKey", KillMe);
        startActivity(intent);
        // Only prompts start a countdown; the alarm label follows the reason, so a sensor prompt
        // reports a possible man-down and a check call a missed check.
        if (!KillMe && RequestResponse) {
            if (Reason.contains("Man-Down check")) {
                StartUserTimeoutCounter("LoneWorker: Possible Man-Down!");
            } else {
                StartUserTimeoutCounter("LoneWorker: Missed Check Call!");
            }
        }
    }

    private void StartUserTimeoutCounter(String AlarmType) {
        // The executor runs one task at a time, so a countdown submitted while another waits
        // starts only after the first ends.
        if (UserTimeOutExecutor == null) {
            UserTimeOutExecutor = Executors.newSingleThreadExecutor();
        }
        Runnable timeoutTimerTask = new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (this) {
                        // Waits on the task's own monitor, which nothing notifies, so it runs the
                        // full timeout unless interrupted; a UserTimeout of 0 calls wait(0), which
                        // waits until interrupted.
                        wait(UserTimeout * 1000L);
                    }
                    // Read after the wait ends; a reply in CheckForLoneWorkerUIIntent sets it and
                    // also interrupts this wait.
                    if (!UserResponded) {
                        Logger.LogDebug("User Input Request Timed Out. Launching No Response Handler.");
                        // Runs on the executor thread, so the whole no-response handling happens
                        // off the main thread.
                        HandleNoResponse(AlarmType);
                    }
                } catch (InterruptedException ignored) {
                }
            }
        };
        UserTimeOutExecutor.submit(timeoutTimerTask);
    }

    private boolean CheckForLoneWorkerSensorResponseIntent(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            // Only intents carrying SensorResponse are claimed; true is just logged, while false
            // opens a man-down prompt with its own countdown.
            if (bundle != null && bundle.containsKey("SensorResponse")) {
                if (bundle.getBoolean("SensorResponse")) {
                    Logger.LogInfo("Sensors reported user in healthy condition.");
                } else {
                    Logger.LogDebug("SensorAbnormality: Requesting User Input.");
                    LaunchLoneWorkerUI(false, true, "Reason: Man-Down check");
                }
                return true;
            }
        }
        return false;
    }

    private boolean CheckForLoneWorkerUIIntent(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.containsKey("ResultKey")) {
                // A reply answers every prompt still counting down, so a later prompt cannot
                // leave an earlier counter to raise a false missed check.
                StopUserTimeoutCounter();
                // Both answers record a completed check; true is taken as safe and false as a
                // panic.
                if (bundle.getBoolean("ResultKey")) {
                    Logger.LogDebug("Safe Response Detected");
                    UserResponded = true;
                    LastCheckStatus = true;
                    LastCheckTime = new Date();
                    AcknowledgeResponse();
                } else {
                    Logger.LogDebug("Panic Response Detected");
                    UserResponded = true;
                    LastCheckStatus = true;
                    LastCheckTime = new Date();
                    HandlePanicResponse();
                }
                return true;
            }
        }
        return false;
    }

    private void AcknowledgeResponse() {
        // A safe reply reports Ok, restarts the check-call interval from now and clears any
        // missed-check notice.
        SendDeviceReadingToServer(LWDeviceResponseEnum.Ok);
        SetNextAutomaticCheck();
        DeleteNotification(this);
    }

    private void HandlePanicResponse() {
        // A panic raises a critical alarm first, then reports ManDown with a location, restarts
        // the check interval and clears the notice.
        new PendingAlarmTasks(this, "LoneWorker: Man-Down!", NotificationSeverity.Critical.ordinal(), "User pressed the panic button!").SerialAlarmSending();
        SendDeviceReadingToServer(LWDeviceResponseEnum.ManDown);
        SetNextAutomaticCheck();
        DeleteNotification(this);
    }

    private void HandleNoResponse(String AlarmType) {
        // Order matters for the next prompt: the failed check is recorded before the screen
        // reopens, so it shows the missed status and time.
        NotifyUser.NotifyWithAllMethods(this);
        LastCheckStatus = false;
        LastCheckTime = new Date();
        // RequestResponse false reopens the screen without starting another countdown, so a missed
        // check does not chain into more timeouts.
        LaunchLoneWorkerUI(false, false, "Reason: You didn't respond!");
        new PendingAlarmTasks(this, AlarmType, NotificationSeverity.Critical.ordinal(), "User missed the scheduled check!").SerialAlarmSending();
        CreateNotification(this, "You didn't respond!");
        // The PossibleManDown report goes through the shared report executor, after the alarm and
        // notification.
        SendDeviceReadingToServer(LWDeviceResponseEnum.PossibleManDown);
    }

    private void SendDeviceReadingToServer(LWDeviceResponseEnum Status) {
        // One shared executor, so reports are sent one at a time in the order they were requested.
        if (DeviceReading == null) {
            DeviceReading = Executors.newSingleThreadExecutor();
        }
        DeviceReading.submit(new Thread(new Runnable() {
            @Override
            public void run() {
                // When no GPS sensor is returned nothing is sent to the server for this response.
                aSensor sensor = fSensors.getSensor(LoneWorkerBackgroundService.this, eSensorType.GPS);
                if (sensor != null) {
                    synchronized (this) {
                        try {
                            // Gives the sensor five seconds before its data is read.
                            wait(5000);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    Bundle bundle = sensor.getData();
                    // Readings are sent as "latitude,longitude,accuracy", with any missing value
                    // as zero, for example "51.5,-0.12,8.0".
                    String Readings = bundle.getDouble("Latitude", 0.0d) + "," + bundle.getDouble("Longitude", 0.0d) + "," + bundle.getFloat("Accuracy", 0.0f);
                    ComController.SendLWDeviceResponse(LoneWorkerBackgroundService.this, Status, Readings);
                    sensor.cleanUp();
                }
            }
        }));
    }
    //endregion
}
