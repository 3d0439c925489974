/*
 * Clears the shared Logger's stored log whenever the view is clicked.
 */
package com.syronor.minder.Main.UI.Listeners;

import android.view.View;

import com.syronor.utilities.loggerUtility.Logger;

public class StatusClearOnClickListener implements View.OnClickListener
{
    @Override
    public void onClick(View v)
    {
        Logger.ClearLog();
    }
}
