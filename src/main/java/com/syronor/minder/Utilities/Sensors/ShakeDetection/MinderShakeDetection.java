package com.syronor.minder.Utilities.Sensors.ShakeDetection;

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

public class MinderShakeDetection extends BroadcastReceiver
{
    private static final int ActivateSecondsLimit = 20;
    private long lastActivatedDate;

    public MinderShakeDetection()
    {
        //Start the activation timer from the moment the receiver is created.
        lastActivatedDate = new Date().getTime();
    }

    @Override
    public void onReceive(Context context, Intent shakeIntent)
    {
        Settings settings = new Settings(context);

        //Only activates if:
        // - A set time has passed since the last time it was activated,
        // - The shake count reached the configured limit,
        // - Shake detection is on,
        // - Master switch is on.
        if (lastActivatedDate < (new Date().getTime() - (ActivateSecondsLimit * 1000)) &&
            shakeIntent.getExtras() != null &&
            shakeIntent.getExtras().getInt("ShakeCountKey") >= settings.getShakeLimit() &&
            settings.getShakeEnabled() &&
            settings.getMinderEnabled())
        {
            Logger.LogDebug("Shake Panic Alert received!");

            lastActivatedDate = new Date().getTime();

            Intent intent = new Intent(context, SplashCountdownActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("type", "Panic Alarm");
            intent.putExtra("severity", NotificationSeverity.Critical.ordinal());
            intent.putExtra("message", context.getString(R.string.alarm_description_shake_device));
            context.startActivity(intent);

            NotifyUser.NotifyWithVibration(context);
        }
    }
}
