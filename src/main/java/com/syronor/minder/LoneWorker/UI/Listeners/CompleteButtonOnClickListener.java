/*
 * Completes the running lone-worker job when its button is tapped. A toast appears at once, then a
 * single-thread executor reads the GPS position after a one-second pause and sends a Completed
 * response. On success it queues a finished-job alarm when both job times are set, clears the
 * stored job and the lone-worker flags, starts the background service and finishes the calling
 * activity. On failure a UI-thread toast tells whether the network was down, and with no GPS
 * sensor nothing follows the first toast.
 */
package com.syronor.minder.LoneWorker.UI.Listeners;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.syronor.minder.LoneWorker.Services.LoneWorkerBackgroundService;
import com.syronor.minder.Utilities.Connection.Alarms.Tasks.PendingAlarmTasks;
import com.syronor.minder.Utilities.Connection.Model.Enumerations.LWDeviceResponseEnum;
import com.syronor.minder.Utilities.Connection.Model.EventModel.Enumerations.NotificationSeverity;
import com.syronor.minder.Utilities.Settings;
import com.syronor.minder.common.communication.controllers.ComController;
import com.syronor.utilities.generalUtilities.CheckStatus;
import com.syronor.utilities.sensorUtilities.abstracts.aSensor;
import com.syronor.utilities.sensorUtilities.enumerations.eSensorType;
import com.syronor.utilities.sensorUtilities.factories.fSensors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CompleteButtonOnClickListener implements View.OnClickListener
{
    /**
     * The caller serves as the Context for the sensor, Settings, toasts and service start, and it
     * is the activity finished on success.
     */
    private final Activity caller;

	public CompleteButtonOnClickListener(final Activity caller) {
        this.caller = caller;
    }
    
    public void onClick( View v ) {
        Toast.makeText( caller, "Waiting for server to confirm the request.", Toast.LENGTH_SHORT ).show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Thread( new Runnable() {
            @Override
            public void run() {
                aSensor gpsSensor = fSensors.getSensor( caller, eSensorType.GPS );

                if( gpsSensor != null ) {
                    // give the sensor a moment to obtain a fix
                    synchronized( this ) {
                        try {
                            wait( 1000 );
                        } catch( InterruptedException ignored ) {
                        }
                    }
                    Bundle bundle = gpsSensor.getData();
                    // The position is joined as "lat,lon,accuracy", and missing keys read as 0.
                    String gpsData = String.valueOf( bundle.getDouble( "Latitude", 0 ) ) + "," +
                              String.valueOf( bundle.getDouble( "Longitude", 0 ) ) + "," +
                              String.valueOf( bundle.getFloat( "Accuracy", 0 ) );
                    // When the server refuses, nothing stored changes and only a toast is shown,
                    // from the UI thread.
                    if( !ComController.SendLWDeviceResponse( caller, LWDeviceResponseEnum.Completed, gpsData ) ){
                        caller.runOnUiThread(() -> {
                            if( CheckStatus.isNetworkAvailable( caller ) ){
                                Toast.makeText(caller, "Lone Worker: Was unable to communicate." + System.lineSeparator() + "Job status was not changed.", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(caller, "Lone Worker: No network connectivity!" + System.lineSeparator() + "Loneworker status was not changed.", Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        final Settings settings = new Settings( caller );
                        // A job begun with GROUP times has both times at 0, so it ends without a
                        // finished-job alarm.
                        if( (settings.getLoneWorkerJobStartingTime() > 0)
                            && (settings.getLoneWorkerJobEndingTime() > 0)
                        ){
                            new PendingAlarmTasks( caller, "LoneWorker: User finished a job.", NotificationSeverity.Info.ordinal(), "Title: " + settings.getLoneWorkerJobTitle() + ", Location: " + settings.getLoneWorkerJobLocation() ).SerialAlarmSending();
                        }
                        // Every job field goes back to its empty value, 0 or "", before the
                        // service is started with no extras.
                        settings.setLoneWorkerJobEndingTime( 0 );
                        settings.setLoneWorkerJobStartingTime( 0 );
                        settings.setLoneWorkerJobTitle( "" );
                        settings.setLoneWorkerJobLocation( "" );
                        settings.setLoneWorkerSnoozed(false);
                        settings.setSettingsLoneworkerStatus( false );
                        settings.setSettingsLoneworkerIsInGroup( false );
                        caller.startService( new Intent( caller, LoneWorkerBackgroundService.class ) );
                        // finish runs on the worker thread, after the service has been started.
                        caller.finish();
                    }
                    gpsSensor.cleanUp();
                }
            }
        }) );
        // The executor's thread ends once the request has run.
        executor.shutdown();
    }
}
