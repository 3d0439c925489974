/*
 * Records one audio clip into the file path from PhoneUtils and wires play, clear and approve
 * buttons for it. Opening the screen deletes any earlier file. startStopRecording switches between
 * recordStart, which starts the chronometer and an AudioRecordingThread, and recordStop, which
 * stops both and turns on the review controls. Playback runs through one MediaPlayer kept in
 * mediaPlayer, which stopAudio releases before each new playback, on clear and in onDestroy. The
 * recording thread's error callbacks return to the UI thread to run recordStop and show a toast.
 */
package com.syronor.minder.Main.UI.MainFragments.MediaFragments;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.syronor.minder.Main.UI.AlarmActivities.Listeners.AudioRecordingOnClickListener;
import com.syronor.minder.Main.UI.Listeners.ApproveAudioRecordOnClickListener;
import com.syronor.minder.Main.UI.Listeners.ClearRecordingOnClickListener;
import com.syronor.minder.Main.UI.Listeners.CloseMediaOnClickListener;
import com.syronor.minder.Main.UI.Listeners.PlayRecordingOnClickListener;
import com.syronor.minder.R;
import com.syronor.minder.Utilities.AudioLibrary.AudioRecordingHandler;
import com.syronor.minder.Utilities.AudioLibrary.AudioRecordingThread;
import com.syronor.minder.Utilities.PhoneUtils;
import com.syronor.utilities.customLayouts.MillisecondChronometer;

import java.io.File;

