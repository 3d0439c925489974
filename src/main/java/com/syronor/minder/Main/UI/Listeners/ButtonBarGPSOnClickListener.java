/*
 * Toggles GPS tracking from the settings button bar. Turning it off always succeeds. Turning it on
 * needs both the master switch and comms, and each missing requirement is reported with its own
 * toast. Widgets and the activity's switches are refreshed after every click.
 */
package com.syronor.minder.Main.UI.Listeners;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.syronor.minder.R;
import com.syronor.minder.Settings.SettingsActivity;
import com.syronor.minder.Utilities.Settings;
import com.syronor.minder.Widget.WidgetUpdater;

public class ButtonBarGPSOnClickListener implements View.OnClickListener {

    /**
     * Declared as Context, but onClick casts it to SettingsActivity at the end, so the caller must
     * be that activity.
     */
    private final Context BaseContext;
    private final ImageButton buttonBarGPS;

    public ButtonBarGPSOnClickListener(Context caller,ImageButton ButtonBarGPS) {

        BaseContext=caller;
        buttonBarGPS=ButtonBarGPS;
    }

    @Override
    public void onClick(View view) {

        Settings settings=new Settings(BaseContext);
        if(settings.getGpsEnabled()) {
            buttonBarGPS.setImageResource(R.drawable.ic_location_off);
            settings.setGpsEnabled(false);
        }else{
            if(!settings.getMinderEnabled()){
                Toast.makeText(BaseContext, "GPS Tracking require:" + System.lineSeparator() + "Master to be enabled.", Toast.LENGTH_LONG).show();

            }else {
                // The master check comes first, so with both master and comms off, only the master
                // toast is shown.
                if (settings.getCommsEnabled()) {
                    buttonBarGPS.setImageResource(R.drawable.ic_location_on);
                    settings.setGpsEnabled(true);
                } else {
                    Toast.makeText(BaseContext, "GPS Tracking require:" + System.lineSeparator() + "Coms to be enabled.", Toast.LENGTH_LONG).show();

                }
            }
        }
        //Update widgets after turning GPS on/off
        WidgetUpdater.UpdateWidgets(BaseContext);
        ((SettingsActivity)BaseContext).RefreshSwitchStatus();
    }
}
