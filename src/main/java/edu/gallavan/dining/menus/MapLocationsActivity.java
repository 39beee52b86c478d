/*
 * Shows every residential or retail location on the shared map, chosen by an int extra, and opens
 * a location's screen when its info window is tapped. Store emissions and map readiness can arrive
 * in either order, so both call updateAnnotations, which redraws only once the map exists.
 */
package edu.gallavan.dining.menus;

import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import edu.gallavan.dining.menus.data.Location;
import edu.gallavan.dining.menus.data.LocationCategory;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

public class MapLocationsActivity extends MapActivity implements GoogleMap.OnInfoWindowClickListener {

    public static final String LOCATION_TYPE_ARGUMENT = "locations";

    public static final int TYPE_RESIDENTIAL = 1;
    public static final int TYPE_RETAIL = 2;

    private int locationType;
    private List<? extends Location> locations = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra falls back to residential, and any value other than TYPE_RETAIL also
        // shows dining courts.
        locationType = getIntent().getIntExtra(LOCATION_TYPE_ARGUMENT, TYPE_RESIDENTIAL);
    }

    @Override
    protected void onStart() {
        super.onStart();

        addSubscription(getStore().subscribe(l -> {
            locations = l;
            updateAnnotations();
        }));
    }

    @Override
    public void onMapReady(GoogleMap map) {
        super.onMapReady(map);

        map.setOnInfoWindowClickListener(this);
        updateAnnotations();
    }

    private void updateAnnotations() {
        if (map == null) return;

        // Clearing first keeps repeated redraws from stacking duplicate markers.
        map.clear();
        for (Location location : locations) {
            annotateLocation(location);
        }
    }

    Observable<List<? extends Location>> getStore() {
        if (locationType == TYPE_RETAIL) {
            // getAll flattens the categories into one list of locations.
            return menusApiClient.retailLocations.observe().map(LocationCategory::getAll);
        } else {
            return menusApiClient.diningCourts.observe().map(LocationCategory::getAll);
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // The tag was set to the Location by annotateLocation.
        Location location = (Location) marker.getTag();
        startActivity(location.getIntent(this));
    }
}
