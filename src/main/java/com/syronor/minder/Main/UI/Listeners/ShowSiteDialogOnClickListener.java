/*
 * Dialog button listener that registers the device for the site selected in a spinner. It reads
 * the selected item as a SiteModel and starts a RegisterDeviceTask with the main activity, server
 * address and last login email captured at construction.
 */
package com.syronor.minder.Main.UI.Listeners;

import android.content.DialogInterface;
import android.widget.Spinner;

import com.syronor.minder.Login.Helpers.Tasks.RegisterDeviceTask;
import com.syronor.minder.Main.UI.MinderMainUI;
import com.syronor.minder.Utilities.SiteModel;

public class ShowSiteDialogOnClickListener implements DialogInterface.OnClickListener
{
    private final String LastLoginEmail;
    private final String ServerAddress;
    private final MinderMainUI MinderMainUIActivity;
    private final Spinner SiteSpinner;

    public ShowSiteDialogOnClickListener(MinderMainUI minderMainUIActivity, String serverAddress, Spinner siteSpinner, String lastLoginEmail)
    {
        MinderMainUIActivity = minderMainUIActivity;
        SiteSpinner = siteSpinner;
        LastLoginEmail = lastLoginEmail;
        ServerAddress = serverAddress;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // The selection is read when the button is clicked, not at construction, and the spinner's
        // items must be SiteModel objects for the cast.
        SiteModel siteModel = (SiteModel) SiteSpinner.getSelectedItem();
        RegisterDeviceTask registerDeviceTask = new RegisterDeviceTask(MinderMainUIActivity, ServerAddress, LastLoginEmail, siteModel);
        registerDeviceTask.execute();
    }
}
