// Stand-in for Google Play services' Api: names a service a GoogleApiClient is built with
// (only LocationServices.API exists here). The client needs nothing from it.
package com.google.android.gms.common.api;

public final class Api {
}
