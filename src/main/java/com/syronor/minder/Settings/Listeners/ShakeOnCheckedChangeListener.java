/*
 * Keeps the shake setting in step with its switch. Each change stores the new state first, then
 * sends InitializeSensors a start or stop action for the shake detector through startService.
 */
package com.syronor.minder.Settings.Listeners;

import android.content.Intent;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

import com.syronor.minder.Utilities.Sensors.InitializeSensors;
import com.syronor.minder.Utilities.Settings;

public class ShakeOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener
{

	private final Settings Settings;
	private final AppCompatActivity Caller;

	public ShakeOnCheckedChangeListener(AppCompatActivity caller, Settings settings)
	{
		Settings = settings;
		Caller = caller;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		Settings.setShakeEnabled(isChecked);

		if (isChecked)
			Caller.startService(new Intent(Caller, InitializeSensors.class).setAction("StartShakeDetector"));
		else
			Caller.startService(new Intent(Caller, InitializeSensors.class).setAction("StopShakeDetector"));
	}
}
