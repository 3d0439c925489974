package com.syronor.minder.Main.UI;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.syronor.minder.R;
import com.syronor.minder.ServerSession;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.State;

/**
 * Steps the alarm tests share. Waits go in 100 ms steps, idling the main looper at each.
 */
public final class AlarmSteps {

    private AlarmSteps() {
    }

    /**
     * The next start of the given activity, waiting up to the given number of steps; null if none.
     */
    public static Intent started(Class<?> activity, int steps) throws InterruptedException {
        for (int i = 0; ; i++) {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
                    return intent;
                }
            }
            if (i >= steps) {
                return null;
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The server's first event, waiting up to the given number of steps; null if none came.
     */
    public static State.Event firstEvent(ServerSession session, int steps) throws InterruptedException {
        for (int i = 0; ; i++) {
            synchronized (session.server.state) {
                if (!session.server.state.Events.isEmpty()) {
                    return session.server.state.Events.get(0);
                }
            }
            if (i >= steps) {
                return null;
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Brings up the countdown a screen has just asked for and presses its send-immediately button.
     */
    public static void sendFromCountdown() throws InterruptedException {
        Intent intent = started(SplashCountdownActivity.class, 0);
        SplashCountdownActivity countdown = Robolectric.buildActivity(SplashCountdownActivity.class, intent).setup().get();
        countdown.findViewById(R.id.SendAlarmImmediately).performClick();
    }
}
