// Stand-in for play-services-maps' OnMapReadyCallback (no Google Play services app here; see SupportMapFragment).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
