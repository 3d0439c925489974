/*
 * Toggles the app's master enable flag from the button bar and brings the communications, GPS and
 * lone worker buttons into line by clicking them in code. Each of those buttons is clicked only
 * when its stored setting does not match the new master state, so its own listener does the
 * switching. After either branch the sensor service is started or stopped, the home screen widgets
 * are updated, and the settings activity redraws its switches and button bar.
 */
package com.syronor.minder.Main.UI.Listeners;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import com.syronor.minder.R;
import com.syronor.minder.Settings.SettingsActivity;
import com.syronor.minder.Utilities.Sensors.InitializeSensors;
import com.syronor.minder.Utilities.Settings;
import com.syronor.minder.Widget.WidgetUpdater;

public class ButtonBarMasterOnClickListener implements View.OnClickListener
{
    /**
     * Activity that owns the three sub-buttons and the two refresh methods called at the end of
     * onClick.
     */
    private final SettingsActivity BaseContext;
    private final ImageButton buttonBarMaster;

    public ButtonBarMasterOnClickListener(SettingsActivity context, ImageButton buttonBarMaster)
    {
        this.BaseContext = context;
        this.buttonBarMaster = buttonBarMaster;
    }

    @Override
    public void onClick(View view)
    {
        Settings settings = new Settings(BaseContext);
        boolean masterSwitch = settings.getMinderEnabled();

        // If the master switch is on, turn everything off
        if (masterSwitch)
        {
            // Instantly change image switch to off and set as false
            buttonBarMaster.setImageResource(R.drawable.ic_main_off);
            // The master flag is stored before any sub-button is clicked, so it already holds the
            // new value while their listeners run.
            settings.setMinderEnabled(false);

            // If the others are enabled, turn them off
            if (settings.getCommsEnabled())
                BaseContext.ButtonBarCom.callOnClick();
            if (settings.getGpsEnabled())
                BaseContext.ButtonBarGPS.callOnClick();
            if (settings.getSettingsLoneworkerStatus())
                BaseContext.ButtonBarLW.callOnClick();

            // Stopping uses stopService with a plain intent, while the start branch below sends an
            // action string with startService.
            BaseContext.stopService(new Intent(BaseContext, InitializeSensors.class));
        }
        else
        {
            // Instantly change image switch to on and set as true
            buttonBarMaster.setImageResource(R.drawable.ic_main_on);
            settings.setMinderEnabled(true);

            // Set all others to On as well
            if (!settings.getCommsEnabled())
                BaseContext.ButtonBarCom.callOnClick();
            if (!settings.getGpsEnabled())
                BaseContext.ButtonBarGPS.callOnClick();
            if (!settings.getSettingsLoneworkerStatus())
                BaseContext.ButtonBarLW.callOnClick();

            // The service receives the StartAllSensors action so it can tell this start request
            // apart.
            Intent intent = new Intent(BaseContext, InitializeSensors.class).setAction("StartAllSensors");
            BaseContext.startService(intent);
        }
        WidgetUpdater.UpdateWidgets(BaseContext);
        BaseContext.RefreshSwitchStatus();
        BaseContext.RefreshButtonBarStatus();
    }
}
