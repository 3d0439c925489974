/*
 * Tests the countdown screen that a panic press on the main screen opens. panicIntent presses the
 * button and returns the intent it started, and pressPanic builds the countdown from that intent.
 * Countdowns use the splash duration set in the session's settings. Results are read from the stub
 * server's first event, started activities, toasts and notifications. The tests cover a countdown
 * that runs out, cancelling, sending at once, a stopped server, a recreated activity, and a
 * restore after the statics are reset as in a new process.
 */
package com.syronor.minder.Main.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.syronor.minder.R;
import com.syronor.minder.ServerSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.State;

@RunWith(RobolectricTestRunner.class)
public class SplashCountdownActivityTest {

    @Rule
    public ServerSession session = new ServerSession();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void panicFromTheMainScreenCountsDownThenReachesTheServer() throws Exception {
        // The phone has a GPS fix.
        ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The fix is simulated before the panic press, so a location is available from the start
        // of the countdown.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(53.4808);
        fix.setLongitude(-2.2426);
        fix.setAccuracy(12.5f);
        fix.setTime(System.currentTimeMillis());
        locationManager.simulateLocation(fix);

        session.settings.setAlarmSplashDuration(2);
        SplashCountdownActivity countdown = pressPanic();
        assertEquals("Panic Alarm", ((TextView) countdown.findViewById(R.id.AlarmTypeTitle)).getText().toString());

        State.Event event = AlarmSteps.firstEvent(session, 200);
        assertEquals("Panic Alarm", event.Name);
        assertEquals("Response.Notifications.PanicAlarm", event.EventType);
        assertEquals("Critical", event.Severity);
        assertEquals(app.getString(R.string.alarm_description_no_message), event.Description);
        // GpsLocation joins the fix's latitude, longitude and accuracy with commas: 53.4808,
        // -2.2426 and 12.5.
        assertEquals("53.4808,-2.2426,12.5", event.GpsLocation);
        assertEquals(session.site.ID, event.SiteID);
        assertEquals(session.settings.getDeviceID(), event.DeviceID);
        // Sent when the countdown, shown with the fix's accuracy, ran out.
        assertEquals("0", ((TextView) countdown.findViewById(R.id.TimerTextView)).getText().toString());
        // The accuracy of 12.5 m shows as 13, so the text rounds to whole metres with a half
        // rounding up.
        assertEquals(app.getString(R.string.CurrentAccuracy, "13 meters."),
                ((TextView) countdown.findViewById(R.id.GPSAccuracyTextView)).getText().toString());
        assertTrue(countdown.isFinishing());
        // The result screen, started after a successful send, gets the success toast's text as its
        // ALERT_MESSAGE_TITLE extra.
        assertEquals(app.getString(R.string.toast_alarm_successful),
                AlarmSteps.started(SendAlertResultActivity.class, 50).getStringExtra("ALERT_MESSAGE_TITLE"));
    }

    @Test
    public void aCancelledCountdownSendsNothingAndBackDoesNotLeaveIt() throws Exception {
        session.settings.setAlarmSplashDuration(1);
        SplashCountdownActivity countdown = pressPanic();

        // Back leaves the screen open; the cancel button closes it.
        countdown.onBackPressed();
        assertFalse(countdown.isFinishing());
        countdown.findViewById(R.id.CancelAlarmSend).performClick();
        assertTrue(countdown.isFinishing());

        // Well past the countdown and the send's own pause.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        // No event at the server and no result screen show that the cancel stopped the send.
        assertNull(AlarmSteps.firstEvent(session, 0));
        assertNull(AlarmSteps.started(SendAlertResultActivity.class, 0));
    }

