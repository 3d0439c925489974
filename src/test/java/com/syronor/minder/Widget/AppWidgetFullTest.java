/*
 * Turns the master switch on by firing the pending intent the full widget set up, then checks that
 * only the sensor start is requested. It runs the started service by hand and confirms that the
 * shake and power-button receivers get registered.
 */
package com.syronor.minder.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.syronor.minder.R;
import com.syronor.minder.Utilities.Sensors.InitializeSensors;
import com.syronor.minder.Utilities.Sensors.PowerButtonDetection.PowerButtonDetection;
import com.syronor.minder.Utilities.Sensors.ShakeDetection.MinderShakeDetection;
import com.syronor.minder.Utilities.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppWidgetFullTest {

    @Test
    public void masterSwitchOnFromTheWidgetStartsTheShakeAndPowerButtonPanics() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings settings = new Settings(app);
        // Master off, with both panic triggers on, so turning the master on has something to
        // start.
        settings.setMinderEnabled(false);
        settings.setShakeEnabled(true);
        settings.setPowerTriggerEnabled(true);
        // Comms, GPS and lone worker already on, so turning the master on touches only the sensors.
        settings.setCommsEnabled(true);
        settings.setGpsEnabled(true);
        settings.setSettingsLoneworkerStatus(true);

        // Logged in, so the widget shows its switches.
        settings.setDeviceID(1);
        // A device ID and an access token are what count as logged in here.
        settings.setAccessToken("token");
        AppWidgetFull.UpdateWidget(app);
        // Idling runs any widget update posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // The master switch's click, as the widget set it up.
        PendingIntent masterSwitch = PendingIntent.getBroadcast(app, R.id.widget_button_master_switch,
                new Intent(app, AppWidgetFull.class).setAction("com.syronor.minderrtp.widget.AppWidget.WIDGET_BUTTON"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        // FLAG_NO_CREATE returns the pending intent only if UpdateWidget registered one with the
        // same request code, target and action; otherwise it gives null and this call fails.
        masterSwitch.send();
        shadowOf(Looper.getMainLooper()).idle();

        // The broadcast reached the widget and switched the master on in Settings.
        assertTrue(settings.getMinderEnabled());
        Intent started = null;
        // Keeps the last started service intent aimed at InitializeSensors; intents for other
        // services are skipped.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(InitializeSensors.class.getName())) {
                started = intent;
            }
        }
        assertEquals(InitializeSensors.StartAllSensorsAction, started.getAction());

        // The service run with that intent arms both panic triggers.
        Robolectric.buildService(InitializeSensors.class, started).create().startCommand(0, 1);
        // Each receiver looked up by action is the detector registered for it: shake detection on
        // its own action, power-button detection on screen-off.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("SensorPackage.ShakeDetectionAction"))
                .get(0) instanceof MinderShakeDetection);
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF))
                .get(0) instanceof PowerButtonDetection);
    }
}
