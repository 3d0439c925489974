/*
 * Sends a Safe and Well report off the UI thread. On a single-thread executor it may pause for
 * GPS, sends an info-level alarm, and, when lone worker mode is on, reports an Ok response with
 * the position to the lone worker server. A successful report starts the lone worker background
 * service and removes its notification, and a failed one posts a failure notification. The click
 * itself only schedules this work and shows a toast straight away.
 */
package com.syronor.minder.Main.UI.Listeners;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.syronor.minder.LoneWorker.Services.LoneWorkerBackgroundService;
import com.syronor.minder.R;
import com.syronor.minder.Utilities.Connection.Alarms.Tasks.PendingAlarmTasks;
import com.syronor.minder.Utilities.Connection.Model.Enumerations.LWDeviceResponseEnum;
import com.syronor.minder.Utilities.Connection.Model.EventModel.Enumerations.NotificationSeverity;
import com.syronor.minder.Utilities.Settings;
import com.syronor.minder.common.communication.controllers.ComController;
import com.syronor.utilities.sensorUtilities.abstracts.aSensor;
import com.syronor.utilities.sensorUtilities.enumerations.eSensorType;
import com.syronor.utilities.sensorUtilities.factories.fSensors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SafeAndWellOnClickListener implements View.OnClickListener
{
    private final Activity Caller;

    public SafeAndWellOnClickListener(Activity caller)
    {
        Caller = caller;
    }

    @Override
    public void onClick(View view)
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // A null sensor means there is no GPS; later steps then use an empty bundle and
                // skip cleanUp.
                aSensor sensor = fSensors.getSensor(Caller, eSensorType.GPS);
                // Without a GPS sensor everything is still sent, at once and with no position.
                if (sensor != null)
                {
                    // Wait 3 seconds before reading the sensor data
                    synchronized (this)
                    {
                        try
                        {
                            // Waits on the anonymous Runnable's own monitor, which nothing
                            // notifies, so this is a plain pause that an interrupt cuts short.
                            this.wait(3000);
                        }
                        catch (InterruptedException ignored)
                        {
                        }
                    }
                }

                // The alarm is sent whether or not lone worker mode is on.
                new PendingAlarmTasks(Caller, "Safe and Well.", NotificationSeverity.Info.ordinal(), Caller.getString(R.string.alarm_description_no_message)).SerialAlarmSending();
                Settings settings = new Settings(Caller);
                if (settings.getSettingsLoneworkerStatus())
                {
                    // Send Response to LW server
                    Bundle sensorData = sensor != null ? sensor.getData() : new Bundle();
                    // The payload is latitude,longitude,accuracy, and missing keys default to 0,
                    // so with no sensor it reads 0.0,0.0,0.0.
                    String payload = sensorData.getDouble("Latitude", 0) + "," + sensorData.getDouble("Longitude", 0) + "," +
                            sensorData.getFloat("Accuracy", 0);

                    if (ComController.SendLWDeviceResponse(Caller, LWDeviceResponseEnum.Ok, payload))
                    {
                        Caller.startService(new Intent(Caller, LoneWorkerBackgroundService.class));
                        LoneWorkerBackgroundService.DeleteNotification(Caller);
                    }
                    else
                        LoneWorkerBackgroundService.CreateNotification(Caller, "Safe and Well: Updating status failed.");
                }
                if (sensor != null)
                    sensor.cleanUp();
            }
        }));
        // shutdown lets the submitted task finish and then lets the executor's thread end.
        executor.shutdown();

        Toast.makeText(Caller, "Sending Safe and Well to server.", Toast.LENGTH_SHORT).show();
    }
}
