/*
 * Registers a ShakeDetectorListener on the default accelerometer at construction and reports that
 * listener's shake count through getData; cleanUp unregisters the listener.
 */
package com.syronor.utilities.sensorUtilities.implementations.shakeDetector;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;

import com.syronor.utilities.sensorUtilities.abstracts.aSensor;
import com.syronor.utilities.sensorUtilities.implementations.shakeDetector.listeners.ShakeDetectorListener;

/**
 * This 'ShakeDetector' class provides basic functionality for a shake detector.
 */
public class ShakeDetector extends aSensor {

    public static final String ShakeCountKey = "ShakeCountKey";
    public static final String ShakeDetectionAction = "SensorPackage.ShakeDetectionAction";

    private final SensorManager sensorManager;
    private final ShakeDetectorListener shakeDetectListener;

    public ShakeDetector(Context context)
    {
        super(context);

        sensorManager = (SensorManager)baseContext.getSystemService(Context.SENSOR_SERVICE);
        // Null on devices without an accelerometer; no events then reach the listener.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        shakeDetectListener = new ShakeDetectorListener(baseContext);
        sensorManager.registerListener(shakeDetectListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public Bundle getData()
    {
        // Same Intent-as-Bundle pattern as HeartRate: the returned extras hold only ShakeCountKey.
        Intent intent = new Intent();
        intent.putExtra(ShakeCountKey, shakeDetectListener.getShakeCount());
        return intent.getExtras();
    }

    @Override
    public void cleanUp()
    {
        // Until this runs, the sensor manager keeps delivering accelerometer events to the
        // listener, so call it when finished with the detector.
        sensorManager.unregisterListener(shakeDetectListener);
    }
}
