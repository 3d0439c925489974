/*
 * Saves the communication interval typed into its field. beforeTextChanged records the old text
 * without a leading zero, and afterTextChanged strips a leading zero from the new text, writes it
 * back and saves it only if it differs.
 */
package com.syronor.minder.Settings.TextWatchers;

import android.text.Editable;
import android.text.TextWatcher;

import com.syronor.minder.Settings.SettingsActivity;
import com.syronor.minder.Utilities.Settings;

public class CommunicationIntervalTextWatcher implements TextWatcher
{

    private String beforeText;
    
    private final Settings Settings;
	private final SettingsActivity SettingsActivity;

	public CommunicationIntervalTextWatcher(SettingsActivity caller, Settings settings)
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

        // Any leading zero is stripped, so a lone "0" becomes empty and is never saved. Example:
        // "0" plus a typed "7" gives "07" with previous text "". The nested call from setText sees
        // "7" against "7" and skips, then this call saves 7.
        if (afterText.startsWith("0")) {
            afterText = afterText.substring(1);

			SettingsActivity.mEditTextCommunicationInterval.setText(afterText);
        }

        if (afterText.trim().length() > 0 && !previousText.equals(afterText)) {
			Settings.setCommunicationInterval(Integer.parseInt(afterText));
		}
	}
}
