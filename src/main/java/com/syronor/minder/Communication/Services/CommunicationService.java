/*
 * Runs a background service that regularly sends the device's state and location to a server,
 * polls for messages, access credentials and a lone-worker command, and turns the results into
 * local broadcasts, settings changes and notifications. Each round goes through ExecuteComms. A
 * round starts from an intent carrying the "Communication.ScheduledCommunication" action, which is
 * the same action placed on the exact alarm sent to CommunicationTimersReceivers. In enhanced mode
 * it starts instead from a scheduled thread while a partial wake lock is held. onStartCommand
 * compares the settings with the static state (CommunicationInterval, isRunning, wakeLock) and,
 * when they disagree, restarts by calling StopService and then SetupService. Rounds only
 * reschedule themselves after SetupService has set isRunning, and each round does its network work
 * on two short-lived worker threads.
 */
package com.syronor.minder.Communication.Services;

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
import android.os.PowerManager;

import androidx.collection.ArrayMap;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syronor.minder.Communication.Services.Receivers.CommunicationTimersReceivers;
import com.syronor.minder.LoneWorker.Services.LoneWorkerBackgroundService;
import com.syronor.minder.Main.UI.AccessCredential.AccessCredentialModel;
import com.syronor.minder.Main.UI.MinderMainUI;
import com.syronor.minder.R;
import com.syronor.minder.Utilities.Connection.Alarms.Tasks.PendingAlarmTasks;
import com.syronor.minder.Utilities.Connection.Model.DeviceReadingModel;
import com.syronor.minder.Utilities.Connection.Model.DeviceStateModel;
import com.syronor.minder.Utilities.Connection.Model.EventModel.Enumerations.NotificationSeverity;
import com.syronor.minder.Utilities.Connection.Model.LWConfigModelGroup;
import com.syronor.minder.Utilities.Settings;
import com.syronor.minder.common.communication.controllers.ComController;
import com.syronor.utilities.loggerUtility.Logger;
import com.syronor.utilities.sensorUtilities.abstracts.aSensor;
import com.syronor.utilities.sensorUtilities.enumerations.eSensorType;
import com.syronor.utilities.sensorUtilities.factories.fSensors;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.format.DateTimeFormat;

public class CommunicationService extends Service {
    /**
     * Fixed ID for connection-error notifications, so a newer error replaces the one already shown
     * instead of stacking.
     */
    private static final int NotificationID = 15001;
    /**
     * ID of the ongoing enhanced-mode notification, cancelled only by DeleteEnhancedNotification.
     */
    private static final int PermanentNotificationID = 14999;
    /**
     * Every credential change reuses this ID, so when several credentials change in one poll only
     * the last notification stays visible.
     */
    private static final int CredentialNotificationID = 15002;
    /**
     * Interval in seconds, since it is multiplied by 1000 for alarms and passed with
     * TimeUnit.SECONDS to the scheduler; it starts at 0 until onStartCommand copies it from
     * settings.
     */
    private static int CommunicationInterval;
    /**
     * The static fields below outlive any single service instance in the process, so a restarted
     * service still sees the previous alarm, wake lock and thread.
     */
    private static AlarmManager alarmManager;
    private static PendingIntent CommunicationPendingIntent;
    /**
     * Counts consecutive rounds that failed; SendDeviceState adds at most one per round and resets
     * it to 0 on success.
     */
    private static int ErrorCount;
    /**
     * When false, SetNextCommTime returns early, which is how StopService keeps its final round
     * from re-arming the alarm.
     */
    private static boolean isRunning;
    /**
     * A non-null wake lock is what marks enhanced mode as active; onStartCommand compares it
     * against the enhanced GPS setting.
     */
    private static PowerManager.WakeLock wakeLock;
    private static ScheduledExecutorService enhancedThread;
    /**
     * Last known location, kept between rounds and left at zero until a GPS read succeeds; it is
     * sent with the device state even when GPS is off.
     */
    private double Longitude = 0.00d;
    private double Latitude = 0.00d;
    private float Accuracy = 0.00f;
    /**
     * Time in milliseconds of the last executed round; starting at 0 means the first call to
     * ExecuteComms always runs.
     */
    private long LastCommunication = 0;
    private Settings settings;
    /**
     * Last seen state for each credential ID; because it is per instance, a recreated service
     * records states on its first poll without notifying.
     */
    private final ArrayMap<String, String> MapCredentialsStatus = new ArrayMap<>();
    /**
     * Last lone-worker command received; starting at Unchanged means CheckLoneWorkerStatus only
     * acts once the server reports something different.
     */
    private LWConfigModelGroup.LoneWorkerState serverCommand = LWConfigModelGroup.LoneWorkerState.Unchanged;

