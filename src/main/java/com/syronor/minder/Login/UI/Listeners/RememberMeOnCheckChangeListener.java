/*
 * Checkbox listener that writes every checked-state change straight into the Settings instance it
 * was given.
 */
package com.syronor.minder.Login.UI.Listeners;

import android.widget.CompoundButton;

import com.syronor.minder.Utilities.Settings;

public class RememberMeOnCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    private final Settings Settings;

    public RememberMeOnCheckChangeListener(Settings settings) {
        this.Settings = settings;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
        Settings.setRememberMe(state);
    }
}
