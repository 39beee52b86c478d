// Stand-in for the Google Maps SDK (a renderer that needs Play services): a marker icon, here
// only the hue of a plain marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
