/*
 * Drives a custom alarm from start to finish. The main screen's custom button starts the container
 * activity. Its send button is pressed first with an empty message, then again with a message and
 * the Low severity. The first event the stub server received is then checked for its name, type,
 * text and severity.
 */
package com.syronor.minder.Main.UI.MainFragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import com.syronor.minder.Main.UI.AlarmSteps;
import com.syronor.minder.Main.UI.MinderMainContainerUI;
import com.syronor.minder.Main.UI.MinderMainUI;
import com.syronor.minder.Main.UI.SplashCountdownActivity;
import com.syronor.minder.R;
import com.syronor.minder.ServerSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.State;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogFragmentTest {

    @Rule
    public ServerSession session = new ServerSession();

    @Test
    public void customAlarmReachesTheServerWithItsMessageAndChosenSeverity() throws Exception {
        MinderMainUI main = Robolectric.buildActivity(MinderMainUI.class).setup().get();
        main.findViewById(R.id.main_button_custom).performClick();
        // The container is built from the intent that the main screen's click started, so it opens
        // on the screen that click asked for.
        Activity container = Robolectric.buildActivity(MinderMainContainerUI.class,
                AlarmSteps.started(MinderMainContainerUI.class, 0)).setup().get();
        // Runs the main looper's queued work so the container's fragment is in place before its
        // views are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        // Without a message the send button does nothing.
        container.findViewById(R.id.send_custom_alert_imagebutton).performClick();
        // No countdown activity was started, so the empty message was refused before any alarm
        // began.
        assertNull(AlarmSteps.started(SplashCountdownActivity.class, 0));

        ((TextView) container.findViewById(R.id.customMessage)).setText("Gas smell in bay 4");
        ((RadioButton) container.findViewById(R.id.custom_severity_low)).setChecked(true);
        // With a message set, the press alone sends nothing; sendFromCountdown has to carry the
        // alarm on before firstEvent can find it at the server.
        container.findViewById(R.id.send_custom_alert_imagebutton).performClick();
        AlarmSteps.sendFromCountdown();

        State.Event event = AlarmSteps.firstEvent(session, 200);
        assertEquals("Custom Alarm", event.Name);
        assertEquals("Response.Notifications.CustomLocationAlarm", event.EventType);
        assertEquals("Gas smell in bay 4", event.Description);
        assertEquals("Low", event.Severity);
    }
}
