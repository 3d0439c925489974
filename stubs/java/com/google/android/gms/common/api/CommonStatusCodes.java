// Stand-in for Google Play services' CommonStatusCodes: status codes, compile-time constants as the
// callers switch on them.
package com.google.android.gms.common.api;

public class CommonStatusCodes {

    public static final int SUCCESS = 0;

    /**
     * The user must act first; the Status carries the screen to do it on.
     */
    public static final int RESOLUTION_REQUIRED = 6;

    protected CommonStatusCodes() {
    }
}
