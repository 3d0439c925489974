/*
 * Runs a whole login from LoginMainUI against a local HTTPS server whose licence reply cannot be
 * read, and checks the failure stays on the login screen: an exception message on the password
 * field, no stored device id and no start of MinderMainUI. The server is created for the test on a
 * free loopback port and stopped in the After method. The default HttpsURLConnection socket
 * factory is switched to the test client context before the login starts, so the app's connections
 * to this server use it.
 */
package com.syronor.minder.Login.Helpers.Tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.syronor.minder.Login.UI.LoginMainUI;
import com.syronor.minder.Main.UI.MinderMainUI;
import com.syronor.minder.R;
import com.syronor.minder.Utilities.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import stubserver.Certificates;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationTaskTest {

    private HttpsServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void loginWhoseLicenceStepThrowsDoesNotOpenTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String address = "https://localhost:" + startServer() + "/";
        // Static and set before the click, so every connection the login opens afterwards takes
        // this factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.clientSslContext().getSocketFactory());
        // Grants every permission the manifest asks for, so the login is not held up by a
        // permission prompt; requestedPermissions is null when the manifest asks for none.
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (permissions != null) {
            shadowOf(app).grantPermissions(permissions);
        }

        LoginMainUI ui = Robolectric.buildActivity(LoginMainUI.class).setup().get();
        ui.ServerView.setText(address);
        ui.EmailView.setText("worker@example.com");
        ui.PasswordView.setText("secret");
        // The click starts the login in the background; the loop below waits for its result.
        ui.findViewById(R.id.email_sign_in_button).performClick();

        // Waits up to 200 sleeps of 100 ms, about 20 seconds, for an error on the password field,
        // idling the main looper so the result can reach the screen.
        for (int i = 0; i < 200 && ui.PasswordView.getError() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(ui.PasswordView.getError());
        assertTrue(ui.PasswordView.getError().toString().startsWith("Failed to login with exception:"));
        // A device id of -1 means none was stored.
        assertEquals(-1, new Settings(app).getDeviceID());
        Intent started;
        // Drains every activity started during the test and fails if any of them is the main
        // screen.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            assertNotEquals(MinderMainUI.class.getName(), started.getComponent().getClassName());
        }
    }

    /**
     * A server whose logon and site list are good but whose licence answer holds no licence
     * object, so reading it throws. Every other call succeeds with an empty object.
     */
    private int startServer() throws Exception {
        // Port 0 lets the system pick a free port; the backlog of 0 leaves its size to the system.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(Certificates.serverContext()));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Replies are chosen by path suffix: a bearer token for the token call, one site for
            // GetSites, an empty list for GetLicensedComponents, and an empty Data object for any
            // other path.
            String reply = path.endsWith("/token") ? "{\"access_token\":\"token\",\"token_type\":\"bearer\",\"expires_in\":3600}"
                    : path.endsWith("/GetSites") ? "{\"Success\":true,\"Data\":[{\"ID\":1,\"Name\":\"Depot\"}]}"
                    : path.endsWith("/GetLicensedComponents") ? "{\"Success\":true,\"Data\":[]}"
                    : "{\"Success\":true,\"Data\":{}}";
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The length is the count of UTF-8 bytes, not characters, so the client reads the
            // whole body.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The port actually bound, which the test puts into the server address.
        return server.getAddress().getPort();
    }
}
