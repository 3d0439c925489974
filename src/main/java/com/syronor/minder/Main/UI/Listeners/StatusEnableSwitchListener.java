/*
 * Drives the settings activity's live log view from a switch. Turning it on stores the state in
 * SettingsActivity.isShowLogEnabled and starts a scheduled task. Once a second, that task collects
 * up to fifteen recent log messages and posts them to the log text view on the UI thread. Turning
 * it off stops the task and blanks the view.
 */
package com.syronor.minder.Main.UI.Listeners;

import android.widget.CompoundButton;

import com.syronor.minder.Settings.SettingsActivity;
import com.syronor.utilities.loggerUtility.LogEntry;
import com.syronor.utilities.loggerUtility.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class StatusEnableSwitchListener implements CompoundButton.OnCheckedChangeListener
{
    /**
     * Static, so every instance shares one executor and StopThreads can stop it from any of them.
     */
    private static ScheduledExecutorService ThreadExecutor;
    private final SettingsActivity statusUI;

    public StatusEnableSwitchListener(SettingsActivity statusUI)
    {
        this.statusUI = statusUI;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        SettingsActivity.isShowLogEnabled = isChecked;

        if (isChecked)
        {
            ThreadExecutor = Executors.newSingleThreadScheduledExecutor();
            Runnable runnable = () ->
            {
                String line = "";
                int count = 0;
                for (LogEntry logEntry : Logger.getLastXLogs(15))
                {
                    line = line.concat(logEntry.getMessage()).concat(System.lineSeparator());
                    if (++count == 15)
                        break;
                }
                String finalLine = line;
                // The text view is changed only on the UI thread, and the copy into finalLine
                // gives the lambda an effectively final value.
                statusUI.runOnUiThread(() -> statusUI.showLogView.setText(finalLine));
            };
            ThreadExecutor.scheduleAtFixedRate(runnable, 0, 1, TimeUnit.SECONDS);
        }
        else
        {
            StopThreads();
            statusUI.showLogView.setText("");
        }
    }

    public void StopThreads()
    {
        if (ThreadExecutor != null)
        {
            ThreadExecutor.shutdown();
            ThreadExecutor = null;
        }
    }
}
