// Stand-in for the Google Maps SDK (a renderer that needs Play services): told when a map can be
// used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
