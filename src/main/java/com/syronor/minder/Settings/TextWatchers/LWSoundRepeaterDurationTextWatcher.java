/*
 * Saves the lone-worker sound repeater duration typed into its field as entered. beforeTextChanged
 * records the old text minus one leading zero. afterTextChanged strips one leading zero, writes
 * the result back and saves only non-blank text that differs from the old text.
 */
package com.syronor.minder.Settings.TextWatchers;

import android.text.Editable;
import android.text.TextWatcher;

import com.syronor.minder.Settings.SettingsActivity;
import com.syronor.minder.Utilities.Settings;

public class LWSoundRepeaterDurationTextWatcher implements TextWatcher
{

    private String beforeText;

    private final Settings Settings;
	private final SettingsActivity SettingsActivity;

	public LWSoundRepeaterDurationTextWatcher(SettingsActivity caller, Settings settings)
	{
		SettingsActivity = caller;
		Settings = settings;
    }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
        beforeText = s.toString();

        if (beforeText.startsWith("0")) {
            beforeText = beforeText.substring(1);
        }
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s)
	{
		String afterText = s.toString();
		// Kept here, as setText below re-enters this watcher and overwrites beforeText.
		final String previousText = beforeText;

        // A lone "0" turns into an empty field and nothing is saved. "03" becomes "3", and this
        // outer call saves 3 after the nested call from setText skips.
        if (afterText.startsWith("0")) {
            afterText = afterText.substring(1);

			SettingsActivity.mEditTextLoneWorkerSoundRepeaterDuration.setText(afterText);
        }

        if (afterText.trim().length() > 0 && !previousText.equals(afterText)) {
			Settings.setSettingsLoneworkerSoundRepeaterDuration(Integer.parseInt(afterText));
		}
	}
}
