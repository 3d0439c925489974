package com.syronor.minder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.syronor.minder.Utilities.Connection.API.APIResponse;
import com.syronor.minder.Utilities.Connection.Model.DeviceModel;
import com.syronor.minder.Utilities.Connection.Model.LicenseComponentsModel;
import com.syronor.minder.Utilities.Connection.WebConnect;
import com.syronor.minder.Utilities.Settings;
import com.syronor.minder.Utilities.SiteModel;
import com.syronor.utilities.sensorUtilities.implementations.gps.receivers.LocationUpdateReceiver;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import stubserver.State;
import stubserver.StubServer;

/**
 * Starts the server stand-in on a free port with a fresh copy of its data, makes this JVM trust it,
 * and leaves in Settings what a finished login and device registration leave: server address, user,
 * tokens from a real login, site, device id and licensed components. The server refuses every
 * licence, so tests start behind the licence check, with the components a licence would give.
 */
public class ServerSession extends ExternalResource {
    public static final String USER = "alice@example.com";
    public static final String PASSWORD = "Alice-Pass-1";
    public static final String SERIAL = "test-device-serial";

    public StubServer server;
    public String address;
    public Settings settings;
    public SiteModel site;

    @Override
    protected void before() throws Throwable {
        Path data = Files.createTempFile("stubserver", ".json");
        Files.copy(Paths.get(StubServer.DEFAULT_DATA_FILE), data, StandardCopyOption.REPLACE_EXISTING);
        server = new StubServer(data.toString());
        address = "https://localhost:" + server.start(0) + "/";
        HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.clientSslContext().getSocketFactory());
        // As in a new process, no GPS fix has reached the receiver yet.
        Field fix = LocationUpdateReceiver.class.getDeclaredField("currentLocation");
        fix.setAccessible(true);
        fix.set(null, null);

        Context context = RuntimeEnvironment.getApplication();
        settings = new Settings(context);
        WebConnect webConnect = new WebConnect(context, address);
        assertTrue(webConnect.Logon(USER, PASSWORD).Success);
        settings.setServerAddress(address);
        settings.setUsername(USER);
        settings.setLastLoginEmail(USER);
        settings.setAccessToken(webConnect.getAccessToken());
        settings.setExpiryDate(webConnect.getTokenExpiration());
        settings.setRefreshToken(webConnect.getRefreshToken());

        Gson gson = new Gson();
        APIResponse sites = webConnect.GetSites();
        site = gson.fromJson(sites.Data, SiteModel[].class)[0];
        settings.setSites(Arrays.asList(gson.fromJson(sites.Data, SiteModel[].class)));
        settings.setSite(site);
        settings.setLicensedComponents(site.ID, new LicenseComponentsModel(true, new ArrayList<>(Arrays.asList(
                "Syronor.Minder.App.Core", "Syronor.Minder.App.Panic", "Syronor.Minder.App.MediaEvents",
                "Syronor.Minder.App.MediaEvents.PhotoEvent", "Syronor.Minder.App.MediaEvents.VideoEvent",
                "Syronor.Minder.App.MediaEvents.AudioEvent", "Syronor.Minder.App.CustomEvents",
                "Syronor.Minder.Comp.LoneWorker", "Syronor.Minder.App.Locate", "Syronor.Minder.App.SafeWell"))));

        settings.setDeviceSerial(SERIAL);
        assertTrue(webConnect.AddDevice(new DeviceModel(SERIAL, "Test phone", 0, site.ID)));
        settings.setDeviceID(gson.fromJson(webConnect.GetDevice(SERIAL, site.ID).Data, DeviceModel.class).DeviceID);
    }

    /**
     * The first event of that name the server holds, or null.
     */
    public State.Event event(String name) {
        synchronized (server.state) {
            for (State.Event event : server.state.Events) {
                if (name.equals(event.Name)) {
                    return event;
                }
            }
        }
        return null;
    }

    /**
     * Polls up to 20 s, idling the main looper, until the call gives a value (read under the
     * server's lock).
     */
    public <T> T waitFor(Callable<T> call) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value;
            synchronized (server.state) {
                value = call.call();
            }
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out");
    }

    @Override
    protected void after() {
        server.stop();
    }
}
