/*
 * Shows one location, passed as a parcelable extra, on the map with its address text.
 */
package edu.gallavan.dining.menus;

import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import edu.gallavan.dining.menus.data.Location;

public class MapSingleLocationActivity extends MapActivity {

    public static final String LOCATION_ARGUMENT = "location";
    
    private Location location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        location = getIntent().getParcelableExtra(LOCATION_ARGUMENT);
        TextView address = findViewById(R.id.address);
        if (address != null) address.setText(Utils.stringForAddress(location.getAddress()));
        // R.id.address is the same view the base class holds, so this call also decides whether
        // the text and icon are visible.
        setAddressText(Utils.stringForAddress(location.getAddress()));
    }

    @Override
    public void onMapReady(GoogleMap map) {
        super.onMapReady(map);

        // Added here because annotateLocation does nothing until the map exists.
        annotateLocation(location);
    }
}
