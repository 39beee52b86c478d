/*
 * Shows one open period passed in the intent under SPECIFIC_EVENT_ARGUMENT, with its date, hours,
 * notes and the address of its location, plus a map fragment. onCreate reads the period and
 * decides whether the map is needed: with a location it asks for the map asynchronously, without
 * one it hides the map view. onStart fills the title and text views from the period each time the
 * activity becomes visible. onMapReady then centers the map on the location's coordinates and
 * marks it.
 */
package edu.gallavan.dining.menus;

import android.location.Address;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import edu.gallavan.dining.menus.data.Location;
import edu.gallavan.dining.menus.data.RetailLocation;

import java.text.DateFormat;

/**
 * Shows details of a specific {@link RetailLocation.OpenPeriod}.
 */
public class RetailLocationSpecificEventActivity extends MenusBaseActivity
                                                 implements OnMapReadyCallback {
    /** The open period shown by this activity. */
    private RetailLocation.OpenPeriod openPeriod;

    /** The view displaying the selected event's details. */
    private TextView dateView, timeView, notesView, addressView;

    /** The key for retrieving the open period object. */
    public static final String SPECIFIC_EVENT_ARGUMENT = "openPeriod";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        openPeriod = getIntent().getParcelableExtra(SPECIFIC_EVENT_ARGUMENT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retail_location_event);

        dateView = findViewById(R.id.date);
        timeView = findViewById(R.id.time);
        notesView = findViewById(R.id.notes);

        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        addressView = findViewById(R.id.address);

        // Only a period with a location gets a map; without one the fragment's view is hidden
        // instead, and getView can return null if the fragment has no view yet, hence the guard.
        if(openPeriod.getLocation() != null)
            mapFragment.getMapAsync(this);
        else {
            View view = mapFragment.getView();
            if(view != null)
                view.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Location location = openPeriod.getLocation();
        String eventName = openPeriod.getEventName();
        // The title falls back in order: event name, then location name, then the generic activity
        // title string.
        if(eventName == null && location != null)
            eventName = location.getName();

        setTitle(eventName != null? eventName :
                                    getString(R.string.title_activity_retailLocationSpecificEvent));

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        // The start is formatted in the LONG date style of the default locale, with no time part;
        // the time range comes from getHoursDescription instead.
        dateView.setText(dateFormat.format(openPeriod.getStart().getTime()));

        timeView.setText(openPeriod.getHoursDescription());
        notesView.setText(openPeriod.getNotes());

        if(location != null){
            Address address = location.getAddress();
            // With no address the address view keeps whatever the layout gave it.
            if(address != null)
                addressView.setText(Utils.stringForAddress(address));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Location location = openPeriod.getLocation();
        if(location == null)
            return;

        Address address = location.getAddress();
        // A marker needs both coordinates; if either is missing the map keeps its default camera
        // and gets no marker.
        if(address == null || !address.hasLatitude() || !address.hasLongitude())
            return;

        LatLng position = new LatLng(address.getLatitude(), address.getLongitude());
        // Zoom level 15 is applied together with the move, so the camera jumps straight to the
        // location without animation.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
        googleMap.addMarker(new MarkerOptions().title(location.getName()).position(position));
    }
}
