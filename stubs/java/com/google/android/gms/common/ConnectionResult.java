// Stand-in for Google Play services' ConnectionResult: the result code of the availability check.
package com.google.android.gms.common;

public final class ConnectionResult {

    /**
     * The services the app needs are present.
     */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
