// Stand-in for Google Play services' LocationRequest: how often location updates are wanted.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    long getInterval() {
        return interval;
    }

    /**
     * Android's LocationManager has no fastest interval: updates come at the interval.
     */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    /**
     * Updates always come from the GPS provider, which is the high-accuracy one.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
