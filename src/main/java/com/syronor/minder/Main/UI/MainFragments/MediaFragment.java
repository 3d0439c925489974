/*
 * Media menu with a close button and photo, video and audio buttons. Each button is disabled
 * unless the current site's licensed components contain its component name. Every button found
 * still gets a MediaTypeButtonOnClickListener for its media type, but a disabled button delivers
 * no clicks to it.
 */
package com.syronor.minder.Main.UI.MainFragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syronor.minder.Main.UI.Listeners.CloseFragmentOnClickListener;
import com.syronor.minder.Main.UI.Listeners.MediaTypeButtonOnClickListener;
import com.syronor.minder.R;
import com.syronor.minder.Utilities.Connection.Model.LicenseComponentsModel;
import com.syronor.minder.Utilities.Settings;

public class MediaFragment extends Fragment {
    /**
     * Set by the constructor and left null by the no-argument one.
     */
    final FragmentManager FragmentManager;

    /**
     * MediaRootFragment builds this fragment with the activity's support fragment manager.
     */
    public MediaFragment(FragmentManager fragmentManager) {
        FragmentManager = fragmentManager;
    }

    /**
     * The fragment manager builds the fragment again with this one after a recreation.
     */
    public MediaFragment() {
        this(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //get view of current activity
        View root = inflater.inflate(R.layout.fragment_media, container, false);
        Context context = getContext();

        //get licensed components
        Settings settings = new Settings(context);
        // Components are looked up for the site stored in Settings, and this runs before the
        // context check below.
        LicenseComponentsModel licensedModel = settings.getLicensedComponents(settings.getSite().ID);

        //set onclick function for close event button
        if (context != null) {
            Button btnFragmentCloseButton = root.findViewById(R.id.fragment_media_close_button);
            btnFragmentCloseButton.setOnClickListener(new CloseFragmentOnClickListener(context));

            //find the buttons & assign appropriate logic
            Button btnPhoto = root.findViewById(R.id.main_button_photo);
            if (btnPhoto != null) {
                // Each licence check runs only when the view is created, so a change to the
                // licence shows up the next time this screen is built.
                if (!licensedModel.Components.contains("Syronor.Minder.App.MediaEvents.PhotoEvent")) {
                    btnPhoto.setEnabled(false);
                }
                btnPhoto.setOnClickListener(new MediaTypeButtonOnClickListener(context, MediaTypeButtonOnClickListener.MediaType.PHOTO));
            }

            Button btnVideo = root.findViewById(R.id.main_button_video);
            if (btnVideo != null) {
                if (!licensedModel.Components.contains("Syronor.Minder.App.MediaEvents.VideoEvent")) {
                    btnVideo.setEnabled(false);
                }
                btnVideo.setOnClickListener(new MediaTypeButtonOnClickListener(context, MediaTypeButtonOnClickListener.MediaType.VIDEO));
            }

            Button btnAudio = root.findViewById(R.id.main_button_audio);
            if (btnAudio != null) {
                if (!licensedModel.Components.contains("Syronor.Minder.App.MediaEvents.AudioEvent")) {
                    btnAudio.setEnabled(false);
                }
                btnAudio.setOnClickListener(new MediaTypeButtonOnClickListener(context, MediaTypeButtonOnClickListener.MediaType.AUDIO));
            }
        }

        return root;
    }
}
