// Stand-in for the maps Marker: a marker kept by the stand-in map until removed or cleared.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private LatLng position;
    private final String title;
    private BitmapDescriptor icon;
    private final boolean draggable;

    /** Made by the stand-in GoogleMap.addMarker, which passes its marker list. */
    public Marker(MarkerOptions o, List<Marker> owner) {
        this.owner = owner;
        this.position = o.position;
        this.title = o.title;
        this.icon = o.icon;
        this.draggable = o.draggable;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** For the stand-in map: only draggable markers can be dragged. */
    public boolean isDraggable() {
        return draggable;
    }

    public void remove() {
        owner.remove(this);
    }
}
