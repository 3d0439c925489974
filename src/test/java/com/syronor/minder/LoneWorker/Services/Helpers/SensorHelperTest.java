/*
 * Tests SensorHelper's heart-rate check on a Robolectric heart-rate sensor. The verdict is read
 * from the intent that reaches LoneWorkerBackgroundService. Each test sets the sampling duration
 * in Settings, starts monitoring, sends one reading of 72 to the registered listeners, and polls
 * started services for one carrying SensorHelper.SensorResponseKey, expecting true. One test
 * delays the reading by half a second after sampling starts; the other uses a duration of 21,
 * longer than twenty seconds, which the thirty-second poll still covers.
 */
package com.syronor.minder.LoneWorker.Services.Helpers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.syronor.minder.LoneWorker.Services.LoneWorkerBackgroundService;
import com.syronor.minder.Utilities.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);

    @Test
    public void heartRateCheckPassesOnASteadyRateThatArrivesAfterSamplingStarts() throws Exception {
        Sensor heartRateSensor = heartRateSensor();
        // A short sampling window of 4 keeps the test quick while leaving room for the delayed
        // reading.
        new Settings(app).setSettingsLoneworkerSensorDuration(4);

        new SensorHelper(app).StartMonitoring();
        // The sensor's first reading comes a moment after sampling began; the rate then holds.
        Thread.sleep(500);
        // The event goes only to listeners registered at this moment, so StartMonitoring must have
        // registered synchronously.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(heartRateSensor, new float[]{72f}).build());

        assertTrue(result().getBooleanExtra(SensorHelper.SensorResponseKey, false));
    }

    @Test
    public void heartRateCheckOfMoreThanTwentySecondsStillReportsItsResult() throws Exception {
        Sensor heartRateSensor = heartRateSensor();
        new Settings(app).setSettingsLoneworkerSensorDuration(21);

        new SensorHelper(app).StartMonitoring();
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(heartRateSensor, new float[]{72f}).build());

        assertTrue(result().getBooleanExtra(SensorHelper.SensorResponseKey, false));
    }

    /**
     * Sets both the system feature flag and the SensorManager entry, so a check of either one
     * finds a heart-rate sensor.
     */
    private Sensor heartRateSensor() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE, true);
        Sensor heartRateSensor = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE);
        shadowOf(sensorManager).addSensor(heartRateSensor);
        return heartRateSensor;
    }

    /**
     * The result that reaches the lone-worker service through LoneWorkerTimersReceivers, waited
     * for up to 30 s.
     */
    private Intent result() throws InterruptedException {
        // There are 300 rounds of 100 ms, giving 30 s in all, which covers the 21-second window
        // with margin; each round idles the main looper so broadcast receivers run.
        for (int i = 0; i < 300; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            // getAllStartedServices is scanned without being consumed, and started services
            // without the response extra are skipped.
            for (Intent intent : shadowOf(app).getAllStartedServices()) {
                if (intent.getComponent().getClassName().equals(LoneWorkerBackgroundService.class.getName())
                        && intent.hasExtra(SensorHelper.SensorResponseKey)) {
                    return intent;
                }
            }
        }
        // On timeout null is returned, and the caller's getBooleanExtra then throws
        // NullPointerException, which fails the test.
        return null;
    }
}
