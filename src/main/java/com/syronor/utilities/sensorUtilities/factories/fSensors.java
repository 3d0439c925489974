/*
 * Turns a requested sensor type into a ready sensor object after checking that the device can
 * support it. Each failed check logs a warning and breaks out to return null, so callers must
 * check the result. The battery type is created with no check at all.
 */
package com.syronor.utilities.sensorUtilities.factories;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.syronor.utilities.loggerUtility.Logger;
import com.syronor.utilities.sensorUtilities.abstracts.aSensor;
import com.syronor.utilities.sensorUtilities.enumerations.eSensorType;
import com.syronor.utilities.sensorUtilities.implementations.battery.Battery;
import com.syronor.utilities.sensorUtilities.implementations.gps.GPS;
import com.syronor.utilities.sensorUtilities.implementations.heartRate.HeartRate;
import com.syronor.utilities.sensorUtilities.implementations.shakeDetector.ShakeDetector;
import com.syronor.utilities.sensorUtilities.implementations.stepDetector.StepDetector;

/**
 * Factory class used for getting sensor instances
 */
public class fSensors {

    /**
     * Creates a new sensor matching the sensor type passed in
     *
     * @param context    Context {@link Context} needed for instantiating the class
     * @param sensorType Sensor type of the sensor to create an instance of
     * @return An instantiated sensor
     */
    public static aSensor getSensor(final Context context, final eSensorType sensorType) {
        // Switching on a null sensorType throws NullPointerException.
        switch (sensorType) {
            case GPS:
                // GPS is gated by GPS.CheckGooglePlayAvailability rather than by a package manager
                // feature flag.
                if (GPS.CheckGooglePlayAvailability(context)) {
                    return new GPS(context);
                }
                Logger.LogWarning("Google Play Services not found!");
                break;
            case StepDetector:
                // The step detector and shake detector are gated only on the package manager's
                // feature flags for the step detector and the accelerometer.
                if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR)) {
                    return new StepDetector(context);
                }
                Logger.LogWarning("Step Detector sensor not found!");
                break;
            case HeartRate:
                // Heart rate needs both the feature flag and API level KITKAT_WATCH (20) or
                // higher, and failing either one gives the same warning.
                if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    return new HeartRate(context);
                }
                Logger.LogWarning("Heart Rate sensor not found!");
                break;
            case ShakeDetector:
                if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
                    return new ShakeDetector(context);
                }
                Logger.LogWarning("Shake Detection sensor not found!");
                break;
            case Battery:
                return new Battery(context);
            // No current constant reaches default; like the failed checks above, it ends at return
            // null.
            default:
                break;
        }
        return null;
    }
}
