/*
 * Checks the access-credential flow against the stub server. The main screen fetches the user's
 * credentials in the background, and a tap on its access button passes them as a string extra to
 * AccessCredentialActivity, which lists each one with its state. The first test taps repeatedly
 * until the extra is there, then checks the button's alert style and the listed rows. The second
 * test builds the extra directly, after clearing one credential's expiry on the server, to check
 * that an empty expiry is shown.
 */
package com.syronor.minder.Main.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syronor.minder.R;
import com.syronor.minder.ServerSession;
import com.syronor.minder.common.communication.controllers.ComController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccessCredentialActivityTest {

    @Rule
    public ServerSession session = new ServerSession();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theAccessButtonListsTheUsersCredentialsWithTheirState() throws Exception {
        MinderMainUI main = Robolectric.buildActivity(MinderMainUI.class).setup().get();
        // Forgets activities started while setting up, so only starts from the taps below are
        // seen.
        shadowOf(app).clearNextStartedActivities();

        // The main screen fetches the credentials in the background; a tap carries what it holds.
        Intent intent = null;
        // Tries up to 100 times, about 10 s, tapping each time until a started intent carries the
        // credentials extra; an earlier tap may start the activity before the fetch is done.
        for (int i = 0; i < 100 && (intent == null || intent.getStringExtra(ComController.USER_ACCESS_CREDENTIALS) == null); i++) {
            Thread.sleep(100);
            // Runs posted main-thread work, including the result of the background fetch, before
            // the next tap.
            shadowOf(Looper.getMainLooper()).idle();
            main.findViewById(R.id.main_button_access).performClick();
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(intent.getStringExtra(ComController.USER_ACCESS_CREDENTIALS));
        assertEquals(AccessCredentialActivity.class.getName(), intent.getComponent().getClassName());
        // One of them is not active, so the button is in the alert style.
        assertEquals(R.drawable.roundedless_primary_panic_style,
                shadowOf(main.findViewById(R.id.main_button_access).getBackground()).getCreatedFromResId());

        AccessCredentialActivity screen = Robolectric.buildActivity(AccessCredentialActivity.class, intent).setup().get();
        // Idling lets the RecyclerView bind its rows before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.AccessCredentialRecyclerView);
        // The stub server holds two credentials for this user: one active, one expired.
        assertEquals(2, list.getAdapter().getItemCount());
        assertRow(list, 0, "Head Office front door [101-00012345]", "Active");
        assertRow(list, 1, "North Depot gate [102-00067890]", "Expired");
    }

    @Test
    public void aCredentialWithoutAnExpiryIsListedWithAnEmptyExpiry() {
        synchronized (session.server.state) {
            // Changed under the state lock, since the server reads this state from its own thread.
            session.server.state.Credentials.get(0).ValidTo = null;
        }
        // The credentials as the main screen fetches them and a tap on its access button carries them.
        Intent intent = new Intent(app, AccessCredentialActivity.class)
                .putExtra(ComController.USER_ACCESS_CREDENTIALS, ComController.GetAccessCredentials(app));

        AccessCredentialActivity screen = Robolectric.buildActivity(AccessCredentialActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.AccessCredentialRecyclerView);
        assertRow(list, 0, "Head Office front door [101-00012345]", "Active");
        // A credential with a null ValidTo gets an empty validity text in its row.
        assertEquals("", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.AccessValidityTextView)).getText().toString());
    }

    /**
     * Checks one bound row's name-and-number text and its state text.
     * findViewHolderForAdapterPosition returns null for a row with no bound view, which would fail
     * here with a NullPointerException.
     */
    private static void assertRow(RecyclerView list, int position, String credential, String state) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        assertEquals(credential, ((TextView) row.findViewById(R.id.AccessCredentialTextView)).getText().toString());
        assertEquals(state, ((TextView) row.findViewById(R.id.AccessCredentialStatusTextView)).getText().toString());
    }
}
