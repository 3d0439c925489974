/*
 * Drives a home-screen widget with a logo, a panic button and four on/off switches (master, comms,
 * GPS, lone worker), and turns taps on the switches into Settings changes and service starts or
 * stops. Switch taps come back as broadcasts carrying a custom action and the tapped button's id,
 * which onReceive routes to one handler per switch; other broadcasts go to the framework, which
 * calls onUpdate to rebuild the whole view from Settings. The handlers write Settings and then ask
 * WidgetUpdater to send update broadcasts, so the redraw reads the new values. The switches depend
 * on each other: comms and lone worker need the master switch, and GPS needs both master and
 * comms.
 */
package com.syronor.minder.Widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.syronor.minder.Communication.Services.CommunicationService;
import com.syronor.minder.Login.UI.LoginMainUI;
import com.syronor.minder.LoneWorker.Services.LoneWorkerBackgroundService;
import com.syronor.minder.LoneWorker.UI.Dialogs.LoneworkerJobRunningDialog;
import com.syronor.minder.Main.UI.SplashCountdownActivity;
import com.syronor.minder.R;
import com.syronor.minder.Utilities.Connection.Model.Enumerations.LWDeviceResponseEnum;
import com.syronor.minder.Utilities.Connection.Model.EventModel.Enumerations.NotificationSeverity;
import com.syronor.minder.Utilities.Sensors.InitializeSensors;
import com.syronor.minder.Utilities.Settings;
import com.syronor.minder.common.communication.controllers.ComController;
import com.syronor.utilities.generalUtilities.CheckStatus;
import com.syronor.utilities.loggerUtility.Logger;
import com.syronor.utilities.sensorUtilities.abstracts.aSensor;
import com.syronor.utilities.sensorUtilities.enumerations.eSensorType;
import com.syronor.utilities.sensorUtilities.factories.fSensors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The framework makes a new provider instance for each broadcast, so no state is kept in fields;
 * everything that must survive a tap lives in Settings.
 */
public class AppWidgetFull extends AppWidgetProvider
{
    /**
     * Custom action set on every switch PendingIntent in SetupSwitchUI and matched in onReceive;
     * both places use this one constant, so changing it keeps them in step.
     */
    private static final String WIDGET_BUTTON = "com.syronor.minderrtp.widget.AppWidget.WIDGET_BUTTON";
    /**
     * Extra holding the R.id of the tapped button; the same id is also used as that button's
     * PendingIntent request code.
     */
    private static final String ButtonKey = "ButtonKey";