    /**
     * Asks the system to stop the service; this path does not go through StopService, so the
     * alarm, wake lock and scheduled thread are not touched here.
     */
    public static void Stop(final Context context) {
        final Intent intent = new Intent(context, CommunicationService.class);
        context.stopService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        settings = new Settings(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean finished = false;

        if (intent != null) {
            final String action = intent.getAction();
            // An alarm-driven trigger only runs a round and skips the reconfiguration below.
            if (action != null && action.contentEquals("Communication.ScheduledCommunication")) {
                ExecuteComms();
                finished = true;
            }
        }

        if (!finished) {
            // With either the whole app or communication disabled, everything is torn down.
            if (settings.getMinderEnabled() && settings.getCommsEnabled()) {
                // An interval change only forces a restart when the service is already running; on
                // a first start isRunning is false and one of the branches below sets the interval
                // instead.
                if ((CommunicationInterval != settings.getCommunicationInterval()) && isRunning) {
                    Logger.LogDebug("Updating service communication interval...");
                    CommunicationInterval = settings.getCommunicationInterval();
                    StopService();
                    SetupService();
                } else if (settings.getEnhancedGPS() == (wakeLock != null)) {
                    // The mode is unchanged: normal without a wake lock, or enhanced with one.
                    if (settings.getCommsEnabled()) {
                        // Example: enhanced off and no wake lock, or enhanced on with a wake lock
                        // held; SetupService then replaces the alarm's PendingIntent and runs a
                        // round, without creating a second wake lock.
                        CommunicationInterval = settings.getCommunicationInterval();
                        SetupService();
                    }
                } else {
                    Logger.LogDebug("Switching Enhanced Tracking Mode...");
                    // Example: enhanced turned on while no wake lock exists; StopService clears
                    // the alarm and then SetupService takes the lock and starts the scheduled
                    // thread.
                    CommunicationInterval = settings.getCommunicationInterval();
                    StopService();
                    SetupService();
                }
            } else {
                StopService();
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, in which case
        // onStartCommand receives a null intent and takes the reconfiguration path.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients talk to the service only through intents and local
        // broadcasts.
        return null;
    }

    /**
     * Run the communication if the interval has passed since the last one, otherwise it is skipped.
     * In both cases the next communication is scheduled.
     */
    private void ExecuteComms() {
        // The two-second slack lets a trigger that arrives slightly early still run; with a 60
        // second interval and the last round at time 0, a call at 57.5 s is skipped while one at
        // 58.5 s runs.
        if ((LastCommunication + ((CommunicationInterval - 2) * 1000L)) < Calendar.getInstance().getTimeInMillis()) {
            // The timestamp is recorded before the workers start, so a second trigger arriving
            // while they are still busy is skipped.
            LastCommunication = Calendar.getInstance().getTimeInMillis();

            Logger.LogDebug("Sending device state to server.");

            // The two jobs run on separate threads, so the lone worker poll is not held up by the
            // GPS wait and the state upload. Each executor is shut down once its job is in, so
            // its thread ends when the job does.
            ExecutorService stateExecutor = Executors.newSingleThreadExecutor();
            stateExecutor.submit(() -> {
                // The device-state upload, message poll and credential broadcast run one after
                // another on this worker thread, so each starts only when the previous one has
                // returned.
                SendDeviceState();

                // Check for messages.
                ComController.GetMessagesFromServer(CommunicationService.this);

                // Broadcast the available credentials.
                BroadcastAccessCredentials();
            });
            stateExecutor.shutdown();

            ExecutorService loneWorkerExecutor = Executors.newSingleThreadExecutor();
            loneWorkerExecutor.submit(() -> {
                Logger.LogDebug("Getting lone worker status.");
                CheckLoneWorkerStatus();
            });
            loneWorkerExecutor.shutdown();
        }

        // Reached on both paths, so a skipped round still re-arms the alarm in normal mode.
        SetNextCommTime();
    }

    private void BroadcastAccessCredentials() {
        // The raw JSON string is broadcast unchanged, and the same string is then parsed here to
        // detect state changes.
        final String data = ComController.GetAccessCredentials(CommunicationService.this);

        // Normal broadcast.
        Intent intentCredential = new Intent(ComController.COMMS_CREDENTIALS_ACTION);
        intentCredential.putExtra(ComController.USER_ACCESS_CREDENTIALS, data);
        LocalBroadcastManager.getInstance(CommunicationService.this).sendBroadcast(intentCredential);

        // The anonymous TypeToken subclass keeps the generic List element type, which Gson needs
        // in order to build AccessCredentialModel objects instead of maps.
        Type listType = new TypeToken<List<AccessCredentialModel>>() {
        }.getType();
        // Gson returns null for null or empty input, which the following check treats as an empty
        // list.
        final List<AccessCredentialModel> accessCredentials = new Gson().fromJson(data, listType);

        // Check if any credential status has changed, so it generates a notification.
        if (accessCredentials != null && accessCredentials.size() > 0) {
            for (AccessCredentialModel credential : accessCredentials) {
                // The first time an ID is seen its state is only recorded, so no notification is
                // raised for credentials that already existed.
                if (!MapCredentialsStatus.containsKey(credential.ID)) {
                    MapCredentialsStatus.put(credential.ID, credential.State);
                } else {
                    final String previousState = MapCredentialsStatus.get(credential.ID);

                    if (!previousState.contentEquals(credential.State)) {
                        Logger.LogDebug("Credential " + credential.ID + " state changed to: " + credential.State);

                        MapCredentialsStatus.remove(credential.ID);
                        MapCredentialsStatus.put(credential.ID, credential.State);

                        String status = "";
                        // Only the exact Active enum name counts as enabled; any other state
                        // string is shown as disabled.
                        if (credential.State.contentEquals(AccessCredentialModel.CredentialState.Active.name())) {
                            status = "enabled";
                        } else {
                            status = "disabled";
                        }

                        String credentialtext = "";
                        // Example: a blank name with facility code 12 and card 345 gives "12-345",
                        // while the name "Main door" gives "Main door [12-345]".
                        if (credential.Name == null || credential.Name.trim().isEmpty()) {
                            credentialtext = credential.FacilityCode + "-" + credential.CardNumber;
                        } else {
                            credentialtext = credential.Name + " [" + credential.FacilityCode + "-" + credential.CardNumber + "]";
                        }

                        // Create a notification
                        CreateCredentialStatusNotification(credentialtext, status);
                    }
                }
            }
        }
    }

    private void CheckLoneWorkerStatus() {
        // This is a blocking server call, which is why ExecuteComms runs it on its own worker
        // thread.
        final LWConfigModelGroup.LoneWorkerState status = ComController.GetLoneWorkerState(this, String.valueOf(settings.getDeviceID()));

        // Repeating the same command does nothing, so the settings changes and broadcasts below
        // happen once for each change of command.
        if (serverCommand == status) {
            return;
        }

        serverCommand = status;

        if (serverCommand == LWConfigModelGroup.LoneWorkerState.Start) {
            settings.setSettingsLoneworkerStatus(true);
        } else if (serverCommand == LWConfigModelGroup.LoneWorkerState.Stop) {
            // A zero start time means no job is in progress, so the job fields are left alone and
            // only the status flags are cleared.
            if (settings.getLoneWorkerJobStartingTime() != 0) {
                // The "finished a job" info alarm is only sent when both the start and end times
                // are positive, and it is built before the job title and location are cleared
                // below.
                if (settings.getLoneWorkerJobStartingTime() > 0 && settings.getLoneWorkerJobEndingTime() > 0) {
                    //sending alarms informing user finish job normally
                    String deviceStateInfo = "Title: " +
                            settings.getLoneWorkerJobTitle() + ", " +
                            "Location: " + settings.getLoneWorkerJobLocation();

                    PendingAlarmTasks jobAlarm = new PendingAlarmTasks(this,
                            "LoneWorker: User finished a job.",
                            NotificationSeverity.Info.ordinal(),
                            deviceStateInfo);

                    jobAlarm.SerialAlarmSending();
                }

                settings.setLoneWorkerSnoozed(false);
                settings.setLoneWorkerJobLocation("");
                settings.setLoneWorkerJobEndingTime(0);
                settings.setLoneWorkerJobStartingTime(0);
                settings.setLoneWorkerJobTitle("");
                LoneWorkerBackgroundService.DeleteNotification(this);
            }

            settings.setSettingsLoneworkerStatus(false);
            settings.setSettingsLoneworkerIsInGroup(false);
        }

        // Start LoneWorker Service.
        startService(new Intent(CommunicationService.this, LoneWorkerBackgroundService.class));

        // Notify the Lone Worker status.
        Intent intentLWStatus = new Intent(ComController.COMMS_LW_STATE_ACTION);
        intentLWStatus.putExtra(ComController.COMMS_LW_STATE_ACTION, serverCommand.toString());
        LocalBroadcastManager.getInstance(CommunicationService.this).sendBroadcast(intentLWStatus);
    }

    /**
     * Stop the Communication service.
     */
    private void StopService() {
        // This must come before the ExecuteComms call below, so that the final round does not
        // re-arm the alarm that is cancelled next.
        isRunning = false;

        // Sends one last round, subject to the interval guard, before the service is torn down.
        ExecuteComms();

        if ((alarmManager != null) && (CommunicationPendingIntent != null)) {
            Logger.LogDebug("Communication service stopping...");
            // Cancelling works because SetupService built CommunicationPendingIntent from the same
            // receiver, action and request code.
            alarmManager.cancel(CommunicationPendingIntent);
        }

        // If Enhanced is being used, remove it.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
            DeleteEnhancedNotification();
        }

        if (enhancedThread != null) {
            enhancedThread.shutdownNow();
            enhancedThread = null;
        }

        // stopSelf can be followed by SetupService during the restarts in onStartCommand, and the
        // static state set there is kept across instances.
        stopSelf();
    }

    /**
     * Setup the Communication Service. Based on the Enhanced GPS option, it will be ran normally or enhanced, which
     * means a wake lock is held and a scheduled thread runs the communication every communication interval.
     *
     * This might consume a lot of battery.
     */
    private void SetupService() {
        Logger.LogDebug("Communication service starting...");

        isRunning = true;

        // Get the AlarmManager service
        if (alarmManager == null) {
            // Fetched once and then reused through the static field.
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        }

        Intent timerIntent = new Intent(this, CommunicationTimersReceivers.class);
        timerIntent.setAction("Communication.ScheduledCommunication");
        // Request code 130 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent, so only
        // the newest one can fire or be cancelled.
        CommunicationPendingIntent = PendingIntent.getBroadcast(this, 130, timerIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_CANCEL_CURRENT);

        // Get enhanced mode or normal mode based on the settings.
        if (settings.getEnhancedGPS() && (wakeLock == null)) {
            CreateNotificationEnhanced();

            // Any thread left from an earlier setup is stopped first, so that only one scheduler
            // drives rounds.
            if (enhancedThread != null) {
                enhancedThread.shutdownNow();
                enhancedThread = null;
            }

            PowerManager pM = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off, and acquire without a
            // timeout holds it until StopService releases it.
            wakeLock = pM.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getSimpleName());
            wakeLock.acquire();

            enhancedThread = Executors.newSingleThreadScheduledExecutor();
            // The first run is one interval after setup, which avoids repeating the forced round
            // below; scheduleAtFixedRate rejects a period that is not positive, so
            // CommunicationInterval must be above zero here.
            enhancedThread.scheduleAtFixedRate(() -> {
                // Skips a run that was already due when shutdown was requested.
                if (!enhancedThread.isShutdown()) {
                    ExecuteComms();
                }
            }, CommunicationInterval, CommunicationInterval, TimeUnit.SECONDS);
        }

        // Force the communication straight away.
        ExecuteComms();
    }

    /**
     * Set the next comm time. If it's Enhanced mode, no need to set it. Anything else will set it.
     */
    private void SetNextCommTime() {
        // Keeps the round that StopService triggers, and any round after it, from re-arming the
        // alarm.
        if (!isRunning) {
            return;
        }

        if (settings.getEnhancedGPS()) {
            // No need for an alarm set, since it's using the enhanced mode.
            Logger.LogDebug("No alarm set since we are running on enhanced mode.");
        } else {
            if (alarmManager != null) {
                // Each alarm fires once, so the chain continues only because every round calls
                // this again; the cast to long before multiplying avoids int overflow for large
                // intervals.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + ((long) CommunicationInterval * 1000),
                    CommunicationPendingIntent);
            } else {
                // Without an alarm manager there is no way to schedule the next round, so the
                // service shuts down.
                StopService();
            }
        }

        // Logged in both modes; in enhanced mode it only estimates when the thread will run next,
        // because no alarm is set.
        Logger.LogDebug("Next Scheduled Communication Event: " +
                DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss")
                        .print(System.currentTimeMillis() + ((long) CommunicationInterval * 1000)));
    }

