/*
 * Counts the screen on/off broadcasts that InitializeSensors registers this receiver for. Once
 * enough arrive within a short window after the first one, it opens the panic-alarm countdown.
 */
package com.syronor.minder.Utilities.Sensors.PowerButtonDetection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syronor.minder.Main.UI.SplashCountdownActivity;
import com.syronor.minder.R;
import com.syronor.minder.Utilities.Connection.Model.EventModel.Enumerations.NotificationSeverity;
import com.syronor.minder.Utilities.Settings;
import com.syronor.utilities.loggerUtility.Logger;
import com.syronor.utilities.notifyUser.NotifyUser;

import java.util.Date;

/**
 * Broadcast Receiver responsible for detecting sequential button presses used to manually trigger Minder Panic Alarms.
 */
public class PowerButtonDetection extends BroadcastReceiver {
	private static final int TIME_WINDOW_IN_SECONDS = 5;
	/**
	 * Static, so the count survives the new receiver instance InitializeSensors creates on each
	 * start; the epoch value makes the first broadcast open a fresh window.
	 */
	private static Date mFirstPressOccurredAt = new Date(0);
	private static Date mLastPressOccurredAt = new Date(0);
	private static int mCounter;

	@Override
	public void onReceive(Context context, Intent intent) {
		Date current = new Date();

		// Integer division truncates, so broadcasts up to 5999 ms after the first still count. The
		// first broadcast of a window sets the counter to 0, so a limit of 3 needs four
		// broadcasts, e.g. at 0, 1, 2 and 3 s.
		if (((current.getTime() - mFirstPressOccurredAt.getTime()) / 1000) <= TIME_WINDOW_IN_SECONDS) {
			// Give a miniscule gap before counting another button press
			if (current.getTime() - mLastPressOccurredAt.getTime() > 50) {
				mCounter++;
				mLastPressOccurredAt = current;
			}
		} else {
			mCounter = 0;
			mFirstPressOccurredAt = current;
			mLastPressOccurredAt = current;
		}

		if (mCounter == new Settings(context).getPowerTriggerLimit()) {
			Logger.LogDebug("Power Panic Alarm Received!");

			Intent countdown = new Intent(context, SplashCountdownActivity.class);
			// Needed as this won't start with an activity
			countdown.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			countdown.putExtra("type", "Panic Alarm");
			// Severity travels as an ordinal, so Critical is sent as 0 and reordering the enum
			// changes what the countdown receives.
			countdown.putExtra("severity", NotificationSeverity.Critical.ordinal());
			countdown.putExtra("message", context.getString(R.string.alarm_description_power_button));

			context.startActivity(countdown);
			mCounter = 0;
			// Moving the window start back to the epoch makes the next broadcast begin a new
			// count.
			mFirstPressOccurredAt = new Date(0);

			NotifyUser.NotifyWithVibration(context);
		}
	}
}
