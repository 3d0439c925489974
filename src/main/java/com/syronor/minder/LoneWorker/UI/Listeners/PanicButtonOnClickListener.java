/*
 * Handles a panic button press by starting the lone worker background service with the extra
 * "ResultKey" set to false and then calling the screen's UITermination.
 */
package com.syronor.minder.LoneWorker.UI.Listeners;

import android.content.Intent;
import android.view.View;

import com.syronor.minder.LoneWorker.Services.LoneWorkerBackgroundService;
import com.syronor.minder.LoneWorker.UI.LoneWorkerMainUI;

public class PanicButtonOnClickListener implements View.OnClickListener {

    //<editor-fold desc="Private Properties">
    private final LoneWorkerMainUI UI;
    //</editor-fold>

    //<editor-fold desc="Constructors">
    public PanicButtonOnClickListener(LoneWorkerMainUI ui){
        this.UI = ui;
    }
    //</editor-fold>

    //<editor-fold desc="Public Methods - View.OnClickListener interface">

    @Override
    public void onClick(View v) {
        Intent i = new Intent(UI, LoneWorkerBackgroundService.class);
        i.putExtra("ResultKey", false);
        // The service is started before UITermination, since the screen itself is the context that
        // launches it.
        UI.startService(i);
        UI.UITermination();
    }
    //</editor-fold>
}
