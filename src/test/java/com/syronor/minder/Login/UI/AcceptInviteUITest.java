/*
 * Covers accepting an invitation in AcceptInviteUI against the ServerSession test server. An
 * invitation link carrying the first uid leads through RegisterUI to a new account on the invited
 * site and back to LoginMainUI. A code typed into the five fields is checked on the phone before
 * anything is sent, and the second uid, once valid in form, is refused by the server, whose answer
 * opens SendAlertResultActivity.
 */
package com.syronor.minder.Login.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.syronor.minder.Main.UI.AlarmSteps;
import com.syronor.minder.Main.UI.SendAlertResultActivity;
import com.syronor.minder.R;
import com.syronor.minder.ServerSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.State;

@RunWith(RobolectricTestRunner.class)
public class AcceptInviteUITest {

    private static final String DAVE_UID = "7d5ea574-ce82-410f-8cf0-aba0fceabfd1";
    private static final String USED_UID = "045e2c54-d455-4791-acd7-9a4ac9d12211";

    @Rule
    public ServerSession session = new ServerSession();

    @Test
    public void anInvitationLinkLeadsToARegisteredAccount() throws Exception {
        // The link carries the uid and the server's host and port as query parameters on a
        // Register path.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(session.address + "Register?uid=" + DAVE_UID
                + "&url=localhost:" + session.server.getPort()));
        AcceptInviteUI invite = Robolectric.buildActivity(AcceptInviteUI.class, link).setup().get();
        invite.findViewById(R.id.send_invitation_code).performClick();

        Intent register = AlarmSteps.started(RegisterUI.class, 150);
        // The invitation's email reaches RegisterUI as an extra.
        assertEquals("dave@example.com", register.getStringExtra(AcceptInviteUI.EMAIL_REGISTER_KEY));
        // Built from the started intent, so RegisterUI receives that email.
        RegisterUI screen = Robolectric.buildActivity(RegisterUI.class, register).setup().get();
        ((EditText) screen.findViewById(R.id.register_password)).setText("Dave-Pass-1");
        ((EditText) screen.findViewById(R.id.register_repeat_password)).setText("Dave-Pass-1");
        screen.findViewById(R.id.register_button).performClick();

        assertNotNull(AlarmSteps.started(LoginMainUI.class, 150));
        synchronized (session.server.state) {
            State.User dave = session.server.state.user("dave@example.com");
            assertTrue(dave.checkPassword("Dave-Pass-1"));
            // The new account belongs to site 1, its first site.
            assertEquals(1, (int) dave.Sites.get(0));
            // Registering marks the invitation as used.
            assertTrue(session.server.state.Invitations.get(0).Used);
        }
    }

    @Test
    public void theTypedCodeIsCheckedOnThePhoneAndAUsedOneIsRefusedByTheServer() throws Exception {
        AcceptInviteUI invite = Robolectric.buildActivity(AcceptInviteUI.class).setup().get();
        ((EditText) invite.findViewById(R.id.invite_server)).setText(session.address);
        // Split at the hyphens into five parts, one per field.
        String[] parts = USED_UID.split("-");
        int[] fields = {R.id.uid_1_invite_field_edittext, R.id.uid_2_invite_field_edittext,
                R.id.uid_3_invite_field_edittext, R.id.uid_4_invite_field_edittext, R.id.uid_5_invite_field_edittext};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) invite.findViewById(fields[i])).setText(parts[i]);
        }
        ((EditText) invite.findViewById(fields[4])).setText("9a4ac9d1221");

        invite.findViewById(R.id.send_invitation_code).performClick();
        assertEquals(invite.getString(R.string.AcceptInvite_Invalid_Field_5),
                ((TextView) invite.findViewById(R.id.error_accept_invitation_code_textview)).getText().toString());
        // Nothing was sent, so no result screen started.
        assertNull(AlarmSteps.started(SendAlertResultActivity.class, 10));

        ((EditText) invite.findViewById(fields[4])).setText(parts[4]);
        invite.findViewById(R.id.send_invitation_code).performClick();
        Intent result = AlarmSteps.started(SendAlertResultActivity.class, 150);
        // The default true means a missing extra would also fail this check.
        assertFalse(result.getBooleanExtra("IS_RESULT_SUCCESSFUL", true));
        // A refused code leaves the invite screen open.
        assertFalse(invite.isFinishing());
    }
}
