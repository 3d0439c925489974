/*
 * Checks that the login screen's e-mail sign-in button reports a blank password or blank e-mail on
 * the matching field and starts nothing else. The screen runs under Robolectric with every
 * requested permission granted. Each case sets the text fields, clicks the button and compares the
 * field errors with the string resources. A final wait and main-looper idle then shows that no
 * sign-in work followed: the form stays visible, no e-mail is stored and no activity was started.
 */
package com.syronor.minder.Login.UI.Listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.syronor.minder.Login.UI.LoginMainUI;
import com.syronor.minder.R;
import com.syronor.minder.Utilities.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmailSignInOnClickListenerTest {

    @Test
    public void anEmptyPasswordOrEmailIsCaughtOnTheScreenBeforeAnyCall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, since LoginMainUITest shows that a
        // missing permission makes the screen start PermissionsUI, and that would break the
        // closing check that no activity was started.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        LoginMainUI ui = Robolectric.buildActivity(LoginMainUI.class).setup().get();
        View signIn = ui.findViewById(R.id.email_sign_in_button);

        // The password is checked first, so an empty password is reported even with an e-mail.
        ui.EmailView.setText("worker@example.com");
        signIn.performClick();
        // The error text is compared as a string because getError returns a CharSequence.
        assertEquals(ui.getString(R.string.InvalidPassword), ui.PasswordView.getError().toString());
        assertNull(ui.EmailView.getError());

        ui.EmailView.setText("");
        ui.PasswordView.setText("secret");
        signIn.performClick();
        assertEquals(ui.getString(R.string.InvalidEmail), ui.EmailView.getError().toString());
        assertNull(ui.PasswordView.getError());

        // No authentication started: the form is still shown and no login was recorded.
        Thread.sleep(500);
        // The half-second sleep gives any background sign-in task time to run, and idling the main
        // looper then runs anything it posted, so the checks below would see its effects.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, ui.findViewById(R.id.login_form).getVisibility());
        assertEquals(View.GONE, ui.findViewById(R.id.login_progress).getVisibility());
        assertEquals("", new Settings(app).getLastLoginEmail());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
