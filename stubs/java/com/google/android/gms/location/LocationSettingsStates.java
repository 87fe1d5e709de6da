// Stand-in for Play services' LocationSettingsStates: the settings state that comes with a check (callers read none of it).
package com.google.android.gms.location;

public final class LocationSettingsStates {
}
