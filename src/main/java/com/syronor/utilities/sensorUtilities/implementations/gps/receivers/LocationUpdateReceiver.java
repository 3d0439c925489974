/*
 * Receives location broadcasts sent through the PendingIntent that GPS builds and keeps the newest
 * fix in a static field, so every instance, including the one GPS holds, reads the same value.
 */
package com.syronor.utilities.sensorUtilities.implementations.gps.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * This 'LocationUpdateReceiver' class provides functionality to receive location updates.
 */
public class LocationUpdateReceiver extends BroadcastReceiver {

    public static final String Action = "SensorLibrary.GPS.LocationUpdateReceiver";
    public static final int RequestCode = 200;

    /**
     * Static because the system can hand each broadcast to a fresh receiver instance; null until
     * the first fix arrives.
     */
    private static Location currentLocation;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only the action GPS sets on its intent is handled; other broadcasts are ignored.
        if(intent != null && intent.getAction() != null && intent.getAction().contentEquals(Action))
        {

            Bundle extras = intent.getExtras();
            if(extras != null) {
                if(extras.containsKey(LocationManager.KEY_LOCATION_CHANGED)){
                    Location location = (Location)extras.get(LocationManager.KEY_LOCATION_CHANGED);

                    // A null fix keeps the previous one, so after the first fix the stored value
                    // never goes back to null.
                    if(location != null){
                        LocationUpdateReceiver.currentLocation = location;
                    }
                }
            }
        }
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

}
