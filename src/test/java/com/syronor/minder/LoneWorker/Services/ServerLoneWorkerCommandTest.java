/*
 * Tests how one CommunicationService round handles a lone-worker command queued for
 * ServerSession.USER on the stub server. pending queues a single command, the service is created
 * and started, and waitForAnnouncement polls until a local broadcast on COMMS_LW_STATE_ACTION
 * carries the command name. "Start" sets lone-worker status on, empties the server queue and
 * starts LoneWorkerBackgroundService, which then arms its check-call alarm. "Stop" clears the
 * running job's settings, and an event for the finished job reaches the server.
 */
package com.syronor.minder.LoneWorker.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syronor.minder.Communication.Services.CommunicationService;
import com.syronor.minder.ServerSession;
import com.syronor.minder.common.communication.controllers.ComController;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayDeque;
import java.util.Collections;

import stubserver.State;

/**
 * The server's pending lone-worker command, picked up by CommunicationService's round.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerLoneWorkerCommandTest {

    @Rule
    public ServerSession session = new ServerSession();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until the broadcast arrives; the receiver writes it on the main looper, and the test
     * thread reads it after idling.
     */
    private String announced;

    @Before
    public void setUp() {
        // Communications are enabled so the service runs its round.
        session.settings.setCommsEnabled(true);
        // LocalBroadcastManager delivers on the main looper, which is why the waiting loops idle
        // it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The command name travels in an extra keyed by the same string as the action.
                announced = intent.getStringExtra(ComController.COMMS_LW_STATE_ACTION);
            }
        }, new IntentFilter(ComController.COMMS_LW_STATE_ACTION));
    }

    @Test
    public void aStartCommandTurnsLoneWorkerOnAndStartsItsService() throws Exception {
        pending("Start");
        Robolectric.buildService(CommunicationService.class).create().startCommand(0, 1);

        waitForAnnouncement();
        assertEquals("Start", announced);
        assertTrue(session.settings.getSettingsLoneworkerStatus());
        synchronized (session.server.state) {
            // An empty queue shows the server handed out the command exactly once.
            assertTrue(session.server.state.LoneWorkerCommands.get(ServerSession.USER).isEmpty());
        }

        // The lone-worker service the round started runs the check calls.
        Intent started = shadowOf(app).getNextStartedService();
        // Skips the other services the round started until the lone-worker one appears; if there
        // is none, the null makes this loop throw.
        while (!started.getComponent().getClassName().equals(LoneWorkerBackgroundService.class.getName())) {
            started = shadowOf(app).getNextStartedService();
        }
        // The service is built from the very intent the round sent, so it starts as the round
        // asked.
        ServiceController<LoneWorkerBackgroundService> service = Robolectric.buildService(LoneWorkerBackgroundService.class, started).create().startCommand(0, 1);
        assertNotNull(checkCallAlarm());
        service.destroy();
    }

    @Test
    public void aStopCommandEndsTheRunningJob() throws Exception {
        session.settings.setSettingsLoneworkerStatus(true);
        session.settings.setLoneWorkerJobStartingTime(System.currentTimeMillis() - 3600_000);
        session.settings.setLoneWorkerJobEndingTime(System.currentTimeMillis() + 3600_000);
        session.settings.setLoneWorkerJobTitle("Meter reading");
        session.settings.setLoneWorkerJobLocation("Pump house");
        pending("Stop");
        Robolectric.buildService(CommunicationService.class).create().startCommand(0, 1);

        waitForAnnouncement();
        assertEquals("Stop", announced);
        assertFalse(session.settings.getSettingsLoneworkerStatus());
        assertEquals(0, session.settings.getLoneWorkerJobEndingTime());
        assertEquals("", session.settings.getLoneWorkerJobTitle());
        // Polls up to 200 times at 100 ms, about 20 s, for the finished-job event.
        for (int i = 0; i < 200 && finishedJobEvent() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The expected description is built from the title and location stored before the round.
        assertEquals("Title: Meter reading, Location: Pump house Job Location: Pump house", finishedJobEvent().Description);
    }

    private void pending(String command) {
        synchronized (session.server.state) {
            // Under the state lock, any existing queue for the user is replaced with a one-element
            // ArrayDeque.
            session.server.state.LoneWorkerCommands.put(ServerSession.USER, new ArrayDeque<>(Collections.singletonList(command)));
        }
    }

    private void waitForAnnouncement() throws InterruptedException {
        // Gives up after about 20 s, leaving announced null so the following assertEquals fails.
        for (int i = 0; i < 200 && announced == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the first event with the finished-job name, scanned under the state lock, or null.
     */
    private State.Event finishedJobEvent() {
        synchronized (session.server.state) {
            for (State.Event event : session.server.state.Events) {
                if (event.Name.equals("LoneWorker: User finished a job.")) {
                    return event;
                }
            }
        }
        return null;
    }

    /**
     * Finds the alarm whose PendingIntent carries the check-call action, or null when none is
     * scheduled.
     */
    private ShadowAlarmManager.ScheduledAlarm checkCallAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if ("LoneWorker.ScheduledCheck".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }
}
