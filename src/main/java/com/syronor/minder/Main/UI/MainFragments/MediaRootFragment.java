package com.syronor.minder.Main.UI.MainFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.syronor.minder.R;

/**
 * Container fragment that puts a MediaFragment into its own media_root_container.
 */
public class MediaRootFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_root_media, container, false);
        FragmentActivity fragmentActivity = getActivity();
        // After a recreation, such as a rotation, the activity's fragment manager puts back the
        // fragments the container held, so nothing is added then.
        if (fragmentActivity != null && savedInstanceState == null) {
            FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
            // This uses the activity's fragment manager. replace() removes whatever the container
            // held before, and commit runs later rather than at once.
            fragmentManager.beginTransaction()
                    .replace(R.id.media_root_container, new MediaFragment(fragmentManager))
                    .commit();
        }
        return root;
    }
}
