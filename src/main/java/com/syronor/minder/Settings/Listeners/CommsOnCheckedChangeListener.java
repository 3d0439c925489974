/*
 * Handles the comms switch: it refuses to turn on unless the master setting is enabled, and
 * otherwise stores the choice, starts the communication service and refreshes the widgets and the
 * settings button bar.
 */
package com.syronor.minder.Settings.Listeners;

import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.syronor.minder.Communication.Services.CommunicationService;
import com.syronor.minder.R;
import com.syronor.minder.Settings.SettingsActivity;
import com.syronor.minder.Utilities.Settings;
import com.syronor.minder.Widget.WidgetUpdater;

public class CommsOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    private final Settings Settings;
    private final AppCompatActivity Caller;

    public CommsOnCheckedChangeListener(AppCompatActivity caller, Settings settings) {
        this.Settings = settings;
        this.Caller = caller;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (!this.Settings.getMinderEnabled()) {
            Toast.makeText(this.Caller, "Coms require:" + System.lineSeparator() + "Master to be enabled.", Toast.LENGTH_LONG).show();
            // Putting the switch back to off undoes the user's toggle; nothing is stored in this
            // branch.
            compoundButton.setChecked(false);
        } else {
            if (!checked) {
                // GPS depends on comms, so turning comms off also stores GPS as off and unchecks
                // its switch; turning comms on leaves GPS alone.
                this.Settings.setGpsEnabled(false);
                ((SwitchCompat) this.Caller.findViewById(R.id.switchGPSEnabled)).setChecked(false);
            }
            this.Settings.setCommsEnabled(checked);
            this.Caller.startService(new Intent(this.Caller, CommunicationService.class));
            // Caller must be a SettingsActivity, since the next line casts it to one.
            WidgetUpdater.UpdateWidgets(this.Caller);
            ((SettingsActivity)this.Caller).RefreshButtonBarStatus();
        }
    }

}
