/*
 * Stores the phone call switch state in Settings each time the switch changes, without checks or
 * any other effect.
 */
package com.syronor.minder.Settings.Listeners;

import android.widget.CompoundButton;

import com.syronor.minder.Utilities.Settings;

public class PhoneCallsOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    private final Settings Settings;

    public PhoneCallsOnCheckedChangeListener(Settings settings) {
        this.Settings = settings;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.Settings.setPhoneCallEnabled(isChecked);
    }
}
