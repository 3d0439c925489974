/*
 * Applies the lone worker sensor switch optimistically: the new value is stored at once, then a
 * background task sends the configuration to the server and, if that fails, stores the old value
 * back and reverts the switch.
 */
package com.syronor.minder.Settings.Listeners;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.syronor.minder.LoneWorker.Services.LoneWorkerBackgroundService;
import com.syronor.minder.Settings.SettingsActivity;
import com.syronor.minder.Utilities.Settings;
import com.syronor.minder.Widget.WidgetUpdater;
import com.syronor.minder.common.communication.controllers.ComController;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoneWorkerSensorEnabledOnClickListener implements View.OnClickListener {
    private final SettingsActivity Caller;
    private final Settings Settings;

    public LoneWorkerSensorEnabledOnClickListener(SettingsActivity caller, Settings settings) {
        this.Settings = settings;
        this.Caller = caller;
    }

    @Override
    public void onClick(View view) {
        // The click has already toggled the switch, so its state is the requested value.
        final boolean checked = ((CompoundButton) view).isChecked();

        ExecutorService Executor = Executors.newSingleThreadExecutor();
        // The Thread object is only used as a Runnable; its body runs on the executor's single
        // thread, keeping the network send off the UI thread.
        Executor.submit(new Thread(() -> {
            this.Settings.setSettingsLoneworkerSensorEnabled(checked);

            if (!ComController.SendLWConfig(this.Caller)) {
                this.Settings.setSettingsLoneworkerSensorEnabled(!checked);

                // The switch and the toast must be touched on the UI thread.
                this.Caller.runOnUiThread(() -> {
                    this.Caller.LoneWorkerSensorsEnabled.setChecked(!checked);
                    Toast.makeText(this.Caller, "Failed to send update to server." + System.lineSeparator() + "Settings were not changed.", Toast.LENGTH_LONG).show();
                });
            } else {
                this.Caller.startService(new Intent(this.Caller, LoneWorkerBackgroundService.class));
                WidgetUpdater.UpdateWidgets(this.Caller);
            }
        }));
        // The worker thread ends once its one task is done.
        Executor.shutdown();
    }
}
