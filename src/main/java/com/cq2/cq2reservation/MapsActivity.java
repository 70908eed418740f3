package com.cq2.cq2reservation;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {

    private GoogleMap mMap;
    float mLat;
    float mLng;
    String mMakeName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);


        Intent intent = getIntent();
        // "lat" and "lng" arrive as strings. A missing extra makes Float.parseFloat throw
        // NullPointerException. A float keeps about 7 significant digits, so 121.5230277 becomes
        // about 121.52303.
        mLat = Float.parseFloat(intent.getStringExtra("lat"));
        mLng = Float.parseFloat(intent.getStringExtra("lng"));
        mMakeName = intent.getStringExtra("name");
    }


    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Adds a marker at the given location and moves the camera there.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Add a marker in location and move the camera
        LatLng location = new LatLng(mLat, mLng);
        mMap.addMarker(new MarkerOptions().position(location).title(mMakeName));
        mMap.moveCamera(CameraUpdateFactory.newLatLng(location));
        // Zooms to level 15 around the single marker.
        mMap.animateCamera(CameraUpdateFactory.zoomTo(15));
    }
}
