// Stand-in for Google Play services' LocationSettingsRequest: the requests whose settings are
// checked. SettingsApi checks the GPS provider for all of them, so they need not be kept.
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    private LocationSettingsRequest() {
    }

    public static final class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
