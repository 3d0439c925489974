/*
 * Toggles the lone worker snooze state from the jobs fragment and reports the new state to the
 * server. Each click flips the flag saved in Settings, swaps the button label and icon, and shows
 * or removes the "Snoozed!" notification. A click from a real view then sends Snoozed or Ok with a
 * GPS reading on a background thread; if that send fails, the handler calls onClick with a null
 * view on the UI thread, which flips everything back without reporting again.
 */
package com.syronor.minder.LoneWorker.UI.Listeners;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.syronor.minder.LoneWorker.Services.LoneWorkerBackgroundService;
import com.syronor.minder.Main.UI.MainFragments.LWJobsFragment;
import com.syronor.minder.R;
import com.syronor.minder.Utilities.Connection.Model.Enumerations.LWDeviceResponseEnum;
import com.syronor.minder.Utilities.Settings;
import com.syronor.minder.common.communication.controllers.ComController;
import com.syronor.utilities.generalUtilities.CheckStatus;
import com.syronor.utilities.sensorUtilities.abstracts.aSensor;
import com.syronor.utilities.sensorUtilities.enumerations.eSensorType;
import com.syronor.utilities.sensorUtilities.factories.fSensors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SnoozeButtonOnClickListener implements View.OnClickListener {

    //<editor-fold desc="Private Properties">
    private final LWJobsFragment caller;
    //</editor-fold>

    //<editor-fold desc="Constructor">
    public SnoozeButtonOnClickListener(LWJobsFragment caller){
        this.caller = caller;
    }
    //</editor-fold>

    //<editor-fold desc="Public Methods">
    @Override
    public void onClick(View v) {
        if(caller != null) {
            if(caller.getContext() != null) {
                Settings prefs = new Settings(caller.getContext());
                // The saved flag, not the label, decides the direction of the toggle.
                if (!prefs.getLoneWorkerSnoozed()) {
                    prefs.setLoneWorkerSnoozed(true);
                    caller.LWJobButtonLabel.setText(caller.getText(R.string.LoneWorkerJobsJobSnoozeButtonContinue));
                    caller.SnoozeButton.setBackground(ContextCompat.getDrawable(caller.getContext(), R.drawable.circle_play_empty_green_button));
                    LoneWorkerBackgroundService.CreateNotification(caller.getContext(), "Snoozed!");
                    // A null view marks the revert made after a failed send, so no second report
                    // is sent and the toggle cannot loop.
                    if(v != null)
                        SendDeviceReadingToServer(LWDeviceResponseEnum.Snoozed);
                } else {
                    prefs.setLoneWorkerSnoozed(false);
                    caller.LWJobButtonLabel.setText(caller.getText(R.string.LoneWorkerJobsJobSnoozeButton));
                    caller.SnoozeButton.setBackground(ContextCompat.getDrawable(caller.getContext(), R.drawable.ic_snooze_pause));
                    LoneWorkerBackgroundService.DeleteNotification(caller.getContext());
                    if(v != null)
                        SendDeviceReadingToServer(LWDeviceResponseEnum.Ok);
                }
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Private Methods">
    private void SendDeviceReadingToServer(LWDeviceResponseEnum Status) {
        // A single-thread executor runs the GPS read and blocking network call off the UI thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Nothing is sent and the state is kept when the fragment has no activity or no
                // GPS sensor is available.
                Activity activity = caller.getActivity();
                if (activity != null) {
                    aSensor gps = fSensors.getSensor(activity, eSensorType.GPS);
                    if (gps != null) {
                        // Give the GPS sensor a moment to obtain a fix
                        synchronized (this) {
                            try {
                                // Waits on this anonymous Runnable's own monitor for up to 1000
                                // ms; an interrupt just ends the wait early.
                                this.wait(1000);
                            } catch (InterruptedException ignored) {
                            }
                        }
                        Bundle bundle = gps.getData();

                        // Builds "latitude,longitude,accuracy", using 0 for any missing value,
                        // e.g. "51.5,-0.12,8.0".
                        String locations = bundle.getDouble("Latitude", 0) + "," + bundle.getDouble("Longitude", 0) + "," + bundle.getFloat("Accuracy", 0);
                        if(!ComController.SendLWDeviceResponse(caller.getContext(),Status, locations)){
                            // Revert the snooze state when the server could not be reached
                            activity.runOnUiThread(() -> {
                                onClick(null);
                                // The toast names the cause: no network at all, or a network that
                                // was up while the send still failed.
                                if(CheckStatus.isNetworkAvailable(activity))
                                    Toast.makeText(caller.getContext(),"Lone Worker: Was unable to communicate." + System.lineSeparator() + "Snooze status was not changed.",Toast.LENGTH_LONG).show();
                                else
                                    Toast.makeText(caller.getContext(),"Lone Worker: No network connectivity!" + System.lineSeparator() + "Snooze status was not changed.",Toast.LENGTH_LONG).show();
                            });
                        }
                        // Releases the sensor after the send whether it succeeded or failed.
                        gps.cleanUp();
                    }
                }
            }
        });
        executor.submit(thread);
        // The executor's thread ends once the report has run.
        executor.shutdown();
    }
    //</editor-fold>
}
