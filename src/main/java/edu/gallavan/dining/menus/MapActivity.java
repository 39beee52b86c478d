/*
 * Base screen showing a map with markers for locations and an address line under it. onCreate asks
 * the map fragment for the map asynchronously and hides the address until a subclass calls
 * setAddressText. The map stays null until onMapReady, so annotateLocation does nothing before
 * then. Each marker is tagged with its Location, which the info window adapter reads back to draw
 * the logo, name and status.
 */
package edu.gallavan.dining.menus;

import android.location.Address;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import edu.gallavan.dining.menus.data.Location;

public abstract class MapActivity extends MenusBaseActivity implements OnMapReadyCallback {

    /**
     * Null until onMapReady, so subclasses must check it before drawing.
     */
    protected GoogleMap map = null;
    private TextView addressView;
    private ImageView addressIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        addressView = findViewById(R.id.address);
        addressIcon = findViewById(R.id.address_icon);

        ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        setAddressText(null);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        map.setInfoWindowAdapter(new AnnotationAdapter());
    }

    protected void annotateLocation(Location location) {
        if (map == null) return;
        Address address = location.getAddress();

        // Locations with no address or without both coordinates get no marker and do not move the
        // camera.
        if (address == null || !address.hasLatitude() || !address.hasLongitude()) return;

        LatLng position = new LatLng(address.getLatitude(), address.getLongitude());
        // Each call recenters at zoom 15, so after several calls the view sits on the last
        // location annotated.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15f));

        float markerColor;
        // Azure when the open state is unknown, otherwise green for open and red for closed.
        if (!location.isOpen().isPresent()) {
            markerColor = BitmapDescriptorFactory.HUE_AZURE;
        } else {
            markerColor = location.isOpen().get() ? BitmapDescriptorFactory.HUE_GREEN : BitmapDescriptorFactory.HUE_RED;
        }

        Marker marker = map.addMarker(new MarkerOptions()
                .title(location.getName())
                .snippet(location.getStatusText())
                .position(position)
                .icon(BitmapDescriptorFactory.defaultMarker(markerColor)));
        // The tag carries the Location to the info window adapter and to click handlers that read
        // it back.
        marker.setTag(location);
    }

    protected void setAddressText(String address) {
        // Null or empty hides both the text and its icon together.
        if (address == null || address.isEmpty()) {
            addressView.setVisibility(View.GONE);
            addressIcon.setVisibility(View.GONE);
        } else {
            addressView.setText(address);
            addressView.setVisibility(View.VISIBLE);
            addressIcon.setVisibility(View.VISIBLE);
        }
    }

    private class AnnotationAdapter implements GoogleMap.InfoWindowAdapter {

        Picasso picasso;

        AnnotationAdapter() {
            picasso = ((Application) getApplication()).getMenusApiClient().getPicasso();
        }

        @Override
        public View getInfoContents(Marker marker) {
            View view = getLayoutInflater().inflate(R.layout.map_location_annotation, null);

            Location location = (Location) marker.getTag();
            // An untagged marker gets the map's default contents.
            if (location == null) return null;

            ImageView logo = view.findViewById(R.id.logo);
            picasso.load(location.getLogoUrl()).into(logo);

            TextView name = view.findViewById(R.id.name);
            name.setText(location.getName());

            TextView hours = view.findViewById(R.id.hours_view);
            hours.setText(location.getStatusText());

            return view;
        }

        /**
         * Returning null keeps the default window frame, and the map then uses getInfoContents for
         * what goes inside it.
         */
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }
}
