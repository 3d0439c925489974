/*
 * Exercises RegisterDeviceTask against the ServerSession test server, both from the login screen
 * and from the main screen. A phone with a cleared serial is asked for a device name and added to
 * the site; a cancelled name dialog leaves an error on the login screen; a serial the server
 * already knows is taken without asking; and a lookup that returns no device fails. Each test
 * starts with every requested permission granted and device id -1, then waits on the main looper
 * for the dialog, an error or the start of MinderMainUI. A test that needs another server reply
 * starts its own HTTPS server, stopped after the test.
 */
package com.syronor.minder.Login.Helpers.Tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import com.syronor.minder.Login.UI.LoginMainUI;
import com.syronor.minder.Main.UI.AlarmSteps;
import com.syronor.minder.Main.UI.MinderMainUI;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;


import stubserver.Certificates;
import stubserver.State;

/**
 * Registration as AuthenticationTask starts it once the user's site is known, on a phone whose
 * login has not stored a device id yet.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterDeviceTaskTest {

    @Rule
    public ServerSession session = new ServerSession();

    private final Application app = RuntimeEnvironment.getApplication();
    private LoginMainUI ui;
    private HttpsServer server;

    @Before
    public void openLoginScreen() throws Exception {
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Device id -1 stands for a login that has not stored a device yet, so registration is
        // what should set it.
        session.settings.setDeviceID(-1);
        ui = Robolectric.buildActivity(LoginMainUI.class).setup().get();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void aNewDeviceIsNamedAddedToTheSiteAndOpensTheMainScreen() throws Exception {
        // With the serial cleared, the server finds no device for it and the task asks for a name.
        session.settings.setDeviceSerial("");
        // The task runs in the background; the dialog and the screen change are waited for below.
        new RegisterDeviceTask(ui, session.address, ServerSession.USER, session.site).execute();

        AlertDialog dialog = nameDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Alice's phone");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertNotNull(AlarmSteps.started(MinderMainUI.class, 150));
        // The task stores a new serial, and that serial is how the server's new device is found.
        String serial = session.settings.getDeviceSerial();
        synchronized (session.server.state) {
            State.Device device = session.server.state.deviceBySerial(serial);
            assertEquals("Alice's phone", device.Name);
            assertEquals(session.site.ID, device.SiteID);
            assertEquals(ServerSession.USER, device.Owner);
            // The stored id must be the one the server assigned to the new device.
            assertEquals(device.ID, session.settings.getDeviceID());
        }
        // The chosen site is kept in settings as well.
        assertEquals(session.site.ID, session.settings.getSite().ID);
    }

    @Test
    public void aCancelledNameAddsNoDeviceAndAsksForOneOnTheLoginScreen() throws Exception {
        session.settings.setDeviceSerial("");
        new RegisterDeviceTask(ui, session.address, ServerSession.USER, session.site).execute();

        // Cancelling the dialog, rather than pressing a button, must still end registration.
        nameDialog().cancel();

        String expected = ui.getString(R.string.InvalidDeviceName);
        // Waits up to 150 sleeps of 100 ms for the login screen to show the error.
        for (int i = 0; i < 150 && ui.PasswordView.getError() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, String.valueOf(ui.PasswordView.getError()));
        assertEquals(-1, session.settings.getDeviceID());
        synchronized (session.server.state) {
            // The lookup uses whatever serial is now stored, and the server must hold no device
            // for it.
            assertNull(session.server.state.deviceBySerial(session.settings.getDeviceSerial()));
        }
        assertNull(AlarmSteps.started(MinderMainUI.class, 0));
    }

    @Test
    public void aDeviceTheServerKnowsIsTakenWithoutAskingForAName() throws Exception {
        // The session's serial is kept here, so the lookup finds the server's device under
        // ServerSession.SERIAL.
        new RegisterDeviceTask(ui, session.address, ServerSession.USER, session.site).execute();

        assertNotNull(AlarmSteps.started(MinderMainUI.class, 150));
        // No name dialog was ever built.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        synchronized (session.server.state) {
            assertEquals(session.server.state.deviceBySerial(ServerSession.SERIAL).ID, session.settings.getDeviceID());
        }
    }

    @Test
    public void aNewDeviceRegisteredFromTheMainScreenIsNamedThere() throws Exception {
        session.settings.setDeviceSerial("");
        // The name dialog appears over the main screen when the task is started from there.
        MinderMainUI main = Robolectric.buildActivity(MinderMainUI.class).setup().get();
        new RegisterDeviceTask(main, session.address, ServerSession.USER, session.site).execute();

        AlertDialog dialog = nameDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Alice's phone");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertNotNull(AlarmSteps.started(MinderMainUI.class, 150));
        synchronized (session.server.state) {
            assertEquals("Alice's phone", session.server.state.deviceBySerial(session.settings.getDeviceSerial()).Name);
        }
    }

    @Test
    public void aLookupAnsweredWithoutADeviceIsReportedOnTheLoginScreen() throws Exception {
        // Shown first, so assertFailureShown can check that the failure hides the progress view.
        ui.showProgress(true);
        // The lookup succeeds but its Data is null, which must count as a failure.
        new RegisterDeviceTask(ui, serverAnsweringLookupsWith("{\"Success\":true,\"Data\":null}"), ServerSession.USER, session.site).execute();

        assertFailureShown();
    }

    private void assertFailureShown() throws InterruptedException {
        for (int i = 0; i < 150 && ui.PasswordView.getError() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(ui.getString(R.string.FailedToAddDevice), String.valueOf(ui.PasswordView.getError()));
        // The progress view must be GONE after the failure.
        assertEquals(View.GONE, ui.findViewById(R.id.login_progress).getVisibility());
        assertEquals(-1, session.settings.getDeviceID());
        assertNull(AlarmSteps.started(MinderMainUI.class, 0));
    }

    /**
     * A server that answers each device lookup with the given reply and every other call with
     * success; its address.
     */
    private String serverAnsweringLookupsWith(String lookupReply) throws Exception {
        // Port 0 lets the system pick a free port.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(Certificates.serverContext()));
        server.createContext("/", exchange -> {
            // Only paths ending in GetDeviceBySerialNumber get the given reply.
            String reply = exchange.getRequestURI().getPath().endsWith("/GetDeviceBySerialNumber") ? lookupReply
                    : "{\"Success\":true,\"Data\":{}}";
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "https://localhost:" + server.getAddress().getPort() + "/";
    }

    private static AlertDialog nameDialog() throws InterruptedException {
        // Polls up to 150 times with 100 ms sleeps, about 15 seconds, until a dialog exists.
        for (int i = 0; i < 150 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title check makes sure the dialog found is the name dialog.
        assertEquals("Device Name", shadowOf(dialog).getTitle().toString());
        return dialog;
    }
}
