package com.syronor.utilities.sensorUtilities.implementations.gps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.syronor.utilities.sensorUtilities.abstracts.aSensor;
import com.syronor.utilities.sensorUtilities.enumerations.eSensorType;
import com.syronor.utilities.sensorUtilities.factories.fSensors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class GPSTest {

    @Test
    public void getDataReturnsTheFixOfTheGPSProvider() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        aSensor gps = fSensors.getSensor(app, eSensorType.GPS);
        // Connection, then the settings check, which enables the updates.
        shadowOf(Looper.getMainLooper()).idle();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(53.4808);
        fix.setLongitude(-2.2426);
        fix.setAccuracy(12.5f);
        fix.setTime(System.currentTimeMillis());
        locationManager.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // With no last known fix to fall back on, only the delivered update can answer.
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);

        Bundle data = gps.getData();
        // A delta of 0 demands the exact values of the simulated fix.
        assertEquals(53.4808, data.getDouble(GPS.LatitudeKey), 0);
        assertEquals(-2.2426, data.getDouble(GPS.LongitudeKey), 0);
        assertEquals(12.5f, data.getFloat(GPS.AccuracyKey), 0);
        gps.cleanUp();
    }
}
