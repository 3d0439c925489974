/*
 * Checks that the Safe and Well button on the main screen sends an info event to the stub server
 * and then shows the result screen with the Safe and Well title. When a lone-worker job is on, the
 * same press also checks in: the server's lone-worker response for the device gets status 0, and
 * LoneWorkerBackgroundService is started again. Waits poll in 100 ms steps through AlarmSteps or a
 * local loop, idling the main looper each time.
 */
package com.syronor.minder.Main.UI.Listeners;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.syronor.minder.LoneWorker.Services.LoneWorkerBackgroundService;
import com.syronor.minder.Main.UI.AlarmSteps;
import com.syronor.minder.Main.UI.MinderMainUI;
import com.syronor.minder.Main.UI.SendAlertResultActivity;
import com.syronor.minder.R;
import com.syronor.minder.ServerSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;

@RunWith(RobolectricTestRunner.class)
public class SafeAndWellOnClickListenerTest {

    @Rule
    public ServerSession session = new ServerSession();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void safeAndWellFromTheMainScreenReachesTheServer() throws Exception {
        MinderMainUI main = Robolectric.buildActivity(MinderMainUI.class).setup().get();
        main.findViewById(R.id.main_button_safe_and_well).performClick();
        // The toast appears at once, before anything reaches the server.
        assertEquals("Sending Safe and Well to server.", ShadowToast.getTextOfLatestToast());

        // Waits up to 200 steps of 100 ms for the server's first event; a null result would fail
        // on the next line.
        State.Event event = AlarmSteps.firstEvent(session, 200);
        assertEquals("Safe and Well.", event.Name);
        assertEquals("Response.Notifications.SafeWell", event.EventType);
        assertEquals("Info", event.Severity);
        // The event carries the device ID stored in Settings.
        assertEquals(session.settings.getDeviceID(), event.DeviceID);
        assertEquals(app.getString(R.string.SafeNWellText),
                AlarmSteps.started(SendAlertResultActivity.class, 50).getStringExtra("ALERT_MESSAGE_TITLE"));
    }

    @Test
    public void safeAndWellDuringALoneWorkerJobAlsoChecksIn() throws Exception {
        // With lone-worker on, the press also acts as a check-in for the running job.
        session.settings.setSettingsLoneworkerStatus(true);
        MinderMainUI main = Robolectric.buildActivity(MinderMainUI.class).setup().get();
        // Clears starts made while the main screen was set up, so the first start seen afterwards
        // is the restart that follows the check-in.
        shadowOf(app).clearStartedServices();
        main.findViewById(R.id.main_button_safe_and_well).performClick();

        // The server takes the check-in, then the lone-worker timers are restarted.
        Intent restarted = null;
        // Polls up to 200 times, about 20 s, for the next service start.
        for (int i = 0; i < 200 && restarted == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            restarted = shadowOf(app).getNextStartedService();
        }
        assertEquals(LoneWorkerBackgroundService.class.getName(), restarted.getComponent().getClassName());
        synchronized (session.server.state) {
            // A check-in leaves status 0 for the device, the same value a begin leaves.
            assertEquals(0, session.server.state.LoneWorkerResponses.get(session.settings.getDeviceID()).LastStatus);
        }
        // The Safe and Well event is still sent alongside the check-in.
        assertEquals("Safe and Well.", AlarmSteps.firstEvent(session, 50).Name);
    }
}
