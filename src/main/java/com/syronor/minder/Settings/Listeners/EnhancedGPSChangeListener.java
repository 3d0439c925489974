/*
 * Stores the enhanced-GPS choice and starts the communication service only while comms are
 * enabled; with comms off the choice is just stored.
 */
package com.syronor.minder.Settings.Listeners;

import android.content.Intent;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

import com.syronor.minder.Communication.Services.CommunicationService;
import com.syronor.minder.Utilities.Settings;

public class EnhancedGPSChangeListener implements CompoundButton.OnCheckedChangeListener {
    private final AppCompatActivity Caller;
    private final Settings Settings;

    public EnhancedGPSChangeListener(AppCompatActivity caller, Settings settings) {
        this.Settings = settings;
        this.Caller = caller;
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.Settings.setEnhancedGPS(isChecked);

        // No master or GPS check is made before storing.
        if (this.Settings.getCommsEnabled())
            this.Caller.startService(new Intent(this.Caller, CommunicationService.class));
    }
}
