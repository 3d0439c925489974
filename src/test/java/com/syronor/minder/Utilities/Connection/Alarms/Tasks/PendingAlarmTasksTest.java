package com.syronor.minder.Utilities.Connection.Alarms.Tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.syronor.minder.Main.UI.SplashCountdownActivity;
import com.syronor.minder.R;
import com.syronor.minder.Utilities.Connection.Model.EventModel.Enumerations.NotificationSeverity;
import com.syronor.minder.Utilities.Connection.WebConnect;
import com.syronor.minder.Utilities.PhoneUtils;
import com.syronor.minder.Utilities.Settings;
import com.syronor.minder.Utilities.SiteModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import stubserver.State;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PendingAlarmTasksTest {

    private StubServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void shakePanicWithRecordingOnSendsNoEarlierRecording() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File data = File.createTempFile("stubserver", ".json");
        data.deleteOnExit();
        Files.writeString(data.toPath(), "{\"Sites\":[{\"ID\":1,\"Name\":\"Depot\"}],"
                + "\"Users\":[{\"Email\":\"worker@example.com\",\"Name\":\"Worker\",\"Password\":\"secret\",\"Sites\":[1]}]}");
        server = new StubServer(data.getPath());
        String address = "https://localhost:" + server.start(0) + "/";
        HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.clientSslContext().getSocketFactory());

        // Logged in on a registered device, as a finished login leaves it.
        State.Device device = new State.Device();
        device.ID = 7;
        device.Serial = "serial-7";
        device.SiteID = 1;
        server.state.Devices.put(device.ID, device);
        Settings settings = new Settings(app);
        settings.setServerAddress(address);
        assertTrue(new WebConnect(app, address).Logon("worker@example.com", "secret").Success);
        settings.setSite(new SiteModel(1, "Depot"));
        settings.setDeviceID(device.ID);

        // Recording is on, and an earlier alarm's recording is still in the cache.
        settings.setPanicAudioRecordingEnabled(true);
        Files.write(new File(new PhoneUtils(app).getAudioFilePath()).toPath(), new byte[]{1, 2, 3, 4});

        // The countdown as the shake detector opens it, sent at once.
        Intent shake = new Intent(app, SplashCountdownActivity.class)
                .putExtra("type", "Panic Alarm")
                .putExtra("severity", NotificationSeverity.Critical.ordinal())
                .putExtra("message", app.getString(R.string.alarm_description_shake_device));
        SplashCountdownActivity countdown = Robolectric.buildActivity(SplashCountdownActivity.class, shake).setup().get();
        countdown.findViewById(R.id.SendAlarmImmediately).performClick();

        State.Event event = null;
        for (int i = 0; i < 200 && event == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (server.state) {
                if (!server.state.Events.isEmpty()) {
                    event = server.state.Events.get(0);
                }
            }
        }
        assertEquals(app.getString(R.string.alarm_description_shake_device), event.Description);
        assertNull(event.DataXML);
        synchronized (server.state) {
            assertTrue(server.state.Blobs.isEmpty());
        }
    }
}