    //Sends an update broadcast to this widget, so it can be refreshed from any context.
    public static void UpdateWidget(Context context)
    {
        // The intent names this class explicitly, so Android 8+ still delivers it, and the update
        // action makes super.onReceive call onUpdate.
        Intent intent = new Intent(context, AppWidgetFull.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = {R.xml.app_widget_full};
        // onUpdate does not read these ids; updateAppWidget refreshes every instance through the
        // provider's ComponentName.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        // The null checks come first because a broadcast may have no action or no extras, and
        // calling equals or getInt on null would throw.
        if (intent.getAction() != null && intent.getAction().equals(WIDGET_BUTTON) &&
            intent.getExtras() != null)
        {
            // getInt returns 0 when the key is absent, and any value that matches no case falls
            // through to super.onReceive.
            switch (intent.getExtras().getInt(ButtonKey))
            {
                case R.id.widget_button_master_switch:
                    MasterSwitchClicked(context);
                    // Returning here keeps a handled button click from also reaching
                    // super.onReceive.
                    return;
                case R.id.widget_button_comms_service:
                    CommSwitchClicked(context);
                    return;
                case R.id.widget_button_gps_service:
                    GPSSwitchClicked(context);
                    return;
                case R.id.widget_button_lw_enabled:
                    LWSwitchClicked(context);
                    return;
            }
        }

        // Standard widget broadcasts, such as the update action sent by UpdateWidget, are
        // dispatched by the base class to onUpdate and its siblings.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        Logger.LogDebug("Widget Updated!");

        // The appWidgetIds argument is ignored; one RemoteViews is built and pushed to all
        // instances at once.
        updateAppWidget(context);
    }

    private void updateAppWidget(Context context)
    {
        // Settings is read for the login test: a device id of -1 or lower, or an access token that
        // is empty after trimming, selects the logged-out layout, where only the logo is wired.
        // For example, device id 42 with a token of three spaces still counts as logged out.
        Settings settings = new Settings(context);
        PendingIntent pendingIntent;
        RemoteViews views;
        ComponentName thewidget;
        AppWidgetManager manager;

        //Configure intent to open the App.
        Intent intent = new Intent(context, LoginMainUI.class);
        // This logo PendingIntent is attached in both layouts, so tapping the logo always opens
        // the login screen.
        pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //Check if the access token has been set, if not, change the icon to logout.
        if (settings.getDeviceID() <= -1 ||
                settings.getAccessToken().trim().length() == 0)
        {
            //Set Widget to logged out Layout.
            views = new RemoteViews(context.getPackageName(), R.layout.app_widget_logged_out);

            //Set Icon click event.
            views.setOnClickPendingIntent(R.id.widget_logo, pendingIntent);
        }
        else
        {
            //Set Widget to normal Layout.
            views = new RemoteViews(context.getPackageName(), R.layout.app_widget_full);

            //Set Icon click event.
            views.setOnClickPendingIntent(R.id.widget_logo, pendingIntent);

            //Setup UI Alarm Button
            SetupAlarmUI(views, context);

            //Setup UI Switches.
            SetupSwitchUI(views, context);

            //Make sure UI settings show the right thing.
            RefreshSettingsButtons(views, context);
        }

        //Update the Widget
        thewidget = new ComponentName(context, AppWidgetFull.class);
        // updateAppWidget with a ComponentName replaces the views of every placed instance of this
        // provider, not one id.
        manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(thewidget, views);
    }

    /**
     * Wires only the panic button; unlike the switches, it opens an activity directly instead of
     * broadcasting back to this provider.
     */
    private void SetupAlarmUI(RemoteViews views, Context context)
    {
        //Panic Alarm Intent. Opens the Splashcountdown Activity.
        Intent intent = new Intent(context, SplashCountdownActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
        // removes any task already there, so the countdown starts fresh on each tap.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("type", "Panic Alarm");
        // Severity travels as the enum's ordinal, so the receiving activity depends on
        // NotificationSeverity keeping its order; reordering the enum changes what Critical means
        // there.
        intent.putExtra("severity", NotificationSeverity.Critical.ordinal());
        // Request code 0 is also used for the logo, but the two intents name different activities,
        // so Android keeps them as separate PendingIntents.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        views.setOnClickPendingIntent(R.id.widget_button_panic, pendingIntent);
    }

    /**
     * Wires the four switch buttons to broadcasts back to this provider; the button id placed in
     * ButtonKey is what onReceive switches on.
     */
    private void SetupSwitchUI(RemoteViews views, Context context)
    {
        //Create Intent, pass button ID, set button click event for Device Enabled button.
        //Each Intent names this provider, as Android 8+ delivers no implicit broadcast to it.
        Intent intent = new Intent(context, AppWidgetFull.class).setAction(WIDGET_BUTTON);
        intent.putExtra(ButtonKey, R.id.widget_button_master_switch);
        // Each button uses its own id as the request code. Intents that differ only in extras
        // count as equal, so with one shared code FLAG_UPDATE_CURRENT would overwrite the extras,
        // and every button would send the last ButtonKey.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                R.id.widget_button_master_switch,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // FLAG_IMMUTABLE is required on Android 12+, and it is enough here because nothing fills
        // in this intent at send time.
        views.setOnClickPendingIntent(R.id.widget_button_master_switch, pendingIntent);

        //Create Intent, pass button ID, set button click event for Coms Enabled button.
        intent = new Intent(context, AppWidgetFull.class).setAction(WIDGET_BUTTON);
        intent.putExtra(ButtonKey, R.id.widget_button_comms_service);
        pendingIntent = PendingIntent.getBroadcast(context,
                R.id.widget_button_comms_service,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_button_comms_service, pendingIntent);

        //Create Intent, pass button ID, set button click event for GPS Enabled button.
        intent = new Intent(context, AppWidgetFull.class).setAction(WIDGET_BUTTON);
        intent.putExtra(ButtonKey, R.id.widget_button_gps_service);
        pendingIntent = PendingIntent.getBroadcast(context,
                R.id.widget_button_gps_service,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_button_gps_service, pendingIntent);

        //Create Intent, pass button ID, set button click event for LW Enabled button.
        intent = new Intent(context, AppWidgetFull.class).setAction(WIDGET_BUTTON);
        intent.putExtra(ButtonKey, R.id.widget_button_lw_enabled);
        pendingIntent = PendingIntent.getBroadcast(context,
                R.id.widget_button_lw_enabled,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_button_lw_enabled, pendingIntent);
    }

    /**
     * Each of the four icons mirrors exactly one Settings flag read at rebuild time, so whatever a
     * click handler wrote before WidgetUpdater ran is what the user sees.
     */
    private void RefreshSettingsButtons(RemoteViews views, Context context)
    {
        Settings settings = new Settings(context);

        //Switches UI Refresh.
        //Device Enabled UI Refresh.
        if (settings.getMinderEnabled())
        {
            views.setImageViewResource(R.id.widget_button_master_switch, R.drawable.ic_main_on);
        }
        else
        {
            views.setImageViewResource(R.id.widget_button_master_switch, R.drawable.ic_main_off);
        }

        //Comms Enabled UI Refresh.
        if (settings.getCommsEnabled())
        {
            views.setImageViewResource(R.id.widget_button_comms_service, R.drawable.ic_comm_on);
        }
        else
        {
            views.setImageViewResource(R.id.widget_button_comms_service, R.drawable.ic_comm_off);
        }

        //GPS Enabled UI Refresh.
        if (settings.getGpsEnabled())
        {
            views.setImageViewResource(R.id.widget_button_gps_service, R.drawable.ic_location_on);
        }
        else
        {
            views.setImageViewResource(R.id.widget_button_gps_service, R.drawable.ic_location_off);
        }

        //LoneWorker Enabled UI Refresh.
        if (settings.getSettingsLoneworkerStatus())
        {
            views.setImageViewResource(R.id.widget_button_lw_enabled, R.drawable.ic_lw_on);
        }
        else
        {
            views.setImageViewResource(R.id.widget_button_lw_enabled, R.drawable.ic_lw_off);
        }
    }

    /**
     * Toggles the master flag and brings the three dependent switches into line by calling their
     * handlers, then starts or stops the sensor service.
     */
    private void MasterSwitchClicked(final Context context)
    {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget_full);
        Settings settings = new Settings(context);

        //Set the appropriate image and setting.
        if (settings.getMinderEnabled())
        {
            views.setImageViewResource(R.id.widget_button_master_switch, R.drawable.ic_main_off);
            // The flag is written before the dependent handlers run; their off branches do not
            // check it, but the later redraw reads it.
            settings.setMinderEnabled(false);

            // Each condition re-reads Settings after the previous handler ran. With comms and GPS
            // both on, CommSwitchClicked turns comms off and also clears GPS, so the GPS check
            // below finds it off and GPSSwitchClicked is not called.
            if (settings.getCommsEnabled())
            {
                //Shutdown the CommunicationService.
                CommSwitchClicked(context);
            }

            if (settings.getGpsEnabled())
            {
                //Shutdown the LocationService.
                GPSSwitchClicked(context);
            }

            // Turning lone worker off may only open the end-job dialog or start a background
            // server request, so it can still be on when this method returns.
            if (settings.getSettingsLoneworkerStatus())
            {
                //Shutdown the LoneWorkerBackgroundService
                LWSwitchClicked(context);
            }

            //Shutdown all the sensors.
            context.stopService(new Intent(context, InitializeSensors.class));
        }
        else
        {
            views.setImageViewResource(R.id.widget_button_master_switch, R.drawable.ic_main_on);
            // The master flag must be set before the calls below, because the comms, GPS and lone
            // worker handlers each refuse to switch on while master is off.
            settings.setMinderEnabled(true);

            //If needed, restart Comms.
            if (!settings.getCommsEnabled())
            {
                //Turn coms on service.
                CommSwitchClicked(context);
            }

            // Comms is handled first because GPS also requires comms; by now comms is on, so this
            // call passes GPSSwitchClicked's check.
            if (!settings.getGpsEnabled())
            {
                //Start Location Service.
                GPSSwitchClicked(context);
            }

            // Switching lone worker on here starts an asynchronous server request, so the lone
            // worker flag changes only after the server confirms.
            if (!settings.getSettingsLoneworkerStatus())
            {
                //Turn Lone Worker on.
                LWSwitchClicked(context);
            }

            //Start the sensors service.
            context.startService(new Intent(context, InitializeSensors.class)
                    .setAction("StartAllSensors"));
        }

        // Sends update broadcasts to both widget providers, so their icons are rebuilt from the
        // new Settings values.
        WidgetUpdater.UpdateWidgets(context);
    }

    /**
     * Flips the comms flag and starts CommunicationService in both directions; switching on is
     * refused while master is off.
     */
    private void CommSwitchClicked(Context context)
    {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.app_widget_full);
        Settings settings = new Settings(context);

        //Set the appropriate value and image.
        if (settings.getCommsEnabled())
        {
            views.setImageViewResource(R.id.widget_button_comms_service,
                    R.drawable.ic_comm_off);
            // The flag is written before the service start, so the same startService call follows
            // both the on and off changes.
            settings.setCommsEnabled(false);

            //Notify the CommunicationService of the change.
            context.startService(new Intent(context,
                    com.syronor.minder.Communication.Services.CommunicationService.class));

            //Update GPS if needed.
            if (settings.getGpsEnabled())
            {
                views.setImageViewResource(R.id.widget_button_gps_service,
                        R.drawable.ic_location_off);
                // GPS is cleared together with comms, which matches the rule in GPSSwitchClicked
                // that GPS needs comms.
                settings.setGpsEnabled(false);
            }
        }
        else
        {
            //Coms can only be turned on while the Master switch is enabled.
            if (!settings.getMinderEnabled())
            {
                // On refusal no setting changes; the widget is still refreshed below, which
                // redraws the unchanged state.
                Toast.makeText(context,
                        "Coms require:" + System.lineSeparator() +
                                "Master to be enabled.",
                        Toast.LENGTH_LONG).show();
            }
            else
            {
                views.setImageViewResource(R.id.widget_button_comms_service,
                        R.drawable.ic_comm_on);
                settings.setCommsEnabled(true);

                //Launch the CommunicationService.
                context.startService(new Intent(context,
                        com.syronor.minder.Communication.Services.CommunicationService.class));
            }
        }

        // Sends update broadcasts to both widget providers, so the icons are redrawn from
        // Settings.
        WidgetUpdater.UpdateWidgets(context);
    }

