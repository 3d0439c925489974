/*
 * Tests push handling under Robolectric. Each test builds a message map with message(), passes it
 * to a new FirebaseUtils service through receive(), and reads the resulting notification from the
 * shadow notification manager. The notification id is the message's COMM_ID. Some tests then
 * follow the notification's content intent into CommsUI to check the screen. setUp runs before
 * every test, so each one starts with comms enabled in LoginMainUI.settings, which the service
 * reads when a message arrives.
 */
package com.syronor.minder.Communication.Firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.syronor.minder.Communication.UI.CommsUI;
import com.syronor.minder.Login.UI.LoginMainUI;
import com.syronor.minder.R;
import com.syronor.minder.Utilities.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FirebaseUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // The shadow records every posted notification, so getNotification and size can check what
        // the service showed.
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // What the login screen leaves when the app starts; push messages are shown with comms on.
        LoginMainUI.settings = new Settings(app);
        LoginMainUI.settings.setCommsEnabled(true);
    }

    @Test
    public void aForwardedEventPushIsNotifiedAndItsNotificationOpensTheEvent() {
        Map<String, String> data = message("Event", "41");
        // With JSON data the title becomes "Fwd: " plus Name, the text comes from Device, and the
        // big text from Description.
        data.put("MESSAGE_DATA", "{\"Name\":\"Panic Alarm\",\"Description\":\"Help at the depot\",\"Device\":\"Bob's phone\"}");
        receive(data);

        Notification notification = notifications.getNotification(41);
        assertEquals("Fwd: Panic Alarm", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Device: Bob's phone", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Description: Help at the depot", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // The saved intent is the one the pending intent wraps, so starting it opens the screen as
        // tapping the notification would.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CommsUI.class.getName(), open.getComponent().getClassName());
        CommsUI screen = Robolectric.buildActivity(CommsUI.class, open).setup().get();
        // Idling runs the tasks posted to the main looper, so the screen's texts are set before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Fwd: Panic Alarm", ((TextView) screen.findViewById(R.id.textViewCommsType)).getText().toString());
        // The sender comes from USER_FROM, not from the JSON data.
        assertEquals("Control Room", ((TextView) screen.findViewById(R.id.textViewFromUser)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.textViewData)).getText().toString().contains("Description: Help at the depot"));
    }

    @Test
    public void anEventPushWithoutDataIsNotifiedWithTheEventTexts() {
        Map<String, String> data = message("Event", "45");
        // With no MESSAGE_DATA, the title falls back to the event string resource and the text to
        // "Sent by " plus USER_FROM.
        data.remove("MESSAGE_DATA");
        receive(data);

        Notification notification = notifications.getNotification(45);
        assertEquals(app.getString(R.string.notification_comms_event), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sent by Control Room", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void anEventOpenedBeforeAnotherStillOpensItsOwnPlaceInMaps() {
        Map<String, String> placed = message("Event", "46");
        placed.put("MESSAGE_DATA", "{\"Name\":\"Panic Alarm\",\"GPSLocation\":\"53.2707,-9.0568,30\"}");
        receive(placed);
        // The first screen stays open while comm 47 arrives and is opened over it. When the first
        // screen resumes, it must still use comm 46's location and not the latest comm's.
        ActivityController<CommsUI> first = open(46);
        Map<String, String> unplaced = message("Event", "47");
        unplaced.put("MESSAGE_DATA", "{\"Name\":\"Fire Drill\"}");
        receive(unplaced);
        first.pause().stop();
        open(47);

        first.restart().resume();
        first.get().findViewById(R.id.OpenInMaps).performClick();
        // Only the first two fields of "53.2707,-9.0568,30" reach the geo URI; the third is
        // dropped.
        assertEquals("geo:53.2707,-9.0568", shadowOf(first.get()).getNextStartedActivity().getData().toString());
    }

    @Test
    public void pushesTheAppCannotPlaceAreDropped() {
        // No known type, no comm id, and comms switched off: no notification.
        receive(message("Weather", "42"));
        Map<String, String> noId = message("Communication", "43");
        noId.remove("COMM_ID");
        receive(noId);
        LoginMainUI.settings.setCommsEnabled(false);
        receive(message("Communication", "44"));
        // None of the three messages gave a notification.
        assertEquals(0, notifications.size());

        LoginMainUI.settings.setCommsEnabled(true);
        // The same comm 44 is shown once comms are on, titled with the plain comms string because
        // its type is Communication.
        receive(message("Communication", "44"));
        assertEquals(app.getString(R.string.notification_comms_string),
                notifications.getNotification(44).extras.getString(Notification.EXTRA_TITLE));
    }

    /**
     * Returns a complete, mutable Communication-style map, so tests can remove or replace single
     * entries.
     */
    private static Map<String, String> message(String type, String commId) {
        Map<String, String> data = new HashMap<>();
        data.put("MESSAGE_TYPE", type);
        data.put("COMM_ID", commId);
        data.put("SITE_ID", "1");
        data.put("MESSAGE_DATA", "Stay clear of the loading bay.");
        data.put("SENT_AT", "01/05/2024 09:00:00");
        data.put("USER_FROM", "Control Room");
        return data;
    }

    private ActivityController<CommsUI> open(int commId) {
        // Opens the screen from the stored notification's intent and returns the controller, so a
        // test can pause, stop and restart the screen later.
        ActivityController<CommsUI> screen = Robolectric.buildActivity(CommsUI.class,
                shadowOf(notifications.getNotification(commId).contentIntent).getSavedIntent()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private void receive(Map<String, String> data) {
        // Each message goes to a newly created service.
        Robolectric.setupService(FirebaseUtils.class).onMessageReceived(new RemoteMessage("sender", data));
    }
}