    /**
     * Send the device state to the server. This will send the location via GPS if it's enabled.
     */
    private void SendDeviceState() {
        // Can block this worker thread for up to five seconds while it waits for the GPS sensor.
        SendGPSData();

        // Save data on central location.
        Intent intent = new Intent(ComController.COMMS_CONNECTED_ACTION);

        int BatteryLevel = 0;
        aSensor batterySensor = fSensors.getSensor(CommunicationService.this, eSensorType.Battery);

        if (batterySensor != null) {
            Bundle battery = batterySensor.getData();
            // The level stays 0 when no battery sensor is available.
            BatteryLevel = battery.getInt("BatteryLevelKey");
        }

        // Bit flags for the server: comms 1, GPS 2, power trigger 4, shake 8, enhanced 16; comms,
        // GPS and enhanced on gives 1 + 2 + 16 = 19.
        int Settings = (settings.getCommsEnabled() ? 1 : 0) +
                ((settings.getGpsEnabled() ? 2 : 0)) +
                ((settings.getPowerTriggerEnabled() ? 4 : 0)) +
                ((settings.getShakeEnabled() ? 8 : 0)) +
                ((settings.getEnhancedGPS() ? 16 : 0));

        boolean failed = false;

        if (!ComController.UpdateDeviceState(CommunicationService.this, new DeviceStateModel(settings.getDeviceID(),
                Settings, settings.getCommunicationInterval(), BatteryLevel, Latitude, Longitude))) {
            Logger.LogError("Updating Device State Failed.");
            ErrorCount++;
            CreateNotification("Check your connection!");
            failed = true;
        }

        if (settings.getGpsEnabled()) {
            // A reading is only sent once both coordinates are non-zero, so no position goes out
            // before the first fix.
            if (Latitude != 0.00d && Longitude != 0.00d) {
                //Send the GPS Location as a device reading.
                if (!ComController.AddDeviceReading(CommunicationService.this, new DeviceReadingModel(settings.getDeviceID(),
                        "GPS Position",
                        "(Latitude, Longitude, Accuracy)",
                        Latitude + "," + Longitude + "," + Accuracy))) {
                    Logger.LogError("Sending GPS Data Failed.");
                    // A GPS failure only counts and notifies when the state upload succeeded, so
                    // one round adds at most one to ErrorCount.
                    if (!failed) {
                        ErrorCount++;
                        CreateNotification("Error! Sending GPS Failed!");
                        failed = true;
                    }
                }
            }
        }

        if (!failed) {
            // Clear notification if successful requests.
            DeleteNotification();
        }

        if (failed) {
            // The first failing round only shows a notification; the device is marked disconnected
            // from the second consecutive failure onwards.
            if (ErrorCount > 1) {
                settings.setIsConnected(false);

                // Update LocalBroadcastManager.
                intent.putExtra(ComController.IS_CONNECTED, false);
                LocalBroadcastManager.getInstance(CommunicationService.this).sendBroadcast(intent);
            }
        } else {
            // Any successful round marks the device connected again and restarts the failure
            // count.
            settings.setIsConnected(true);
            ErrorCount = 0;

            // Update LocalBroadcastManager.
            intent.putExtra(ComController.IS_CONNECTED, true);
            LocalBroadcastManager.getInstance(CommunicationService.this).sendBroadcast(intent);
        }
    }

