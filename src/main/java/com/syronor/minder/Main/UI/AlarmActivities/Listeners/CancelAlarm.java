/*
 * Forwards a click to the splash countdown activity it was built with, which cancels the alarm
 * through its CancelAlarm method.
 */
package com.syronor.minder.Main.UI.AlarmActivities.Listeners;

import android.view.View;

import com.syronor.minder.Main.UI.SplashCountdownActivity;

public class CancelAlarm implements View.OnClickListener {
    private final SplashCountdownActivity Caller;

    public CancelAlarm(SplashCountdownActivity activity) {
        Caller=activity;
    }

    @Override
    public void onClick(View v) {

        Caller.CancelAlarm();

    }
}
