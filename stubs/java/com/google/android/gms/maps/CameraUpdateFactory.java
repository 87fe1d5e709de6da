// Stand-in for the maps CameraUpdateFactory: camera moves to a point, a point and zoom, a
// position, or the zoom that fits a box (Web Mercator, 256 dp per world at zoom 0).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, GoogleMap map) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return newCameraPosition(new CameraPosition(latLng, zoom));
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, GoogleMap map) {
                return new CameraPosition(latLng, current.zoom);
            }
        };
    }

    /**
     * Before layout this stub uses the screen's size, where the real update fails with
     * IllegalStateException on a map that has no size yet.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int paddingPx) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, GoogleMap map) {
                double west = GoogleMap.worldX(bounds.southwest.longitude);
                double east = GoogleMap.worldX(bounds.northeast.longitude);
                if (east < west) {
                    east += 1; // crosses the 180th meridian
                }
                double north = GoogleMap.worldY(bounds.northeast.latitude);
                double south = GoogleMap.worldY(bounds.southwest.latitude);
                double tile = 256 * map.density();
                double w = Math.max(1, map.width() - 2 * paddingPx), h = Math.max(1, map.height() - 2 * paddingPx);
                double zx = east > west ? Math.log(w / ((east - west) * tile)) / Math.log(2) : 21;
                double zy = south > north ? Math.log(h / ((south - north) * tile)) / Math.log(2) : 21;
                float zoom = (float) Math.max(2, Math.min(21, Math.min(zx, zy)));
                LatLng centre = new LatLng(GoogleMap.latitudeOf((north + south) / 2), GoogleMap.longitudeOf((west + east) / 2));
                return new CameraPosition(centre, zoom);
            }
        };
    }
}
