/*
 * Handles the acknowledge tap by starting LoneWorkerBackgroundService with the ResultKey extra set
 * to true, then asking the main lone-worker screen to end itself through UITermination.
 */
package com.syronor.minder.LoneWorker.UI.Listeners;

import android.content.Intent;
import android.view.View;

import com.syronor.minder.LoneWorker.Services.LoneWorkerBackgroundService;
import com.syronor.minder.LoneWorker.UI.LoneWorkerMainUI;

public class AcknowledgeButtonOnClickListener implements View.OnClickListener
{
    private final LoneWorkerMainUI UI;

    public AcknowledgeButtonOnClickListener( LoneWorkerMainUI ui ) {
        UI = ui;
    }

    public void onClick( View v ) {
        Intent stopService = new Intent( UI, LoneWorkerBackgroundService.class );
        stopService.putExtra( "ResultKey", true );
        UI.startService( stopService );
        UI.UITermination();
    }
}
