/*
 * Replaces the content of the media root container with the audio recording fragment and adds the
 * change to the back stack. The fragment is tagged so the play and clear listeners can find it.
 */
package com.syronor.minder.Main.UI.Listeners;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.syronor.minder.Main.UI.MainFragments.FragmentHelper.FragmentConstants;
import com.syronor.minder.Main.UI.MainFragments.MediaFragments.AudioRecordingFragment;
import com.syronor.minder.R;

public class RecordTypeButtonOnClickListener implements View.OnClickListener
{
    private final Context Caller;
    private final RecordType recordType;

    /**
     * Kind of recording chosen at construction; onClick switches on it.
     */
    public enum RecordType
    {
        PHOTO, VIDEO, AUDIO
    }

    public RecordTypeButtonOnClickListener(Context caller, RecordType type)
    {
        Caller = caller;
        recordType = type;
    }

    @Override
    public void onClick(View view)
    {
        FragmentTransaction fragmentTransaction = ((FragmentActivity) Caller).getSupportFragmentManager().beginTransaction();

        switch (recordType)
        {
            case AUDIO:
                // This tag must match the one PlayRecordingOnClickListener and
                // ClearRecordingOnClickListener look up, or their clicks find no fragment and do
                // nothing.
                fragmentTransaction.replace(R.id.media_root_container, new AudioRecordingFragment(), FragmentConstants.AUDIO_RECORD_FRAGMENT_TAG).addToBackStack(null).commit();
                break;
        }
    }
}
