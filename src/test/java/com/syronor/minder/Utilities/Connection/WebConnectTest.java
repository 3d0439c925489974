/*
 * Runs the app's sign-in screen, WebConnect and ComController against a local StubServer over
 * HTTPS, and checks both what the server records and what the app keeps in Settings. Before each
 * test, a copy of the server's default data goes into a temporary folder and the server starts on
 * a free port. The process-wide HTTPS socket factory is also swapped for one that accepts the
 * stub's certificate, and stopServer undoes both steps. Tests read or seed server.state only while
 * synchronized on it. The helpers signIn and loggedInWithDevice build a session, and comms decodes
 * a comms poll.
 */
package com.syronor.minder.Utilities.Connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.syronor.minder.Login.UI.LoginMainUI;
import com.syronor.minder.R;
import com.syronor.minder.Utilities.Connection.API.APIResponse;
import com.syronor.minder.Utilities.Connection.Model.EventModel.Enumerations.NotificationSeverity;
import com.syronor.minder.Utilities.Connection.Model.EventModel.EventModel;
import com.syronor.minder.Utilities.Connection.Model.DeviceModel;
import com.syronor.minder.Utilities.Connection.Polling.Model.CommsModel;
import com.syronor.minder.Utilities.Settings;
import com.syronor.minder.common.communication.controllers.ComController;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import stubserver.State;
import stubserver.StubServer;

/**
 * Runs the app's server calls against the replacement server (stubs/server), started on a free
 * port with a copy of its data.
 */
@RunWith(RobolectricTestRunner.class)
public class WebConnectTest {

