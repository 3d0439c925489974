/*
 * Turns alarm and sensor broadcasts into wakeful starts of LoneWorkerBackgroundService by matching
 * the incoming action exactly against five known strings. Four of the actions are forwarded as the
 * started intent's action. The sensor response is forwarded as a boolean extra instead, which is
 * how the verdict from SensorHelper reaches the service.
 */
package com.syronor.minder.LoneWorker.Services.Receivers;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.syronor.minder.LoneWorker.Services.Helpers.SensorHelper;
import com.syronor.minder.LoneWorker.Services.LoneWorkerBackgroundService;

/**
 * Starts LoneWorkerBackgroundService for each known action, passing the same action through, and
 * holds a wake lock until the service takes it. Null or unknown actions are dropped.
 */
public class LoneWorkerTimersReceivers extends WakefulBroadcastReceiver
{
    /**
     * Action strings matched exactly and case-sensitively by contentEquals in onReceive.
     */
    public static final String ScheduledCheckAction = "LoneWorker.ScheduledCheck";
    public static final String SensorCheckAction = "LoneWorker.SensorCheck";
    public static final String DelayLoneWorkerJobStartAction = "LoneWorker.DelayLoneWorkerJobStart";
    public static final String LoneWorkerCompleteAction = "LoneWorker.LoneWorkerCompleteAction";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(intent != null)
        {
            String FilterAction = intent.getAction();

            //This check is for SCHEDULED checks.
            if (FilterAction != null && FilterAction.contentEquals(ScheduledCheckAction))
            {
                Intent i = new Intent(context, LoneWorkerBackgroundService.class);
                i.setAction(ScheduledCheckAction);
                startWakefulService(context, i);
            }
            else if(FilterAction != null && FilterAction.contentEquals(SensorCheckAction))
            {
                Intent i = new Intent(context, LoneWorkerBackgroundService.class);
                i.setAction(SensorCheckAction);
                startWakefulService(context, i);
            }
            else if(FilterAction != null && FilterAction.contentEquals(DelayLoneWorkerJobStartAction))
            {
                Intent i = new Intent(context, LoneWorkerBackgroundService.class);
                i.setAction(DelayLoneWorkerJobStartAction);
                startWakefulService(context, i);
            }
            else if(FilterAction != null && FilterAction.contentEquals(LoneWorkerCompleteAction))
            {
                Intent i = new Intent(context, LoneWorkerBackgroundService.class);
                i.setAction(LoneWorkerCompleteAction);
                startWakefulService(context, i);
            }
            else if(FilterAction != null && FilterAction.contentEquals(SensorHelper.SensorResponseAction))
            {
                // This branch sets no action on the started intent. Without extras the service
                // starts with no verdict; with extras but no key, getBoolean gives false.
                Intent i = new Intent(context, LoneWorkerBackgroundService.class);
                if(intent.getExtras() != null)
                    i.putExtra(SensorHelper.SensorResponseKey, intent.getExtras().getBoolean(SensorHelper.SensorResponseKey));
                startWakefulService(context, i);
            }
        }
    }

}
