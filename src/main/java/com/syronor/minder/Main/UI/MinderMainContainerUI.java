/*
 * Hosts the main pager screen. It builds an ordered list of the components licensed for the
 * current site, hands that list to MinderMainPagerAdapter so there is one page per component, and
 * then opens the page that matches the FRAGMENT_* code in the launching intent. The FRAGMENT_*
 * values are request codes, not page indexes; each is mapped to a page through the position of its
 * component in the licensed list. The action bar shows a custom logo view, with a white settings
 * icon in the home slot. A static flag records whether any instance of this screen is currently
 * resumed.
 */
package com.syronor.minder.Main.UI;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.syronor.minder.Main.UI.MainFragments.FragmentHelper.FragmentConstants;
import com.syronor.minder.R;
import com.syronor.minder.Settings.SettingsActivity;
import com.syronor.minder.Utilities.Connection.Model.LicenseComponentsModel;
import com.syronor.minder.Utilities.Settings;

import java.util.ArrayList;

public class MinderMainContainerUI extends AppCompatActivity {

    /**
     * Intent extra key read in onCreate; its int value is one of the FRAGMENT_* codes below.
     */
    public static final String CURRENT_FRAGMENT = "CURRENT_FRAGMENT";
    public static final int FRAGMENT_MEDIA = 0;
    public static final int FRAGMENT_CUSTOM_DIALOG = 1;
    public static final int FRAGMENT_LW_JOBS = 2;
    public static final int FRAGMENT_LOCATE = 3;

