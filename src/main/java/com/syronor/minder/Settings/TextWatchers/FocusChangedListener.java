/*
 * Focus gain stores the field text in ValueBeforeUpdate. Focus loss rejects empty or out-of-range
 * input by showing a toast and restoring that text. Follow-up work runs only when the text really
 * changed. For code 1 the server calls run on a new background executor, and any failure restores
 * the stored text on the UI thread.
 */
package com.syronor.minder.Settings.TextWatchers;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.syronor.minder.Communication.Services.CommunicationService;
import com.syronor.minder.LoneWorker.Services.LoneWorkerBackgroundService;
import com.syronor.minder.Settings.SettingsActivity;
import com.syronor.minder.Utilities.Connection.Model.Enumerations.LWDeviceResponseEnum;
import com.syronor.minder.Utilities.Settings;
import com.syronor.minder.common.communication.controllers.ComController;
import com.syronor.utilities.sensorUtilities.abstracts.aSensor;
import com.syronor.utilities.sensorUtilities.enumerations.eSensorType;
import com.syronor.utilities.sensorUtilities.factories.fSensors;

import java.util.concurrent.Executors;

/**
 * When the field loses focus, its integer value is checked against an inclusive [min, max] range
 * and reverted if it is out of range. If the value changed, serviceToRestart 1 pushes the
 * lone-worker config and then restarts LoneWorkerBackgroundService. serviceToRestart 2 restarts
 * CommunicationService.
 */
public class FocusChangedListener implements View.OnFocusChangeListener
{

    private final EditText callingEditText;
    private final int ServiceToRestart, saneValueMin, saneValueMax;
    private final SettingsActivity caller;
    /**
     * Set only when focus is gained. It is the target for every revert and the baseline for the
     * change checks.
     */
    private String ValueBeforeUpdate;

    public FocusChangedListener(SettingsActivity baseContext, EditText editText, int min, int max, int serviceToRestart)
    {
        caller = baseContext;
        callingEditText = editText;
        saneValueMin = min;
        saneValueMax = max;
        ServiceToRestart = serviceToRestart;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        if (hasFocus) {
            ValueBeforeUpdate = callingEditText.getText().toString();
        }
        else {
            // Empty text is rejected before parsing, because Integer.parseInt throws on an empty
            // string.
            if (callingEditText.getText().toString().isEmpty()) {
                Toast.makeText(caller, "Value should be between " + saneValueMin + " and " + saneValueMax, Toast.LENGTH_LONG).show();

                callingEditText.setText(ValueBeforeUpdate);

                return;
            }

            // Both bounds are inclusive. With min 1 and max 60, "0" and "61" are reverted, while
            // "1" and "60" pass.
            if (saneValueMin > Integer.parseInt(callingEditText.getText().toString()) || Integer.parseInt(callingEditText.getText().toString()) > saneValueMax) {
                Toast.makeText(caller, "Value should be between " + saneValueMin + " and " + saneValueMax, Toast.LENGTH_LONG).show();

                callingEditText.setText(ValueBeforeUpdate);

                return;
            }

            // The change check compares raw text, so focus leaving an unedited field sends
            // nothing.
            if (ServiceToRestart == 1 && !ValueBeforeUpdate.equals(callingEditText.getText().toString())) {
                Executors.newSingleThreadExecutor().submit(new Thread(() -> {
                    // If the config is not delivered, the text is restored and no service is
                    // restarted.
                    if (!ComController.SendLWConfig(caller)) {
                        caller.runOnUiThread(() -> {
                            callingEditText.setText(ValueBeforeUpdate);
                            Toast.makeText(caller, "Failed to send update to server." + System.lineSeparator() + "Settings were not changed.", Toast.LENGTH_LONG).show();
                        });
                        return;
                    }

                    Settings _settings = new Settings(caller);

                    // When lone-worker status is on, an OK response must also succeed before the
                    // service restarts.
                    if (_settings.getSettingsLoneworkerStatus()) {
                        if (!SendLoneWorkerOk()) {
                            caller.runOnUiThread(() -> {
                                callingEditText.setText(ValueBeforeUpdate);
                                Toast.makeText(caller, "Failed to send update to server." + System.lineSeparator() + "Settings were not changed.", Toast.LENGTH_LONG).show();
                            });
                            return;
                        }
                    }

                    // Reached only after the config send succeeds, and after SendLoneWorkerOk
                    // succeeds too if lone-worker status is on.
                    caller.startService(new Intent(caller, LoneWorkerBackgroundService.class));
                }));
            }

            // Code 2 restarts the service directly on the UI thread, with no server call.
            if (ServiceToRestart == 2 && !ValueBeforeUpdate.equals(callingEditText.getText().toString())) {
                caller.startService(new Intent(caller, CommunicationService.class));
            }
        }
    }

    /**
     * Returns true only when a GPS sensor is available and SendLWDeviceResponse succeeds. A null
     * sensor returns false, which the caller treats as a failed update. It blocks for up to 5
     * seconds, so it is called from the background executor.
     */
    private boolean SendLoneWorkerOk()
    {
        boolean _status = false;

        aSensor _sensor = fSensors.getSensor(caller, eSensorType.GPS);
        if (_sensor != null) {
            // Waits 5 seconds on this listener's monitor before reading the sensor. An interrupt
            // ends the wait early and is ignored.
            synchronized (this) {
                try {
                    wait(5000);
                }
                catch (InterruptedException ignored) {}
            }

            Bundle _location = _sensor.getData();

            // Sent as "latitude,longitude,accuracy". Missing keys fall back to 0, giving
            // "0.0,0.0,0.0".
            String _value = _location.getDouble("Latitude", 0d) + "," + _location.getDouble("Longitude",
                            0d) + "," + _location.getFloat("Accuracy", 0f);

            if (ComController.SendLWDeviceResponse(caller, LWDeviceResponseEnum.Ok, _value)) {
                LoneWorkerBackgroundService.DeleteNotification(caller);

                _status = true;
            }

            // cleanUp runs whether or not the response was delivered.
            _sensor.cleanUp();
        }

        return _status;
    }
}
