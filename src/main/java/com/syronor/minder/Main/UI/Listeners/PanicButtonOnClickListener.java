/*
 * Starts the countdown splash activity for a panic alarm and passes the alarm type text and the
 * critical severity as extras.
 */
package com.syronor.minder.Main.UI.Listeners;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.syronor.minder.Main.UI.SplashCountdownActivity;
import com.syronor.minder.Utilities.Connection.Model.EventModel.Enumerations.NotificationSeverity;

public class PanicButtonOnClickListener implements View.OnClickListener
{
    private final Activity Caller;

    public PanicButtonOnClickListener(Activity caller)
    {
        Caller = caller;
    }

    @Override
    public void onClick(View view)
    {
        Intent intent = new Intent(Caller, SplashCountdownActivity.class);
        intent.putExtra("type", "Panic Alarm");
        // Severity is sent as the enum ordinal, so the receiver reads an int, and reordering the
        // NotificationSeverity constants would change its meaning.
        intent.putExtra("severity", NotificationSeverity.Critical.ordinal());
        Caller.startActivity(intent);
    }
}
