// Stand-in for Play services' SettingsApi: the location settings check, answered from the device's
// LocationManager: SUCCESS while its GPS or network provider is on, RESOLUTION_REQUIRED otherwise.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class SettingsApi {
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean on = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return new PendingResult<>(new LocationSettingsResult(
                new Status(on ? LocationSettingsStatusCodes.SUCCESS : LocationSettingsStatusCodes.RESOLUTION_REQUIRED),
                new LocationSettingsStates()));
    }
}
