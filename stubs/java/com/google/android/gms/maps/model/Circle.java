// Stand-in for the maps Circle: a circle kept by the stand-in map.
package com.google.android.gms.maps.model;

public final class Circle {
    private final CircleOptions options;

    /** Made by the stand-in GoogleMap.addCircle. */
    public Circle(CircleOptions options) {
        this.options = options;
    }

    public LatLng getCenter() {
        return options.center;
    }

    public double getRadius() {
        return options.radius;
    }
}
