/*
 * Shows the photo, video or audio fragment in the media root container, chosen by the media type
 * fixed at construction. Each click replaces whatever fragment that container holds and records
 * the change on the back stack. The back button or CloseMediaOnClickListener then returns to the
 * previous fragment.
 */
package com.syronor.minder.Main.UI.Listeners;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.syronor.minder.Main.UI.MainFragments.FragmentHelper.FragmentConstants;
import com.syronor.minder.Main.UI.MainFragments.MediaFragments.AudioFragment;
import com.syronor.minder.Main.UI.MainFragments.MediaFragments.PhotoFragment;
import com.syronor.minder.Main.UI.MainFragments.MediaFragments.VideoFragment;
import com.syronor.minder.R;

public class MediaTypeButtonOnClickListener implements View.OnClickListener
{
    private final Context Caller;
    private final MediaType mediaType;

    /**
     * Chooses the fragment class and tag that onClick uses; each constant has its own case.
     */
    public enum MediaType
    {
        PHOTO, VIDEO, AUDIO
    }

    public MediaTypeButtonOnClickListener(Context caller, MediaType type)
    {
        Caller = caller;
        mediaType = type;
    }

    @Override
    public void onClick(View view)
    {
        FragmentTransaction fragmentTransaction = ((FragmentActivity) Caller).getSupportFragmentManager().beginTransaction();

        switch (mediaType)
        {
            case PHOTO:
                // The tag lets other code find this fragment later with findFragmentByTag, and
                // addToBackStack(null) adds the replace as an unnamed back stack entry.
                fragmentTransaction.replace(R.id.media_root_container, new PhotoFragment(), FragmentConstants.PHOTO_FRAGMENT_TAG).addToBackStack(null).commit();
                break;
            case VIDEO:
                fragmentTransaction.replace(R.id.media_root_container, new VideoFragment(), FragmentConstants.VIDEO_FRAGMENT_TAG).addToBackStack(null).commit();
                break;
            case AUDIO:
                fragmentTransaction.replace(R.id.media_root_container, new AudioFragment(), FragmentConstants.AUDIO_FRAGMENT_TAG).addToBackStack(null).commit();
                break;
        }
    }
}