    /**
     * JUnit deletes this folder after each test, which removes the data copy and any files a test
     * writes there.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private StubServer server;
    private String address;
    /**
     * Holds the JVM-wide default from before the swap, so stopServer can put it back and later
     * tests do not keep the stub's trust settings.
     */
    private SSLSocketFactory platformSocketFactory;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File data = folder.newFile("data.json");
        // The server gets a copy, so the shared default file stays as it was for every other test.
        Files.copy(Paths.get(StubServer.DEFAULT_DATA_FILE), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        server = new StubServer(data.getPath());
        // Port 0 asks for any free port, and start returns the one it bound. The trailing slash is
        // part of the address that Settings is later expected to hold, character for character.
        address = "https://localhost:" + server.start(0) + "/";
        platformSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // HttpsURLConnection's default factory applies to every connection the app opens without
        // its own factory, so the app's calls accept the stub's certificate without any change to
        // the app.
        HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.clientSslContext().getSocketFactory());
    }

    @After
    public void stopServer() {
        server.stop();
        // Restored after the stop, so no later test inherits the stub-only SSL context.
        HttpsURLConnection.setDefaultSSLSocketFactory(platformSocketFactory);
    }

    @Test
    public void signingInRunsIntoTheLicenceRefusal() throws Exception {
        // Bob's credentials are correct, so only the step after the login can fail; the screen
        // reports that failure on the password field.
        LoginMainUI ui = signIn("bob@example.com", "Bob-Pass-1");

        assertEquals("Failed to get licensed components for site: Head Office", ui.PasswordView.getError().toString());
        // The login itself was good, so the address and credentials are kept for later calls.
        Settings settings = new Settings(app);
        assertEquals(address, settings.getServerAddress());
        assertEquals("bob@example.com", settings.getUsername());
        assertEquals("Bob-Pass-1", settings.getPassword());
    }

    @Test
    public void wrongPasswordShowsTheServersErrorText() throws Exception {
        LoginMainUI ui = signIn("bob@example.com", "not-his-password");

        assertEquals("The user name or password is incorrect.", ui.PasswordView.getError().toString());
        // A refused login saves nothing, so the stored server address is still empty.
        assertEquals("", new Settings(app).getServerAddress());
    }

    @Test
    public void withATokenAnEventReachesTheServer() {
        int deviceId = loggedInWithDevice();

        // SendEvent takes its address and token from Settings, which loggedInWithDevice filled;
        // the server's body "true" comes back as the result.
        String result = ComController.SendEvent(app, new EventModel(1, deviceId, "Panic Alarm", "Help needed",
                "Panic Alarm", NotificationSeverity.Critical, "53.3498,-6.2603,15"));

        assertEquals("true", result);
        synchronized (server.state) {
            assertEquals(1, server.state.Events.size());
            State.Event event = server.state.Events.get(0);
            assertEquals("Help needed", event.Description);
            // This is what the server stores for an event typed "Panic Alarm".
            assertEquals("Response.Notifications.PanicAlarm", event.EventType);
            assertEquals(deviceId, event.DeviceID);
            // The user is not part of the EventModel, so this value comes from the session's
            // token.
            assertEquals("bob@example.com", event.User);
        }
    }

    @Test
    public void anEventsNonLatinTextReachesTheServerIntact() {
        int deviceId = loggedInWithDevice();

        // The description mixes an en dash, Polish letters and ß, so any lossy text encoding on
        // the way would change it.
        assertEquals("true", ComController.SendEvent(app, new EventModel(1, deviceId, "Panic Alarm", "Hilfe – Łódź, Straße 5",
                "Panic Alarm", NotificationSeverity.Critical, "51.7592,19.4560,10")));

        synchronized (server.state) {
            assertEquals("Hilfe – Łódź, Straße 5", server.state.Events.get(0).Description);
        }
    }

    @Test
    public void anUploadedFileIsTheMediaLinkOfTheEvent() throws Exception {
        int deviceId = loggedInWithDevice();
        File photo = folder.newFile("photo.jpg");
        byte[] bytes = "not really a jpeg".getBytes(StandardCharsets.UTF_8);
        Files.write(photo.toPath(), bytes);

        // The returned link is what ties the event to the upload: once attached with addImageData,
        // the server stores the uploaded bytes as the event's blob.
        String link = ComController.UploadFile(app, photo.getPath());
        assertNotNull(link);
        EventModel event = new EventModel(1, deviceId, "Photo Alarm", "Look", "Photo Alarm",
                NotificationSeverity.High, "0.0,0.0,0.0");
        event.addImageData(link);
        assertEquals("true", ComController.SendEvent(app, event));

        synchronized (server.state) {
            State.Event stored = server.state.Events.get(0);
            assertEquals(1, stored.Blobs.size());
            assertEquals("photo.jpg", stored.Blobs.get(0).Name);
            // The exact bytes written to the file must arrive; the content is not a real image,
            // and nothing here needs it to be one.
            assertArrayEquals(bytes, stored.Blobs.get(0).Data);
        }
    }

    @Test
    public void anExpiredTokenIsRefreshedBeforeTheCallAndSaved() throws Exception {
        // Tokens from this login last one second, so they have run out after the 1.1 s sleep. The
        // lifetime goes back to 3600 s before the next call, so the refreshed token lasts.
        server.accessTokenSeconds = 1;
        WebConnect webConnect = new WebConnect(app, address);
        assertTrue(webConnect.Logon("alice@example.com", "Alice-Pass-1").Success);
        String expired = webConnect.getAccessToken();
        Thread.sleep(1100);
        server.accessTokenSeconds = 3600;

        // This succeeds only if WebConnect notices the expiry and refreshes before sending.
        APIResponse response = webConnect.GetUserInfo();

        assertTrue(response.Success);
        assertTrue(response.Data.contains("Alice Walker"));
        Settings settings = new Settings(app);
        assertNotEquals(expired, settings.getAccessToken());
        assertEquals(webConnect.getAccessToken(), settings.getAccessToken());
        assertEquals(webConnect.getRefreshToken(), settings.getRefreshToken());
        // More than 3000 s ahead shows the expiry came from the 3600 s refresh, not from the 1 s
        // token.
        assertTrue(settings.getExpiryDate().getTime() > System.currentTimeMillis() + 3000 * 1000L);
    }

    @Test
    public void eachCommsPollAsksOnlyForWhatCameSinceTheLastOne() throws Exception {
        WebConnect webConnect = new WebConnect(app, address);
        assertTrue(webConnect.Logon("bob@example.com", "Bob-Pass-1").Success);

        // Site 1's stored comm is from 2024, long before the first poll's window.
        assertEquals(0, comms(webConnect.GetCommsUpdates(1)).size());

        synchronized (server.state) {
            State.Comm comm = new State.Comm();
            // The next ID after the stored comms, which assumes their IDs run from 1 without gaps.
            comm.ID = server.state.Comms.size() + 1;
            comm.SiteID = 1;
            comm.Type = "StringData";
            comm.Data = "Gate closes early today.";
            comm.FromUser = "Control Room";
            // Stamped after the first poll, so it falls inside the second poll's window only.
            comm.SentAt = Instant.now();
            server.state.Comms.add(comm);
        }
        // Poll times go to the millisecond, so a poll within the same millisecond would still
        // cover the comm.
        Thread.sleep(5);

        List<CommsModel> comms = comms(webConnect.GetCommsUpdates(1));
        assertEquals(1, comms.size());
        assertEquals("Gate closes early today.", comms.get(0).data);
        // A brand-new WebConnect also gets nothing, so the last poll's time is not held only in
        // the instance that polled.
        assertEquals(0, comms(new WebConnect(app, address).GetCommsUpdates(1)).size());
    }

    @Test
    public void anUnreachableServerGivesFailuresNotExceptions() throws Exception {
        // With the server stopped, each call below must report failure through its return value;
        // an exception would end the test.
        server.stop();
        WebConnect webConnect = new WebConnect(app, address);
        new Settings(app).setServerAddress(address);
        File photo = folder.newFile("photo.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});

        assertFalse(webConnect.Logon("bob@example.com", "Bob-Pass-1").Success);
        assertFalse(webConnect.GetSites().Success);
        assertFalse(webConnect.AddDevice(new DeviceModel("serial", "phone", 0, 1)));
        // AddNewEvent returns a string, and anything other than "true" counts as a failure.
        assertNotEquals("true", webConnect.AddNewEvent(new EventModel(1, 1, "Panic Alarm", "Help",
                "Panic Alarm", NotificationSeverity.Critical, "0.0,0.0,0.0")));
        // A failed upload gives null instead of a link.
        assertNull(webConnect.uploadFileAzure(photo.getPath()));
    }

    /**
     * Types the credentials into the login screen, taps sign in and waits for the outcome.
     */
    private LoginMainUI signIn(String email, String password) throws Exception {
        // requestedPermissions is null when the manifest asks for none, hence the check. Granting
        // every requested permission keeps permission checks from holding up the screen.
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (permissions != null) {
            shadowOf(app).grantPermissions(permissions);
        }
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be typed into.
        LoginMainUI ui = Robolectric.buildActivity(LoginMainUI.class).setup().get();
        ui.ServerView.setText(address);
        ui.EmailView.setText(email);
        ui.PasswordView.setText(password);
        ui.findViewById(R.id.email_sign_in_button).performClick();

        // The outcome arrives on the main looper, so each pass sleeps 100 ms and then idles the
        // looper. Both outcomes in this file end as an error on the password field, which stops
        // the loop. After 200 passes, about 20 s, it gives up and returns the screen as it is.
        for (int i = 0; i < 200 && ui.PasswordView.getError() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ui;
    }

    /**
     * The state a finished login leaves: a token for bob, the server address, and his device on
     * the server. Returns the device id.
     */
    private int loggedInWithDevice() {
        // Logon stores the tokens in Settings as well, which is where ComController later reads
        // them.
        assertTrue(new WebConnect(app, address).Logon("bob@example.com", "Bob-Pass-1").Success);
        // The address is stored separately, as the sign-in screen would after a good login.
        new Settings(app).setServerAddress(address);
        synchronized (server.state) {
            State.Device device = new State.Device();
            // Devices is keyed by ID, so put replaces any device already stored under 7.
            device.ID = 7;
            device.Serial = "serial-7";
            device.Name = "Bob's phone";
            device.Type = "Response.Devices.Android";
            device.SiteID = 1;
            device.Owner = "bob@example.com";
            server.state.Devices.put(device.ID, device);
            return device.ID;
        }
    }

    /**
     * Fails the test on an unsuccessful poll, then parses Data as a JSON array. The anonymous
     * TypeToken subclass keeps the List<CommsModel> element type that Gson needs.
     */
    private static List<CommsModel> comms(APIResponse response) {
        assertTrue(response.Success);
        return new Gson().fromJson(response.Data, new TypeToken<List<CommsModel>>() {}.getType());
    }
}
