/*
 * Supplies the pages for the main pager. It creates one fragment per licensed component string, in
 * the order of the list it is given. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the current
 * page's fragment is resumed.
 */
package com.syronor.minder.Main.UI;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.syronor.minder.Main.UI.MainFragments.CustomDialogFragment;
import com.syronor.minder.Main.UI.MainFragments.LWJobsFragment;
import com.syronor.minder.Main.UI.MainFragments.LocateFragment;
import com.syronor.minder.Main.UI.MainFragments.MediaRootFragment;

import java.util.ArrayList;

public class MinderMainPagerAdapter extends FragmentPagerAdapter {

    ArrayList<String> LicensedComponents;

    public MinderMainPagerAdapter(FragmentManager fm, ArrayList<String> licensedComponents) {
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        LicensedComponents = licensedComponents;
    }

    @Override
    public int getCount() {
        return LicensedComponents.size();
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when the manager holds no fragment for the position
        // yet, so each call builds a new instance.
        String caseString = LicensedComponents.get(position);

        switch (caseString){
            case "Syronor.Minder.App.MediaEvents":{
                return new MediaRootFragment();
            }
            case "Syronor.Minder.App.CustomEvents":{
                return new CustomDialogFragment();
            }
            case "Syronor.Minder.Comp.LoneWorker":{
                return new LWJobsFragment();
            }
            case "Syronor.Minder.App.Locate":{
                return new LocateFragment();
            }
        }

        // Any string other than the four known component names falls back to a MediaRootFragment.
        return new MediaRootFragment();
    }
}
