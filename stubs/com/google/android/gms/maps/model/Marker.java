// Stand-in for Google Maps' Marker: one marker on the GoogleMap stand-in, which remove takes off.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> markers;
    /**
     * This stub keeps the options but has no getters, unlike Maps' Marker, which has getPosition
     * and getTitle.
     */
    private final MarkerOptions options;

    public Marker(List<Marker> markers, MarkerOptions options) {
        this.markers = markers;
        this.options = options;
    }

    public void remove() {
        markers.remove(this);
    }
}
