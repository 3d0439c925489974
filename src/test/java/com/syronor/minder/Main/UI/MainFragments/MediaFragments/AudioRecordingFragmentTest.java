/*
 * Tests AudioRecordingFragment on its own. It is hosted in a bare FragmentActivity under the tag
 * the app uses, with Robolectric's AudioRecord reading from a replaced source. One test records
 * silence at real-time pace, stops, and waits for the WAV file at the PhoneUtils path to get its
 * final header. Another makes every read fail and checks the error toast, and that pressing play
 * afterwards keeps the activity open. The third closes the screen mid-recording and checks that
 * the file stops growing with a complete header. The source is static, so tearDown clears it after
 * each test.
 */
package com.syronor.minder.Main.UI.MainFragments.MediaFragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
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
import org.robolectric.shadows.ShadowToast;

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
        silentMicrophone();

        // Hosted under the tag the app's play and clear listeners look it up by.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AudioRecordingFragment fragment = new AudioRecordingFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, "AUDIO_RECORD_FRAGMENT_TAG").commitNow();
        View root = fragment.requireView();
        View record = root.findViewById(R.id.audio_record_button);
        File wav = new File(new PhoneUtils(activity).getAudioFilePath());

        record.performClick();
        // The real sleep lets the recording, which reads at real-time pace, collect about half a
        // second of audio. idleFor then moves the looper's clock by the same 500 ms and runs
        // whatever fell due.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        record.performClick();

        // Stopping returns at once; the header is completed within about a second.
        byte[] data = new byte[0];
        // Gives up after 20 rounds of 100 ms, about 2 s.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            data = Files.readAllBytes(wav.toPath());
            // The length field at offset 40 equals the bytes after the 44-byte header only once
            // the final header has been written. For example, a 44,144-byte file is done when that
            // field reads 44,100.
            if (data.length > 44 && ByteBuffer.wrap(data, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() == data.length - 44) {
                break;
            }
        }

        ByteBuffer header = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(data, 0, 4, "US-ASCII"));
        // Offset 4 holds the RIFF size, which is everything after the first 8 bytes. Offsets 20
        // and 24 hold the format code and the sample rate, and offset 36 starts the data chunk.
        assertEquals(data.length - 8, header.getInt(4));
        assertEquals("WAVE", new String(data, 8, 4, "US-ASCII"));
        assertEquals(1, header.getShort(20));          // PCM
        assertEquals(44100, header.getInt(24));
        assertEquals("data", new String(data, 36, 4, "US-ASCII"));
        assertEquals(data.length - 44, header.getInt(40));
        assertTrue(data.length - 44 > 0);
        // The source never writes into the buffer, so the saved samples are whatever the buffer
        // held, and they must all be zero bytes.
        for (int i = 44; i < data.length; i++) {
            assertEquals(0, data[i]);
        }

        // The screen offers the clip for playback and shows how long it ran.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(root.findViewById(R.id.play_recording_imagebutton).isEnabled());
        assertNotEquals("00:00.000", ((TextView) root.findViewById(R.id.audio_chronometer)).getText().toString());
    }

    @Test
    public void playingAfterTheMicrophoneFailedLeavesTheScreenOpen() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AudioRecordingFragment fragment = new AudioRecordingFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, "AUDIO_RECORD_FRAGMENT_TAG").commitNow();
        View play = fragment.requireView().findViewById(R.id.play_recording_imagebutton);

        fragment.requireView().findViewById(R.id.audio_record_button).performClick();
        // Waits up to 50 rounds of 100 ms, about 5 s, for play to become enabled after the failed
        // recording.
        for (int i = 0; i < 50 && !play.isEnabled(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(activity.getString(R.string.toast_recording_error), ShadowToast.getTextOfLatestToast());

        play.performClick();
        // Pressing play when no usable clip exists must not close the host activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void closingTheScreenWhileRecordingStopsTheRecording() throws Exception {
        silentMicrophone();
        // Opened over the media screen as the record button opens it, and closed with its close button.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AudioRecordingFragment fragment = new AudioRecordingFragment();
        // Unlike the other tests, which use commitNow, this commit is asynchronous, so the idle
        // below carries it out.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, "AUDIO_RECORD_FRAGMENT_TAG").addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        File wav = new File(new PhoneUtils(activity).getAudioFilePath());

        fragment.requireView().findViewById(R.id.audio_record_button).performClick();
        Thread.sleep(300);
        fragment.requireView().findViewById(R.id.fragment_audio_recording_close_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fragment.isAdded());

        // The recording ends: its file is completed and grows no more.
        Thread.sleep(1000);
        // After a second for the recording to wind down, the length is read twice, 500 ms apart;
        // any growth would show that the recording was still running.
        long length = wav.length();
        Thread.sleep(500);
        assertEquals(length, wav.length());
        byte[] data = Files.readAllBytes(wav.toPath());
        assertEquals(data.length - 44, ByteBuffer.wrap(data, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
    }

    /**
     * The microphone gives silence, at the pace a real one delivers 16-bit mono at 44.1 kHz.
     */
    private static void silentMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // Sleeps as long as the requested bytes would last at 2 bytes per sample and
                    // 44,100 samples a second. For example, 8,820 bytes take 100 ms and 88,200
                    // bytes take 1 s.
                    Thread.sleep(sizeInBytes * 1000L / (44100 * 2));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the reading thread can still see that it was
                    // interrupted.
                    Thread.currentThread().interrupt();
                }
                // Reports every requested byte as read, leaving the buffer's contents as they
                // were.
                return sizeInBytes;
            }
        });
    }
}
