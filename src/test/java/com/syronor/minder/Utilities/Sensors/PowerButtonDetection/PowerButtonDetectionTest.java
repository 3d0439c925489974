/*
 * Starts the InitializeSensors service with the power trigger on, then fakes power-button presses
 * as screen on/off broadcasts. It checks whether the panic countdown activity is opened. One test
 * counts presses up to the limit; the other checks that a single stop undoes a detector started
 * twice.
 */
package com.syronor.minder.Utilities.Sensors.PowerButtonDetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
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

@RunWith(RobolectricTestRunner.class)
public class PowerButtonDetectionTest {

    /**
     * Robolectric gives each test a fresh application, so settings written here start from
     * scratch.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pressingThePowerButtonPastTheLimitOpensThePanicCountdown() throws Exception {
        Settings settings = new Settings(app);
        settings.setPowerTriggerEnabled(true);
        // With the first press counting 0, the countdown is due on the fourth separate press.
        settings.setPowerTriggerLimit(3);
        ServiceController<InitializeSensors> service = Robolectric.buildService(InitializeSensors.class,
                new Intent(app, InitializeSensors.class).setAction(InitializeSensors.StartAllSensorsAction));
        // The start-all action is what registers the power-button receiver.
        service.create().startCommand(0, 1);

        // The press that opens the window counts 0; a second event within 50 ms of the last is the
        // same press.
        press(Intent.ACTION_SCREEN_OFF);
        // Both SCREEN_ON broadcasts fall within 50 ms, so they count once, bringing the count to
        // 1.
        press(Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_ON);
        press(Intent.ACTION_SCREEN_OFF);
        // The count is 2 of 3 here, so nothing has started yet.
        assertNull(shadowOf(app).getNextStartedActivity());
        // This press brings the count to 3, the limit.
        press(Intent.ACTION_SCREEN_ON);

        Intent countdown = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashCountdownActivity.class.getName(), countdown.getComponent().getClassName());
        assertEquals("Panic Alarm", countdown.getStringExtra("type"));
        // The severity travels as the enum's ordinal, and the default of -1 makes a missing extra
        // fail the check.
        assertEquals(NotificationSeverity.Critical.ordinal(), countdown.getIntExtra("severity", -1));
        assertEquals(app.getString(R.string.alarm_description_power_button), countdown.getStringExtra("message"));
        service.destroy();
    }

    @Test
    public void turningThePowerTriggerOffStopsDetectionThatWasStartedTwice() throws Exception {
        Settings settings = new Settings(app);
        settings.setPowerTriggerEnabled(true);
        // With a limit of 2, the three presses below would count 0, 1 and 2 and open the countdown
        // if detection were still running.
        settings.setPowerTriggerLimit(2);
        ServiceController<InitializeSensors> service = Robolectric.buildService(InitializeSensors.class,
                new Intent(app, InitializeSensors.class).setAction(InitializeSensors.StartAllSensorsAction));
        service.create().startCommand(0, 1);

        // The settings switch is turned on while detection already runs, then off.
        service.withIntent(new Intent(app, InitializeSensors.class).setAction(InitializeSensors.StartPowerButtonDetectorAction)).startCommand(0, 2);
        // One stop must undo both starts; if the second start had registered another receiver,
        // that receiver would still count presses.
        service.withIntent(new Intent(app, InitializeSensors.class).setAction(InitializeSensors.StopPowerButtonDetectorAction)).startCommand(0, 3);

        press(Intent.ACTION_SCREEN_OFF);
        press(Intent.ACTION_SCREEN_ON);
        press(Intent.ACTION_SCREEN_OFF);
        // No activity here shows that no receiver survived the stop.
        assertNull(shadowOf(app).getNextStartedActivity());
        service.destroy();
    }

    /**
     * One press of the power button: the screen broadcasts it causes, sent together.
     */
    private void press(String... screenActions) throws InterruptedException {
        // The 100 ms gap puts each call well past the 50 ms window, so every call is a new press.
        // The broadcasts within one call follow each other at once, so they count as one press.
        Thread.sleep(100);
        for (String action : screenActions) {
            app.sendBroadcast(new Intent(action));
        }
        // Idling the main looper runs the receivers for the broadcasts just sent.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
