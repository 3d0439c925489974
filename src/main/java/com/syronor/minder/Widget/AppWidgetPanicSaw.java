package com.syronor.minder.Widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.syronor.minder.Login.UI.LoginMainUI;
import com.syronor.minder.Main.UI.SplashCountdownActivity;
import com.syronor.minder.R;
import com.syronor.minder.Utilities.Connection.Alarms.Tasks.PendingAlarmTasks;
import com.syronor.minder.Utilities.Connection.Model.EventModel.Enumerations.NotificationSeverity;
import com.syronor.minder.Utilities.Settings;
import com.syronor.utilities.loggerUtility.Logger;

public class AppWidgetPanicSaw extends AppWidgetProvider
{
    private static final String WIDGET_ALARM = "com.syronor.minderrtp.widget.AppWidget.WIDGET_ALARM";
    private static final String ButtonKey = "ButtonKey";

    //Sends an update broadcast to this widget, so it can be refreshed from any context.
    public static void UpdateWidget(Context context)
    {
        Intent intent = new Intent(context, AppWidgetPanicSaw.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = {R.xml.app_widget_panic_saw};
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        if (intent.getAction() != null && intent.getAction().equals(WIDGET_ALARM) &&
                intent.getExtras() != null && intent.getExtras().getInt(ButtonKey) == R.id.widget_button_saw)
        {
            //Send Safe and Well alarm.
            PendingAlarmTasks serialTasks = new PendingAlarmTasks(context,
                    "Safe and Well.",
                    NotificationSeverity.Info.ordinal(),
                    context.getString(R.string.alarm_description_no_message));
            serialTasks.SerialAlarmSending();
            return;
        }

        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        Logger.LogDebug("Widget Updated!");
        updateAppWidget(context);
    }

    private void updateAppWidget(Context context)
    {
        Settings settings = new Settings(context);
        PendingIntent pendingIntent;
        RemoteViews views;
        ComponentName thewidget;
        AppWidgetManager manager;

        //Configure intent to open the App.
        Intent intent = new Intent(context, LoginMainUI.class);
        pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //Check if the access token has been set, if not, change the icon to logout.
        if (settings.getDeviceID() <= -1 ||
                settings.getAccessToken().trim().length() == 0)
        {
            //Set Widget to logged out Layout.
            views = new RemoteViews(context.getPackageName(), R.layout.app_widget_logged_out);

            //Set Icon click event.
            views.setOnClickPendingIntent(R.id.widget_logo, pendingIntent);
        }
        else
        {
            //Set Widget to normal Layout.
            views = new RemoteViews(context.getPackageName(), R.layout.app_widget_panic_saw);

            //Set Icon click event.
            views.setOnClickPendingIntent(R.id.widget_logo, pendingIntent);

            //Setup UI Alarm Buttons
            SetupAlarmUI(views, context);
        }

        //Update the Widget
        thewidget = new ComponentName(context, AppWidgetPanicSaw.class);
        manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(thewidget, views);
    }

    private void SetupAlarmUI(RemoteViews views, Context context)
    {
        //Panic Alarm Intent. Opens the Splashcountdown Activity.
        Intent intent = new Intent(context, SplashCountdownActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("type", "Panic Alarm");
        intent.putExtra("severity", NotificationSeverity.Critical.ordinal());
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_button_panic, pendingIntent);

        //Safe and Well button sends a broadcast handled in onReceive.
        //The Intent names this provider, as Android 8+ delivers no implicit broadcast to it.
        Intent sawIntent = new Intent(context, AppWidgetPanicSaw.class).setAction(WIDGET_ALARM);
        sawIntent.putExtra(ButtonKey, R.id.widget_button_saw);
        PendingIntent sawPendingIntent = PendingIntent.getBroadcast(context,
                R.id.widget_button_saw,
                sawIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_button_saw, sawPendingIntent);
    }
}
