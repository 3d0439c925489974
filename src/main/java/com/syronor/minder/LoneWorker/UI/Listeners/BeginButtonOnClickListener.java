/*
 * Validates the job form of LWJobsFragment, then begins a new lone-worker job or updates the
 * running one. Start and end are parsed from "dd/MM/yyyy HH:mm" text, or stored as 0 when a field
 * reads GROUP; the order, future-end, title and location checks apply only when neither field is
 * GROUP. The new job is written to Settings at once, after the old values are saved, and then a
 * worker thread sends Ok with the GPS position. On server success the job is written again, a
 * started or updated alarm is queued, widgets refresh and the service is told of the new job; on
 * failure, or with no GPS sensor, the saved values are put back.
 */
package com.syronor.minder.LoneWorker.UI.Listeners;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.syronor.minder.LoneWorker.Services.LoneWorkerBackgroundService;
import com.syronor.minder.Main.UI.MainFragments.LWJobsFragment;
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

import org.jcaki.Strings;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class BeginButtonOnClickListener implements View.OnClickListener
{
    /**
     * The field is named like its type; every access in onClick, including those from the worker
     * thread, goes through this instance.
     */
    private final LWJobsFragment LWJobsFragment;

    public BeginButtonOnClickListener( LWJobsFragment lwJobsFragment ) {
        LWJobsFragment = lwJobsFragment;
    }
    
    public void onClick( View v ) {
        // Both null checks end the click silently: with no fragment, or no attached activity,
        // there is no validation and no request.
        if( LWJobsFragment != null ){
            // Captured as final so the worker thread can use it for Settings, the sensor, toasts
            // and the service call.
            final Activity activityCompat = LWJobsFragment.getActivity();
            if( activityCompat != null ){
                LWJobsFragment.LoneWorkerJobTitleEditText.clearFocus();
                LWJobsFragment.LoneWorkerJobLocation.clearFocus();
                String jobTitle = LWJobsFragment.LoneWorkerJobTitleEditText.getText().toString();
                String jobLocation = LWJobsFragment.LoneWorkerJobLocation.getText().toString();
                String startingTimeString = LWJobsFragment.LoneWorkerJobStartingTimeEditText.getText().toString();
                String endingTimeString = LWJobsFragment.LoneWorkerJobEndingTimeEditText.getText().toString();
                long startingDateTimeInMillisLong = 0;
                long endingDateTimeInMillisLong = 0;
                // An empty field shows an error and stops here, so no job is stored without it.
                if( startingTimeString.isEmpty() ){
                    LWJobsFragment.LoneWorkerJobStartingTimeEditText.setError( "Please Set Time." );
                    LWJobsFragment.LoneWorkerJobStartingTimeEditText.requestFocus();
                    return;
                } else {
                    // GROUP in a time field is a marker rather than a date: it stores 0, and it
                    // makes the later checks be skipped.
                    if( (startingTimeString.contentEquals( "GROUP" )) ) {
                        startingDateTimeInMillisLong = 0;
                    } else {
                        // The pattern expects day/month/year with 24-hour time, read in the
                        // default time zone; text in any other form makes parseDateTime throw
                        // IllegalArgumentException, which is not caught here.
                        DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm");
                        DateTime startingDateTime = dateTimeFormatter.parseDateTime(startingTimeString);
                        startingDateTimeInMillisLong = startingDateTime.getMillis();
                    }
                }
                if( endingTimeString.isEmpty() ){
                    LWJobsFragment.LoneWorkerJobEndingTimeEditText.setError( "Please Set Time." );
                    LWJobsFragment.LoneWorkerJobEndingTimeEditText.requestFocus();
                    return;
                } else {
                    if( (endingTimeString.contentEquals( "GROUP" )) ) {
                        endingDateTimeInMillisLong = 0;
                    } else {
                        DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm");
                        DateTime endingDateTime = dateTimeFormatter.parseDateTime(endingTimeString);
                        endingDateTimeInMillisLong = endingDateTime.getMillis();
                    }
                }
                // When either field is GROUP, all four checks below are skipped, so a job with an
                // empty title or location can be stored.
                if( (!startingTimeString.contentEquals("GROUP")) && (!endingTimeString.contentEquals("GROUP")) ){
                    // The end must not be before the start and must not be in the past; an end
                    // equal to the start passes, for example both set to the same future minute.
                    if( (startingDateTimeInMillisLong > endingDateTimeInMillisLong) || ( DateTime.now().getMillis() > endingDateTimeInMillisLong) ) {
                        LWJobsFragment.LoneWorkerJobEndingTimeEditText.setError( "Date must be in future." );
                        LWJobsFragment.LoneWorkerJobEndingTimeEditText.requestFocus();
                        return;
                    }
                    // Each failing check returns at once, so at most one error is shown per tap,
                    // on the first field that fails.
                    if (Strings.isNullOrEmpty(jobTitle)) {
                        LWJobsFragment.LoneWorkerJobTitleEditText.setError("Title must not be empty.");
                        LWJobsFragment.LoneWorkerJobTitleEditText.requestFocus();
        
                        return;
                    }
                    if (Strings.isNullOrEmpty(jobLocation)) {
                        LWJobsFragment.LoneWorkerJobLocation.setError("Location must not be empty.");
                        LWJobsFragment.LoneWorkerJobLocation.requestFocus();
        
                        return;
                    }
                }
                // Validation has passed; from here the stored job changes before the server
                // answers.
                Toast.makeText( LWJobsFragment.getContext(), "Waiting for server to confirm the request.", Toast.LENGTH_SHORT ).show();
                Settings settings = new Settings( activityCompat );
                // This holds whether a job was running before this tap: it picks the "updated" or
                // "started" alarm text and is the status written back on failure.
                boolean alreadyRunning = settings.getSettingsLoneworkerStatus();
                // The rest of the stored job, put back as it was if the request fails.
                boolean previousIsInGroup = settings.getSettingsLoneworkerIsInGroup();
                long previousStartingTime = settings.getLoneWorkerJobStartingTime();
                long previousEndingTime = settings.getLoneWorkerJobEndingTime();
                String previousTitle = settings.getLoneWorkerJobTitle();
                String previousLocation = settings.getLoneWorkerJobLocation();
                boolean previousSnoozed = settings.getLoneWorkerSnoozed();
                // The job is stored before the server replies, and IsInGroup is set false even
                // when a GROUP time was entered.
                settings.setSettingsLoneworkerStatus( true );
                settings.setSettingsLoneworkerIsInGroup( false );
                settings.setLoneWorkerJobStartingTime( startingDateTimeInMillisLong );
                settings.setLoneWorkerJobEndingTime( endingDateTimeInMillisLong );
                // Title and location are read again from the views rather than taken from jobTitle
                // and jobLocation; they match unless the text changes in between.
                settings.setLoneWorkerJobTitle( LWJobsFragment.LoneWorkerJobTitleEditText.getText().toString() );
                settings.setLoneWorkerJobLocation( LWJobsFragment.LoneWorkerJobLocation.getText().toString() );
                settings.setLoneWorkerSnoozed(false);
                ExecutorService executor = Executors.newSingleThreadExecutor();
                // These are effectively final copies, because the anonymous Runnable can't capture
                // the reassigned locals.
                long finalStartingDateTimeInMillisLong = startingDateTimeInMillisLong;
                long finalEndingDateTimeInMillisLong = endingDateTimeInMillisLong;
                // The Thread object serves only as a Runnable: the executor's own thread calls its
                // run, and start is never called on it.
                executor.submit(new Thread( new Runnable() {
                    @Override
                    public void run() {
                        // With no GPS sensor nothing is sent, so the job stored above is put
                        // back as it was.
                        aSensor gpsSensor = fSensors.getSensor( activityCompat, eSensorType.GPS );

                        if( gpsSensor != null ) {
                            // give the sensor a moment to obtain a fix
                            synchronized( this ) {
                                try {
                                    // This waits on the Runnable's own monitor with nothing to
                                    // notify it, so it acts as a plain one-second pause before the
                                    // sensor is read.
                                    wait( 1000 );
                                } catch( InterruptedException ignored ) {
                                }
                            }
                            Bundle bundle = gpsSensor.getData();
                            // The position is sent as "lat,lon,accuracy"; absent keys become 0,
                            // which gives "0.0,0.0,0.0" when there is no fix.
                            String gpsData = String.valueOf( bundle.getDouble( "Latitude", 0 ) ) + "," +
                                      String.valueOf( bundle.getDouble( "Longitude", 0 ) ) + "," +
                                      String.valueOf( bundle.getFloat( "Accuracy", 0 ) );
                            // The Ok response carries both a begin and an update; its boolean
                            // result decides whether the stored job is kept or rolled back.
                            if( ComController.SendLWDeviceResponse( activityCompat, LWDeviceResponseEnum.Ok, gpsData ) ){
                                // The job is written again with the same times, and with the title
                                // and location as the views hold them at this point.
                                Settings settings = new Settings( activityCompat );
                                settings.setSettingsLoneworkerStatus( true );
                                settings.setSettingsLoneworkerIsInGroup( false );
                                settings.setLoneWorkerJobStartingTime( finalStartingDateTimeInMillisLong );
                                settings.setLoneWorkerJobEndingTime( finalEndingDateTimeInMillisLong );
                                settings.setLoneWorkerJobTitle( LWJobsFragment.LoneWorkerJobTitleEditText.getText().toString() );
                                settings.setLoneWorkerJobLocation( LWJobsFragment.LoneWorkerJobLocation.getText().toString() );
                                settings.setLoneWorkerSnoozed(false);
                                // alreadyRunning was read before the job was written at the click,
                                // so it reflects the state from before this tap.
                                if( alreadyRunning ){
                                    new PendingAlarmTasks( activityCompat, "LoneWorker: User updated a job.", NotificationSeverity.Info.ordinal(), "Title: " + LWJobsFragment.LoneWorkerJobTitleEditText.getText().toString() + "," ).SerialAlarmSending();
                                } else {
                                    new PendingAlarmTasks( activityCompat, "LoneWorker: User started a new job.", NotificationSeverity.Info.ordinal(), "Title: " + LWJobsFragment.LoneWorkerJobTitleEditText.getText().toString() + "," ).SerialAlarmSending();
                                }
                                WidgetUpdater.UpdateWidgets( activityCompat );
                                // The NewLoneWorkerJobKey extra goes to the service before the
                                // host activity is finished. The activity taken at the click is
                                // used, as the fragment may be detached by now.
                                activityCompat.startService( new Intent( activityCompat, LoneWorkerBackgroundService.class ).putExtra( "NewLoneWorkerJobKey", true ) );
                                // Closing the host activity ends the form once the service has
                                // been given the new job.
                                activityCompat.finish();
                            } else {
                                // On failure the stored job goes back to what it was before the
                                // click: idle for a new job, the running job for an update.
                                Settings settings = new Settings( activityCompat );
                                settings.setSettingsLoneworkerStatus( alreadyRunning );
                                settings.setSettingsLoneworkerIsInGroup( previousIsInGroup );
                                settings.setLoneWorkerJobStartingTime( previousStartingTime );
                                settings.setLoneWorkerJobEndingTime( previousEndingTime );
                                settings.setLoneWorkerJobTitle( previousTitle );
                                settings.setLoneWorkerJobLocation( previousLocation );
                                settings.setLoneWorkerSnoozed( previousSnoozed );
                                // Toasts need the UI thread, and network availability picks which
                                // of the two failure messages appears.
                                activityCompat.runOnUiThread(() -> {
                                    if( CheckStatus.isNetworkAvailable( activityCompat ) ){
                                        Toast.makeText( activityCompat, "Lone Worker: Was unable to communicate." + System.lineSeparator() + "Job status was not changed.", Toast.LENGTH_LONG ).show();
                                    } else {
                                        Toast.makeText( activityCompat, "Lone Worker: No network connectivity!" + System.lineSeparator() + "Loneworker status was not changed.", Toast.LENGTH_LONG ).show();
                                    }
                                });
                            }
                            // The sensor is released after either outcome of the request.
                            gpsSensor.cleanUp();
                        } else {
                            // With no sensor the rollback is silent: no toast is shown and the
                            // host activity stays open.
                            Settings settings = new Settings( activityCompat );
                            settings.setSettingsLoneworkerStatus( alreadyRunning );
                            settings.setSettingsLoneworkerIsInGroup( previousIsInGroup );
                            settings.setLoneWorkerJobStartingTime( previousStartingTime );
                            settings.setLoneWorkerJobEndingTime( previousEndingTime );
                            settings.setLoneWorkerJobTitle( previousTitle );
                            settings.setLoneWorkerJobLocation( previousLocation );
                            settings.setLoneWorkerSnoozed( previousSnoozed );
                        }
                    }
                }) );
            }
        }

    }
}
