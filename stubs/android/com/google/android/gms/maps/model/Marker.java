// Stand-in for the Google Maps SDK (a renderer that needs Play services): a marker added to a
// map, with a tag the app attaches to it.
package com.google.android.gms.maps.model;

public final class Marker {
    private final String title;
    private final String snippet;
    private Object tag;

    /** Made by GoogleMap.addMarker from the options as they are then. */
    public Marker(MarkerOptions options) {
        this.title = options.title;
        this.snippet = options.snippet;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