    /**
     * Switching GPS off always succeeds; switching on needs master and comms, checked in that
     * order, so with both off only the master message is shown.
     */
    private void GPSSwitchClicked(Context context)
    {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget_full);
        Settings settings = new Settings(context);

        //Set the appropriate value and image.
        if (settings.getGpsEnabled())
        {
            views.setImageViewResource(R.id.widget_button_gps_service, R.drawable.ic_location_off);
            settings.setGpsEnabled(false);
        }
        else
        {

            //GPS can only be turned on while both the Master switch and Coms are enabled.
            if (!settings.getMinderEnabled())
            {
                Toast.makeText(context,
                        "GPS Tracking require:" + System.lineSeparator() +
                                "Master to be enabled.",
                        Toast.LENGTH_LONG).show();
            }
            else
            {
                // Master was checked above, so this branch runs only with master on; comms decides
                // between enabling GPS and the comms message.
                if (settings.getCommsEnabled())
                {
                    views.setImageViewResource(R.id.widget_button_gps_service, R.drawable.ic_location_on);
                    settings.setGpsEnabled(true);
                }
                else
                {
                    Toast.makeText(context,
                            "GPS Tracking require:" + System.lineSeparator() +
                                    "Coms to be enabled.",
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        // Runs on refusal too, so the icons are redrawn from unchanged Settings.
        WidgetUpdater.UpdateWidgets(context);
    }

    /**
     * Changes the lone worker flag only after the server accepts a device response. The request
     * runs on a background thread, so the flag and the redraw change after this method has
     * returned.
     */
    private void LWSwitchClicked(final Context baseContext)
    {
        final RemoteViews views = new RemoteViews(baseContext.getPackageName(), R.layout.app_widget_full);
        final Settings settings = new Settings(baseContext);

        //If Lone Worker is currently on, end it. Otherwise, request to turn it on.
        if (settings.getSettingsLoneworkerStatus())
        {
            //If a job is running, ask the user to end it first.
            if (settings.getLoneWorkerJobStartingTime() != 0)
            {
                //Show End Job Dialog.
                Intent intentAlert = new Intent(baseContext, LoneworkerJobRunningDialog.class);
                // A non-zero job start time means a job is running. Only the dialog opens; no
                // setting changes and no widget refresh happens on this path.
                intentAlert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                baseContext.startActivity(intentAlert);
            }
            else
            {
                // This toast shows at once on the broadcast thread, before the background request
                // has even started.
                Toast.makeText(baseContext,
                        "Waiting for server to confirm the request.",
                        Toast.LENGTH_SHORT).show();

                //Retrieve Geolocation information to send the device status to the server.
                ExecutorService exLoneWorker = Executors.newSingleThreadExecutor();
                // Runs on a single-thread executor, so the one-second wait and the server send are
                // off the thread that delivered the broadcast; `this` inside run is the Runnable,
                // so the wait locks only that object.
                Thread tWorkerCheck = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        //Activate Sensor Services
                        aSensor aGeoSensor = fSensors.getSensor(baseContext, eSensorType.GPS);

                        // If the factory returns no GPS sensor, nothing more happens: no server
                        // send, no setting change and no widget refresh.
                        if (aGeoSensor != null)
                        {
                            //Wait 1000 milliseconds before reading the sensor.
                            synchronized (this)
                            {
                                try
                                {
                                    this.wait(1000);
                                } catch (InterruptedException e)
                                {
                                }
                            }
                            // The wait gives the sensor time to produce a fix; missing keys
                            // default to 0, so an unread sensor yields the string "0.0,0.0,0.0".
                            Bundle dataValue = aGeoSensor.getData();

                            //If the GPS sensor has a value, the value will be sent.
                            String geolocation = dataValue.getDouble("Latitude", 0) + "," +
                                    dataValue.getDouble("Longitude", 0) + "," +
                                    dataValue.getFloat("Accuracy", 0);

                            //Send Server Response.
                            boolean sendStatus = ComController.SendLWDeviceResponse(baseContext,
                                    LWDeviceResponseEnum.Completed,
                                    geolocation);

                            // On a failed send, the lone worker settings stay as they were, and
                            // only the message differs by whether a network is available.
                            if (!sendStatus)
                            {
                                //Unable to send message, must notify the user. Show message
                                //according to the lack of network connectivity.
                                new Handler(Looper.getMainLooper()).post(() ->
                                    {
                                        //Show accordingly toast.
                                        if (CheckStatus.isNetworkAvailable(baseContext))
                                        {
                                            // Toasts are posted to the main looper because this
                                            // code runs on the executor thread, which has no
                                            // Looper for Toast to use.
                                            Toast.makeText(baseContext,
                                                    "Lone Worker: Was unable to communicate." +
                                                            System.lineSeparator() +
                                                            "Job status was not changed.",
                                                    Toast.LENGTH_LONG).show();

                                        }
                                        else
                                        {
                                            Toast.makeText(baseContext,
                                                    "Lone Worker: No network connectivity!" +
                                                            System.lineSeparator() +
                                                            "Loneworker status was not changed.",
                                                    Toast.LENGTH_LONG).show();
                                        }
                                });
                            }
                            else
                            {
                                // Switching off also clears the in-group flag, and the service is
                                // started so that it can act on the new values.
                                views.setImageViewResource(R.id.widget_button_lw_enabled, R.drawable.ic_lw_off);
                                settings.setSettingsLoneworkerStatus(false);
                                settings.setSettingsLoneworkerIsInGroup(false);
                                baseContext.startService(new Intent(baseContext,
                                        com.syronor.minder.LoneWorker.Services.LoneWorkerBackgroundService.class));
                            }

                            //Clean Up geolocation resources.
                            aGeoSensor.cleanUp();

                            // Reached after both success and failure, so the redraw shows either
                            // the new or the unchanged state.
                            WidgetUpdater.UpdateWidgets(baseContext);
                        }
                    }
                });
                // A new executor is created for each tap, and the Runnable is wrapped in a Thread
                // that is only used as the task passed to submit.
                exLoneWorker.submit(tWorkerCheck);
            }
        }
        else
        {
            //Lone Worker can only be turned on while the Master switch is enabled.
            if (!settings.getMinderEnabled())
            {
                // Without master, no request is sent and the lone worker flag stays off.
                Toast.makeText(baseContext,
                        "Lone Worker require:" + System.lineSeparator() +
                                "Master to be enabled.",
                        Toast.LENGTH_LONG).show();
            }
            else
            {
                // Mirrors the switch-off path, but sends Ok instead of Completed and leaves the
                // in-group flag untouched on success.
                Toast.makeText(baseContext,
                        "Waiting for server to confirm the request.",
                        Toast.LENGTH_SHORT).show();

                //Retrieve Geolocation information to send the device status to the server.
                ExecutorService exLoneWorker = Executors.newSingleThreadExecutor();
                Thread tWorkerCheck = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        //Activate Sensor Services
                        aSensor aGeoSensor = fSensors.getSensor(baseContext, eSensorType.GPS);

                        if (aGeoSensor != null)
                        {
                            //Wait 1000 milliseconds before reading the sensor.
                            synchronized (this)
                            {
                                try
                                {
                                    this.wait(1000);
                                } catch (InterruptedException e)
                                {
                                }
                            }
                            Bundle dataValue = aGeoSensor.getData();

                            //If the GPS sensor has a value, the value will be sent.
                            String geolocation = dataValue.getDouble("Latitude", 0) + "," +
                                    dataValue.getDouble("Longitude", 0) + "," +
                                    dataValue.getFloat("Accuracy", 0);

                            //Send Server Response.
                            boolean sendStatus = ComController.SendLWDeviceResponse(baseContext,
                                    LWDeviceResponseEnum.Ok,
                                    geolocation);

                            // The flag stays off if the server does not accept the response; the
                            // wording of the messages separates rejection from missing
                            // connectivity.
                            if (!sendStatus)
                            {
                                //Unable to send message, must notify the user. Show message
                                //according to the lack of network connectivity.
                                new Handler(Looper.getMainLooper()).post(() ->
                                {
                                    //Show accordingly toast.
                                    if (CheckStatus.isNetworkAvailable(baseContext))
                                    {
                                        // The network is available here, so the failed send is
                                        // reported as the server's refusal.
                                        Toast.makeText(baseContext,
                                                "Lone Worker: You are not in rule!" +
                                                        System.lineSeparator() +
                                                        "Job status was not changed.",
                                                Toast.LENGTH_LONG).show();

                                    }
                                    else
                                    {
                                        Toast.makeText(baseContext,
                                                "Lone Worker: No network connectivity!" +
                                                        System.lineSeparator() +
                                                        "Loneworker status was not changed.",
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            else
                            {
                                // Lone worker counts as on only after a confirmed send, and the
                                // background service is started afterwards so it sees the flag
                                // already set.
                                views.setImageViewResource(R.id.widget_button_lw_enabled, R.drawable.ic_lw_on);
                                settings.setSettingsLoneworkerStatus(true);
                                baseContext.startService(new Intent(baseContext,
                                        com.syronor.minder.LoneWorker.Services.LoneWorkerBackgroundService.class));
                            }

                            //Clean Up geolocation resources.
                            aGeoSensor.cleanUp();

                            // Refreshes both widgets from the background thread; sending the
                            // broadcast does not require the main thread.
                            WidgetUpdater.UpdateWidgets(baseContext);
                        }
                    }
                });
                exLoneWorker.submit(tWorkerCheck);
            }
        }
    }
}
