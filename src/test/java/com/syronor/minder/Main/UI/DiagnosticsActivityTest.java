package com.syronor.minder.Main.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.syronor.minder.R;
import com.syronor.minder.ServerSession;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubserver.State;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsActivityTest {

    @Rule
    public ServerSession session = new ServerSession();

    private final Application app = RuntimeEnvironment.getApplication();
    private DiagnosticsActivity diagnostics;

    @Test
    public void diagnosticsShowsEveryCheckPassingAndTheTestAlarmReachesTheServer() throws Exception {
        // On Wi-Fi, with GPS switched on, and the server taking TCP connections on its probe port.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        session.server.startProbe(80);

        DiagnosticsActivity diagnostics = open();
        assertEquals("WiFi", text(diagnostics, R.id.NetworkStatus, 0));
        assertEquals(app.getString(R.string.Available), text(diagnostics, R.id.GPSStatus, 0));
        assertEquals(app.getString(R.string.Available), text(diagnostics, R.id.ServerStatus, 100));
        assertEquals(app.getString(R.string.Available), text(diagnostics, R.id.AlarmStatus, 200));
        // Alice is in the lone-worker group "Field Team".
        assertEquals(app.getString(R.string.Available), text(diagnostics, R.id.LoneWorkerStatus, 100));
        synchronized (session.server.state) {
            State.Event event = session.server.state.Events.get(0);
            assertEquals("Diagnostic", event.Name);
            assertEquals("Info", event.Severity);
            assertEquals(app.getString(R.string.alarm_description_diagnostic), event.Description);
        }
    }

    @Test
    public void anUnreachableServerSkipsTheAlarmAndLoneWorkerTests() throws Exception {
        // No probe listener: the server's host takes no connection.
        DiagnosticsActivity diagnostics = open();

        assertEquals(app.getString(R.string.Unreachable), text(diagnostics, R.id.ServerStatus, 100));
        assertEquals(app.getString(R.string.Unreachable), text(diagnostics, R.id.AlarmStatus, 0));
        assertEquals(app.getString(R.string.Unreachable), text(diagnostics, R.id.LoneWorkerStatus, 0));
        synchronized (session.server.state) {
            assertTrue(session.server.state.Events.isEmpty());
        }
    }

    @Test
    public void aRotationWhileTheChecksAreRunningShowsTheirResults() throws Exception {
        // A new process: no lone worker result yet.
        ReflectionHelpers.setStaticField(DiagnosticsActivity.class, "loneWorkerSuccess", false);
        session.server.startProbe(80);
        ActivityController<DiagnosticsActivity> screen;
        // The server takes the test alarm and answers the lone worker check only once the screen
        // has been rotated.
        synchronized (session.server.state) {
            screen = Robolectric.buildActivity(DiagnosticsActivity.class).setup();
            diagnostics = screen.get();
            text(diagnostics, R.id.ServerStatus, 100);
            screen.recreate();
            diagnostics = screen.get();
        }

        assertEquals(app.getString(R.string.Available), text(diagnostics, R.id.AlarmStatus, 200));
        // Alice is in the lone-worker group "Field Team".
        assertEquals(app.getString(R.string.Available), text(diagnostics, R.id.LoneWorkerStatus, 100));
    }

    /**
     * Leaves the screen with Back, which ends its checks and drops their results for the next visit.
     */
    @After
    public void leave() {
        if (diagnostics != null) {
            diagnostics.onBackPressed();
        }
    }

    private DiagnosticsActivity open() {
        diagnostics = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        return diagnostics;
    }

    /**
     * The row's text once its check is done, waiting up to the given number of 100 ms steps.
     */
    private String text(DiagnosticsActivity diagnostics, int id, int steps) throws InterruptedException {
        TextView view = diagnostics.findViewById(id);
        for (int i = 0; i < steps && view.getText().toString().equals("Checking"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return view.getText().toString();
    }
}
