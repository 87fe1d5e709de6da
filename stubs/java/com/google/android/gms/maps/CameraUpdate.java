// Stand-in for the maps CameraUpdate: turns the current camera (and the map's size) into a new one.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    abstract CameraPosition apply(CameraPosition current, GoogleMap map);
}
