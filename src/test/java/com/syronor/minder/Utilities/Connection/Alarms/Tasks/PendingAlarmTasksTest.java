package com.syronor.minder.Utilities.Connection.Alarms.Tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.syronor.minder.Main.UI.AlarmSteps;
import com.syronor.minder.Main.UI.SplashCountdownActivity;
import com.syronor.minder.R;
import com.syronor.minder.ServerSession;
import com.syronor.minder.Utilities.Connection.Model.EventModel.Enumerations.NotificationSeverity;
import com.syronor.minder.Utilities.PhoneUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import stubserver.State;

@RunWith(RobolectricTestRunner.class)
public class PendingAlarmTasksTest {

    @Rule
    public ServerSession session = new ServerSession();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void shakePanicWithRecordingOnSendsNoEarlierRecording() throws Exception {
        // Recording is on, and an earlier alarm's recording is still in the cache.
        session.settings.setPanicAudioRecordingEnabled(true);
        // Four bytes at the path PhoneUtils gives for audio stand for a recording left from an
        // earlier alarm.
        Files.write(new File(new PhoneUtils(app).getAudioFilePath()).toPath(), new byte[]{1, 2, 3, 4});

        // The countdown as the shake detector opens it, sent at once.
        Intent shake = new Intent(app, SplashCountdownActivity.class)
                .putExtra("type", "Panic Alarm")
                .putExtra("severity", NotificationSeverity.Critical.ordinal())
                .putExtra("message", app.getString(R.string.alarm_description_shake_device));
        SplashCountdownActivity countdown = Robolectric.buildActivity(SplashCountdownActivity.class, shake).setup().get();
        // Sends at once instead of waiting for the countdown to finish.
        countdown.findViewById(R.id.SendAlarmImmediately).performClick();

        State.Event event = AlarmSteps.firstEvent(session, 200);
        assertEquals(app.getString(R.string.alarm_description_shake_device), event.Description);
        // Neither the event's DataXML nor the server's blobs may carry the old recording.
        assertNull(event.DataXML);
        synchronized (session.server.state) {
            assertTrue(session.server.state.Blobs.isEmpty());
        }
    }

    @Test
    public void serialSendingAfterTheUploadHasCompletedStillSends() throws Exception {
        PendingAlarmTasks tasks = new PendingAlarmTasks(app, "LoneWorker: User started a new job.", NotificationSeverity.Info.ordinal(), "Title: Meter reading,");
        // Waits up to 200 × 100 ms, 20 s, idling the main looper so the upload task can finish.
        for (int i = 0; i < 200 && tasks.getUploadTask().getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The upload is already finished here, so the send must go ahead on its own.
        tasks.SerialAlarmSending();

        assertEquals("Title: Meter reading,", AlarmSteps.firstEvent(session, 200).Description);
    }

    @Test
    public void aCountdownEndingAsTheUploadCompletesStillSends() throws Exception {
        // The countdown reaches 0 within the upload's completion, before the upload task counts
        // as finished.
        new PendingAlarmTasks(app, "LoneWorker: User started a new job.", NotificationSeverity.Info.ordinal(), "Title: Meter reading,") {
            @Override
            public synchronized void UploadTaskComplete() {
                super.UploadTaskComplete();
                sendAlarm();
            }
        };

        assertEquals("Title: Meter reading,", AlarmSteps.firstEvent(session, 200).Description);
    }
}
