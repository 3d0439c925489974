/*
 * Stores the panic audio recording switch state in Settings each time the switch changes, with no
 * dependency checks and no other effects.
 */
package com.syronor.minder.Settings.Listeners;

import android.widget.CompoundButton;

import com.syronor.minder.Utilities.Settings;

public class PanicAudioRecordingOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    private final Settings Settings;

    public PanicAudioRecordingOnCheckedChangeListener(Settings settings) {
        this.Settings = settings;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.Settings.setPanicAudioRecordingEnabled(isChecked);
    }
}
