/*
 * Writes the logger's contents to the log file path from PhoneUtils and shows that path in a
 * toast.
 */
package com.syronor.minder.Main.UI.Listeners;

import android.view.View;
import android.widget.Toast;

import com.syronor.minder.Settings.SettingsActivity;
import com.syronor.minder.Utilities.PhoneUtils;
import com.syronor.utilities.loggerUtility.Logger;

import java.io.FileNotFoundException;

public class StatusFileOnClickListener implements View.OnClickListener
{
    private final SettingsActivity statusUI;

    public StatusFileOnClickListener(SettingsActivity statusUI)
    {
        this.statusUI = statusUI;
    }

    @Override
    public void onClick(View view)
    {
        try
        {
            PhoneUtils phoneUtils = new PhoneUtils(statusUI);
            String pathName = phoneUtils.getLogFilePath();
            Logger.dumpLogToFile(pathName);
            Toast.makeText(statusUI, "File saved in: " + pathName, Toast.LENGTH_SHORT).show();
        }
        catch (FileNotFoundException e)
        {
            // When the file cannot be opened, the error is only logged and no toast is shown.
            Logger.LogError("Log File not found!");
        }
    }
}
