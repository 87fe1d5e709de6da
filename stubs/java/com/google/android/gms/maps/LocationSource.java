// Stand-in for the maps LocationSource: the app's own source of the my-location fix.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
