/*
 * Drives CommunicationService under Robolectric against the test server that the ServerSession
 * rule provides, and checks what each round leaves behind: device state and readings on the
 * server, notifications for new comms and changed credentials, and the connection flag. A
 * local-broadcast receiver registered in setUp counts finished rounds, so round() can start the
 * service and wait until that count moves. Settings are written before the service is built, and a
 * test changes them before its first round. setUp and tearDown both reset the service's and
 * poller's static fields, so no test inherits another's schedule or error count.
 */
package com.syronor.minder.Communication.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.syronor.minder.Communication.UI.CommsUI;
import com.syronor.minder.Main.UI.AccessCredentialActivity;
import com.syronor.minder.R;
import com.syronor.minder.ServerSession;
import com.syronor.minder.Utilities.Connection.Polling.PollingMechanism;
import com.syronor.minder.common.communication.controllers.ComController;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.time.Instant;

import stubserver.State;

@RunWith(RobolectricTestRunner.class)
public class CommunicationServiceTest {

    /**
     * Gives each test settings, a server with its state, a site and an address; every read or
     * write of session.server.state here holds that object's lock, since the server may be
     * answering a request at the same moment.
     */
    @Rule
    public ServerSession session = new ServerSession();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Notifications are looked up by id: a comm's own id, 15001 for the connection warning and
     * 15002 for a credential change.
     */
    private ShadowNotificationManager notifications;
    /**
     * Created once per test in setUp; round() sends it start commands with rising start ids.
     */
    private ServiceController<CommunicationService> service;
    /**
     * Each round ends by broadcasting the credentials it fetched: the rounds seen so far.
     */
    private int rounds;