    /**
     * Read the current GPS location from the sensor.
     */
    private void SendGPSData() {
        if (settings.getGpsEnabled()) {
            aSensor gpsSensor = fSensors.getSensor(CommunicationService.this, eSensorType.GPS);

            try {
                // wait must be called while holding this object's monitor; it returns after five
                // seconds, or earlier on notify or a spurious wake-up.
                synchronized (this) {
                    wait(5000);
                }

                // Store the current location.
                if (gpsSensor != null) {
                    Bundle GPS = gpsSensor.getData();
                    // On an interrupt, or when no sensor is available, the previous coordinates
                    // are kept.
                    Latitude = GPS.getDouble("Latitude");
                    Longitude = GPS.getDouble("Longitude");
                    Accuracy = GPS.getFloat("Accuracy");
                }
            } catch (InterruptedException e) {
                Logger.LogError("GPS Sensor interrupted: " + e.getMessage());
            } finally {
                if (gpsSensor != null) {
                    // Runs on every path, interrupt included, so the sensor is cleaned up after
                    // each read.
                    gpsSensor.cleanUp();
                }
            }
        }
    }

    /**
     * Create a notification notifying the user the credential change.
     */
    private void CreateCredentialStatusNotification(final String credentialName, final String credentialState) {
        Intent notificationIntent = new Intent(this, MinderMainUI.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                (int) System.currentTimeMillis(),
                notificationIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The channel is created on every call before notify, with high importance and
            // permission to bypass Do Not Disturb.
            NotificationChannel channel = new NotificationChannel("Minder",
                    "Minder",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setBypassDnd(true);
            notificationManager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(this, channel.getId());
        } else { //build a simple notification
            // Before Android O the channel ID is ignored, so the builder only needs a placeholder.
            builder = new NotificationCompat.Builder(this, "Minder");
        }

        builder.setContentTitle("Credential status");
        // The hour and minute arguments only show up if the text contains format specifiers.
        builder.setContentText(String.format(Locale.getDefault(),
                "Credential " + credentialName + " is now " + credentialState,
                Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
                Calendar.getInstance().get(Calendar.MINUTE)));
        builder.setSmallIcon(R.drawable.ic_stat_logo);
        builder.setContentIntent(pendingIntent);
        // Tapping opens the main screen and dismisses the notification.
        builder.setAutoCancel(true);

        notificationManager.notify(CredentialNotificationID, builder.build());
    }

    /**
     * Create a notification if there's something wrong.
     *
     * @param message Message to be sent on the notification.
     */
    private void CreateNotification(String message) {
        Intent notificationIntent = new Intent(this, MinderMainUI.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                (int) System.currentTimeMillis(),
                notificationIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("Minder",
                    "Minder",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setBypassDnd(true);
            notificationManager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(this, channel.getId());
        } else { //build a simple notification
            builder = new NotificationCompat.Builder(this, "Minder");
        }

        builder.setContentTitle("Communication Service");
        builder.setContentText(String.format(Locale.getDefault(),
                message,
                Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
                Calendar.getInstance().get(Calendar.MINUTE)));
        builder.setSmallIcon(R.drawable.ic_stat_logo);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);

        notificationManager.notify(NotificationID, builder.build());
    }

    private void CreateNotificationEnhanced() {
        Intent notificationIntent = new Intent(CommunicationService.this, MinderMainUI.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                CommunicationService.this,
                (int) System.currentTimeMillis(),
                notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("Minder",
                    "Minder",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setBypassDnd(true);
            notificationManager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(CommunicationService.this, channel.getId());
        } else { //build a simple notification
            builder = new NotificationCompat.Builder(CommunicationService.this, "Minder");
        }

        // This title is shared with the error notification, but the different ID keeps the two
        // notifications separate.
        builder.setContentTitle("Communication Service");
        builder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText("Enhanced Tracking is enabled.\nYour battery consumption will be increased."));
        builder.setSmallIcon(R.drawable.ic_stat_logo);
        builder.setContentIntent(pendingIntent);

        // It will be an ongoing notification since enhanced mode will be enabled.
        builder.setOngoing(true);

        notificationManager.notify(PermanentNotificationID, builder.build());
    }

    private void DeleteEnhancedNotification() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(PermanentNotificationID);
    }

    /**
     * Delete the notification after a successful message has been sent to the server.
     */
    private void DeleteNotification() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the error notification is removed; the credential and enhanced notifications use
        // their own IDs.
        notificationManager.cancel(NotificationID);
    }
}
