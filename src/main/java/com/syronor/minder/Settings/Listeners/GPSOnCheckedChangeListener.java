/*
 * Guards the GPS switch: turning GPS on requires comms to be enabled, while turning it off is
 * always stored, after which the widgets and the settings button bar are refreshed.
 */
package com.syronor.minder.Settings.Listeners;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.syronor.minder.Settings.SettingsActivity;
import com.syronor.minder.Utilities.Settings;
import com.syronor.minder.Widget.WidgetUpdater;

public class GPSOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    private final Context BaseContext;
    private final Settings Settings;

    public GPSOnCheckedChangeListener(Context baseContext, Settings settings) {
        this.BaseContext = baseContext;
        this.Settings = settings;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the comms flag is tested here, not the master flag named in the message.
        if (!this.Settings.getCommsEnabled() && isChecked) {
            Toast.makeText(this.BaseContext, "GPS require:" + System.lineSeparator() + "Master and Coms to be enabled.", Toast.LENGTH_LONG).show();
            buttonView.setChecked(false);
        } else {
            this.Settings.setGpsEnabled(isChecked);

            // The context must be a SettingsActivity for the cast on the next line.
            WidgetUpdater.UpdateWidgets(this.BaseContext);
            ((SettingsActivity) this.BaseContext).RefreshButtonBarStatus();
        }
    }
}