public class AudioRecordingFragment extends Fragment {
    /**
     * True from recordStart to recordStop; startStopRecording uses it to pick which of the two
     * runs.
     */
    private boolean mIsRecording;
    private ImageButton mButtonAudioRecording;
    /**
     * Its enabled state doubles as the play-or-stop switch read by playButtonClick.
     */
    private ImageButton playRecoring;
    private ImageButton clearRecording;
    private ImageButton approveRecording;
    private TextView mRecordTextView;
    /**
     * Null whenever nothing is recording; stopRecording clears it after stopping.
     */
    private AudioRecordingThread mRecordingThread;
    private MillisecondChronometer mChronometer;
    private MediaPlayer mediaPlayer;
    private AudioFragment audioFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_audio_recording, container, false);
        Context context = getContext();
        if (context != null) {
            // A clip from an earlier visit is removed, so it is not offered again.
            deleteExistingAudioRecord(getContext());

            //assign onclick event for close event button
            Button btnFragmentCloseButton = root.findViewById(R.id.fragment_audio_recording_close_button);
            btnFragmentCloseButton.setOnClickListener(new CloseMediaOnClickListener(context));

            //assign main audio record button onclick event, playRecording button OnClick event
            mButtonAudioRecording = root.findViewById(R.id.audio_record_button);
            mButtonAudioRecording.setOnClickListener(new AudioRecordingOnClickListener(this));
            playRecoring = root.findViewById(R.id.play_recording_imagebutton);
            // Play and clear stay disabled until the first recordStop enables them.
            playRecoring.setEnabled(false);
            playRecoring.setOnClickListener(new PlayRecordingOnClickListener(context));
            clearRecording = root.findViewById(R.id.clear_recording_imagebutton);
            clearRecording.setEnabled(false);
            clearRecording.setOnClickListener(new ClearRecordingOnClickListener(context));
            mRecordTextView = root.findViewById(R.id.record_textview);
            mChronometer = root.findViewById(R.id.audio_chronometer);

            approveRecording = root.findViewById(R.id.approve_recording_imagebutton);
            // A grey check marks that there is no clip yet; recordStop turns it green and
            // clearButtonClick turns it grey again.
            approveRecording.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_filled_grey_check_button));
            approveRecording.setOnClickListener(new ApproveAudioRecordOnClickListener(context));
        }
        return root;
    }

    /**
     * Only existence is checked, not whether the file holds a playable clip.
     */
    public static boolean checkExistingAudioRecord(Context context) {
        String filePath = new PhoneUtils(context).getAudioFilePath();

        File file = new File(filePath);
        return file.exists();
    }

    public static void deleteExistingAudioRecord(Context context) {
        String filePath = new PhoneUtils(context).getAudioFilePath();

        File file = new File(filePath);
        if (checkExistingAudioRecord(context)) file.delete();
    }

    /**
     * Enabled means a clip is ready, so it plays from the start and replaces any running playback.
     * Disabled, as before the first recording or after a clear, it only stops playback.
     */
    public void playButtonClick() {
        if (playRecoring.isEnabled()) {
            //start playback
            playAudio();
        } else {
            //stop playback
            stopAudio();
        }
    }

    /**
     * When no file exists, only the playback stops. Otherwise the file is deleted, the chronometer
     * base is set to now so it reads zero, play is disabled and the icons turn grey, while the
     * clear button stays enabled.
     */
    public void clearButtonClick() {
        // Playback stops first so the file is not removed while the player still has it open.
        stopAudio();

        //check if recording file exists
        if (checkExistingAudioRecord(getContext())) {
            //delete the recording file
            deleteExistingAudioRecord(getContext());

            //reset chronometer and review buttons
            if (mChronometer != null) mChronometer.setBase(SystemClock.elapsedRealtime());

            Context context = getContext();
            if (context != null) {
                approveRecording.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_filled_grey_check_button));
                playRecoring.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_play_fiiled_grey_button));
            }
            playRecoring.setEnabled(false);
        }
    }

    /**
     * Toggles on mIsRecording, so the same button both starts and stops.
     */
    public void startStopRecording() {
        if (!mIsRecording) {
            //execute record stuff if not recording
            recordStart();
        } else {
            //execute stop stuff (just switch icon & stop thread)
            recordStop();
        }
    }

    /**
     * Without an activity nothing happens and mIsRecording stays false.
     */
    private void recordStart() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            //start recording
            startRecording();

            mIsRecording = true;
            //switch text and icon to the stop state
            mRecordTextView.setText(R.string.dialog_audio_stop_recording);
            mButtonAudioRecording.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_pause));
        }
    }

    /**
     * Also runs from the recording thread's error callbacks, so the play, clear and approve
     * controls turn on even after a failed recording; playAudio then copes with an unplayable
     * file.
     */
    private void recordStop() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            //stop recording
            stopRecording();

            mIsRecording = false;
            //switch text and icon to the start state & enable play, clear and approve buttons
            mRecordTextView.setText(R.string.dialog_audio_start_recording);
            mButtonAudioRecording.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_record));

            approveRecording.setBackground(ContextCompat.getDrawable(activity, R.drawable.circle_filled_green_check_button));
            playRecoring.setBackground(ContextCompat.getDrawable(activity, R.drawable.circle_play_fiiled_green_button));
            clearRecording.setEnabled(true);
            playRecoring.setEnabled(true);
        }
    }

    /**
     * The chronometer base is set to now so it counts from zero; each call creates a new
     * AudioRecordingThread writing to the same file path from PhoneUtils.
     */
    private void startRecording() {
        if (mChronometer != null) {
            mChronometer.setBase(SystemClock.elapsedRealtime());
            mChronometer.start();
        }

        mRecordingThread = new AudioRecordingThread(new PhoneUtils(getContext()).getAudioFilePath(), new AudioRecordingHandler() {
            @Override
            public void onFftDataCapture(byte[] bytes) {

            }

            @Override
            public void onRecordingError() {
                // Both error callbacks move recordStop and the toast to the UI thread, as they
                // change views; with no activity, neither of them runs.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        recordStop();
                        Toast.makeText(activity, getString(R.string.toast_recording_error), Toast.LENGTH_LONG).show();
                    });
                }

                // This stop runs whether or not an activity exists, so the clock halts even when
                // recordStop cannot run.
                if (mChronometer != null) mChronometer.stop();
            }

            @Override
            public void onRecordSaveError() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        recordStop();
                        Toast.makeText(activity, getString(R.string.toast_save_record_error), Toast.LENGTH_LONG).show();
                    });
                }
            }
        });
        mRecordingThread.start();
    }

    /**
     * The null check turns a call with no recording into a no-op, which lets onDestroy call it
     * unconditionally.
     */
    private void stopRecording() {
        if (mChronometer != null) mChronometer.stop();
        if (mRecordingThread != null) {
            mRecordingThread.stopRecording();
            mRecordingThread = null;
        }
    }

    private void playAudio() {
        // Any current player is released first, so only one exists at a time.
        stopAudio();
        Context context = getContext();
        if (context != null) {
            if (checkExistingAudioRecord(getContext())) {
                // create gives null for a file it cannot play, such as one left by a failed recording.
                mediaPlayer = MediaPlayer.create(context, Uri.fromFile(new File(new PhoneUtils(getContext()).getAudioFilePath())));
                if (mediaPlayer != null) mediaPlayer.start();
            }
        }
    }

    /**
     * Leaving the screen stops the playback and the recording, which would otherwise run on.
     */
    @Override
    public void onDestroy() {
        // Both calls do nothing when their field is already null.
        stopAudio();
        stopRecording();
        super.onDestroy();
    }

    /**
     * Release frees the stopped player, and clearing the field makes later calls skip it and lets
     * playAudio create a fresh one.
     */
    private void stopAudio() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