    /**
     * Cached offset for the page transformer, where -1 means not yet measured. It is set on the
     * first transform call and reused after that, so a later change in page width does not update
     * it.
     */
    float offset = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_minder_main_container_ui);

        // region Setup UI
        ViewPager viewPager;

        Settings mSettings = new Settings(this);
        // Components licensed for the currently selected site; this decides which pages exist.
        LicenseComponentsModel licensedComponentsModel = mSettings.getLicensedComponents(mSettings.getSite().ID);
        // Stays -1 unless the requested component is in the licensed list.
        int currentFragment = -1;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            View customView = this.getLayoutInflater().inflate(R.layout.actiobar, new LinearLayout(this), false);

            ImageView mActionBarLogo = customView.findViewById(R.id.ActionBarLogo);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mActionBarLogo.getLayoutParams();

            // Set margins in dp
            float mScale = getResources().getDisplayMetrics().density;
            int mLeft = 0;
            int mTop = 0;
            // A 25dp right margin converted to pixels; at density 3.0 this gives 75 px.
            int mRight = (int) (25 * mScale);
            int mBottom = 0;
            layoutParams.setMargins(mLeft, mTop, mRight, mBottom);

            // Set margins for child
            mActionBarLogo.setLayoutParams(layoutParams);

            Drawable menuIcon = AppCompatResources.getDrawable(this, R.drawable.ic_menu_settings);

            if (menuIcon != null) {
                menuIcon = DrawableCompat.wrap(menuIcon);
                DrawableCompat.setTint(menuIcon, Color.WHITE);
                actionBar.setHomeAsUpIndicator(menuIcon);
            }

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(customView);
        }


        FragmentManager fragmentManager = getSupportFragmentManager();

        viewPager = this.findViewById(R.id.main_container_viewpager);

        // Negative page margin so neighbouring pages show beside the current one
        int dpValue = 110;
        int margin;
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, this.getResources().getDisplayMetrics());
        // At density 2.0, 110dp gives 220 px, so the page margin is -220 and neighbouring pages
        // overlap the current one by that much.
        viewPager.setPageMargin(margin * -1);

        // At most four pages can exist, so a limit of 3 keeps every page attached rather than
        // recreated when it is swiped away.
        viewPager.setOffscreenPageLimit(3);

        viewPager.setPageTransformer(false, (page, position) -> {

            if (offset == -1){
                // The offset is 100 px as a fraction of the page width; a 1000 px page gives 0.1.
                offset = 100f / page.getMeasuredWidth();
            }

            if (position < (-1)){    // [-Infinity,-1)
                // This page is way off-screen to the left.
                page.setAlpha(0);

            } else if(position <= 1){ // [-1,1]

                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(0.5f, 1 - Math.abs(position - offset));
                // Scale peaks where position equals offset rather than at 0. With offset 0.1 the
                // centred page (position 0) gets 0.9, and a page at position 1 gets max(0.5, 0.1)
                // = 0.5, the floor.
                page.setScaleX(scaleFactor);
                page.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                float alpha= Math.max(0.1f, 1 - Math.abs(position - offset));
                // Alpha uses the same distance with a floor of 0.1; a page at position 1 with
                // offset 0.1 gets alpha 0.1.
                page.setAlpha(alpha);
            }else{  // (1,+Infinity]
                // This page is way off-screen to the right.
                page.setAlpha(0);
            }
        });


        // Pages always follow this fixed order (Media, Custom, LoneWorker, Locate), whatever order
        // Components holds, and only licensed entries are added. For example, with only
        // CustomEvents and Locate licensed, Locate is page 1.
        ArrayList<String> licensedComponents = new ArrayList<>();
        if (licensedComponentsModel.Components.contains("Syronor.Minder.App.MediaEvents")) {
            licensedComponents.add("Syronor.Minder.App.MediaEvents");
        }
        if (licensedComponentsModel.Components.contains("Syronor.Minder.App.CustomEvents")) {
            licensedComponents.add("Syronor.Minder.App.CustomEvents");
        }
        if (licensedComponentsModel.Components.contains("Syronor.Minder.Comp.LoneWorker")) {
            licensedComponents.add("Syronor.Minder.Comp.LoneWorker");
        }
        if (licensedComponentsModel.Components.contains("Syronor.Minder.App.Locate")) {
            licensedComponents.add("Syronor.Minder.App.Locate");
        }

        // The adapter keeps this same list object and creates one fragment per entry.
        viewPager.setAdapter(new MinderMainPagerAdapter(fragmentManager, licensedComponents));
        // endregion

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // Bundle.getInt returns 0 for a missing key, which selects FRAGMENT_MEDIA.
            int selectedFragment = extras.getInt(CURRENT_FRAGMENT);
            switch (selectedFragment) {
                case FRAGMENT_MEDIA: {
                    if (licensedComponents.contains("Syronor.Minder.App.MediaEvents")) {
                        currentFragment = licensedComponents.indexOf("Syronor.Minder.App.MediaEvents");
                    }
                    break;
                }
                case FRAGMENT_CUSTOM_DIALOG: {
                    if (licensedComponents.contains("Syronor.Minder.App.CustomEvents")) {
                        currentFragment = licensedComponents.indexOf("Syronor.Minder.App.CustomEvents");
                    }
                    break;
                }
                case FRAGMENT_LW_JOBS: {
                    if (licensedComponents.contains("Syronor.Minder.Comp.LoneWorker")) {
                        currentFragment = licensedComponents.indexOf("Syronor.Minder.Comp.LoneWorker");
                    }
                    break;
                }
                case FRAGMENT_LOCATE: {
                    if (licensedComponents.contains("Syronor.Minder.App.Locate")) {
                        currentFragment = licensedComponents.indexOf("Syronor.Minder.App.Locate");
                    }
                    break;
                }
            }

            // Runs only when the intent has extras; without them the pager keeps its default first
            // page.
            viewPager.setCurrentItem(currentFragment);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result goes to the photo fragment and to the video fragment, looked up by tag. Each
        // one that is attached receives the same request code, result code and data.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FragmentConstants.PHOTO_FRAGMENT_TAG);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }

        fragment = getSupportFragmentManager().findFragmentByTag(FragmentConstants.VIDEO_FRAGMENT_TAG);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The home slot shows the settings icon, so tapping it opens SettingsActivity instead
            // of navigating up.
            startActivity(new Intent(this,SettingsActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Static, so the flag is shared by every instance and can be read without a reference to one.
     * It is true between onResume and onPause.
     */
    private static boolean activityVisible;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityPaused();
    }
}
