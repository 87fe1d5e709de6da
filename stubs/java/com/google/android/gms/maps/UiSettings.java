// Stand-in for the maps UiSettings: which map controls and gestures are on (kept, nothing drawn).
package com.google.android.gms.maps;

public final class UiSettings {
    boolean zoomControls = true, myLocationButton = true, mapToolbar = true, scrollGestures = true;

    public void setZoomControlsEnabled(boolean b) {
        zoomControls = b;
    }

    public void setMyLocationButtonEnabled(boolean b) {
        myLocationButton = b;
    }

    public void setMapToolbarEnabled(boolean b) {
        mapToolbar = b;
    }

    public void setScrollGesturesEnabled(boolean b) {
        scrollGestures = b;
    }
}
