/*
 * Toggles communications from the settings button bar, storing the new state in Settings and
 * updating the button icon. Turning comms off also turns GPS off, and turning them on needs the
 * master switch. CommunicationService is started after either change. Widgets and the activity's
 * switches are refreshed on every click, even a refused one.
 */
package com.syronor.minder.Main.UI.Listeners;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.syronor.minder.Communication.Services.CommunicationService;
import com.syronor.minder.R;
import com.syronor.minder.Settings.SettingsActivity;
import com.syronor.minder.Utilities.Settings;
import com.syronor.minder.Widget.WidgetUpdater;

public class ButtonBarComOnClickListener implements View.OnClickListener {

    private final SettingsActivity BaseContext;
    private final ImageButton buttonBarCom;

    public ButtonBarComOnClickListener(SettingsActivity caller,ImageButton ButtonBarCom) {

        BaseContext=caller;
        buttonBarCom=ButtonBarCom;
    }

    @Override
    public void onClick(View view) {

        Settings settings=new Settings(BaseContext);
        if(settings.getCommsEnabled()) {
            buttonBarCom.setImageResource(R.drawable.ic_comm_off);
            settings.setCommsEnabled(false);
            //Start Background Service
            BaseContext.startService(new Intent(BaseContext, CommunicationService.class));
            //Turn off GPS if it`s on
            if(settings.getGpsEnabled()){
                // GPS needs comms, as the GPS button checks, so the activity's GPS icon and the
                // GPS setting are switched off along with comms.
                BaseContext.ButtonBarGPS.setImageResource(R.drawable.ic_location_off);
                settings.setGpsEnabled(false);
            }
        }else{
            // With master off, the click changes nothing except showing the toast; the refresh
            // calls below still run.
            if(!settings.getMinderEnabled()){
                Toast.makeText(BaseContext, "Coms require:" + System.lineSeparator() + "Master to be enabled.", Toast.LENGTH_LONG).show();

            }else {
                //Turn COM ON
                buttonBarCom.setImageResource(R.drawable.ic_comm_on);
                settings.setCommsEnabled(true);
                //Start Background Service
                BaseContext.startService(new Intent(BaseContext, CommunicationService.class));
            }
        }

        //Update widgets after turning comms on/off
        WidgetUpdater.UpdateWidgets(BaseContext);
        BaseContext.RefreshSwitchStatus();
    }
}
