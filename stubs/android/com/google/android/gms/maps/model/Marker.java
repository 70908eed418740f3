// Stand-in for play-services-maps' Marker (see SupportMapFragment): a marker added to GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
    }

    public LatLng getPosition() { return position; }

    public String getTitle() { return title; }
}
