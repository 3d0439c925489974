/*
 * Supplies location fixes through the fused location provider of Google Play services. The
 * constructor builds the client, a high-accuracy request and a broadcast PendingIntent, then
 * connects. onConnected checks the location settings, and onResult starts updates and sets
 * IsEnabled only when that check succeeds. getData returns the static receiver's latest fix, falls
 * back to the provider's last known location, or, while not enabled, reruns the settings check and
 * returns zeros. A settings activity is launched at most once per modal interval across all
 * instances, and cleanUp removes updates and disconnects.
 */
package com.syronor.utilities.sensorUtilities.implementations.gps;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.syronor.utilities.LibrarySettings;
import com.syronor.utilities.generalUtilities.CheckStatus;
import com.syronor.utilities.loggerUtility.Logger;
import com.syronor.utilities.sensorUtilities.abstracts.aSensor;
import com.syronor.utilities.sensorUtilities.implementations.gps.receivers.LocationUpdateReceiver;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.Calendar;

/**
 * This 'GPS' class provides basic functionality for a GPS sensor.
 */
public class GPS extends aSensor  implements GoogleApiClient.ConnectionCallbacks, ResultCallback<LocationSettingsResult> {

    public static final String LatitudeKey = "Latitude";
    public static final String LongitudeKey = "Longitude";
    public static final String AccuracyKey = "Accuracy";

    private GoogleApiClient googleApiClient;
    private PendingIntent pendingIntent;
    private LocationRequest locationRequest;

    /**
     * Shared by all instances: epoch ms of the last settings-activity launch; 0 means never, so
     * the first RESOLUTION_REQUIRED result can show it.
     */
    private static long LastGPSModalShown = 0;

    /**
     * getData reads fixes through this object, and the receiver keeps its location in a static
     * field, so fixes delivered to any receiver instance are visible here.
     */
    private final static LocationUpdateReceiver locationUpdateReceiver =  new LocationUpdateReceiver();

    /**
     * Integer.MIN_VALUE from LibrarySettings.getInt means no setting, so the default applies, e.g.
     * 10 s, which CreateLocationRequest turns into 10000 ms.
     */
    private final static int UPDATE_INTERVAL =
            (LibrarySettings.getInt(GPS.class, "UPDATE_INTERVAL") == Integer.MIN_VALUE) ? 10 : LibrarySettings.getInt(GPS.class, "UPDATE_INTERVAL"); //In seconds.
    private final static int FASTEST_UPDATE_INTERVAL =
            (LibrarySettings.getInt(GPS.class, "FASTEST_UPDATE_INTERVAL") == Integer.MIN_VALUE) ? 5 : LibrarySettings.getInt(GPS.class,"FASTEST_UPDATE_INTERVAL"); //In seconds.
    /**
     * Default is 30*60*1000 = 1,800,000 ms, i.e. 30 minutes between settings dialogs.
     */
    private final static int GPS_MODAL_INTERVAL =
            (LibrarySettings.getInt(GPS.class, "GPS_MODAL_INTERVAL") == Integer.MIN_VALUE) ? 30 * 60 * 1000 : LibrarySettings.getInt(GPS.class,"GPS_MODAL_INTERVAL"); //In ms.

    /**
     * Set true only by a SUCCESS settings result; cleared on suspension or
     * SETTINGS_CHANGE_UNAVAILABLE. getData uses it to choose between reading a fix and rechecking
     * settings.
     */
    private boolean IsEnabled = false;

    public GPS(Context context)
    {
        super(context);

        // The client, request and PendingIntent must all exist before connect, since onConnected
        // and onResult use all three.
        CreateGoogleAPiClient();
        CreateLocationRequest();
        CreateLocationReceiver();

        googleApiClient.connect();
    }

