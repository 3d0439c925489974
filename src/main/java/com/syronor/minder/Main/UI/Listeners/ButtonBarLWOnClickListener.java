/*
 * Toggles lone worker mode from the settings button bar and changes local state only after
 * ComController.SendLWDeviceResponse reports success. In lone worker mode with a job start time
 * set, a dialog asks whether to complete the job; without a job, completion is requested at once.
 * Outside the mode, the master switch must be on before activation is requested. Each request runs
 * on a single-thread executor that reads the GPS sensor after about a second and sends a Completed
 * or Ok response with the position. On success it updates Settings, the button, the activity's
 * views and the background service.
 */
package com.syronor.minder.Main.UI.Listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.syronor.minder.LoneWorker.Services.LoneWorkerBackgroundService;
import com.syronor.minder.R;
import com.syronor.minder.Settings.SettingsActivity;
import com.syronor.minder.Utilities.Connection.Alarms.Tasks.PendingAlarmTasks;
import com.syronor.minder.Utilities.Connection.Model.Enumerations.LWDeviceResponseEnum;
import com.syronor.minder.Utilities.Connection.Model.EventModel.Enumerations.NotificationSeverity;
import com.syronor.minder.Utilities.Settings;
import com.syronor.minder.Widget.WidgetUpdater;
import com.syronor.minder.common.communication.controllers.ComController;
import com.syronor.utilities.generalUtilities.CheckStatus;
import com.syronor.utilities.sensorUtilities.abstracts.aSensor;
import com.syronor.utilities.sensorUtilities.enumerations.eSensorType;
import com.syronor.utilities.sensorUtilities.factories.fSensors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ButtonBarLWOnClickListener implements View.OnClickListener {

    /**
     * Must be the live settings activity: its ButtonBarLW, RefreshSwitchStatus and
     * RefreshLWTextViews are used, and it is the context for sensors, toasts and services.
     */
    private final SettingsActivity BaseContext;
    private final ImageButton buttonBarLW;

    public ButtonBarLWOnClickListener(SettingsActivity caller, ImageButton ButtonBarLW) {

        BaseContext=caller;
        buttonBarLW=ButtonBarLW;
    }

    @Override
    public void onClick(View view) {

        Settings settings=new Settings(BaseContext);
        // A true lone worker status means the user is currently in lone worker mode, so this
        // branch ends it; false falls through to the activation branch below.
        if(settings.getSettingsLoneworkerStatus()) {
            // A nonzero job start time marks a job in progress, which is the only case that asks
            // for confirmation first.
            if (settings.getLoneWorkerJobStartingTime() != 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseContext);
                // setCancelable(false) stops back presses and outside taps from dismissing the
                // dialog, so it closes only through Yes or No; No just cancels it and nothing is
                // sent.
                builder.setMessage("There is a job in progress." + System.getProperty("line.separator") + "Do you want to complete it?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Shown before the background work starts, so it appears even when
                                // the GPS sensor turns out to be unavailable and nothing is sent.
                                Toast.makeText(BaseContext, "Waiting for server to confirm the request.", Toast.LENGTH_SHORT).show();
                                //Give the GPS sensor a moment to get a position before sending the response
                                ExecutorService executor = Executors.newSingleThreadExecutor();
                                // The task runs on the executor's own thread, so the network call
                                // below does not block the UI thread; every view change inside it
                                // is therefore posted with runOnUiThread.
                                executor.submit(new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        aSensor sensor=fSensors.getSensor(BaseContext, eSensorType.GPS);
                                        // When fSensors returns no GPS sensor, the task ends
                                        // without sending anything and without any further
                                        // feedback to the user.
                                        if(sensor!=null){
                                            synchronized (this){
                                                try {
                                                    // The wait is on the anonymous Runnable's own
                                                    // monitor, which nothing notifies, so it lasts one
                                                    // second unless the thread is interrupted, in which
                                                    // case the code continues at once.
                                                    this.wait(1000);
                                                } catch (InterruptedException e) {
                                                }
                                            }

                                            Bundle params=sensor.getData();

                                            // Builds latitude,longitude,accuracy; for example,
                                            // 51.5, -0.12 and 8.0 give 51.5,-0.12,8.0, and a
                                            // Bundle without those keys gives 0.0,0.0,0.0.
                                            String gps=params.getDouble("Latitude",0)+","+params.getDouble("Longitude",0)+","+params.getFloat("Accuracy",0);

                                            // A false return leaves all local state untouched; the
                                            // toast then separates a missing network from a failed
                                            // exchange by checking connectivity.
                                            if (!ComController.SendLWDeviceResponse(BaseContext, LWDeviceResponseEnum.Completed,gps)) {
                                                BaseContext.runOnUiThread(() -> {
                                                    if (CheckStatus.isNetworkAvailable(BaseContext))
                                                        Toast.makeText(BaseContext, "Lone Worker: Was unable to communicate." + System.lineSeparator() + "Job status was not changed.", Toast.LENGTH_LONG).show();
                                                    else
                                                        Toast.makeText(BaseContext, "Lone Worker: No network connectivity!" + System.lineSeparator() + "Loneworker status was not changed.", Toast.LENGTH_LONG).show();
                                                });
                                            } else {

                                                // A fresh Settings read inside the task picks up the
                                                // job times as they are now, after the dialog and
                                                // the one-second wait.
                                                Settings settings = new Settings(BaseContext);
                                                // The finished-job notice is sent only when both the
                                                // start and end times are set; a job with an end
                                                // time of 0 is cleared without it.
                                                if(settings.getLoneWorkerJobStartingTime()>0 && settings.getLoneWorkerJobEndingTime()>0){
                                                    //Send a notification (log) to the receiver.
                                                    new PendingAlarmTasks(BaseContext, "LoneWorker: User finished a job.", NotificationSeverity.Info.ordinal(),"Title: "+settings.getLoneWorkerJobTitle()+", Location: "+settings.getLoneWorkerJobLocation()).SerialAlarmSending();
                                                }


                                                // Clears every job field, resetting times to 0 and
                                                // texts to empty, so a later click sees no job in
                                                // progress and skips the dialog.
                                                settings.setLoneWorkerSnoozed(false);
                                                settings.setLoneWorkerJobLocation("");
                                                settings.setLoneWorkerJobEndingTime(0);
                                                settings.setLoneWorkerJobStartingTime(0);
                                                settings.setLoneWorkerJobTitle("");
                                                // The ongoing lone worker notification is removed
                                                // once the completion response has succeeded.
                                                LoneWorkerBackgroundService.DeleteNotification(BaseContext);
                                                BaseContext.runOnUiThread(() -> {
                                                            buttonBarLW.setImageResource(R.drawable.ic_lw_off);
                                                        }
                                                );
                                                // The tint resets to FontNoTransparent, the color
                                                // this listener pairs with ic_lw_off, just as
                                                // PrimaryButton goes with ic_lw_on.
                                                BaseContext.runOnUiThread(() -> BaseContext.ButtonBarLW.setColorFilter(ContextCompat.getColor(BaseContext, R.color.FontNoTransparent), android.graphics.PorterDuff.Mode.SRC_ATOP));
                                                BaseContext.runOnUiThread(()->{
                                                            BaseContext.RefreshSwitchStatus();
                                                            BaseContext.RefreshLWTextViews();
                                                        }
                                                );
                                                // Leaving lone worker mode also drops group
                                                // membership.
                                                settings.setSettingsLoneworkerStatus(false);
                                                settings.setSettingsLoneworkerIsInGroup(false);

                                                //Start Background Service
                                                BaseContext.startService(new Intent(BaseContext, LoneWorkerBackgroundService.class));

                                            }
                                            // Reached after a send attempt whether it succeeded or
                                            // failed, but only when a sensor was obtained.
                                            sensor.cleanUp();
                                        }
                                    }

                                }));
                                // shutdown lets the one submitted task finish and then ends the
                                // executor's thread; a new executor is created on each click.
                                executor.shutdown();
                            }
                        })
                        .setNegativeButton("No", (dialog, id) -> dialog.cancel());
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                // Without a job in progress, completion is requested at once, with no dialog and
                // no job fields or notification to clear.
                Toast.makeText(BaseContext, "Waiting for server to confirm the request.", Toast.LENGTH_SHORT).show();
                //Give the GPS sensor a moment to get a position before sending the response
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.submit(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        aSensor sensor=fSensors.getSensor(BaseContext, eSensorType.GPS);
                        if(sensor!=null) {
                            synchronized (this) {
                                try {
                                    this.wait(1000);
                                } catch (InterruptedException e) {
                                }
                            }
                            Bundle params=sensor.getData();
                            String gps=params.getDouble("Latitude",0)+","+params.getDouble("Longitude",0)+","+params.getFloat("Accuracy",0);

                            // Sends the same Completed response as the dialog path, with the same
                            // failure toasts.
                            if (!ComController.SendLWDeviceResponse(BaseContext, LWDeviceResponseEnum.Completed,gps)) {
                                BaseContext.runOnUiThread(() ->
                                {
                                    if (CheckStatus.isNetworkAvailable(BaseContext))
                                        Toast.makeText(BaseContext, "Lone Worker: Was unable to communicate." + System.lineSeparator() + "Job status was not changed.", Toast.LENGTH_LONG).show();
                                    else
                                        Toast.makeText(BaseContext, "Lone Worker: No network connectivity!" + System.lineSeparator() + "Loneworker status was not changed.", Toast.LENGTH_LONG).show();
                                });
                            } else {
                                BaseContext.runOnUiThread(() ->
                                        buttonBarLW.setImageResource(R.drawable.ic_lw_off));
                                BaseContext.runOnUiThread(() -> BaseContext.ButtonBarLW.setColorFilter(ContextCompat.getColor(BaseContext, R.color.FontNoTransparent), android.graphics.PorterDuff.Mode.SRC_ATOP));
                                BaseContext.runOnUiThread(() -> {
                                    BaseContext.RefreshSwitchStatus();
                                    BaseContext.RefreshLWTextViews();
                                });
                                // The outer settings object is reused here, whereas the dialog
                                // path creates its own inside the task.
                                settings.setSettingsLoneworkerStatus(false);
                                settings.setSettingsLoneworkerIsInGroup(false);

                                //Start Background Service
                                BaseContext.startService(new Intent(BaseContext, LoneWorkerBackgroundService.class));
                            }

                            sensor.cleanUp();
                        }
                    }
                }));
                executor.shutdown();
            }
        }else{
            // Turning lone worker mode on requires the master switch; otherwise only a toast is
            // shown and no request is sent.
            if(!settings.getMinderEnabled()){
                Toast.makeText(BaseContext, "Lone Worker require:" + System.lineSeparator() + "Master to be enabled.", Toast.LENGTH_LONG).show();

            }else {

                Toast.makeText(BaseContext, "Waiting for server to confirm the request.", Toast.LENGTH_SHORT).show();

                //Give the GPS sensor a moment to get a position before sending the response
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.submit(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        aSensor sensor=fSensors.getSensor(BaseContext, eSensorType.GPS);
                        if(sensor!=null) {
                            synchronized (this) {
                                try {
                                    this.wait(1000);
                                } catch (InterruptedException e) {
                                }
                            }
                            Bundle params=sensor.getData();
                            String gps=params.getDouble("Latitude",0)+","+params.getDouble("Longitude",0)+","+params.getFloat("Accuracy",0);
                            // Activation sends an Ok response instead of Completed; on failure
                            // with a network available, the toast reports that the user is not in
                            // a rule.
                            if (!ComController.SendLWDeviceResponse(BaseContext, LWDeviceResponseEnum.Ok,gps)) {

                                BaseContext.runOnUiThread(() ->
                                {
                                    if (CheckStatus.isNetworkAvailable(BaseContext))
                                        Toast.makeText(BaseContext, "Lone Worker: You are not in rule!" + System.lineSeparator() + "Job status was not changed.", Toast.LENGTH_LONG).show();
                                    else
                                        Toast.makeText(BaseContext, "Lone Worker: No network connectivity!" + System.lineSeparator() + "Loneworker status was not changed.", Toast.LENGTH_LONG).show();
                                });
                            } else {
                                BaseContext.runOnUiThread(() ->
                                        buttonBarLW.setImageResource(R.drawable.ic_lw_on));
                                BaseContext.runOnUiThread(() -> BaseContext.ButtonBarLW.setColorFilter(ContextCompat.getColor(BaseContext, R.color.PrimaryButton), android.graphics.PorterDuff.Mode.SRC_ATOP));
                                BaseContext.runOnUiThread(() -> {
                                    BaseContext.RefreshSwitchStatus();
                                    BaseContext.RefreshLWTextViews();
                                });
                                // Activation sets only the status; group membership and job fields
                                // are left as they were.
                                settings.setSettingsLoneworkerStatus(true);

                                //Start Background Service
                                BaseContext.startService(new Intent(BaseContext, LoneWorkerBackgroundService.class));
                            }
                            sensor.cleanUp();
                        }
                    }
                }));
                executor.shutdown();

                // Widgets are refreshed right after the task is handed off, without waiting for
                // the task or the reply; the two completion branches do not call this.
                WidgetUpdater.UpdateWidgets(BaseContext);

            }
        }
    }
}
