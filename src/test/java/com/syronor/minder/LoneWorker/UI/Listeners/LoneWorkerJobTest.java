/*
 * Drives the lone-worker jobs tab of the main container under Robolectric, against the stub server
 * held by the ServerSession rule. It checks that beginning, updating and completing a job change
 * the stored Settings, the server's per-device response and its events, and the starts and stops
 * of LoneWorkerBackgroundService. Robolectric only records service starts, so tests fetch the
 * recorded intent with lastStarted and run the service themselves through a ServiceController to
 * inspect its alarms. Rejections come from bad form input or an unknown device ID. Before opening
 * a screen over an existing job, serviceRunning makes the ActivityManager report the service as
 * running.
 */
package com.syronor.minder.LoneWorker.UI.Listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.syronor.minder.LoneWorker.Services.LoneWorkerBackgroundService;
import com.syronor.minder.Main.UI.MainFragments.LWJobsFragment;
import com.syronor.minder.Main.UI.MinderMainContainerUI;
import com.syronor.minder.R;
import com.syronor.minder.ServerSession;
import com.syronor.minder.Utilities.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import stubserver.State;

@RunWith(RobolectricTestRunner.class)
public class LoneWorkerJobTest {

    /**
     * Gives each test the stub server, its shared state and the app's Settings through one rule
     * instance.
     */
    @Rule
    public ServerSession session = new ServerSession();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void beginSavesTheJobTellsTheServerAndStartsTheLoneWorkerService() throws Exception {
        // Rounds the end down to a whole minute, two hours ahead: at 10:00:37 the minute count is
        // truncated and 120 added, giving exactly 12:00:00. The minute-only text then parses back
        // to this same value, so the exact assertEquals on the stored ending time can hold.
        long end = (System.currentTimeMillis() / 60_000 + 120) * 60_000;
        // The jobsTab extra opens the container on the jobs fragment; setup runs create, start and
        // resume.
        MinderMainContainerUI screen = Robolectric.buildActivity(MinderMainContainerUI.class, jobsTab()).setup().get();
        LWJobsFragment jobs = jobsFragment(screen);
        jobs.LoneWorkerJobTitleEditText.setText("Meter reading");
        jobs.LoneWorkerJobLocation.setText("Pump house");
        // As the date and time pickers write it.
        jobs.LoneWorkerJobEndingTimeEditText.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date(end)));

        // The click runs the fragment's begin flow. The service start and the finishing screen are
        // awaited below, not asserted at once.
        screen.findViewById(R.id.LoneWorkerJobBeginButton).performClick();

        // Only the last matching start is returned, so an earlier start of the service would not
        // hide this one.
        Intent start = session.waitFor(() -> lastStarted(LoneWorkerBackgroundService.class));
        assertTrue(start.getBooleanExtra("NewLoneWorkerJobKey", false));
        assertTrue(screen.isFinishing());
        // The stub server stores one response per device ID; status 0 is what a begin leaves here.
        State.LoneWorkerResponse response = session.waitFor(() -> session.server.state.LoneWorkerResponses.get(session.settings.getDeviceID()));
        assertEquals(0, response.LastStatus);
        assertEquals("Meter reading", response.JobTitle);
        assertEquals("Pump house", response.JobLocation);
        // A running job's alarms carry its location.
        assertEquals("Title: Meter reading, Job Location: Pump house", session.waitFor(() -> session.event("LoneWorker: User started a new job.")).Description);
        // The stored ending time must equal the rounded end exactly, with no tolerance.
        assertTrue(session.settings.getSettingsLoneworkerStatus());
        assertEquals(end, session.settings.getLoneWorkerJobEndingTime());

        // The system starts the service: it arms the check call and the end of the job.
        ServiceController<LoneWorkerBackgroundService> service = Robolectric.buildService(LoneWorkerBackgroundService.class, start).create().startCommand(0, 1);
        // The check call is due 1 800 000 ms, that is 30 minutes, after the start, give or take 5
        // s for the time the test itself takes.
        assertEquals(System.currentTimeMillis() + 1800_000, alarm("LoneWorker.ScheduledCheck").getTriggerAtMs(), 5_000);
        assertEquals(end, alarm("LoneWorker.LoneWorkerCompleteAction").getTriggerAtMs(), 5_000);
        // Destroys the service so its alarms do not outlive the test.
        service.destroy();
    }

    @Test
    public void completeTellsTheServerClearsTheJobAndStopsTheService() throws Exception {
        Settings settings = session.settings;
        settings.setSettingsLoneworkerStatus(true);
        // The job started an hour ago and ends an hour from now, so it is still running when the
        // screen opens.
        settings.setLoneWorkerJobStartingTime(System.currentTimeMillis() - 3600_000);
        settings.setLoneWorkerJobEndingTime(System.currentTimeMillis() + 3600_000);
        settings.setLoneWorkerJobTitle("Meter reading");
        settings.setLoneWorkerJobLocation("Pump house");
        // Starts the service as for a new job, so it arms its alarms before the complete button is
        // pressed.
        ServiceController<LoneWorkerBackgroundService> service = Robolectric.buildService(LoneWorkerBackgroundService.class,
                new Intent(app, LoneWorkerBackgroundService.class).putExtra("NewLoneWorkerJobKey", true)).create().startCommand(0, 1);
        // The screen then sees the service as running.
        serviceRunning();

        MinderMainContainerUI screen = Robolectric.buildActivity(MinderMainContainerUI.class, jobsTab()).setup().get();
        // The fragment fills its title field from the stored job.
        assertEquals("Meter reading", jobsFragment(screen).LoneWorkerJobTitleEditText.getText().toString());
        screen.findViewById(R.id.LoneWorkerJobCompleteButton).performClick();

        // Status 5 is what a completed job leaves in the server's response, against 0 for a begin.
        assertEquals(5, session.waitFor(() -> session.server.state.LoneWorkerResponses.get(settings.getDeviceID())).LastStatus);
        assertEquals("Title: Meter reading, Location: Pump house Job Location: Pump house", session.waitFor(() -> session.event("LoneWorker: User finished a job.")).Description);
        // Waits until the screen is finishing before it takes the last start, so the intent is the
        // restart sent on completion and not an earlier start.
        Intent restart = session.waitFor(() -> screen.isFinishing() ? lastStarted(LoneWorkerBackgroundService.class) : null);
        assertFalse(settings.getSettingsLoneworkerStatus());
        assertEquals(0, settings.getLoneWorkerJobEndingTime());
        assertEquals("", settings.getLoneWorkerJobTitle());

        // The service, restarted, finds lone-worker off and stops; stopping cancels its alarms.
        service.withIntent(restart).startCommand(0, 2);
        // The service stopping itself shows up as the next stopped service in the application
        // shadow.
        assertEquals(LoneWorkerBackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // A missing alarm for either action means it was cancelled, because alarm returns null
        // when no scheduled alarm carries it.
        assertNull(alarm("LoneWorker.ScheduledCheck"));
        assertNull(alarm("LoneWorker.LoneWorkerCompleteAction"));
    }

    @Test
    public void beginWithAnEndInThePastOrRefusedByTheServerLeavesNoJob() throws Exception {
        MinderMainContainerUI screen = Robolectric.buildActivity(MinderMainContainerUI.class, jobsTab()).setup().get();
        LWJobsFragment jobs = jobsFragment(screen);
        jobs.LoneWorkerJobTitleEditText.setText("Meter reading");
        jobs.LoneWorkerJobLocation.setText("Pump house");
        // A fixed date already in the past, so validation rejects it before anything is sent to
        // the server.
        jobs.LoneWorkerJobEndingTimeEditText.setText("01/01/2020 10:00");

        screen.findViewById(R.id.LoneWorkerJobBeginButton).performClick();
        assertEquals("Date must be in future.", jobs.LoneWorkerJobEndingTimeEditText.getError().toString());
        assertFalse(session.settings.getSettingsLoneworkerStatus());

        // A device the server does not know: it refuses the job, and the stored job is undone.
        session.settings.setDeviceID(9999);
        jobs.LoneWorkerJobEndingTimeEditText.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date(System.currentTimeMillis() + 7200_000)));
        screen.findViewById(R.id.LoneWorkerJobBeginButton).performClick();

        // The lambda gives null rather than false until the toast has shown, so only a non-null
        // result ends the wait.
        session.waitFor(() -> ShadowToast.showedToast("Lone Worker: Was unable to communicate." + System.lineSeparator() + "Job status was not changed.") ? true : null);
        assertFalse(session.settings.getSettingsLoneworkerStatus());
        // The job written before the server answered is cleared again: empty title and zero ending
        // time.
        assertEquals("", session.settings.getLoneWorkerJobTitle());
        assertEquals(0, session.settings.getLoneWorkerJobEndingTime());
        assertNull(lastStarted(LoneWorkerBackgroundService.class));
        // Locks the server state while reading it, since the server changes it from its own
        // thread.
        synchronized (session.server.state) {
            assertTrue(session.server.state.LoneWorkerResponses.isEmpty());
        }
    }

    @Test
    public void aJobPastItsEndIsShownOverTheLockScreenInTheAppsOwnWindow() throws Exception {
        Settings settings = session.settings;
        settings.setSettingsLoneworkerStatus(true);
        settings.setLoneWorkerJobStartingTime(System.currentTimeMillis() - 7200_000);
        // The job ended a minute ago while lone-worker is still on, the overdue case.
        settings.setLoneWorkerJobEndingTime(System.currentTimeMillis() - 60_000);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LoneWorkerBackgroundService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // Overlays are allowed and the keyguard is locked. Even so, the window type asserted below
        // is the app's own, not an overlay type.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);

        MinderMainContainerUI screen = Robolectric.buildActivity(MinderMainContainerUI.class, jobsTab()).setup().get();

        WindowManager.LayoutParams window = screen.getWindow().getAttributes();
        // FLAG_SHOW_WHEN_LOCKED is tested by bit mask, since other window flags may be set as
        // well.
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        assertEquals(WindowManager.LayoutParams.TYPE_BASE_APPLICATION, window.type);
    }

    @Test
    public void beginWithoutAStartTimeStoresNoJob() {
        MinderMainContainerUI screen = Robolectric.buildActivity(MinderMainContainerUI.class, jobsTab()).setup().get();
        LWJobsFragment jobs = jobsFragment(screen);
        jobs.LoneWorkerJobTitleEditText.setText("Meter reading");
        jobs.LoneWorkerJobLocation.setText("Pump house");
        // Empties the starting time so begin meets a missing start while every other field is
        // valid.
        jobs.LoneWorkerJobStartingTimeEditText.setText("");
        jobs.LoneWorkerJobEndingTimeEditText.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date(System.currentTimeMillis() + 7200_000)));

        screen.findViewById(R.id.LoneWorkerJobBeginButton).performClick();
        assertEquals("Please Set Time.", jobs.LoneWorkerJobStartingTimeEditText.getError().toString());
        assertFalse(session.settings.getSettingsLoneworkerStatus());
    }

    @Test
    public void updatingARunningJobWithAnEmptyTitleLeavesTheTitleOpenToTouch() {
        // Opens the screen over a job already running, with its service reported as running.
        LWJobsFragment jobs = jobsFragment(runningJobScreen());
        jobs.LoneWorkerJobTitleEditText.setText("");

        // The update button is looked up in the fragment's own view.
        jobs.getView().findViewById(R.id.LoneWorkerJobUpdate).performClick();
        assertEquals("Title must not be empty.", jobs.LoneWorkerJobTitleEditText.getError().toString());
        // After the error the title field still takes focus on touch, so the user can correct it.
        assertTrue(jobs.LoneWorkerJobTitleEditText.isFocusableInTouchMode());
    }

    @Test
    public void anUpdateRefusedByTheServerKeepsTheRunningJob() throws Exception {
        LWJobsFragment jobs = jobsFragment(runningJobScreen());
        // Reads the end before the update so it can show afterwards that the refused update left
        // it unchanged.
        long end = session.settings.getLoneWorkerJobEndingTime();
        jobs.LoneWorkerJobTitleEditText.setText("Meter reading, north side");
        // Switches to an ID the server does not know, so it refuses the update.
        session.settings.setDeviceID(9999);

        jobs.getView().findViewById(R.id.LoneWorkerJobUpdate).performClick();
        session.waitFor(() -> ShadowToast.showedToast("Lone Worker: Was unable to communicate." + System.lineSeparator() + "Job status was not changed.") ? true : null);
        assertTrue(session.settings.getSettingsLoneworkerStatus());
        assertEquals("Meter reading", session.settings.getLoneWorkerJobTitle());
        assertEquals(end, session.settings.getLoneWorkerJobEndingTime());
    }

    @Test
    public void aJobConfirmedAfterItsScreenIsGoneStillStartsTheService() throws Exception {
        // Keeps the ActivityController so the test can take the screen through pause, stop and
        // destroy.
        ActivityController<MinderMainContainerUI> screen = Robolectric.buildActivity(MinderMainContainerUI.class, jobsTab()).setup();
        LWJobsFragment jobs = jobsFragment(screen.get());
        jobs.LoneWorkerJobTitleEditText.setText("Meter reading");
        jobs.LoneWorkerJobLocation.setText("Pump house");
        jobs.LoneWorkerJobEndingTimeEditText.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date(System.currentTimeMillis() + 7200_000)));

        screen.get().findViewById(R.id.LoneWorkerJobBeginButton).performClick();
        // The user leaves while the server is asked: the fragment is detached.
        screen.pause().stop().destroy();
        // The service is still started even though the fragment that sent the request no longer
        // exists.
        assertTrue(session.waitFor(() -> lastStarted(LoneWorkerBackgroundService.class)).getBooleanExtra("NewLoneWorkerJobKey", false));
    }

    /**
     * The jobs tab over a job running since an hour ago until an hour on, as its service shows it.
     */
    private MinderMainContainerUI runningJobScreen() {
        // Both times are rounded down to whole minutes, as at the start of the first test, so a
        // value passed through the minute-only date text stays equal.
        session.settings.setSettingsLoneworkerStatus(true);
        session.settings.setLoneWorkerJobStartingTime((System.currentTimeMillis() / 60_000 - 60) * 60_000);
        session.settings.setLoneWorkerJobEndingTime((System.currentTimeMillis() / 60_000 + 60) * 60_000);
        session.settings.setLoneWorkerJobTitle("Meter reading");
        session.settings.setLoneWorkerJobLocation("Pump house");
        serviceRunning();
        return Robolectric.buildActivity(MinderMainContainerUI.class, jobsTab()).setup().get();
    }

    /**
     * Replaces the ActivityManager shadow's running services with a one-item list holding
     * LoneWorkerBackgroundService.
     */
    private void serviceRunning() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LoneWorkerBackgroundService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
    }

    /**
     * An intent for the container that names the lone-worker jobs fragment as the one to show.
     */
    private Intent jobsTab() {
        return new Intent(app, MinderMainContainerUI.class).putExtra(MinderMainContainerUI.CURRENT_FRAGMENT, MinderMainContainerUI.FRAGMENT_LW_JOBS);
    }

    /**
     * Returns the first LWJobsFragment the fragment manager holds, or null if there is none.
     */
    private static LWJobsFragment jobsFragment(MinderMainContainerUI screen) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LWJobsFragment) {
                return (LWJobsFragment) fragment;
            }
        }
        return null;
    }

    /**
     * Goes through every recorded service start and keeps the last whose component class matches.
     * Intents with no component are skipped; the result is null if none matched.
     */
    private Intent lastStarted(Class<?> service) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                last = intent;
            }
        }
        return last;
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent wraps an intent with this action, or
     * null when none is scheduled, for example after the alarm is cancelled.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }
}
