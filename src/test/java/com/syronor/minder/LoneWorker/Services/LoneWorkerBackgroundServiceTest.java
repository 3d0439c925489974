/*
 * Drives LoneWorkerBackgroundService end to end under Robolectric against the ServerSession rule's
 * stub server. startService creates one ServiceController. fire triggers one of the service's
 * scheduled alarms and idles the main looper, so LoneWorkerTimersReceivers forwards it as a
 * service intent, then replays that intent into the same controller. Prompts show up as started
 * LoneWorkerMainUI activities, and escalations show up as events and responses in the server
 * state. setUp turns lone-worker mode on with a user timeout of 1, so an unanswered prompt
 * escalates quickly; one test raises it to 60 so the prompt can be answered first. Each test
 * assigns service, because tearDown destroys it.
 */
package com.syronor.minder.LoneWorker.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import com.syronor.minder.LoneWorker.UI.LoneWorkerMainUI;
import com.syronor.minder.R;
import com.syronor.minder.ServerSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;


import stubserver.State;

@RunWith(RobolectricTestRunner.class)
public class LoneWorkerBackgroundServiceTest {

    @Rule
    public ServerSession session = new ServerSession();

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<LoneWorkerBackgroundService> service;

    @Before
    public void setUp() {
        // Lone-worker mode on, as the settings switch or the server leaves it.
        session.settings.setSettingsLoneworkerStatus(true);
        // A timeout of 1 makes unanswered prompts escalate soon enough for the tests that wait on
        // server events.
        session.settings.setSettingsLoneworkerUserTimeout(1);
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    @Test
    public void acknowledgingTheCheckCallSendsOkToTheServer() throws Exception {
        // The longer timeout leaves time to open and acknowledge the prompt before the check call
        // escalates.
        session.settings.setSettingsLoneworkerUserTimeout(60);
        startService();
        Intent prompt = fire("LoneWorker.ScheduledCheck");

        // Built from the intent the service started, so the screen receives its reason extra.
        LoneWorkerMainUI screen = Robolectric.buildActivity(LoneWorkerMainUI.class, prompt).setup().get();
        assertEquals("Reason: Check call", ((TextView) screen.findViewById(R.id.LoneWorkerReasonTextView)).getText().toString());
        screen.findViewById(R.id.LoneWorkerAcknowledgeButton).performClick();
        assertTrue(screen.isFinishing());
        // Robolectric does not run started services by itself, so the intent that the acknowledge
        // click started is delivered here; start ID 3 follows the 1 and 2 already used.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);

        // LastStatus 0 marks an acknowledged check; the missed-check test expects 1 for the same
        // device.
        assertEquals(0, session.waitFor(() -> session.server.state.LoneWorkerResponses.get(session.settings.getDeviceID())).LastStatus);
    }

    @Test
    public void anAnsweredCheckCallIsNotEscalatedWhenAManDownPromptFollowsWithinTheTimeout() throws Exception {
        startService();
        fire("LoneWorker.ScheduledCheck");
        // Replays an answered check-call result, then a failed sensor result, as separate start
        // commands with new start IDs.
        service.withIntent(new Intent(app, LoneWorkerBackgroundService.class).putExtra("ResultKey", true)).startCommand(0, 3);
        service.withIntent(new Intent(app, LoneWorkerBackgroundService.class).putExtra("SensorResponse", false)).startCommand(0, 4);

        // Only the unanswered man-down prompt escalates.
        session.waitFor(() -> session.event("LoneWorker: Possible Man-Down!"));
        // This runs only after the man-down event has arrived, so a missed-check escalation has
        // had at least as long to appear.
        assertNull(session.event("LoneWorker: Missed Check Call!"));
    }

    @Test
    public void aCheckCallLeftUnansweredRaisesAMissedCheckAlarm() throws Exception {
        startService();
        fire("LoneWorker.ScheduledCheck");

        State.Event alarm = session.waitFor(() -> session.event("LoneWorker: Missed Check Call!"));
        // A missed check shows in four places: a Critical event, status 1 for the device, a
        // notification with the reason text and a new prompt carrying that reason.
        assertEquals("Critical", alarm.Severity);
        assertEquals(1, session.waitFor(() -> session.server.state.LoneWorkerResponses.get(session.settings.getDeviceID())).LastStatus);
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().stream()
                .anyMatch(n -> "You didn't respond!".equals(n.extras.getString(Notification.EXTRA_TEXT))));
        assertEquals("Reason: You didn't respond!", lastPromptReason());
    }

