/*
 * Fakes an accelerometer through Robolectric's sensor manager, starts the InitializeSensors
 * service with shake detection on, and sends strong readings as shakes. One test covers the first
 * 20 s, during which shakes are ignored, and the count up to the limit that opens the panic
 * countdown. The other checks that one stop removes a detector started twice, both its sensor
 * listener and its broadcast receiver. The first test runs for over 21 s because it waits in real
 * time.
 */
package com.syronor.minder.Utilities.Sensors.ShakeDetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.syronor.minder.Main.UI.SplashCountdownActivity;
import com.syronor.minder.R;
import com.syronor.minder.Utilities.Connection.Model.EventModel.Enumerations.NotificationSeverity;
import com.syronor.minder.Utilities.Sensors.InitializeSensors;
import com.syronor.minder.Utilities.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class MinderShakeDetectionTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void shakingTheDeviceUpToTheLimitOpensThePanicCountdown() throws Exception {
        Settings settings = new Settings(app);
        settings.setShakeEnabled(true);
        // The countdown is due on the third shake counted after the first 20 s.
        settings.setShakeLimit(3);
        // A phone with an accelerometer.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Sensor events can only be injected through the shadow, and only to listeners registered
        // for a sensor added to it.
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
        // The feature flag is set too, so code that checks for an accelerometer before using the
        // sensor finds one.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);

        ServiceController<InitializeSensors> service = Robolectric.buildService(InitializeSensors.class,
                new Intent(app, InitializeSensors.class).setAction(InitializeSensors.StartAllSensorsAction));
        // The start-all action registers the shake listener, and the 20 s start window begins
        // here.
        service.create().startCommand(0, 1);

        // Shakes in the first 20 s after detection starts raise nothing.
        shake(sensors, accelerometer, 3);
        // All three shakes fall inside the first 20 s, so none opens anything.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Past those 20 s, and past the 5 s after which the count starts over.
        Thread.sleep(20100);
        // More than 5 s have passed since the last shake, so counting starts over: these two count
        // 1 and 2 of 3.
        shake(sensors, accelerometer, 2);
        assertNull(shadowOf(app).getNextStartedActivity());
        // The third counted shake reaches the limit of 3.
        shake(sensors, accelerometer, 1);

        Intent countdown = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashCountdownActivity.class.getName(), countdown.getComponent().getClassName());
        assertEquals("Panic Alarm", countdown.getStringExtra("type"));
        assertEquals(NotificationSeverity.Critical.ordinal(), countdown.getIntExtra("severity", -1));
        assertEquals(app.getString(R.string.alarm_description_shake_device), countdown.getStringExtra("message"));
        // Destroying the service ends detection, leaving this test's listener out of later ones.
        service.destroy();
    }

    @Test
    public void turningShakeOffStopsDetectionThatWasStartedTwice() {
        // No limit is set because this test only checks what remains registered, not the count.
        new Settings(app).setShakeEnabled(true);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        ServiceController<InitializeSensors> service = Robolectric.buildService(InitializeSensors.class,
                new Intent(app, InitializeSensors.class).setAction(InitializeSensors.StartAllSensorsAction));
        service.create().startCommand(0, 1);

        // The settings switch is turned on while detection already runs, then off.
        service.withIntent(new Intent(app, InitializeSensors.class).setAction(InitializeSensors.StartShakeDetectorAction)).startCommand(0, 2);
        // One stop after two starts must leave no listener and no receiver behind.
        service.withIntent(new Intent(app, InitializeSensors.class).setAction(InitializeSensors.StopShakeDetectorAction)).startCommand(0, 3);

        assertTrue(sensors.getListeners().isEmpty());
        // The detector is itself a broadcast receiver, so a leftover registration of it would show
        // up here.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(receiver.getBroadcastReceiver() instanceof MinderShakeDetection);
        }
        service.destroy();
    }

    /**
     * Shakes the phone the given number of times, a little over the 250 ms that makes one shake apart.
     */
    private void shake(ShadowSensorManager sensors, Sensor accelerometer, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            // 300 ms apart is over the 250 ms that separates shakes, so each event counts as its
            // own shake.
            Thread.sleep(300);
            // About 4 g, over the 3.1 g a shake needs.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 40}).build());
            // The detector's work posted to the main looper runs here, before the next shake.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
