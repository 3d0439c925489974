/*
 * Relays the sensor verdict from a SensorResponseAction broadcast to LoneWorkerBackgroundService
 * as a boolean extra under SensorResponseKey.
 */
package com.syronor.minder.LoneWorker.Services.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syronor.minder.LoneWorker.Services.Helpers.SensorHelper;
import com.syronor.minder.LoneWorker.Services.LoneWorkerBackgroundService;

public class LoneWorkerSensorResponseReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {
        // Accepts any action that contains SensorResponseAction and drops broadcasts without the
        // key, so getBoolean below reads a key that is present.
        if(intent.getAction() != null
                && intent.getAction().contains(SensorHelper.SensorResponseAction)
                && intent.getExtras() != null && intent.getExtras().containsKey(SensorHelper.SensorResponseKey))
        {
            //Send this information to the LoneWorkerBackgroundService
            Intent i = new Intent(context, LoneWorkerBackgroundService.class);
            i.putExtra(SensorHelper.SensorResponseKey, intent.getExtras().getBoolean(SensorHelper.SensorResponseKey));
            context.startService(i);
        }
    }
}