    @Before
    public void setUp() throws Exception {
        // Reset before the service is built, so its onCreate sees the static state of a fresh
        // process and not what the previous test left.
        newProcess();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        session.settings.setMinderEnabled(true);
        session.settings.setCommsEnabled(true);
        // GPS stays off unless a test turns it on before its round, as the GPS test does.
        session.settings.setGpsEnabled(false);
        session.settings.setEnhancedGPS(false);
        session.settings.setPowerTriggerEnabled(false);
        session.settings.setShakeEnabled(false);
        // Rounds two seconds apart may run back to back.
        session.settings.setCommunicationInterval(2);
        // The only signal that a round has ended; round() compares this count before and after
        // starting the service.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                rounds++;
            }
        }, new IntentFilter(ComController.COMMS_CREDENTIALS_ACTION));
        // Only onCreate runs here; no round starts until a test calls round().
        service = Robolectric.buildService(CommunicationService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        newProcess();
    }

    @Test
    public void aRoundSendsTheDeviceStateAndTheGpsFixAsAReading() throws Exception {
        session.settings.setGpsEnabled(true);
        // Sticky, so the battery state is there whenever the round reads it: level 77 of scale
        // 100, which the server then holds as BatteryLevel 77.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 77).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The provider must be enabled on the shadow, or the simulated location is not delivered.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5007);
        fix.setLongitude(-0.1246);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());

        // The round waits five seconds for the GPS, which gets its fix meanwhile.
        round(() -> locationManager.simulateLocation(fix));

        // Held while reading so the server cannot change the device record between the asserts.
        synchronized (session.server.state) {
            State.Device device = session.server.state.Devices.get(session.settings.getDeviceID());
            assertEquals(51.5007, device.Latitude, 0);
            assertEquals(-0.1246, device.Longitude, 0);
            // Comms 1 + GPS 2.
            assertEquals(3, device.StateFlags);
            assertEquals(77, device.BatteryLevel);
            // Matches the two-second interval set in setUp.
            assertEquals(2, device.Interval);
            // The newest reading is the one this round sent.
            State.Reading reading = device.Readings.get(device.Readings.size() - 1);
            assertEquals("GPS Position", reading.FeatureName);
            // Latitude, longitude and accuracy joined by commas, taken from the location above,
            // with the float accuracy 8f printed as 8.0.
            assertEquals("51.5007,-0.1246,8.0", reading.CurrentValue);
            assertEquals("51.5007,-0.1246,8.0", session.server.state.user(ServerSession.USER).LastKnownLocation);
        }
        assertTrue(session.settings.getIsConnected());
    }

    @Test
    public void aCommForTheSiteIsPolledNotifiedAndOpensInCommsUI() throws Exception {
        // The returned comm id is also the notification id the service uses, as the lookup below
        // relies on.
        int id = addComm("StringData", "Gas leak reported on Dock Road: keep clear.", "Control Room");
        round(null);

        Notification notification = notifications.getNotification(id);
        assertEquals(app.getString(R.string.notification_comms_string), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sent by Control Room", notification.extras.getString(Notification.EXTRA_TEXT));

        // Opens the screen from the notification's own content intent rather than building one, so
        // the intent the service put there is what gets checked.
        CommsUI screen = open(notification);
        assertEquals(app.getString(R.string.main_comms_title_message), text(screen, R.id.textViewCommsType));
        assertEquals("Control Room", text(screen, R.id.textViewFromUser));
        assertEquals("Gas leak reported on Dock Road: keep clear.", text(screen, R.id.textViewData));
    }

    @Test
    public void aForwardedEventIsNotifiedByNameAndItsPlaceIsShownOnTheMap() throws Exception {
        // For an EventForwarding comm the Data is JSON: Name gives the notification title, Device
        // its text, and GPSLocation, as latitude, longitude and radius, places a circle on the
        // map.
        int id = addComm("EventForwarding", "{\"Name\":\"Panic Alarm\",\"Description\":\"Help at the depot\","
                + "\"Device\":\"Bob's phone\",\"GPSLocation\":\"53.2707,-9.0568,30\",\"Timestamp\":\"01/05/2024 09:00:00\"}", "Bob Byrne");
        round(null);

        Notification notification = notifications.getNotification(id);
        assertEquals("Fwd: Panic Alarm", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Device: Bob's phone", notification.extras.getString(Notification.EXTRA_TEXT));

        CommsUI screen = open(notification);
        String line = System.lineSeparator();
        // Name, Description and Device each end with the line separator; GPSLocation and Timestamp
        // are left out of the text.
        assertEquals("Name: Panic Alarm" + line + "Description: Help at the depot" + line + "Device: Bob's phone" + line,
                text(screen, R.id.textViewData));
        // Two pages in the pager, one of which holds the map.
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.container)).getAdapter().getCount());
        // Lets the pager attach its page fragments before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap[] map = new GoogleMap[1];
        // Searches the child fragments of every page, since any of them may hold the map fragment.
        for (Fragment page : screen.getSupportFragmentManager().getFragments()) {
            Fragment mapFragment = page.getChildFragmentManager().findFragmentById(R.id.MessageMap);
            if (mapFragment != null) {
                ((SupportMapFragment) mapFragment).getMapAsync(drawn -> map[0] = drawn);
            }
        }
        // Delivers the getMapAsync callback, which fills map[0].
        shadowOf(Looper.getMainLooper()).idle();
        // Centre latitude 53.2707 and radius 30 come from GPSLocation "53.2707,-9.0568,30".
        assertEquals(53.2707, map[0].getCircles().get(0).getCenter().latitude, 0);
        assertEquals(30, map[0].getCircles().get(0).getRadius(), 0);
    }

    @Test
    public void oneFailedRoundWarnsAndTheSecondInARowMarksTheDeviceOffline() throws Exception {
        // A good round first, so the error count starts at zero and warning 15001 is absent.
        round(null);
        assertTrue(session.settings.getIsConnected());
        assertNull(notifications.getNotification(15001));

        // With the server stopped, every later round fails.
        session.server.stop();
        round(null);
        assertEquals("Check your connection!", notifications.getNotification(15001).extras.getString(Notification.EXTRA_TEXT));
        // After one failure the flag still reads connected; the failure count the service keeps is
        // what makes the next failure different.
        assertTrue(session.settings.getIsConnected());

        round(null);
        assertFalse(session.settings.getIsConnected());
    }

    @Test
    public void aCredentialWhoseStateChangesIsNotifiedAndUpdatesTheOpenList() throws Exception {
        // The screen is open before any round, so its list is on screen when the round's
        // credential broadcast arrives.
        AccessCredentialActivity screen = Robolectric.buildActivity(AccessCredentialActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.AccessCredentialRecyclerView);

        // The first round only learns the states.
        round(null);
        // The server state starts with two credentials, the first Active.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Active", state(list, 0));
        assertNull(notifications.getNotification(15002));

        synchronized (session.server.state) {
            // Changing the first credential to Lost is what the next round should report as
            // disabled.
            session.server.state.Credentials.get(0).State = "Lost";
        }
        round(null);
        assertEquals("Lost", state(list, 0));
        // The text names the credential with its number in brackets and reports it as disabled.
        assertEquals("Credential Head Office front door [101-00012345] is now disabled",
                notifications.getNotification(15002).extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * Runs one round of the service, the first through its ordinary start and the later ones as the
     * communication alarm asks for them, and waits for its end; each step runs the given action.
     */
    private void round(Runnable step) throws InterruptedException {
        // The round counts as finished once the receiver raises this by exactly one.
        int before = rounds;
        // From the second round on the intent carries the scheduled action that the alarm's
        // receiver sends; the first round takes the plain start intent.
        if (before > 0) {
            service.withIntent(new Intent(app, CommunicationService.class).setAction("Communication.ScheduledCommunication"));
        }
        // Start ids 1, 2, 3 for the first three rounds, one new id per start command.
        service.startCommand(0, before + 1);
        // Polls up to 200 times with 100 ms sleeps, about 20 seconds, running the step each time
        // and idling the main looper so work posted there, broadcasts included, is handled.
        for (int i = 0; i < 200 && rounds == before; i++) {
            if (step != null) {
                step.run();
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if no round ended in time, and also if more than one did.
        assertEquals(before + 1, rounds);
        // A last idle runs whatever the round posted to the main looper before the caller checks
        // the screen or notifications.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Adds a comm for the session's site to the server, sent now; returns its id.
     */
    private int addComm(String type, String data, String fromUser) {
        State.Comm comm = new State.Comm();
        synchronized (session.server.state) {
            // Ids follow the list size, so with no comms yet the first one gets id 1.
            comm.ID = session.server.state.Comms.size() + 1;
            comm.SiteID = session.site.ID;
            comm.Type = type;
            comm.Data = data;
            comm.FromUser = fromUser;
            comm.SentAt = Instant.now();
            session.server.state.Comms.add(comm);
        }
        return comm.ID;
    }

    private CommsUI open(Notification notification) {
        // The PendingIntent's saved intent is checked to target CommsUI and then used to build the
        // screen.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CommsUI.class.getName(), intent.getComponent().getClassName());
        CommsUI screen = Robolectric.buildActivity(CommsUI.class, intent).setup().get();
        // Lets the screen finish the work it posted during setup before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static String text(CommsUI screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String state(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null while that position is not laid out, so
        // this needs the list to be on screen.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.AccessCredentialStatusTextView)).getText().toString();
    }

    /**
     * Each test is a new app in the same JVM, while the service and the poller keep some state for
     * the life of the process (the schedule, the error count, the first context the poller got):
     * set it back to what a new process starts with.
     */
    private static void newProcess() throws ReflectiveOperationException {
        setStatic(CommunicationService.class, "isRunning", false);
        setStatic(CommunicationService.class, "ErrorCount", 0);
        setStatic(CommunicationService.class, "alarmManager", null);
        // Cleared so the poller takes up this test's application on its next use.
        setStatic(PollingMechanism.class, "pollingMechanism", null);
    }

    /**
     * Sets a private static field by name; a name not declared on that class throws
     * NoSuchFieldException and fails the test.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
