// Stand-in for play-services-maps' GoogleMap (no Google Play services app here to draw it): it keeps the
// markers and the camera's target and zoom, readable with getMarkers, getCameraTarget and getCameraZoom,
// and its toString is the text SupportMapFragment shows.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final List<Marker> markers = new ArrayList<>();
    private final Runnable onChange;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;

    GoogleMap(Runnable onChange) {
        this.onChange = onChange;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        onChange.run();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) target = update.target;
        if (!Float.isNaN(update.zoom)) zoom = update.zoom;
        onChange.run();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public List<Marker> getMarkers() { return markers; }

    public LatLng getCameraTarget() { return target; }

    public float getCameraZoom() { return zoom; }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("camera " + target + " zoom " + zoom);
        for (Marker marker : markers) text.append('\n').append(marker.getTitle()).append(' ').append(marker.getPosition());
        return text.toString();
    }
}
