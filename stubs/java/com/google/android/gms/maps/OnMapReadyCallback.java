// Stand-in for the maps OnMapReadyCallback: told when the map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
