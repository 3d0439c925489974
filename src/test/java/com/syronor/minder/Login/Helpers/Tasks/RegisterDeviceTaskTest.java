package com.syronor.minder.Login.Helpers.Tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;

import com.syronor.minder.Login.UI.LoginMainUI;
import com.syronor.minder.Main.UI.AlarmSteps;
import com.syronor.minder.Main.UI.MinderMainUI;
import com.syronor.minder.R;
import com.syronor.minder.ServerSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.State;

/**
 * Registration as AuthenticationTask starts it once the user's site is known, on a phone whose
 * login has not stored a device id yet.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterDeviceTaskTest {

    @Rule
    public ServerSession session = new ServerSession();

    private final Application app = RuntimeEnvironment.getApplication();
    private LoginMainUI ui;

    @Before
    public void openLoginScreen() throws Exception {
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        session.settings.setDeviceID(-1);
        ui = Robolectric.buildActivity(LoginMainUI.class).setup().get();
    }

    @Test
    public void aNewDeviceIsNamedAddedToTheSiteAndOpensTheMainScreen() throws Exception {
        session.settings.setDeviceSerial("");
        new RegisterDeviceTask(ui, session.address, ServerSession.USER, session.site).execute();

        AlertDialog dialog = nameDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Alice's phone");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertNotNull(AlarmSteps.started(MinderMainUI.class, 150));
        String serial = session.settings.getDeviceSerial();
        synchronized (session.server.state) {
            State.Device device = session.server.state.deviceBySerial(serial);
            assertEquals("Alice's phone", device.Name);
            assertEquals(session.site.ID, device.SiteID);
            assertEquals(ServerSession.USER, device.Owner);
            assertEquals(device.ID, session.settings.getDeviceID());
        }
        assertEquals(session.site.ID, session.settings.getSite().ID);
    }

    @Test
    public void aCancelledNameAddsNoDeviceAndAsksForOneOnTheLoginScreen() throws Exception {
        session.settings.setDeviceSerial("");
        new RegisterDeviceTask(ui, session.address, ServerSession.USER, session.site).execute();

        nameDialog().cancel();

        String expected = ui.getString(R.string.InvalidDeviceName);
        for (int i = 0; i < 150 && ui.PasswordView.getError() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, String.valueOf(ui.PasswordView.getError()));
        assertEquals(-1, session.settings.getDeviceID());
        synchronized (session.server.state) {
            assertNull(session.server.state.deviceBySerial(session.settings.getDeviceSerial()));
        }
        assertNull(AlarmSteps.started(MinderMainUI.class, 0));
    }

    @Test
    public void aDeviceTheServerKnowsIsTakenWithoutAskingForAName() throws Exception {
        new RegisterDeviceTask(ui, session.address, ServerSession.USER, session.site).execute();

        assertNotNull(AlarmSteps.started(MinderMainUI.class, 150));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        synchronized (session.server.state) {
            assertEquals(session.server.state.deviceBySerial(ServerSession.SERIAL).ID, session.settings.getDeviceID());
        }
    }

    private static AlertDialog nameDialog() throws InterruptedException {
        for (int i = 0; i < 150 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Device Name", shadowOf(dialog).getTitle().toString());
        return dialog;
    }
}
