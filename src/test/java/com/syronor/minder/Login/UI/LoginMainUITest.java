package com.syronor.minder.Login.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.syronor.minder.Main.UI.MinderMainUI;
import com.syronor.minder.R;
import com.syronor.minder.ServerSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginMainUITest {

    @Rule
    public ServerSession session = new ServerSession();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void missingPermissionsOpenTheDisclosureEvenWithAStoredSession() {
        LoginMainUI ui = Robolectric.buildActivity(LoginMainUI.class).setup().get();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionsUI.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(ui.isFinishing());
        assertFalse(ui.findViewById(R.id.email_sign_in_button).isEnabled());
    }

    @Test
    public void aStoredSessionWithAllPermissionsGoesStraightToTheMainScreen() throws Exception {
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);

        LoginMainUI ui = Robolectric.buildActivity(LoginMainUI.class).setup().get();

        assertEquals(MinderMainUI.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ui.isFinishing());
    }
}
