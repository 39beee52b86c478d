// Stand-in for the Google Maps SDK (a renderer that needs Play services): draws no map, but
// lists the markers, one row each. A row shows the info window adapter's contents for the marker
// (or its title and snippet), and tapping it is a tap on that marker's info window.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface InfoWindowAdapter {
        /** A whole info window for the marker, or null for the default frame. */
        View getInfoWindow(Marker marker);

        /** The contents of the default frame, or null for the title and snippet. */
        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final LinearLayout rows;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private InfoWindowAdapter adapter;
    private OnInfoWindowClickListener clickListener;
    private CameraUpdate camera;
    private boolean refreshPending;

    /** Made by MapFragment; the rows go into the given layout. */
    GoogleMap(LinearLayout rows) {
        this.rows = rows;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.adapter = adapter;
        scheduleRefresh();
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.clickListener = listener;
    }

    /** Only remembered: there is no map to move. */
    public void moveCamera(CameraUpdate update) {
        this.camera = update;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        scheduleRefresh();
        return marker;
    }

    public void clear() {
        markers.clear();
        rows.removeAllViews();
        scheduleRefresh();
    }

    /**
     * Rows are built on the next pass of the main loop, so a tag set on a marker right after
     * addMarker is there when the adapter is asked for the marker's contents.
     */
    private void scheduleRefresh() {
        if (refreshPending) return;
        refreshPending = true;
        handler.post(() -> {
            refreshPending = false;
            rows.removeAllViews();
            for (Marker marker : markers) {
                rows.addView(makeRow(marker), new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        });
    }

    private View makeRow(final Marker marker) {
        View row = null;
        if (adapter != null) {
            row = adapter.getInfoWindow(marker);
            if (row == null) row = adapter.getInfoContents(marker);
        }
        if (row == null) {
            LinearLayout plain = new LinearLayout(rows.getContext());
            plain.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(rows.getContext());
            title.setText(marker.getTitle());
            title.setTextSize(16);
            plain.addView(title);
            if (marker.getSnippet() != null) {
                TextView snippet = new TextView(rows.getContext());
                snippet.setText(marker.getSnippet());
                plain.addView(snippet);
            }
            int padding = (int) (12 * rows.getResources().getDisplayMetrics().density);
            plain.setPadding(padding, padding, padding, padding);
            row = plain;
        }
        row.setOnClickListener(v -> {
            if (clickListener != null) clickListener.onInfoWindowClick(marker);
        });
        return row;
    }
}
