/*
 * Checks the consent screen against the stub server. Once the user's GDPR flag is cleared on the
 * server, the main screen starts GDPRActivity; ticking both boxes and pressing continue sends the
 * consent and finishes the screen. A second test shows that continue is enabled only while both
 * boxes are ticked, and that Back does not leave the screen.
 */
package com.syronor.minder.Main.UI;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.syronor.minder.R;
import com.syronor.minder.ServerSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.State;

@RunWith(RobolectricTestRunner.class)
public class GDPRActivityTest {

    @Rule
    public ServerSession session = new ServerSession();

    @Test
    public void aUserWhoHasNotAgreedIsAskedAtTheMainScreenAndHisConsentReachesTheServer() throws Exception {
        State.User alice;
        synchronized (session.server.state) {
            // Keeps the server's own user object, so the flag written when consent arrives can be
            // read from it afterwards.
            alice = session.server.state.user(ServerSession.USER);
            alice.GDPR = false;
        }
        Robolectric.buildActivity(MinderMainUI.class).setup();

        // Waits up to 150 steps of 100 ms, about 15 s, for the main screen to start the consent
        // screen.
        Intent asked = AlarmSteps.started(GDPRActivity.class, 150);
        GDPRActivity screen = Robolectric.buildActivity(GDPRActivity.class, asked).setup().get();
        screen.findViewById(R.id.GDPRPrivacyPolicy).performClick();
        screen.findViewById(R.id.GDPRGPSLocation).performClick();
        screen.findViewById(R.id.GDPR_ContinueButton).performClick();

        // Polls until the screen finishes, which it does once the server has taken the consent,
        // for at most about 15 s.
        for (int i = 0; i < 150 && !screen.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen.isFinishing());
        synchronized (session.server.state) {
            // Read under the state lock because the server thread wrote it.
            assertTrue(alice.GDPR);
        }
    }

    @Test
    public void continueNeedsBothBoxesAndBackDoesNotLeave() {
        // Built without a user or server exchange, since only the screen's own controls are tested
        // here.
        GDPRActivity screen = Robolectric.buildActivity(GDPRActivity.class).setup().get();
        View privacy = screen.findViewById(R.id.GDPRPrivacyPolicy);
        View gps = screen.findViewById(R.id.GDPRGPSLocation);
        View continueButton = screen.findViewById(R.id.GDPR_ContinueButton);

        assertFalse(continueButton.isEnabled());
        privacy.performClick();
        assertFalse(continueButton.isEnabled());
        gps.performClick();
        assertTrue(continueButton.isEnabled());
        // Unticking either box disables continue again; being enabled is not latched.
        privacy.performClick();
        assertFalse(continueButton.isEnabled());

        // Back is ignored, so the user cannot get past the screen without agreeing.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
    }
}
