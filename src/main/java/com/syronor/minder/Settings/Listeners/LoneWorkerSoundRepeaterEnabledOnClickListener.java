/*
 * Stores the lone worker sound repeater switch state on each click, reading the value from the
 * view, which must be a CompoundButton, with no other checks or side effects.
 */
package com.syronor.minder.Settings.Listeners;

import android.view.View;
import android.widget.CompoundButton;

import com.syronor.minder.Utilities.Settings;

public class LoneWorkerSoundRepeaterEnabledOnClickListener implements View.OnClickListener {
    private final Settings Settings;

    public LoneWorkerSoundRepeaterEnabledOnClickListener(Settings settings) {
        this.Settings = settings;
    }

    @Override
    public void onClick(View view) {
        final boolean checked = ((CompoundButton) view).isChecked();

        this.Settings.setSettingsLoneworkerSoundRepeaterEnabled(checked);
    }
}
