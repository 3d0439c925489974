package com.syronor.utilities.sensorUtilities.implementations.heartRate.listeners;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * This 'HeartRateListener' class provides basic functionality to get heart rate updates. The listener keeps track of the current heart rate.
 */
public class HeartRateListener implements SensorEventListener {

    /**
     * Current heart rate value.
     */
    private int HeartRateCount = 0;

    @Override
    public void onSensorChanged(SensorEvent event) {

        float[] values = event.values;
        if (values.length > 0) {
            // For a heart rate sensor, values[0] is beats per minute. The cast truncates, e.g.
            // 72.9 becomes 72. An empty array keeps the previous value.
            HeartRateCount = (int) values[0];
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        //Do nothing, but the method is required.
    }

    /**
     * This method gets the current heart rate from the listener.
     * @return Returns an integer value representing the current heart rate.
     */
    public int getHeartRateCount() {
        return HeartRateCount;
    }

}
