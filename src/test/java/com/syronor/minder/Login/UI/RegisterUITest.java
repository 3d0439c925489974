/*
 * Checks that RegisterUI's own validation stops a registration and shows the reason in its error
 * text view. It first builds the screen without invitation extras, then again with the e-mail,
 * server URL and invitation UID extras from AcceptInviteUI. For each case errorAfterRegistering
 * types a password and its repeat, presses register and returns the error text, which is compared
 * with a string resource. A final wait and looper idle confirm that no activity was started.
 */
package com.syronor.minder.Login.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.syronor.minder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegisterUITest {

    @Test
    public void theEmailAndPasswordRulesStopARegistrationBeforeItIsSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without the invited address there is nothing to register.
        RegisterUI screen = Robolectric.buildActivity(RegisterUI.class).setup().get();
        // The password meets every rule and matches its repeat, so the only failure left is the
        // missing invited e-mail.
        assertEquals(app.getString(R.string.RegisterErrorEmail), errorAfterRegistering(screen, "Dave-Pass-1", "Dave-Pass-1"));

        Intent invited = new Intent(app, RegisterUI.class)
                .putExtra(AcceptInviteUI.EMAIL_REGISTER_KEY, "dave@example.com")
                .putExtra(AcceptInviteUI.SERVER_URL_REGISTER_KEY, "https://localhost/")
                .putExtra(AcceptInviteUI.INVITATION_UID_KEY, "7d5ea574-ce82-410f-8cf0-aba0fceabfd1");
        // The same three extras that AcceptInviteUI defines are supplied here, which lets the
        // password rules be reached.
        screen = Robolectric.buildActivity(RegisterUI.class, invited).setup().get();
        // Each password misses exactly one rule: the first has no digit, the next no lowercase
        // letter, the next no uppercase letter.
        assertEquals(app.getString(R.string.RegisterErrorDigit), errorAfterRegistering(screen, "Dave-Pass", "Dave-Pass"));
        assertEquals(app.getString(R.string.RegisterErrorLower), errorAfterRegistering(screen, "DAVE-PASS-1", "DAVE-PASS-1"));
        assertEquals(app.getString(R.string.RegisterErrorUpper), errorAfterRegistering(screen, "dave-pass-1", "dave-pass-1"));
        // Both entries pass every character rule and differ only in the case of their first
        // letter, so only the match check can fail.
        assertEquals(app.getString(R.string.RegisterErrorPasswordNotMatches), errorAfterRegistering(screen, "Dave-Pass-1", "dave-Pass-1"));

        // Nothing was sent: no result screen and no return to the login screen.
        Thread.sleep(300);
        // The sleep gives any registration request time to complete, and the idle runs its
        // main-thread callbacks, so a started result or login screen would be caught below.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Reuses the one screen across calls and reads the single shared error view, so each call
     * returns the message left by its own click.
     */
    private static String errorAfterRegistering(RegisterUI screen, String password, String repeat) {
        ((EditText) screen.findViewById(R.id.register_password)).setText(password);
        ((EditText) screen.findViewById(R.id.register_repeat_password)).setText(repeat);
        screen.findViewById(R.id.register_button).performClick();
        return ((TextView) screen.findViewById(R.id.register_error_textview)).getText().toString();
    }
}
