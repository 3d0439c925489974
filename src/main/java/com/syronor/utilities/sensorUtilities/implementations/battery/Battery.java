/*
 * Reads the battery charge on demand from the sticky battery-changed broadcast and returns it as a
 * rounded percentage in a Bundle; no receiver stays registered between calls, so cleanUp has
 * nothing to release.
 */
package com.syronor.utilities.sensorUtilities.implementations.battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;

import com.syronor.utilities.sensorUtilities.abstracts.aSensor;

public class Battery extends aSensor {

    /**
     * Key for the battery level percentage in the result data.
     */
    public static final String BatteryLevelKey = "BatteryLevelKey";

    public Battery(Context context)
    {
        super(context);
    }

    @Override
    public Bundle getData(){
        //Register broadcast receiver to get battery sensor data.
        Intent batteryStatus = baseContext.registerReceiver(null, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));

        // Get battery info
        int level = batteryStatus != null ? batteryStatus.getIntExtra(
                BatteryManager.EXTRA_LEVEL, -1) : 0;
        // With no sticky intent, level and scale are both 0, so 0/0f gives NaN and Math.round
        // turns it into 0; with a level of 45 on a scale of 50 the result is 45/50*100 = 90.
        int scale = batteryStatus != null ? batteryStatus.getIntExtra(
                BatteryManager.EXTRA_SCALE, -1) : 0;

        //Calculate battery percentage.
        float batteryPct = level / (float) scale * 100;

        Bundle resultData = new Bundle();
        resultData.putInt(BatteryLevelKey, Math.round(batteryPct));

        return resultData;
    }

    @Override
    public void cleanUp() {}
}