    @Test
    public void sendImmediatelySendsWithoutWaitingForTheCountdown() throws Exception {
        // The default 15 seconds.
        SplashCountdownActivity countdown = pressPanic();
        long pressed = System.currentTimeMillis();
        countdown.findViewById(R.id.SendAlarmImmediately).performClick();
        assertTrue(countdown.isFinishing());

        assertEquals("Panic Alarm", AlarmSteps.firstEvent(session, 200).Name);
        // The elapsed real time stays well under the default countdown of 15 s.
        assertTrue(System.currentTimeMillis() - pressed < 10000);
    }

    @Test
    public void anAlarmTheServerCannotTakeEndsInSendingFailed() throws Exception {
        SplashCountdownActivity countdown = pressPanic();
        // Stopping the stub server before the press makes the send's call fail. The loop below
        // then waits up to 200 rounds of 100 ms, about 20 s, for the first toast.
        session.server.stop();
        countdown.findViewById(R.id.SendAlarmImmediately).performClick();

        // The toast comes from the send's result, after its pause and the failed call.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getString(R.string.toast_failed_to_reach_server), ShadowToast.getTextOfLatestToast());
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The failure also posts a notification with id 15003 whose text extra reads Sending
        // Failed!
        assertEquals("Sending Failed!", notifications.getNotification(15003).extras.getString("android.text"));
        assertNull(AlarmSteps.started(SendAlertResultActivity.class, 0));
    }

    @Test
    public void aCountdownRotatedWhileRunningSendsAndClosesTheScreenShown() throws Exception {
        session.settings.setAlarmSplashDuration(2);
        ActivityController<SplashCountdownActivity> countdown =
                Robolectric.buildActivity(SplashCountdownActivity.class, panicIntent()).setup();
        // recreate destroys the running countdown's activity and builds a new one, as a rotation
        // does. The send must still happen, and the new instance, the one shown, must finish.
        countdown.recreate();

        assertEquals("Panic Alarm", AlarmSteps.firstEvent(session, 200).Name);
        assertTrue(countdown.get().isFinishing());
    }

    @Test
    public void aCountdownRestoredInANewProcessStillSends() throws Exception {
        session.settings.setAlarmSplashDuration(2);
        ActivityController<SplashCountdownActivity> countdown =
                Robolectric.buildActivity(SplashCountdownActivity.class, panicIntent()).setup();
        Bundle saved = new Bundle();
        // Saves the state the activity would hand over before its process ends.
        countdown.saveInstanceState(saved);
        // The process dies: its countdown stops and a new process starts with the statics unset.
        countdown.get().CancelAlarm();
        ReflectionHelpers.setStaticField(SplashCountdownActivity.class, "CurrentTimeRemaining", -1);
        ReflectionHelpers.setStaticField(SplashCountdownActivity.class, "pendingAlarmTasks", null);

        // Only create runs here, with the saved bundle. The rest of the lifecycle follows after
        // the pause, in the order setup calls it, with restoreInstanceState and postCreate given
        // the same bundle.
        ActivityController<SplashCountdownActivity> restored =
                Robolectric.buildActivity(SplashCountdownActivity.class, countdown.get().getIntent()).create(saved);
        // The timer's thread gets going before the state is restored.
        Thread.sleep(200);
        restored.start().restoreInstanceState(saved).postCreate(saved).resume().visible();

        assertEquals("Panic Alarm", AlarmSteps.firstEvent(session, 200).Name);
    }

    /**
     * Opens the main screen, presses its panic button and brings up the countdown it asks for.
     */
    private SplashCountdownActivity pressPanic() throws InterruptedException {
        return Robolectric.buildActivity(SplashCountdownActivity.class, panicIntent()).setup().get();
    }

    /**
     * Opens the main screen, presses its panic button and gives the countdown's intent it sent.
     */
    private Intent panicIntent() throws InterruptedException {
        MinderMainUI main = Robolectric.buildActivity(MinderMainUI.class).setup().get();
        main.findViewById(R.id.main_button_panic).performClick();
        Intent intent = AlarmSteps.started(SplashCountdownActivity.class, 0);
        // Fails the test at once if the panic press started no countdown.
        assertNotNull(intent);
        return intent;
    }
}
