/*
 * Places widgets through Robolectric's AppWidgetManager shadow, taps their buttons and checks the
 * resulting activities, broadcasts, toasts, services and settings. A session is faked with a
 * device ID and a token in Settings. ShadowWidgetHost, enabled through @Config for the whole
 * class, lets a provider-wide update redraw each placed widget. Each tap is followed by an idle of
 * the main looper, so the work it posts has run before the checks.
 */
package com.syronor.minder.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.RemoteViews;

import com.syronor.minder.Communication.Services.CommunicationService;
import com.syronor.minder.Login.UI.LoginMainUI;
import com.syronor.minder.Main.UI.SplashCountdownActivity;
import com.syronor.minder.R;
import com.syronor.minder.Utilities.Connection.Model.EventModel.Enumerations.NotificationSeverity;
import com.syronor.minder.Utilities.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreenWidgetsTest.ShadowWidgetHost.class)
public class HomeScreenWidgetsTest {

    /**
     * JUnit builds a new instance for each test, so these fields are fresh every time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private final Settings settings = new Settings(app);

    @Test
    public void withoutASessionTheWidgetShowsOnlyTheLogoThatOpensTheLogin() {
        int widget = place(AppWidgetFull.class, R.layout.app_widget_full);

        // Without a session, the drawn layout has no panic button and no master switch.
        assertNull(widgets.getViewFor(widget).findViewById(R.id.widget_button_panic));
        assertNull(widgets.getViewFor(widget).findViewById(R.id.widget_button_master_switch));
        // The logo is the only control left, and tapping it opens the login screen.
        click(widget, R.id.widget_logo);
        assertEquals(LoginMainUI.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePanicButtonOpensThePanicCountdown() {
        // The panic and safe-and-well buttons are drawn only with a session.
        logIn();
        int widget = place(AppWidgetPanicSaw.class, R.layout.app_widget_panic_saw);

        click(widget, R.id.widget_button_panic);
        Intent countdown = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashCountdownActivity.class.getName(), countdown.getComponent().getClassName());
        assertEquals("Panic Alarm", countdown.getStringExtra("type"));
        assertEquals(NotificationSeverity.Critical.ordinal(), countdown.getIntExtra("severity", -1));
    }

    @Test
    public void theSafeAndWellButtonBroadcastsToItsOwnWidget() {
        logIn();
        int widget = place(AppWidgetPanicSaw.class, R.layout.app_widget_panic_saw);

        click(widget, R.id.widget_button_saw);
        // Android 8 and later hand a manifest receiver only a broadcast that names it.
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent is the one the tap caused.
        Intent tap = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.syronor.minderrtp.widget.AppWidget.WIDGET_ALARM", tap.getAction());
        // The intent names AppWidgetPanicSaw itself, so it is delivered to that widget's manifest
        // receiver.
        assertEquals(new ComponentName(app, AppWidgetPanicSaw.class), tap.getComponent());
    }

    @Test
    public void theGpsSwitchTurnsGpsOnOnlyOnceCommsAreOn() {
        logIn();
        int widget = place(AppWidgetFull.class, R.layout.app_widget_full);

        // Comms is still off, so GPS is refused and stays off.
        click(widget, R.id.widget_button_gps_service);
        assertFalse(settings.getGpsEnabled());
        // The toast text splits its two lines with the platform line separator.
        assertEquals("GPS Tracking require:" + System.lineSeparator() + "Coms to be enabled.", ShadowToast.getTextOfLatestToast());

        click(widget, R.id.widget_button_comms_service);
        assertTrue(settings.getCommsEnabled());
        // Turning comms on also starts CommunicationService.
        assertEquals(CommunicationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With comms now on, the same tap turns GPS on.
        click(widget, R.id.widget_button_gps_service);
        assertTrue(settings.getGpsEnabled());
    }

    private void logIn() {
        // These two values are what make the widgets draw their logged-in layout.
        settings.setDeviceID(1);
        settings.setAccessToken("token");
    }

    /**
     * Places the widget on the home screen, which has it draw itself.
     */
    private int place(Class<? extends AppWidgetProvider> provider, int layout) {
        // The provider is told about the new widget and posts its drawing to the main looper,
        // which the idle then runs.
        int widget = widgets.createWidget(provider, layout);
        shadowOf(Looper.getMainLooper()).idle();
        return widget;
    }

    /**
     * Taps a button of the widget as it is shown now.
     */
    private void click(int widget, int button) {
        // getViewFor returns the widget as it is drawn now, so a button missing from the current
        // layout gives null here.
        widgets.getViewFor(widget).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The home screen's part that Robolectric leaves out: views a provider sends for all its widgets
     * are shown on each of them.
     */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgetHost extends ShadowAppWidgetManager {
        /**
         * getAppWidgetIds gives every placed widget of this provider, and the ID-array overload
         * applies the views to each one; with none placed, nothing is updated.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }
}
