/*
 * Checks that NotifyWithSound releases its MediaPlayer after playing. Robolectric is given a 500
 * ms clip for the default notification URI, a listener collects the shadow of each player created,
 * and the main looper is run for one second, past the clip's end.
 */
package com.syronor.utilities.notifyUser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotifyUserTest {

    @Test
    public void theSoundsPlayerIsReleasedOnceItHasPlayed() {
        Application app = RuntimeEnvironment.getApplication();
        // Without media info for this data source, the shadow player fails to prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        NotifyUser.NotifyWithSound(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }
}
