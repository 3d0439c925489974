/*
 * Mirrors the shake count limit field into settings, recording the text before each edit, removing
 * a typed leading zero by rewriting the field, and saving the number only when it changed.
 */
package com.syronor.minder.Settings.TextWatchers;

import android.text.Editable;
import android.text.TextWatcher;

import com.syronor.minder.Settings.SettingsActivity;
import com.syronor.minder.Utilities.Settings;

public class ShakeCountLimitTextWatcher implements TextWatcher {
    private final SettingsActivity settingsActivity;
    private final Settings settings;
    private String beforeText;

    public ShakeCountLimitTextWatcher(final SettingsActivity settingsActivity, final Settings settings) {
        this.settingsActivity = settingsActivity;
        this.settings = settings;
    }

    @Override
    public void beforeTextChanged(final CharSequence text, final int start, final int count, final int after) {
        // Runs on every edit, including the nested one caused by setText in afterTextChanged.
        beforeText = text.toString();

        if (beforeText.startsWith("0")) {
            beforeText = beforeText.substring(1);
        }
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

    }

    @Override
    public void afterTextChanged(final Editable text) {
        String afterText = text.toString();
        // Kept here, as setText below re-enters this watcher and overwrites beforeText.
        final String previousText = beforeText;

        // Drop a leading zero and push the trimmed value back into the field
        if (afterText.startsWith("0") && (afterText.trim().length() > 1)) {
            afterText = afterText.substring(1);
            settingsActivity.mEditTextShakeCountLimit.setText(afterText);
        }

        // Clearing the field leaves an empty string, which is skipped, so the stored limit keeps
        // its last value. A lone "0" has length one, is not trimmed, and is saved as 0 when it
        // differs.
        if ((afterText.trim().length() > 0) && (!previousText.equals(afterText))) {
            settings.setShakeLimit(Integer.parseInt(afterText));
        }
    }
}
