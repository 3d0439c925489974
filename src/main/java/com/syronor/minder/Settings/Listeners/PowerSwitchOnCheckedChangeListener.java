/*
 * Keeps the power-button trigger setting in step with its switch. Each change stores the new
 * state, then asks InitializeSensors through startService to start or stop the power button
 * detector, using the action string that matches the state.
 */
package com.syronor.minder.Settings.Listeners;

import android.content.Intent;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

import com.syronor.minder.Utilities.Sensors.InitializeSensors;
import com.syronor.minder.Utilities.Settings;

public class PowerSwitchOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener
{

    private final Settings Settings;
    private final AppCompatActivity Caller;

    public PowerSwitchOnCheckedChangeListener(AppCompatActivity caller, Settings settings)
    {
        Settings = settings;
        Caller = caller;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // The setting is written before the service request is sent, for both states.
        Settings.setPowerTriggerEnabled(isChecked);

        if (isChecked) {
            Caller.startService(new Intent(Caller, InitializeSensors.class).setAction("StartPowerButtonDetector"));
        }
        else {
            Caller.startService(new Intent(Caller, InitializeSensors.class).setAction("StopPowerButtonDetector"));
        }
    }
}
