/*
 * Clears the stored panic button address on click, but only while the physical panic button
 * setting is off; otherwise a toast asks the user to disable it first. An empty address makes the
 * next pairing scan for devices instead of reusing the saved one.
 */
package com.syronor.minder.Settings.Listeners;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.syronor.minder.Utilities.Settings;

public class PhysicalPanicButtonWipeOnClickListener implements View.OnClickListener
{

    private final Settings settings;
    private final Context baseContext;

    public PhysicalPanicButtonWipeOnClickListener(Context baseContext, Settings settings)
    {
        this.baseContext = baseContext;
        this.settings = settings;
    }

    @Override
    public void onClick(View view)
    {
        if (!settings.getPhysicalPanicButtonEnabled()) {
            settings.setPhysicalPanicButtonAddress("");

            Toast.makeText(baseContext, "Previous button settings were cleared.", Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(baseContext, "Please disable panic button first.", Toast.LENGTH_SHORT).show();
        }
    }
}
