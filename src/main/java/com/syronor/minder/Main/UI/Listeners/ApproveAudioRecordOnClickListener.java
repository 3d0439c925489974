/*
 * Confirms an audio recording when the recording fragment is showing. If a recording exists, it
 * tells the audio fragment to load it and closes the recording screen by popping the back stack.
 * If no recording exists, it shows a toast and the screen stays open.
 */
package com.syronor.minder.Main.UI.Listeners;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.syronor.minder.Main.UI.MainFragments.FragmentHelper.FragmentConstants;
import com.syronor.minder.Main.UI.MainFragments.MediaFragments.AudioFragment;
import com.syronor.minder.Main.UI.MainFragments.MediaFragments.AudioRecordingFragment;
import com.syronor.minder.R;

public class ApproveAudioRecordOnClickListener implements View.OnClickListener {

    private final Context Caller;

    public ApproveAudioRecordOnClickListener(Context caller) {

        Caller=caller;
    }

    @Override
    public void onClick(View view) {

        if(Caller==null)
return;

        // The context must be a FragmentActivity, because its support fragment manager is used to
        // find both fragments by tag.
        FragmentManager fragmentManager = ((FragmentActivity)Caller).getSupportFragmentManager();
        AudioRecordingFragment audioRecordingFragment = (AudioRecordingFragment) fragmentManager.findFragmentByTag(FragmentConstants.AUDIO_RECORD_FRAGMENT_TAG);
        if (audioRecordingFragment != null) {
            if(AudioRecordingFragment.checkExistingAudioRecord(Caller)) {
                AudioFragment audioFragment = (AudioFragment) fragmentManager.findFragmentByTag(FragmentConstants.AUDIO_FRAGMENT_TAG);
                // The audio fragment is notified before popBackStack; when that fragment is
                // missing, only the notice is skipped and the screen still closes.
                if (audioFragment != null)
                    audioFragment.audioLoadedCallback.onLoadAudio();
                fragmentManager.popBackStack();
            }else{
                Toast.makeText(Caller, Caller.getString(R.string.toast_audio_record_empty), Toast.LENGTH_LONG).show();
            }
        }
    }
}
