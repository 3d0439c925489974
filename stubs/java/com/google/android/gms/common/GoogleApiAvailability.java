// Stand-in for Google Play services' GoogleApiAvailability: the stand-ins beside it are the host,
// so it is always present.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    /**
     * Version of the client the app is built with. The stand-in reports 0, as it is no release of it.
     */
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 0;

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /**
     * The stand-in host is always present and up to date.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * No code this stand-in answers is one the user could fix.
     */
    public final boolean isUserResolvableError(int errorCode) {
        return false;
    }
}
