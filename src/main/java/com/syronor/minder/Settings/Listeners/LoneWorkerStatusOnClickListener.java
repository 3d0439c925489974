/*
 * Handles clicks on the lone worker status switch, using the stored status rather than the switch
 * to decide the direction. Turning it off asks for confirmation when a job has a start time, then,
 * like the no-job case, reports Completed to the server with the current GPS position from a
 * background task; turning it on needs the master setting and reports Ok. Only a successful send
 * changes the stored status, starts the lone worker service and sets the switch to match; a failed
 * send shows a message and puts the switch back. Each run that obtains a sensor ends by releasing
 * it and refreshing the status display.
 */
package com.syronor.minder.Settings.Listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.syronor.minder.LoneWorker.Services.LoneWorkerBackgroundService;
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

public class LoneWorkerStatusOnClickListener implements View.OnClickListener {
    private final Settings Settings;
    private final SettingsActivity Caller;

    public LoneWorkerStatusOnClickListener(SettingsActivity caller, Settings settings) {
        this.Settings = settings;
        this.Caller = caller;
    }

    @Override
    public void onClick(View view) {
        // The click has already toggled the switch, so later code sets it explicitly to the
        // outcome rather than reading it.
        CompoundButton button = (CompoundButton) view;

        // Stored status on means the user is turning lone worker off.
        if (this.Settings.getSettingsLoneworkerStatus()) {
            // A nonzero job start time marks a job in progress, which is finished on the server
            // only after the user confirms.
            if (this.Settings.getLoneWorkerJobStartingTime() != 0) {
                // The dialog cannot be dismissed by back or an outside touch, so one of its two
                // buttons always decides.
                AlertDialog.Builder builder = new AlertDialog.Builder(this.Caller);
                builder.setMessage("There is a job in progress." + System.getProperty("line.separator") + "Do you want to complete it?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Runs on the UI thread from the dialog; the server work below
                                // moves to a single background thread.
                                Toast.makeText(Caller, "Waiting for server to confirm the request.", Toast.LENGTH_SHORT).show();
                                ExecutorService Executor = Executors.newSingleThreadExecutor();
                                // The Thread object serves only as a Runnable, executed on the
                                // executor's thread.
                                Executor.submit(new Thread(new Runnable() {
                                    public void run() {
                                        // With no GPS sensor returned, the task ends here: nothing
                                        // is sent, no setting changes and the switch keeps the
                                        // state the click gave it.
                                        aSensor LocationSensor = fSensors.getSensor(Caller, eSensorType.GPS);

                                        if (LocationSensor != null) {
                                            // Nothing notifies this Runnable, so the wait is a
                                            // plain one-second pause before the readings are
                                            // taken; an interrupt only ends it early.
                                            synchronized (this) {
                                                try {
                                                    wait(1000);
                                                } catch (InterruptedException e) {
                                                    //Do nothing
                                                }
                                            }

                                            // Missing keys read as 0, so without a fix the
                                            // location is sent as 0.0,0.0,0.0; a fix at latitude
                                            // 51.5, longitude -0.12 with accuracy 8 gives
                                            // 51.5,-0.12,8.0.
                                            Bundle readings = LocationSensor.getData();
                                            String latitude = String.valueOf(readings.getDouble("Latitude", 0));
                                            String longitude = String.valueOf(readings.getDouble("Longitude", 0));
                                            String accuracy = String.valueOf(readings.getFloat("Accuracy", 0));

                                            String location = latitude + "," + longitude + "," + accuracy;

                                            // On a false return nothing below is stored, so the
                                            // job and the status stay as they were.
                                            if (!ComController.SendLWDeviceResponse(Caller, LWDeviceResponseEnum.Completed, location)) {
                                                Caller.runOnUiThread(() ->
                                                {
                                                    // The network check only chooses the message. Either
                                                    // way the status stays on, so the switch goes back to checked.
                                                    if (CheckStatus.isNetworkAvailable(Caller)) {
                                                        Toast.makeText(Caller, "Lone Worker: Was unable to communicate." + System.lineSeparator() + "Job status was not changed.", Toast.LENGTH_LONG).show();
                                                    } else {
                                                        Toast.makeText(Caller, "Lone Worker: No network connectivity!" + System.lineSeparator() + "Loneworker status was not changed.", Toast.LENGTH_LONG).show();
                                                    }

                                                    Caller.LoneWorkerEnabled.setChecked(true);
                                                });
                                            } else {
                                                // The finished-job alarm is sent only when both
                                                // start and end times are set, and before the fields
                                                // below are cleared, since it reads the job title
                                                // and location from them.
                                                if ((Settings.getLoneWorkerJobStartingTime() > 0) && (Settings.getLoneWorkerJobEndingTime() > 0)) {
                                                    PendingAlarmTasks task = new PendingAlarmTasks(Caller, "LoneWorker: User finished a job.", NotificationSeverity.Info.ordinal(), "Title: " + Settings.getLoneWorkerJobTitle() + ", Location: " + Settings.getLoneWorkerJobLocation());
                                                    task.SerialAlarmSending();
                                                }

                                                // Clears every job field, so the start time reads 0
                                                // and the next click on this switch skips the
                                                // confirmation dialog.
                                                Settings.setLoneWorkerSnoozed(false);
                                                Settings.setLoneWorkerJobLocation("");
                                                Settings.setLoneWorkerJobEndingTime(0);
                                                Settings.setLoneWorkerJobStartingTime(0);
                                                Settings.setLoneWorkerJobTitle("");

                                                LoneWorkerBackgroundService.DeleteNotification(Caller);

                                                // Status and group membership are stored as off only
                                                // after the send succeeded; the service is then
                                                // started with these values already stored.
                                                Settings.setSettingsLoneworkerStatus(false);
                                                Settings.setSettingsLoneworkerIsInGroup(false);

                                                Caller.startService(new Intent(Caller, LoneWorkerBackgroundService.class));
                                                WidgetUpdater.UpdateWidgets(Caller);

                                                // UI changes are posted to the UI thread because
                                                // this code runs on the executor thread.
                                                Caller.runOnUiThread(() ->
                                                {
                                                    Caller.LoneWorkerEnabled.setChecked(false);
                                                    Caller.RefreshButtonBarStatus();
                                                    Caller.RefreshLWTextViews();
                                                });
                                            }

                                            // The sensor is released whether or not the send
                                            // succeeded.
                                            LocationSensor.cleanUp();

                                            Caller.runOnUiThread(() -> Caller.RefreshLWStatus());
                                        }
                                    }
                                }));
                                // The worker thread ends once its one task is done.
                                Executor.shutdown();
                            }
                        })
                        .setNegativeButton("No", (dialog, id) -> {
                            // The job and the status stay, so the switch goes back to checked.
                            button.setChecked(true);
                            dialog.cancel();
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                // No job in progress: the same send happens at once, without asking.
                Toast.makeText(Caller, "Waiting for server to confirm the request.", Toast.LENGTH_SHORT).show();
                ExecutorService Executor = Executors.newSingleThreadExecutor();
                Executor.submit(new Thread(new Runnable() {
                    public void run() {
                        // As in the job path, a missing sensor ends the task with no send and no
                        // message.
                        aSensor LocationSensor = fSensors.getSensor(Caller, eSensorType.GPS);

                        if (LocationSensor != null) {
                            synchronized (this) {
                                try {
                                    wait(1000);
                                } catch (InterruptedException e) {
                                    //Do nothing
                                }
                            }

                            Bundle readings = LocationSensor.getData();
                            String latitude = String.valueOf(readings.getDouble("Latitude", 0));
                            String longitude = String.valueOf(readings.getDouble("Longitude", 0));
                            String accuracy = String.valueOf(readings.getFloat("Accuracy", 0));

                            String location = latitude + "," + longitude + "," + accuracy;

                            // Same Completed send as the job path, but on success only the status
                            // and group flags change; no job fields are cleared, no alarm is sent
                            // and widgets are not refreshed here.
                            if (!ComController.SendLWDeviceResponse(Caller, LWDeviceResponseEnum.Completed, location)){
                                Caller.runOnUiThread(() ->
                                {
                                    if (CheckStatus.isNetworkAvailable(Caller)) {
                                        Toast.makeText(Caller, "Lone Worker: Was unable to communicate." + System.lineSeparator() + "Job status was not changed.", Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(Caller, "Lone Worker: No network connectivity!" + System.lineSeparator() + "Loneworker status was not changed.", Toast.LENGTH_LONG).show();
                                    }

                                    Caller.LoneWorkerEnabled.setChecked(true);
                                });
                            } else {
                                Caller.runOnUiThread(() ->
                                {
                                    Caller.LoneWorkerEnabled.setChecked(false);
                                    Caller.RefreshButtonBarStatus();
                                    Caller.RefreshLWTextViews();
                                });

                                Settings.setSettingsLoneworkerStatus(false);
                                Settings.setSettingsLoneworkerIsInGroup(false);

                                Caller.startService(new Intent(Caller, LoneWorkerBackgroundService.class));
                            }

                            LocationSensor.cleanUp();

                            // Refreshing the status display runs after every sensor-backed
                            // attempt, successful or not.
                            Caller.runOnUiThread(() -> Caller.RefreshLWStatus());
                        }
                    }
                }));
                // The worker thread ends once its one task is done.
                Executor.shutdown();
            }
        } else {
            // Turning lone worker on requires the master setting; without it the click is undone
            // and nothing is sent.
            if (!this.Settings.getMinderEnabled()) {
                Toast.makeText(this.Caller, "Lone Worker require:" + System.lineSeparator() + "Master to be enabled.", Toast.LENGTH_LONG).show();
                button.setChecked(false);
            } else {
                Toast.makeText(this.Caller, "Waiting for server to confirm the request.", Toast.LENGTH_SHORT).show();
                ExecutorService Executor = Executors.newSingleThreadExecutor();
                Executor.submit(new Thread(new Runnable() {
                    public void run() {
                        // Without a sensor the task ends silently, so the switch stays checked
                        // from the click while the stored status stays off.
                        aSensor LocationSensor = fSensors.getSensor(Caller, eSensorType.GPS);

                        if (LocationSensor != null) {
                            synchronized (this) {
                                try {
                                    wait(1000);
                                } catch (InterruptedException e) {
                                    //Do nothing
                                }
                            }

                            Bundle readings = LocationSensor.getData();
                            String latitude = String.valueOf(readings.getDouble("Latitude", 0));
                            String longitude = String.valueOf(readings.getDouble("Longitude", 0));
                            String accuracy = String.valueOf(readings.getFloat("Accuracy", 0));

                            String location = latitude + "," + longitude + "," + accuracy;

                            // Ok is the response sent to turn the status on; a false return keeps
                            // the status off and the switch is put back to unchecked.
                            if (!ComController.SendLWDeviceResponse(Caller, LWDeviceResponseEnum.Ok, location)){
                                Caller.runOnUiThread(() ->
                                {
                                    // With a network available, a failure is reported as not being
                                    // in rule; otherwise as missing connectivity.
                                    if (CheckStatus.isNetworkAvailable(Caller)) {
                                        Toast.makeText(Caller, "Lone Worker: You are not in rule!" + System.lineSeparator() + "Job status was not changed.", Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(Caller, "Lone Worker: No network connectivity!" + System.lineSeparator() + "Loneworker status was not changed.", Toast.LENGTH_LONG).show();
                                    }

                                    Caller.LoneWorkerEnabled.setChecked(false);
                                });
                            } else {
                                Caller.runOnUiThread(() ->
                                {
                                    Caller.LoneWorkerEnabled.setChecked(true);
                                    Caller.RefreshButtonBarStatus();
                                    Caller.RefreshLWTextViews();
                                });

                                // Only the status flag is stored here; group membership is left as
                                // it is.
                                Settings.setSettingsLoneworkerStatus(true);

                                Caller.startService(new Intent(Caller, LoneWorkerBackgroundService.class));
                            }

                            LocationSensor.cleanUp();

                            Caller.runOnUiThread(() -> Caller.RefreshLWStatus());
                        }
                    }
                }));
                // The worker thread ends once its one task is done.
                Executor.shutdown();

                // Widgets are refreshed on the UI thread as soon as the task is queued, before the
                // server answer is known.
                WidgetUpdater.UpdateWidgets(this.Caller);
            }
        }
    }
}
