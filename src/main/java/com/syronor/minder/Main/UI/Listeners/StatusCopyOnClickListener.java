/*
 * Copies the messages of up to the last ten log entries to the clipboard as plain text, one per
 * line, and shows a toast.
 */
package com.syronor.minder.Main.UI.Listeners;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.syronor.minder.Settings.SettingsActivity;
import com.syronor.utilities.loggerUtility.LogEntry;
import com.syronor.utilities.loggerUtility.Logger;

public class StatusCopyOnClickListener implements View.OnClickListener
{
    private final SettingsActivity statusUI;

    public StatusCopyOnClickListener(SettingsActivity statusUI)
    {
        this.statusUI = statusUI;
    }

    @Override
    public void onClick(View view)
    {
        ClipboardManager clipboard = (ClipboardManager) statusUI.getSystemService(Context.CLIPBOARD_SERVICE);
        String line = "";
        int count = 0;
        // The counter stops the loop after ten entries even if the logger returns more. Each
        // message is followed by the platform line separator, so three entries give three lines
        // with a trailing break.
        for (LogEntry logEntry : Logger.getLastXLogs(10))
        {
            line = line.concat(logEntry.getMessage()).concat(System.lineSeparator());
            if (++count == 10)
                break;
        }
        ClipData clip = ClipData.newPlainText("Log", line);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(statusUI, "Log coppied to clipboard.", Toast.LENGTH_SHORT).show();
    }
}
