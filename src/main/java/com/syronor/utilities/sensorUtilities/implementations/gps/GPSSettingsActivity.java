/*
 * Launched by GPS with a location-settings Status extra; it starts that status's resolution with
 * request code 1, then finishes.
 */
package com.syronor.utilities.sensorUtilities.implementations.gps;

import android.app.Activity;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.api.Status;

public class GPSSettingsActivity extends Activity {

    public static final String StatusCodeKey = "StatusCodeKey";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if(getIntent() != null && getIntent().hasExtra(StatusCodeKey)) {

            Status status = getIntent().getParcelableExtra(StatusCodeKey);
            try {
                if (status != null) {
                    status.startResolutionForResult(this, 1);
                }
                // Reached even when the extra is null, but skipped when sending the resolution
                // throws.
                finish();
            } catch (IntentSender.SendIntentException e) {

            }
        }
    }


}
