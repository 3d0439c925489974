/*
 * Asks the user, in a non-cancelable alert hosted by this activity, whether to complete the job in
 * progress. Yes shows a toast, then a single-thread executor reads the GPS position after a
 * one-second pause and reports Completed to the server. On success it queues a finished-job alarm
 * when both job times are set, clears the stored job fields and lone-worker flags, removes the
 * service notification and starts the background service again; on failure it toasts the reason
 * from the main thread. No only closes the dialog and the activity, and onDestroy dismisses the
 * alert.
 */
package com.syronor.minder.LoneWorker.UI.Dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.syronor.minder.LoneWorker.Services.LoneWorkerBackgroundService;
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

public class LoneworkerJobRunningDialog extends AppCompatActivity
{
    /**
     * Kept so onDestroy can dismiss the dialog that BuildAlert creates; it stays null until
     * BuildAlert has created it.
     */
    private AlertDialog alertDialog;


    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

	    // No content view is set, so the alert built here is all that the activity shows.
	    BuildAlert();
    }

    private void BuildAlert(){
        // Created on the main thread and captured as final, so the worker thread can read the job
        // fields and then clear them after the server confirms.
        final Settings settings = new Settings( this );

        AlertDialog.Builder builder = new AlertDialog.Builder( this );

        // Because setCancelable is false, back or an outside tap can't dismiss the prompt; only
        // Yes or No end it.
        builder.setMessage( "There is a job in progress." + System.getProperty( "line.separator" ) + "Do you want to complete it?" )
               .setCancelable( false )
               .setPositiveButton( "Yes", new DialogInterface.OnClickListener() {
                   public void onClick( DialogInterface dialog, int id ) {

                    // This toast runs on the main thread, before any work is handed to the
                    // executor.
                    Toast.makeText( LoneworkerJobRunningDialog.this, "Waiting for server to confirm the request.", Toast.LENGTH_SHORT ).show();
                    // A new single-thread executor is made on each tap, so the wait and the
                    // network call run off the main thread.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.submit(new Thread( new Runnable() {
                        @Override
                        public void run() {
                            // With no GPS sensor nothing is sent and the settings stay untouched,
                            // but the activity still finishes, so no blank screen is left.
                            aSensor gpsSensor = fSensors.getSensor( LoneworkerJobRunningDialog.this, eSensorType.GPS );

                            if( gpsSensor != null ) {
                                // give the sensor a moment to obtain a fix
                                synchronized( this ) {
                                    try {
                                        wait( 1000 );
                                    } catch( InterruptedException ignored ) {
                                    }
                                }
                                Bundle bundle = gpsSensor.getData();
                                // The position is sent as "lat,lon,accuracy", and keys missing
                                // from the bundle fall back to 0, so a sensor with no fix yields
                                // "0.0,0.0,0.0".
                                String gpsData = String.valueOf( bundle.getDouble( "Latitude", 0 ) ) + "," +
                                          String.valueOf( bundle.getDouble( "Longitude", 0 ) ) + "," +
                                          String.valueOf( bundle.getFloat( "Accuracy", 0 ) );
                                // The result is true only when the server accepted Completed, and
                                // only then is the local job cleared.
                                if( ComController.SendLWDeviceResponse( LoneworkerJobRunningDialog.this, LWDeviceResponseEnum.Completed, gpsData ) ){
                                    // A job begun with GROUP times stores 0 for both times, so
                                    // ending it queues no finished-job alarm.
                                    if( (settings.getLoneWorkerJobStartingTime() > 0)
                                        && (settings.getLoneWorkerJobEndingTime() > 0)
                                    ){
                                        new PendingAlarmTasks( LoneworkerJobRunningDialog.this, "LoneWorker: User finished a job.", NotificationSeverity.Info.ordinal(), "Title: " + settings.getLoneWorkerJobTitle() + ", Location: " + settings.getLoneWorkerJobLocation() ).SerialAlarmSending();
                                    }
                                    settings.setLoneWorkerSnoozed(false);
                                    settings.setLoneWorkerJobLocation( "" );
                                    settings.setLoneWorkerJobEndingTime( 0 );
                                    settings.setLoneWorkerJobStartingTime( 0 );
                                    settings.setLoneWorkerJobTitle( "" );
                                    // The notification is removed before the status flags are
                                    // dropped, and the service is then started with no extras.
                                    LoneWorkerBackgroundService.DeleteNotification( LoneworkerJobRunningDialog.this );
                                    settings.setSettingsLoneworkerStatus( false );
                                    settings.setSettingsLoneworkerIsInGroup( false );
                                    startService( new Intent( LoneworkerJobRunningDialog.this, LoneWorkerBackgroundService.class ) );
                                } else {
                                    // Toasts need the main thread, so the failure message is
                                    // posted to the main looper, and network availability picks
                                    // which of the two messages appears.
                                    new Handler( Looper.getMainLooper() ).post(() -> {
                                        if( CheckStatus.isNetworkAvailable( LoneworkerJobRunningDialog.this ) ){
                                            Toast.makeText( LoneworkerJobRunningDialog.this, "Lone Worker: Was unable to communicate." + System.lineSeparator() + "Job status was not changed.", Toast.LENGTH_LONG ).show();
                                        } else {
                                            Toast.makeText( LoneworkerJobRunningDialog.this, "Lone Worker: No network connectivity!" + System.lineSeparator() + "Loneworker status was not changed.", Toast.LENGTH_LONG ).show();
                                        }
                                    });
                                }
                                // The sensor is released after either server outcome, and the
                                // widgets are refreshed to show the new or unchanged status.
                                gpsSensor.cleanUp();
                                WidgetUpdater.UpdateWidgets(LoneworkerJobRunningDialog.this);
                                // finish is called from the worker thread, and the activity closes
                                // whether or not the server accepted.
                                finish();
                            } else {
                                finish();
                            }
                        }
                    }) );
                   }
               })
               .setNegativeButton( "No", (dialog, id ) -> {
                   // No leaves the job running: nothing is sent or stored, and only the dialog and
                   // the activity close.
                   dialog.cancel();
                   finish();
               });
        alertDialog = builder.create();
        alertDialog.show();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The guard covers an activity destroyed before the alert was created; dismissing it keeps
        // the dialog's window from outliving the activity.
        if( alertDialog != null ){
            alertDialog.dismiss();
        }
    }
}
