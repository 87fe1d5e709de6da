// Stand-in for Play services' FusedLocationProviderApi, built on the Android LocationManager:
// the last location is the newest last known fix of any provider, and updates are the providers'
// updates, forwarded on the main looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.IdentityHashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> registered = new IdentityHashMap<>();

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * This stub answers even when the client is not connected, unlike the real API, which throws
     * IllegalStateException; the result is the newest provider fix, not a fused one.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = manager(client);
        Location best = null;
        for (String provider : lm.getAllProviders()) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        return best == null ? null : new Location(best);
    }

    /**
     * This stub has no connected check and ignores the request's priority; fixes always arrive on
     * the main looper rather than on the calling thread's looper.
     */
    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        LocationManager lm = manager(client);
        for (String provider : lm.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                // Every fix is forwarded (no minimum time), so none is held back by the request's intervals.
                lm.requestLocationUpdates(provider, 0L, 0f, forward, Looper.getMainLooper());
            }
        }
        registered.put(listener, forward);
        client.runOnDisconnect(new Runnable() {
            @Override
            public void run() {
                removeLocationUpdates(client, listener);
            }
        });
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = registered.remove(listener);
        if (forward != null) {
            manager(client).removeUpdates(forward);
        }
    }
}
