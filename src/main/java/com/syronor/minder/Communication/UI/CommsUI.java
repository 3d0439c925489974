/*
 * Shows one received communication, decoded from a JSON intent extra, as a tabbed screen: a Data
 * tab with sender, time, type and body, and a Location tab with a map when the communication
 * carries a position. The Data fragment parses the extra and, as a side effect, sets the static
 * hasGPSLocation and GPSLocation fields. The pager adapter reads hasGPSLocation in getCount to
 * grow from one tab to two, and the Location fragment and its map callback read GPSLocation. The
 * Location tab therefore relies on the Data tab having parsed first.
 */
package com.syronor.minder.Communication.UI;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.syronor.minder.R;
import com.syronor.minder.Utilities.Connection.Polling.Model.CommsModel;
import com.syronor.utilities.generalUtilities.TimeUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public class CommsUI extends AppCompatActivity {

    /**
     * Static so the static nested fragment and adapter classes can share it; SetTexts sets it and
     * getCount reads it to decide whether a second tab exists.
     */
    private static boolean hasGPSLocation = false;
    /**
     * Position of the communication being shown: set for every forwarded POI, and for an event
     * only when its GPSLocation entry has exactly three parts, otherwise null.
     */
    private static Location GPSLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Static state outlives the activity, so the flag is cleared before the adapter first
        // counts tabs; without this, a location from an earlier communication would add a Location
        // tab to one that has none.
        hasGPSLocation = false;
        setContentView(R.layout.activity_comms_ui);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            //noinspection ConstantConditions
            actionBar.setDisplayShowCustomEnabled(true);//enable it to display a
            // custom view in the action bar.
            //noinspection ConstantConditions
            actionBar.setCustomView(getLayoutInflater().inflate(R.layout.actiobar, new LinearLayout(this), false));
        }
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        ViewPager mViewPager = findViewById(R.id.container);
        if (mViewPager != null)
            mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        if (tabLayout != null) {
            // post queues the tab linking to run after onCreate returns, and after the pager has
            // its adapter.
            tabLayout.post(() -> tabLayout.setupWithViewPager(mViewPager));
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment implements OnMapReadyCallback {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        public static final String INTENT_COMM = "comm";

        /**
         * Sections are numbered from 1, so getItem's position + 1 maps page 0 to the Data layout
         * and page 1 to the Location layout.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Missing arguments or any section other than 1 or 2 fall through to null, leaving the
            // page without a view.
            if (getArguments() != null && getArguments().containsKey(ARG_SECTION_NUMBER)) {
                int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
                if (sectionNumber == 1) {
                    View view = inflater.inflate(R.layout.fragment_comms_ui_event_data, container, false);
                    SetTexts(view);
                    return view;
                } else if (sectionNumber == 2) {
                    View view = inflater.inflate(R.layout.fragment_comms_ui_user_location, container, false);
                    // The map is a child fragment declared inside the inflated layout, so it is
                    // found through the child fragment manager; drawing happens later in
                    // onMapReady.
                    SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                            .findFragmentById(R.id.MessageMap);
                    if (mapFragment != null) {
                        mapFragment.getMapAsync(this);
                    }
                    View openInMaps = view.findViewById(R.id.OpenInMaps);
                    // GPSLocation is read when the view is built, as a comm opened later replaces it.
                    final Location location = GPSLocation;
                    openInMaps.setOnClickListener(v -> {
                        // Open in Google Maps
                        Uri gmmIntentUri = Uri.parse("geo:" + location.getLatitude() + "," + location.getLongitude());
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        // setPackage sends the geo: view intent straight to the Maps app rather
                        // than offering a chooser.
                        mapIntent.setPackage("com.google.android.apps.maps");
                        startActivity(mapIntent);
                    });
                    return view;
                }
            }
            return null;
        }

        /**
         * Decodes the INTENT_COMM extra into a CommsModel and fills the four text views. The body
         * format depends on commsType: StringData is shown as it is, POIForward is decoded as
         * POIForwardModel JSON, and any other type as a flat string-to-string map. Each view is
         * null-checked, so a layout lacking one still fills the rest.
         */
        private void SetTexts(View view) {
            if (getActivity() != null && getActivity().getIntent() != null &&
                    getActivity().getIntent().hasExtra(INTENT_COMM)) {
                Gson gson = new Gson();
                final CommsModel comm = gson.fromJson(
                        getActivity().getIntent().getStringExtra(INTENT_COMM),
                        CommsModel.class);

                TextView fromUser = view.findViewById(R.id.textViewFromUser);
                TextView sentAt = view.findViewById(R.id.textViewSentAt);
                TextView data = view.findViewById(R.id.textViewData);
                TextView CommsType = view.findViewById(R.id.textViewCommsType);

                if (fromUser != null) fromUser.setText(comm.fromUser);
                // Replacing 'T' turns an ISO-style timestamp separator into a space before the
                // text is passed to TimeUtils.utcToLocal with the display pattern dd/MM/yyyy
                // HH:mm:ss.
                if (sentAt != null && comm.sentAt != null) sentAt.setText(
                        TimeUtils.utcToLocal(comm.sentAt.replace("T", " "),
                                "dd/MM/yyyy HH:mm:ss"));
                // StringData gets the message title, POIForward the POI title, and every other
                // type the event title; an event map with a Name key later replaces this with
                // "Fwd: <name>".
                if (CommsType != null)
                    CommsType.setText(getString(comm.commsType ==
                            CommsModel.CommunicationType.StringData ?
                            R.string.main_comms_title_message :
                            (comm.commsType ==
                                    CommsModel.CommunicationType.POIForward ?
                                    R.string.main_comms_title_poi :
                                    R.string.main_comms_title_event)));
                if (comm.commsType == CommsModel.CommunicationType.StringData) {
                    if (data != null) data.setText(comm.data);
                } else {
                    if (comm.commsType ==
                            CommsModel.CommunicationType.POIForward) {
                        final CommsModel.POIForwardModel POI = gson.fromJson(comm.data,
                                CommsModel.POIForwardModel.class);
                        StringBuilder msg = new StringBuilder();
                        // Name, Category and Contact lines are written unconditionally, while
                        // Phone and Email lines appear only when non-empty.
                        msg.append("Name: ").append(POI.Name).append(System.lineSeparator());
                        msg.append("Category: ").append(POI.Category).append(System.lineSeparator());
                        msg.append("Contact Name: ").append(POI.Contact).append(System.lineSeparator());
                        if (POI.PhoneNumber != null && !POI.PhoneNumber.isEmpty()) {
                            msg.append("Phone: ").append(POI.PhoneNumber).append(System.lineSeparator());
                        }
                        if (POI.Email != null && !POI.Email.isEmpty()) {
                            msg.append("Email: ").append(POI.Email).append(System.lineSeparator());
                        }
                        // A forwarded POI is treated as always having a position, enabling the
                        // Location tab; casting Radius to int drops its fraction, so 12.9 becomes
                        // an accuracy of 12.
                        hasGPSLocation = true;
                        GPSLocation = new Location("");
                        GPSLocation.setLatitude(POI.location.Latitude);
                        GPSLocation.setLongitude(POI.location.Longitude);
                        GPSLocation.setAccuracy((int)POI.location.Radius);
                        if (data != null) data.setText(msg.toString());
                    } else {
                        // The anonymous TypeToken subclass captures the generic Map<String,
                        // String> type, which a plain class literal cannot express, so Gson can
                        // decode into it.
                        Type type =
                                new TypeToken<Map<String, String>>() {
                                }.getType();
                        Map<String, String> myMap = gson.fromJson(comm.data,
                                type);
                        if (myMap != null) {
                            StringBuilder msg = new StringBuilder();
                            // Cleared before the loop so an event without a usable GPSLocation
                            // entry does not keep a position from an earlier parse.
                            hasGPSLocation = false;
                            GPSLocation = null;
                            // Each key becomes a "key: value" line except GPSLocation, which is
                            // parsed into a position, and Timestamp, which is dropped; lines
                            // follow the iteration order of the map Gson returns.
                            for (String key : myMap.keySet()) {
                                if (key.contentEquals("GPSLocation")) {
                                    String location = myMap.get(key);
                                    //lat,long,accuracy
                                    if (location != null && !location.isEmpty()) {
                                        // For example "53.34,-6.26,20" gives latitude 53.34,
                                        // longitude -6.26 and accuracy 20; any other part count
                                        // leaves no position.
                                        String[] parts = location.split(",");
                                        if (parts.length == 3) {
                                            hasGPSLocation = true;
                                            GPSLocation = new Location("");
                                            GPSLocation.setLatitude(Double.parseDouble(parts[0]));
                                            GPSLocation.setLongitude(Double.parseDouble(parts[1]));
                                            GPSLocation.setAccuracy(Float.parseFloat(parts[2]));
                                        }
                                    }
                                } else {
                                    if (!key.contentEquals("Timestamp"))
                                        msg.append(key).append(": ")
                                        .append(myMap.get(key)).append(System.lineSeparator());
                                }
                                // A Name entry is listed in the body like any other key and also
                                // retitles the view.
                                if (key.equals("Name") && CommsType != null)
                                    CommsType.setText(String.format("Fwd: %s", myMap.get(key)));
                            }
                            if (data != null) data.setText(msg.toString());
                        }
                    }
                }
            }
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            // With no position the map is left as it is.
            if (GPSLocation != null) {
                LatLng pos = new LatLng(GPSLocation.getLatitude(), GPSLocation.getLongitude());
                // Instantiates a new CircleOptions object and defines the center and radius
                CircleOptions circleOptions = new CircleOptions();
                circleOptions.center(pos);
                // The accuracy value is used directly as the circle radius, which CircleOptions
                // takes in metres.
                circleOptions.radius(GPSLocation.getAccuracy());
                circleOptions.strokeWidth(2);
                circleOptions.fillColor(Color.parseColor("#804BA8F4"));
                // Draw the accuracy circle in blue
                googleMap.addCircle(circleOptions);
                // The same options object is reused: the first addCircle has already drawn the
                // accuracy circle, so changing it now only shapes a second, 4 m solid dot at the
                // same centre.
                circleOptions.radius(4);
                circleOptions.strokeWidth(0);
                circleOptions.fillColor(Color.BLACK);
                // Draw the point position in black
                googleMap.addCircle(circleOptions);

                // Zoom level 16 centres the camera closely on the position.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 16));
            }
        }
    }


    public static class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            // With this behaviour only the page on screen is resumed; pages beside it stay at the
            // started state.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        /**
         * Starts at one so only the Data tab exists until a parse reports a position.
         */
        private int TabCount = 1;

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // The count grows to two the first time it is read after hasGPSLocation turns true,
            // which happens once the Data fragment has built its view; it never drops back to one.
            // notifyDataSetChanged makes the pager and linked tabs reread the count.
            if (hasGPSLocation && TabCount == 1) {
                TabCount++;
                this.notifyDataSetChanged();
            }
            return TabCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions beyond the two known tabs get no title.
            switch (position) {
                case 0:
                    return "Data";
                case 1:
                    return "Location";
            }
            return null;
        }
    }
}