    @Test
    public void noMovementDuringTheSensorCheckPromptsAndThenRaisesAPossibleManDown() throws Exception {
        // The sensor check is enabled with a duration of 1, and a step detector is both declared
        // and registered; because no step event is sent, the sample counts zero steps.
        session.settings.setSettingsLoneworkerSensorEnabled(true);
        session.settings.setSettingsLoneworkerSensorDuration(1);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR, true);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR));
        startService();
        fire("LoneWorker.SensorCheck");

        // No step in the sampled second: the result comes back through LoneWorkerTimersReceivers.
        Intent result = session.waitFor(() -> {
            // getNextStartedService consumes each intent, so started services without the response
            // extra are dropped; null makes waitFor keep trying.
            Intent next = shadowOf(app).getNextStartedService();
            return next != null && next.hasExtra("SensorResponse") ? next : null;
        });
        assertFalse(result.getBooleanExtra("SensorResponse", true));
        // The result intent is delivered to the service by hand, which makes it open the man-down
        // prompt.
        service.withIntent(result).startCommand(0, 3);
        assertEquals("Reason: Man-Down check", lastPromptReason());

        assertEquals("Critical", session.waitFor(() -> session.event("LoneWorker: Possible Man-Down!")).Severity);
    }

    @Test
    public void whileSnoozedTheCheckCallNeitherPromptsNorEscalates() throws Exception {
        session.settings.setLoneWorkerSnoozed(true);
        startService();
        fire("LoneWorker.ScheduledCheck");

        // Two seconds is well beyond the timeout of 1, so an escalation would have reached the
        // server if snoozing did not hold it back.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(lastPromptReason());
        // The server state is read under its own lock, since the stub server writes to it from
        // another thread.
        synchronized (session.server.state) {
            assertTrue(session.server.state.Events.isEmpty());
        }
        // The next check call is armed all the same.
        assertTrue(alarm("LoneWorker.ScheduledCheck").getTriggerAtMs() > System.currentTimeMillis() + 1700_000);
    }

    @Test
    public void theCheckCallAlarmKeepsTheDeviceAwakeUntilTheServiceTakesIt() {
        startService();
        // Fires the alarm without delivering the resulting intent, so the wake lock taken on its
        // way to the service is still held.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm("LoneWorker.ScheduledCheck"));
        shadowOf(Looper.getMainLooper()).idle();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // Handing the forwarded intent to the service must release that wake lock.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertFalse(lock.isHeld());
    }

    @Test
    public void aServiceRecreatedByTheCheckCallAlarmPromptsAndArmsTheNextCheck() {
        // The system killed the service; its alarm restarts it with the check call as first intent.
        service = Robolectric.buildService(LoneWorkerBackgroundService.class,
                new Intent(app, LoneWorkerBackgroundService.class).setAction("LoneWorker.ScheduledCheck")).create().startCommand(0, 1);

        // Although the service was never started first, its first intent both prompts and arms the
        // next check.
        assertEquals("Reason: Check call", lastPromptReason());
        // The next check call is due 1,800,000 ms (30 minutes) from now, within a tolerance of 5
        // s.
        assertEquals(System.currentTimeMillis() + 1800_000, alarm("LoneWorker.ScheduledCheck").getTriggerAtMs(), 5_000);
    }

    @Test
    public void aNewJobWithAnotherFutureStartReplacesThePendingDelayedStart() {
        // The job starts one hour ahead and runs for two hours, so the service arms a delayed
        // start instead of beginning at once.
        long start = System.currentTimeMillis() + 3600_000;
        session.settings.setLoneWorkerJobStartingTime(start);
        session.settings.setLoneWorkerJobEndingTime(start + 7200_000);
        startService();

        session.settings.setLoneWorkerJobStartingTime(start + 1800_000);
        // The new-job flag makes the service read the settings again; the pending start moves 30
        // minutes later, to start + 1,800,000 ms.
        service.withIntent(new Intent(app, LoneWorkerBackgroundService.class).putExtra("NewLoneWorkerJobKey", true)).startCommand(0, 2);
        assertEquals(start + 1800_000, alarm("LoneWorker.DelayLoneWorkerJobStart").getTriggerAtMs(), 5_000);
    }

    @Test
    public void withMinderDisabledAStoredJobStillArmsItsEnd() {
        long end = System.currentTimeMillis() + 3600_000;
        session.settings.setMinderEnabled(false);
        // The start lies a minute in the past, so the job is already running and only its end
        // needs an alarm.
        session.settings.setLoneWorkerJobStartingTime(System.currentTimeMillis() - 60_000);
        session.settings.setLoneWorkerJobEndingTime(end);
        startService();

        assertEquals(end, alarm("LoneWorker.LoneWorkerCompleteAction").getTriggerAtMs(), 5_000);
    }

    @Test
    public void thePromptReleasesItsWakeLockWhenRecreatedOnRotation() {
        startService();
        // The prompt built from the fired check call takes a wake lock of its own.
        ActivityController<LoneWorkerMainUI> prompt = Robolectric.buildActivity(LoneWorkerMainUI.class, fire("LoneWorker.ScheduledCheck")).setup();
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();

        // Recreating the activity, as on rotation, must release the first lock while the new
        // instance holds a fresh one.
        prompt.recreate();
        assertFalse(first.isHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private void startService() {
        // Start ID 1; later deliveries use 2, 3 and 4.
        service = Robolectric.buildService(LoneWorkerBackgroundService.class).create().startCommand(0, 1);
    }

    /**
     * Fires the service's alarm for the action; LoneWorkerTimersReceivers hands it to the service,
     * which gets it as the system would deliver it. Gives the prompt the service opens, if any.
     */
    private Intent fire(String action) {
        // fireAlarm sends the alarm's PendingIntent, and the idle lets the receiver run and
        // forward it to the service.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm(action));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // The forwarded intent keeps the alarm's action; a null here means the receiver started
        // nothing.
        assertEquals(action, started.getAction());
        service.withIntent(started).startCommand(0, 2);
        // Returns the next started activity, which is null when the service opened no prompt.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Drains every started activity and keeps the reason from the last LoneWorkerMainUI; later
     * calls therefore see only newer starts, and null means there was no prompt.
     */
    private String lastPromptReason() {
        String reason = null;
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent().getClassName().equals(LoneWorkerMainUI.class.getName())) {
                reason = intent.getStringExtra(LoneWorkerMainUI.ReasonKey);
            }
        }
        return reason;
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent holds an intent with this action, or
     * null, which makes the callers' getTriggerAtMs throw.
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
