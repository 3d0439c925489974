/*
 * Saves the audio recording duration typed into its field. One leading zero is stripped, and
 * nothing is saved when the cleaned text equals the previous text. beforeTextChanged stores the
 * old text with one leading zero removed, so it compares the same way as the cleaned new text.
 */
package com.syronor.minder.Settings.TextWatchers;

import android.text.Editable;
import android.text.TextWatcher;

import com.syronor.minder.Settings.SettingsActivity;
import com.syronor.minder.Utilities.Settings;

public class AudioDurationTextWatcher implements TextWatcher
{

    private String beforeText;

    private final Settings Settings;
	private final SettingsActivity SettingsActivity;

	public AudioDurationTextWatcher(SettingsActivity caller, Settings settings)
	{
		SettingsActivity = caller;
		Settings = settings;
    }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
        beforeText = s.toString();

		if (beforeText.startsWith("0"))
            beforeText = beforeText.substring(1);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		String afterText = s.toString();
		// Kept here, as setText below re-enters this watcher and overwrites beforeText.
		final String previousText = beforeText;

		// The length check keeps a lone "0", so 0 can be saved here. "05" becomes "5", and setText
		// re-enters this watcher before this call saves 5.
		if (afterText.startsWith("0") && afterText.trim().length() > 1) {
            afterText = afterText.substring(1);

			SettingsActivity.mEditTextAudioDuration.setText(afterText);
		}

		if (afterText.trim().length() > 0 && !previousText.equals(afterText)) {
			Settings.setPanicAudioRecordingDuration(Integer.parseInt(afterText));
		}
	}
}
