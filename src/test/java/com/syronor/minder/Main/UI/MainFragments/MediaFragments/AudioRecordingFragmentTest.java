package com.syronor.minder.Main.UI.MainFragments.MediaFragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.syronor.minder.R;
import com.syronor.minder.Utilities.PhoneUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioRecordingFragmentTest {

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordingAndStoppingLeavesACompleteWavOfSilence() throws Exception {
        // The microphone gives silence, at the pace a real one delivers 16-bit mono at 44.1 kHz.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(sizeInBytes * 1000L / (44100 * 2));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });

        // Hosted under the tag the app's play and clear listeners look it up by.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AudioRecordingFragment fragment = new AudioRecordingFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, "AUDIO_RECORD_FRAGMENT_TAG").commitNow();
        View root = fragment.requireView();
        View record = root.findViewById(R.id.audio_record_button);
        File wav = new File(new PhoneUtils(activity).getAudioFilePath());

        record.performClick();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        record.performClick();

        // Stopping returns at once; the header is completed within about a second.
        byte[] data = new byte[0];
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            data = Files.readAllBytes(wav.toPath());
            if (data.length > 44 && ByteBuffer.wrap(data, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() == data.length - 44) {
                break;
            }
        }

        ByteBuffer header = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(data, 0, 4, "US-ASCII"));
        assertEquals(data.length - 8, header.getInt(4));
        assertEquals("WAVE", new String(data, 8, 4, "US-ASCII"));
        assertEquals(1, header.getShort(20));          // PCM
        assertEquals(44100, header.getInt(24));
        assertEquals("data", new String(data, 36, 4, "US-ASCII"));
        assertEquals(data.length - 44, header.getInt(40));
        assertTrue(data.length - 44 > 0);
        for (int i = 44; i < data.length; i++) {
            assertEquals(0, data[i]);
        }

        // The screen offers the clip for playback and shows how long it ran.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(root.findViewById(R.id.play_recording_imagebutton).isEnabled());
        assertNotEquals("00:00.000", ((TextView) root.findViewById(R.id.audio_chronometer)).getText().toString());
    }
}
