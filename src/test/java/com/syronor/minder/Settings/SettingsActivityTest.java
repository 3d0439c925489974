/*
 * Robolectric tests of the settings screen, each starting from the logged-in state that setUp
 * writes into Settings: server address, tokens, device id 7, and site 3 licensed only for the
 * panic component. Each test opens SettingsActivity, checks that its switches and number fields
 * show the stored values, then acts by click, local broadcast or typing and asserts on both the
 * screen and Settings. Work that the screen posts or receives is run by idling the main looper.
 * The logout test also starts the communication and lone-worker services and two home-screen
 * widgets, so it can check what logging out tears down.
 */
package com.syronor.minder.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syronor.minder.Communication.Services.CommunicationService;
import com.syronor.minder.Login.UI.LoginMainUI;
import com.syronor.minder.LoneWorker.Services.LoneWorkerBackgroundService;
import com.syronor.minder.Main.UI.MinderMainUI;
import com.syronor.minder.R;
import com.syronor.minder.Utilities.Connection.Model.LicenseComponentsModel;
import com.syronor.minder.Utilities.Settings;
import com.syronor.minder.Utilities.SiteModel;
import com.syronor.minder.Widget.AppWidgetFull;
import com.syronor.minder.Widget.AppWidgetPanicSaw;
import com.syronor.minder.Widget.HomeScreenWidgetsTest;
import com.syronor.minder.common.communication.controllers.ComController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreenWidgetsTest.ShadowWidgetHost.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's widget manager; createWidget returns a widget id, and getViewFor gives
     * that widget's current views.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private Settings settings;

    @Before
    public void setUp() {
        settings = new Settings(app);

        // What a finished login leaves behind (AuthenticationTask, RegisterDeviceTask).
        SiteModel site = new SiteModel(3, "Test site");
        // The address is never contacted by these tests; it only has to be present, as it would be
        // after a login.
        settings.setServerAddress("https://localhost:1/");
        settings.setAccessToken("token");
        settings.setRefreshToken("refresh");
        settings.setDeviceID(7);
        settings.setSites(Collections.singletonList(site));
        settings.setSite(site);
        // The first argument must match the site's ID (3) for the licence to belong to the
        // selected site.
        settings.setLicensedComponents(3, new LicenseComponentsModel(true, new ArrayList<>(Collections.singletonList("Syronor.Minder.App.Panic"))));
    }

    @Test
    public void opensFromMainHomeButtonAndCommsOffTurnsGpsOff() {
        settings.setCommsEnabled(true);
        settings.setGpsEnabled(true);
        settings.setShakeEnabled(true);
        settings.setCommunicationInterval(45);
        settings.setSettingsLoneworkerAutomaticRequestInterval(20 * 60);

        MinderMainUI main = Robolectric.buildActivity(MinderMainUI.class).setup().get();
        // Robolectric records the start instead of launching it, so the test reads the intent and
        // builds the settings screen from it.
        shadowOf(main).clickMenuItem(android.R.id.home);

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());

        // Passing the recorded intent gives the screen the same extras the main screen sent.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        SwitchCompat comms = screen.findViewById(R.id.switchCommsEnabled);
        SwitchCompat gps = screen.findViewById(R.id.switchGPSEnabled);

        assertTrue(comms.isChecked());
        assertTrue(gps.isChecked());
        assertTrue(((SwitchCompat) screen.findViewById(R.id.switchShakeEnabled)).isChecked());
        // The power trigger was never set here, so its switch must show the default, unchecked.
        assertFalse(((SwitchCompat) screen.findViewById(R.id.switchPowerTriggerEnabled)).isChecked());
        assertEquals("45", screen.mEditTextCommunicationInterval.getText().toString());
        // Stored in seconds, shown in minutes.
        assertEquals("20", screen.mEditTextLoneWorkerScheduledCheckInterval.getText().toString());

        // performClick toggles the switch and runs its listener synchronously, so the assertions
        // below need no looper idle.
        comms.performClick();

        assertFalse(comms.isChecked());
        assertFalse(settings.getCommsEnabled());
        // GPS is off too although only comms was clicked; the GPS switch on screen must follow.
        assertFalse(settings.getGpsEnabled());
        assertFalse(gps.isChecked());
    }

    @Test
    public void serverLoneWorkerStartRefreshesTheLoneWorkerSwitch() {
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // setUp leaves lone-worker status unset, so the switch starts unchecked.
        assertFalse(screen.LoneWorkerEnabled.isChecked());

        // As CommunicationService does when the server starts lone-worker mode.
        settings.setSettingsLoneworkerStatus(true);
        // The action string also serves as the extra key; "Start" is the value for a
        // server-started job.
        Intent intent = new Intent(ComController.COMMS_LW_STATE_ACTION);
        intent.putExtra(ComController.COMMS_LW_STATE_ACTION, "Start");
        LocalBroadcastManager.getInstance(screen).sendBroadcast(intent);
        // LocalBroadcastManager delivers through the main looper, so the screen's receiver only
        // runs once it is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.LoneWorkerEnabled.isChecked());
    }

    @Test
    public void logOutClearsTheSessionStopsItsBackgroundWorkAndReturnsToLogin() {
        // The session at work: comms and lone-worker mode on, both widgets on the home screen.
        settings.setCommsEnabled(true);
        settings.setSettingsLoneworkerStatus(true);
        // Both services are created and started with start id 1; the later starts use id 2.
        ServiceController<CommunicationService> comms = Robolectric.buildService(CommunicationService.class).create().startCommand(0, 1);
        ServiceController<LoneWorkerBackgroundService> loneWorker = Robolectric.buildService(LoneWorkerBackgroundService.class).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // At least one alarm must be scheduled before logout, or the empty check at the end would
        // prove nothing.
        assertFalse(alarms.getScheduledAlarms().isEmpty());
        int full = widgets.createWidget(AppWidgetFull.class, R.layout.app_widget_full);
        int panic = widgets.createWidget(AppWidgetPanicSaw.class, R.layout.app_widget_panic_saw);
        // While logged in, the panic widget shows its panic button.
        assertNotNull(widgets.getViewFor(panic).findViewById(R.id.widget_button_panic));

        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        screen.findViewById(R.id.buttonLogout).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Logout resets the token to an empty string and the device id to -1.
        assertEquals("", settings.getAccessToken());
        assertEquals(-1, settings.getDeviceID());

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginMainUI.class.getName(), started.getComponent().getClassName());
        // CLEAR_TASK makes login the only activity left in the task, so Back cannot return to the
        // old session.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(screen.isFinishing());

        // The system hands the starts to the running services, and stops the one that asks to.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            // Starts the screen queued are replayed on the matching controllers; starts for any
            // other service are ignored.
            if (service.getComponent().getClassName().equals(CommunicationService.class.getName())) {
                comms.withIntent(service).startCommand(0, 2);
            } else if (service.getComponent().getClassName().equals(LoneWorkerBackgroundService.class.getName())) {
                loneWorker.withIntent(service).startCommand(0, 2);
            }
        }
        // The next recorded stop must belong to the lone-worker service.
        assertEquals(LoneWorkerBackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying it runs its teardown, after which no scheduled alarm may remain.
        loneWorker.destroy();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // The full widget falls back to a view with the logo and without the master switch.
        assertNotNull(widgets.getViewFor(full).findViewById(R.id.widget_logo));
        assertNull(widgets.getViewFor(full).findViewById(R.id.widget_button_master_switch));
        assertNull(widgets.getViewFor(panic).findViewById(R.id.widget_button_panic));
    }

    @Test
    public void aDigitTypedAfterAZeroIsSavedInEachNumberField() {
        // Every numeric field is stored as 0, so each one shows a single "0" before typing.
        settings.setCommunicationInterval(0);
        settings.setAlarmSplashDuration(0);
        settings.setShakeLimit(0);
        settings.setPowerTriggerLimit(0);
        settings.setPanicAudioRecordingDuration(0);
        settings.setSettingsLoneworkerAutomaticRequestInterval(0);
        settings.setSettingsLoneworkerUserTimeout(0);
        settings.setSettingsLoneworkerSensorInterval(0);
        settings.setSettingsLoneworkerSensorDuration(0);
        settings.setSettingsLoneworkerSoundRepeaterDuration(0);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // Each field shows 0, and the user types 7 after it.
        for (EditText field : new EditText[]{screen.mEditTextCommunicationInterval, screen.mEditTextSplashScreenDuration,
                screen.mEditTextShakeCountLimit, screen.mEditTextPowerTriggerLimit, screen.mEditTextAudioDuration,
                screen.mEditTextLoneWorkerScheduledCheckInterval, screen.mEditTextLoneWorkerUserTimeout,
                screen.mEditTextLoneWorkerSensorInterval, screen.mEditTextLoneWorkerSensorDuration,
                screen.mEditTextLoneWorkerSoundRepeaterDuration}) {
            assertEquals("0", field.getText().toString());
            // Appending "7" after "0" must leave "7", not "07".
            field.getText().append("7");
            assertEquals("7", field.getText().toString());
        }

        // Each value is saved by the text watcher during append, with no looper idle in between.
        assertEquals(7, settings.getCommunicationInterval());
        assertEquals(7, settings.getAlarmSplashDuration());
        assertEquals(7, settings.getShakeLimit());
        assertEquals(7, settings.getPowerTriggerLimit());
        assertEquals(7, settings.getPanicAudioRecordingDuration());
        // Shown in minutes, stored in seconds.
        assertEquals(7 * 60, settings.getSettingsLoneworkerAutomaticRequestInterval());
        assertEquals(7, settings.getSettingsLoneworkerUserTimeout());
        // The sensor interval is also shown in minutes: 7 is stored as 420 seconds, while timeout,
        // sensor duration and sound repeater keep the typed value.
        assertEquals(7 * 60, settings.getSettingsLoneworkerSensorInterval());
        assertEquals(7, settings.getSettingsLoneworkerSensorDuration());
        assertEquals(7, settings.getSettingsLoneworkerSoundRepeaterDuration());
    }

    @Test
    public void answeringNoToCompletingTheJobLeavesTheLoneWorkerSwitchOn() {
        settings.setSettingsLoneworkerStatus(true);
        // A start time of now makes a job count as running, so switching lone-worker off first
        // asks about completing it.
        settings.setLoneWorkerJobStartingTime(System.currentTimeMillis());
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        screen.LoneWorkerEnabled.performClick();
        // The negative button answers No in the dialog that the switch click opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Both the stored status and the switch must still be on after the answer.
        assertTrue(settings.getSettingsLoneworkerStatus());
        assertTrue(screen.LoneWorkerEnabled.isChecked());
    }

    @Test
    public void thePanicButtonSettingTurnsOffWithTheSwitchWhenBluetoothIsOff() throws Exception {
        // With Bluetooth off, enabling the panic button cannot pair.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        screen.mSwitchPhysicalPanicButtonEnabled.performClick();
        // Pairing runs on its own thread and resets the switch through the main thread.
        for (int i = 0; i < 100 && screen.mSwitchPhysicalPanicButtonEnabled.isChecked(); i++) {
            // At most 100 rounds of 50 ms, about 5 s, for the pairing thread to post its reset of
            // the switch.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(screen.mSwitchPhysicalPanicButtonEnabled.isChecked());
        // The stored setting must be turned off along with the switch.
        assertFalse(settings.getPhysicalPanicButtonEnabled());
    }
}
