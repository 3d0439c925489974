/*
 * Covers the audio alarm screen inside the container. The first test goes from the main screen's
 * media button through the audio screen to the recording screen. It approves once with no
 * recording and once with a clip written to the audio file path, then checks that the sent event
 * carries that clip as its single blob, linked by identifier. The second test recreates the
 * container and checks that the audio screen survives as the only fragment in the media container,
 * and that its back button swaps it for the media menu.
 */
package com.syronor.minder.Main.UI.MainFragments.MediaFragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.RadioButton;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.syronor.minder.Main.UI.AlarmSteps;
import com.syronor.minder.Main.UI.MainFragments.MediaFragment;
import com.syronor.minder.Main.UI.MinderMainContainerUI;
import com.syronor.minder.Main.UI.MinderMainUI;
import com.syronor.minder.R;
import com.syronor.minder.ServerSession;
import com.syronor.minder.Utilities.PhoneUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubserver.State;

@RunWith(RobolectricTestRunner.class)
public class AudioFragmentTest {

    @Rule
    public ServerSession session = new ServerSession();

    @Test
    public void approvedRecordingIsUploadedAndLinkedToTheAudioAlarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MinderMainUI main = Robolectric.buildActivity(MinderMainUI.class).setup().get();
        main.findViewById(R.id.main_button_media).performClick();
        FragmentActivity container = Robolectric.buildActivity(MinderMainContainerUI.class,
                AlarmSteps.started(MinderMainContainerUI.class, 0)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Each press changes fragments, so every press is followed by idling the main looper
        // before the next view is looked up.
        container.findViewById(R.id.main_button_audio).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        container.findViewById(R.id.audio_capture_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Nothing recorded yet: approving keeps the recording screen open.
        container.findViewById(R.id.approve_recording_imagebutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.toast_audio_record_empty), ShadowToast.getTextOfLatestToast());
        assertNotNull(container.getSupportFragmentManager().findFragmentByTag("AUDIO_RECORD_FRAGMENT_TAG"));

        // The recording step leaves its clip in the cache; approving it returns to the audio alarm.
        byte[] clip = {'R', 'I', 'F', 'F', 4, 0, 0, 0, 'W', 'A', 'V', 'E'};
        // The clip goes to the path PhoneUtils gives, the same path the recording screen's tests
        // read their output from, so the next approval finds a non-empty recording.
        Files.write(new File(new PhoneUtils(app).getAudioFilePath()).toPath(), clip);
        container.findViewById(R.id.approve_recording_imagebutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(container.getSupportFragmentManager().findFragmentByTag("AUDIO_RECORD_FRAGMENT_TAG"));

        ((RadioButton) container.findViewById(R.id.audio_severity_high)).setChecked(true);
        container.findViewById(R.id.send_audio_alert).performClick();
        AlarmSteps.sendFromCountdown();

        State.Event event = AlarmSteps.firstEvent(session, 200);
        assertEquals("Response.Notifications.AudioAlarm", event.EventType);
        assertEquals(app.getString(R.string.dialog_audio_message), event.Description);
        assertEquals("High", event.Severity);
        // The event carries exactly one blob. Its Identifier equals the first entry in Links, and
        // its bytes are the clip written above, unchanged.
        assertEquals(1, event.Blobs.size());
        assertEquals(event.Links.get(0), event.Blobs.get(0).Identifier);
        assertArrayEquals(clip, event.Blobs.get(0).Data);
    }

    @Test
    public void theAudioScreenOutlivesARotationAndCloseReturnsToTheMediaMenu() throws Exception {
        MinderMainUI main = Robolectric.buildActivity(MinderMainUI.class).setup().get();
        main.findViewById(R.id.main_button_media).performClick();
        ActivityController<MinderMainContainerUI> controller = Robolectric.buildActivity(MinderMainContainerUI.class,
                AlarmSteps.started(MinderMainContainerUI.class, 0)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().findViewById(R.id.main_button_audio).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // recreate tears the activity down and builds a new one from saved state, as a rotation
        // does.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // This manager is taken from the new activity, and the back button below acts on the same
        // one.
        FragmentManager fragments = controller.get().getSupportFragmentManager();
        // Counting fragments by container id would catch a second audio screen added over the
        // restored one, which findFragmentById alone would not reveal.
        assertEquals(1, fragments.getFragments().stream().filter(f -> f.getId() == R.id.media_root_container).count());
        assertTrue(fragments.findFragmentById(R.id.media_root_container) instanceof AudioFragment);

        controller.get().findViewById(R.id.audio_back_to_media_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // There is still one fragment in the container, so the media menu replaces the audio
        // screen rather than sitting on top of it.
        assertEquals(1, fragments.getFragments().stream().filter(f -> f.getId() == R.id.media_root_container).count());
        assertTrue(fragments.findFragmentById(R.id.media_root_container) instanceof MediaFragment);
    }
}
