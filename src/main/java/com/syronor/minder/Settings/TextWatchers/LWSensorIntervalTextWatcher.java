/*
 * Saves the lone-worker sensor interval typed into its field. The old and new texts are compared
 * after one leading zero is removed from each, and the value is saved only when they differ and
 * the new text is not blank.
 */
package com.syronor.minder.Settings.TextWatchers;

import android.text.Editable;
import android.text.TextWatcher;

import com.syronor.minder.Settings.SettingsActivity;
import com.syronor.minder.Utilities.Settings;

public class LWSensorIntervalTextWatcher implements TextWatcher
{

    private String beforeText;

    private final Settings Settings;
	private final SettingsActivity SettingsActivity;

	public LWSensorIntervalTextWatcher(SettingsActivity caller, Settings settings)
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

        // Stripping writes the value back with setText. The nested watcher call then compares
        // equal texts, so only this outer call saves.
        if (afterText.startsWith("0")) {
            afterText = afterText.substring(1);

			SettingsActivity.mEditTextLoneWorkerSensorInterval.setText(afterText);
        }

        if (afterText.trim().length() > 0 && !previousText.equals(afterText)) {
			// Stores the entered number times 60, so 10 is saved as 600.
			Settings.setSettingsLoneworkerSensorInterval(Integer.parseInt(afterText) * 60);
		}
	}
}
