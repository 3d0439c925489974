/*
 * Registers a listener on the default heart-rate sensor at construction and reports its latest
 * reading on each getData call; cleanUp unregisters the listener.
 */
package com.syronor.utilities.sensorUtilities.implementations.heartRate;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;

import com.syronor.utilities.sensorUtilities.abstracts.aSensor;
import com.syronor.utilities.sensorUtilities.implementations.heartRate.listeners.HeartRateListener;

/**
 * This 'HeartRate' class provides basic functionality for a heart rate sensor.
 */
public class HeartRate extends aSensor {

    public static final String HeartRateKey = "HeartRate";

    private final SensorManager sensorManager;
    private final HeartRateListener heartRateListener;

    public HeartRate(Context context)
    {
        super(context);

        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without a heart-rate sensor; no readings then
        // arrive, so getData reports the listener's starting value of 0.
        Sensor heartRateSensor = sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);

        heartRateListener = new HeartRateListener();
        sensorManager.registerListener(heartRateListener, heartRateSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public Bundle getData()
    {
        // An empty Intent serves as a Bundle builder: putExtra creates its extras, so getExtras
        // returns a Bundle holding only HeartRateKey.
        Intent intent = new Intent();
        intent.putExtra(HeartRateKey, heartRateListener.getHeartRateCount());
        return intent.getExtras();
    }

    @Override
    public void cleanUp()
    {
        sensorManager.unregisterListener(heartRateListener);
    }
}
