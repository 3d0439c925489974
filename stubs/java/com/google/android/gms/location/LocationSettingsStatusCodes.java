// Stand-in for Google Play services' LocationSettingsStatusCodes: the location settings codes
// beside the common ones, compile-time constants as the callers switch on them.
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class LocationSettingsStatusCodes extends CommonStatusCodes {

    /**
     * The settings are not met and cannot be changed.
     */
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {
    }
}
