/*
 * Passes a play-button click on to the audio recording fragment, which it finds by tag in the
 * calling activity's fragment manager.
 */
package com.syronor.minder.Main.UI.Listeners;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.syronor.minder.Main.UI.MainFragments.FragmentHelper.FragmentConstants;
import com.syronor.minder.Main.UI.MainFragments.MediaFragments.AudioRecordingFragment;

public class PlayRecordingOnClickListener implements View.OnClickListener
{
    private final Context Caller;

    public PlayRecordingOnClickListener(Context caller)
    {
        Caller = caller;
    }

    @Override
    public void onClick(View view)
    {
        if (Caller != null)
        {
            // The caller must be a FragmentActivity for the cast; when no fragment holds the
            // recording tag, the click is ignored.
            AudioRecordingFragment fragment = (AudioRecordingFragment) ((FragmentActivity) Caller).getSupportFragmentManager().findFragmentByTag(FragmentConstants.AUDIO_RECORD_FRAGMENT_TAG);
            if (fragment != null)
                fragment.playButtonClick();
        }
    }
}
