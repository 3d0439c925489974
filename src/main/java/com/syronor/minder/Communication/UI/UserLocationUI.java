/*
 * Shows one user's last known position on a map. onCreate decodes a UserInfoModel from the
 * MAP_USER extra, parses its "lat,long,accuracy" string into GPSLocation and keeps the user's
 * name. onMapReady, called asynchronously once the map fragment is ready, draws an accuracy
 * circle, a centre dot and a named marker from that state. The button passes the same position to
 * the Maps app.
 */
package com.syronor.minder.Communication.UI;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.syronor.minder.R;
import com.syronor.minder.Utilities.UserInfoModel;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

/**
 * The UI for displaying the location information of a user.
 */

public class UserLocationUI extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * This screen's user's position, set in onCreate only when a valid three-part location
     * arrives.
     */
    private Location GPSLocation;
    /**
     * Stays empty when no MAP_USER extra arrives, which makes onMapReady skip the name marker.
     */
    private String userName = "";
    /**
     * Intent extra key; its value is read as UserInfoModel JSON.
     */
    public static final String MAP_USER = "MapUser";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_location);

        if (getIntent() != null) {
            if (getIntent().hasExtra(MAP_USER)) {

                Gson gson = new Gson();
                final UserInfoModel userInfo = gson.fromJson(getIntent().getStringExtra(MAP_USER), UserInfoModel.class);
                // Expected format is "lat,long,accuracy", e.g. "53.34,-6.26,20" for a 20 m radius.
                // Any other part count leaves no position, and a non-numeric part throws
                // NumberFormatException.
                String location = userInfo.LastKnownLocation;
                userName = userInfo.Name;
                if (location != null && !location.isEmpty()) {
                    String[] parts = location.split(",");
                    if (parts.length == 3) {
                        GPSLocation = new Location("");
                        GPSLocation.setLatitude(Double.parseDouble(parts[0]));
                        GPSLocation.setLongitude(Double.parseDouble(parts[1]));
                        GPSLocation.setAccuracy(Float.parseFloat(parts[2]));
                    }
                }
            }
        }
        // The listener is set whether or not a position was parsed and simply returns when there
        // is none.
        findViewById(R.id.OpenUserLocationInMaps).setOnClickListener(v -> {
            // No known location to open
            if (GPSLocation == null)
                return;
            // Open in Google Maps
            Uri gmmIntentUri = Uri.parse("geo:" + GPSLocation.getLatitude() + "," +
                    GPSLocation.getLongitude());
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // setPackage sends the geo: view intent straight to the Maps app rather than offering
            // a chooser.
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);
        });
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.UserLocationMap);
        if (mapFragment != null) {
            // getMapAsync calls back after onCreate has finished, so onMapReady sees the position
            // parsed above.
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Without a parsed position nothing is drawn and the camera keeps its default view.
        if (GPSLocation != null) {
            LatLng pos = new LatLng(GPSLocation.getLatitude(), GPSLocation.getLongitude());
            // Instantiates a new CircleOptions object and defines the center and radius
            CircleOptions circleOptions = new CircleOptions();
            circleOptions.center(pos);
            circleOptions.radius(GPSLocation.getAccuracy());
            circleOptions.strokeWidth(2);
            circleOptions.fillColor(Color.parseColor("#804BA8F4"));
            // Draw the accuracy circle in blue
            googleMap.addCircle(circleOptions);
            // Reusing the options after the first addCircle leaves the accuracy circle as drawn
            // and shapes a second, 4 m black dot at the centre.
            circleOptions.radius(4);
            circleOptions.strokeWidth(0);
            circleOptions.fillColor(Color.BLACK);
            // Draw the point position in black
            googleMap.addCircle(circleOptions);

            // Zoom level 16 centres the camera closely on the position.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 16));

            if (!userName.isEmpty()) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(pos).title(userName);
                Marker marker = googleMap.addMarker(markerOptions);
                // showInfoWindow opens the marker's name bubble without waiting for a tap.
                marker.showInfoWindow();
            }
        }
    }
}
