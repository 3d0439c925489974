/*
 * Forwards a click to the splash countdown activity it was built with, asking it to send its alarm
 * through SendAlarm.
 */
package com.syronor.minder.Main.UI.AlarmActivities.Listeners;

import android.view.View;

import com.syronor.minder.Main.UI.SplashCountdownActivity;

public class SendImmediately implements View.OnClickListener {
    private final SplashCountdownActivity Caller;

    public SendImmediately(SplashCountdownActivity activity) {
        Caller=activity;
    }

    @Override
    public void onClick(View v) {

        Caller.SendAlarm();

    }
}
