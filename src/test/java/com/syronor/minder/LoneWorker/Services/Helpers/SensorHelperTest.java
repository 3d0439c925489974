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

    @Test
    public void heartRateCheckPassesOnASteadyRateThatArrivesAfterSamplingStarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE, true);
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor heartRateSensor = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE);
        shadowOf(sensorManager).addSensor(heartRateSensor);
        new Settings(app).setSettingsLoneworkerSensorDuration(4);

        new SensorHelper(app).StartMonitoring();
        // The sensor's first reading comes a moment after sampling began; the rate then holds.
        Thread.sleep(500);
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(heartRateSensor, new float[]{72f}).build());

        // The result reaches the lone-worker service through LoneWorkerTimersReceivers.
        Intent result = null;
        for (int i = 0; i < 100 && result == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : shadowOf(app).getAllStartedServices()) {
                if (intent.getComponent().getClassName().equals(LoneWorkerBackgroundService.class.getName())
                        && intent.hasExtra(SensorHelper.SensorResponseKey)) {
                    result = intent;
                }
            }
        }
        assertTrue(result.getBooleanExtra(SensorHelper.SensorResponseKey, false));
    }
}
