/*
 * Forwards every click on its view to the audio recording fragment it was built with, which starts
 * or stops recording through startStopRecording.
 */
package com.syronor.minder.Main.UI.AlarmActivities.Listeners;

import android.view.View;

import com.syronor.minder.Main.UI.MainFragments.MediaFragments.AudioRecordingFragment;

public class AudioRecordingOnClickListener implements View.OnClickListener {

    private final AudioRecordingFragment Caller;

    public AudioRecordingOnClickListener(AudioRecordingFragment caller) {

        Caller=caller;
    }

    @Override
    public void onClick(View view) {

        Caller.startStopRecording();
    }
}
