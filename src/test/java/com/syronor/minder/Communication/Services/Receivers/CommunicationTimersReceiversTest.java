/*
 * Checks that the communication alarm keeps the schedule running: a first service start arms an
 * alarm, firing it makes CommunicationTimersReceivers start CommunicationService with the
 * scheduled action, and that round arms the next alarm one interval ahead.
 */
package com.syronor.minder.Communication.Services.Receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.syronor.minder.Communication.Services.CommunicationService;
import com.syronor.minder.Utilities.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class CommunicationTimersReceiversTest {

    @Test
    public void theCommunicationAlarmRunsTheNextRoundOfTheServiceAndArmsTheOneAfter() {
        Application app = RuntimeEnvironment.getApplication();
        Settings settings = new Settings(app);
        settings.setMinderEnabled(true);
        settings.setCommsEnabled(true);
        settings.setGpsEnabled(false);
        settings.setEnhancedGPS(false);
        // Sixty seconds, so the next alarm must fall at least 60000 ms after the second round
        // starts.
        settings.setCommunicationInterval(60);

        // Comms switched on: the service sends once and arms its alarm one interval ahead.
        Robolectric.buildService(CommunicationService.class).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Null would mean the first round armed nothing.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);

        // The alarm fires: CommunicationTimersReceivers starts the service for a scheduled round.
        alarms.fireAlarm(alarm);
        // Runs the receiver's work queued on the main looper, so the service start is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = null;
        // Keeps the last start aimed at CommunicationService, so other services started in the
        // same app do not matter.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(CommunicationService.class.getName())) {
                started = intent;
            }
        }
        assertNotNull(started);
        assertEquals("Communication.ScheduledCommunication", started.getAction());

        // The service runs that round and arms the next alarm, so the schedule goes on.
        long before = System.currentTimeMillis();
        Robolectric.buildService(CommunicationService.class, started).create().startCommand(0, 2);
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertNotNull(next);
        // RTC_WAKEUP means a wall-clock trigger time, comparable with currentTimeMillis.
        assertEquals(AlarmManager.RTC_WAKEUP, next.getType());
        assertTrue(next.getTriggerAtMs() >= before + 60_000);
        // The new alarm targets the receiver again, which is what makes the cycle repeat.
        assertEquals(CommunicationTimersReceivers.class.getName(),
                shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
    }
}
