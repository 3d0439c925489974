package com.syronor.minder.Communication.Services.Receivers;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.syronor.minder.Communication.Services.CommunicationService;

/**
 * Receives CommunicationService's scheduled alarm and starts the service with the same action, so
 * it runs one communication round. Null or unknown actions are dropped.
 */
public class CommunicationTimersReceivers extends WakefulBroadcastReceiver
{
    public static final String ScheduledCommunicationAction = "Communication.ScheduledCommunication";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(intent != null)
        {
            // contentEquals compares exactly, so the action must match the one CommunicationService
            // sets on its alarm and checks in onStartCommand.
            String FilterAction = intent.getAction();

            if (FilterAction != null && FilterAction.contentEquals(ScheduledCommunicationAction))
            {
                Intent i = new Intent(context, CommunicationService.class);
                i.setAction(ScheduledCommunicationAction);
                context.startService(i);
            }
        }
    }

}
