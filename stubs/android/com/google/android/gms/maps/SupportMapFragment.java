// Stand-in for play-services-maps' SupportMapFragment (the served one draws through the Google Play
// services app, which no machine here has): its view is a plain TextView showing the camera's target
// and zoom and each marker's title and position; getMapAsync hands its GoogleMap to the callback on
// the main looper, as the served one does once the map is ready.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap(this::show);

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(inflater.getContext());
        text.setText(map.toString());
        return text;
    }

    private void show() {
        if (getView() instanceof TextView) ((TextView) getView()).setText(map.toString());
    }
}