    /**
     * This method creates the googleApiClient used for location updates.
     */
    private void CreateGoogleAPiClient()
    {
        googleApiClient = new GoogleApiClient.Builder(baseContext)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * This method creates the locationRequest used for location requests.
     */
    private void CreateLocationRequest()
    {
        locationRequest = new LocationRequest();
        // Seconds become ms through a long multiplier, so a large setting cannot overflow int.
        locationRequest.setInterval(UPDATE_INTERVAL*1000L);
        locationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL*1000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * This method creates the broadcast receiver for location updates.
     */
    private void CreateLocationReceiver()
    {
        Intent intent = new Intent(baseContext, locationUpdateReceiver.getClass());
        intent.setAction(LocationUpdateReceiver.Action);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code, so a
        // newer GPS instance takes over delivery. It stays mutable (FLAG_MUTABLE from API 31), so
        // the provider can fill in the fix.
        pendingIntent = PendingIntent.getBroadcast(baseContext, LocationUpdateReceiver.RequestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
    }

    /**
     * This method checks if google play service is available.
     * @param context The context.
     * @return True if available, false otherwise.
     */
    public static boolean CheckGooglePlayAvailability(Context context)
    {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // Logs whether the error is user-resolvable, but returns false either way; the error code
        // is not passed back.
        if (result != ConnectionResult.SUCCESS)
        {
            boolean UserRecoverable = GoogleApiAvailability.getInstance().isUserResolvableError(result);
            if(UserRecoverable)
                Logger.LogWarning("Google Play Services: User recoverable error detected! ErrorCode:" + result);
            else
                Logger.LogWarning("Google Play Services: Non user recoverable error detected! ErrorCode:" + result);

            return false;
        }
        return true;
    }

    @Override
    public Bundle getData() {

        // Zeros go in first, so the bundle always holds all three keys even without a fix or while
        // updates are not enabled.
        Bundle resultData = new Bundle();
        resultData.putDouble(LatitudeKey, 0);
        resultData.putDouble(LongitudeKey, 0);
        resultData.putFloat(AccuracyKey, 0);

        if(IsEnabled)
        {
            // The pushed fix is preferred; the last known location is queried only while the
            // receiver has none.
            Location currentLocation = locationUpdateReceiver.getCurrentLocation();
            if (currentLocation != null) {
                resultData.putDouble(LatitudeKey, currentLocation.getLatitude());
                resultData.putDouble(LongitudeKey, currentLocation.getLongitude());
                resultData.putFloat(AccuracyKey, currentLocation.getAccuracy());
            }
            else
            {
                Location lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                if (lastKnownLocation != null) {
                    resultData.putDouble(LatitudeKey, lastKnownLocation.getLatitude());
                    resultData.putDouble(LongitudeKey, lastKnownLocation.getLongitude());
                    resultData.putFloat(AccuracyKey, lastKnownLocation.getAccuracy());
                }
            }
        }
        else
        {
            // Not enabled yet: start another asynchronous settings check and return the zeros; a
            // SUCCESS result lets later calls read fixes.
            CheckLocationSettings();
        }

        return resultData;
    }

    @Override
    public void cleanUp()
    {
        // Removal goes through the client, so it is done only while the client is connected.
        if(googleApiClient != null && googleApiClient.isConnected())
        {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, pendingIntent);
            googleApiClient.disconnect();
        }
    }

    /**
     * This method checks the current enabled status for location services. If location services
     * isn't enabled, a dialog will ask the user to enable location services again.
     */
    private void CheckLocationSettings()
    {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        // The outcome arrives asynchronously in onResult, which this class implements.
        result.setResultCallback(this);
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.LogDebug("Google Play Services: Connected!");
        CheckLocationSettings();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger.LogDebug("Google Play Services: Disconnected!");
        // Until a new SUCCESS result, getData reruns the settings check instead of reading fixes.
        IsEnabled = false;
    }

    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        switch (locationSettingsResult.getStatus().getStatusCode()) {
            case CommonStatusCodes.SUCCESS:
                Logger.LogDebug("Location updates enabled!");
                IsEnabled = true;
                // Updates are sent to the PendingIntent rather than a callback, so fixes reach
                // LocationUpdateReceiver.
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, pendingIntent);
                break;
            case CommonStatusCodes.RESOLUTION_REQUIRED:

                Calendar CurrentDate = Calendar.getInstance();
                // All three must hold: the modal interval has passed, the device has GPS, and GPS
                // is off; e.g. a launch at time T blocks further ones until T + 1,800,000 ms with
                // the default.
                if (CurrentDate.getTimeInMillis() > LastGPSModalShown + GPS_MODAL_INTERVAL && CheckStatus.isGPSAvailable(baseContext) && !CheckStatus.isGPSEnabled(baseContext)) {
                    Logger.LogWarning("Location settings change required!");
                    // Stamped before launching, so repeated results inside the interval do not
                    // stack dialogs.
                    LastGPSModalShown = Calendar.getInstance().getTimeInMillis();
                    Intent intent = new Intent(baseContext, GPSSettingsActivity.class);
                    // NEW_TASK is required because baseContext need not be an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The Status is parcelable and carries the resolution that the activity
                    // starts.
                    intent.putExtra(GPSSettingsActivity.StatusCodeKey, locationSettingsResult.getStatus());
                    baseContext.startActivity(intent);
                }
                break;
            // Other status codes match no case and change nothing.
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:

                Toast.makeText(baseContext, "Location is currently unavailable.", Toast.LENGTH_LONG).show();
                Logger.LogWarning("Location settings unavailable.");
                IsEnabled = false;
                break;
        }
    }
}
