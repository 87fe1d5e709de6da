// Stand-in for maps-utils' ClusterManager: keeps items, groups them by position (items whose
// positions fall in the same 100 dp grid cell at the camera's zoom form one cluster), draws them
// through its renderer, re-groups when the zoom changes, and routes marker clicks to its listeners.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClusterManager<T extends ClusterItem>
        implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterInfoWindowClickListener<T extends ClusterItem> {
        void onClusterInfoWindowClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    /** The markers one kind of drawing put on the map (single items or clusters). */
    public static final class MarkerCollection<K> {
        final Map<Marker, K> byMarker = new IdentityHashMap<>();

        public Collection<Marker> getMarkers() {
            return new ArrayList<>(byMarker.keySet());
        }
    }

    private static final double CELL_DP = 100;

    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private final MarkerCollection<T> itemMarkers = new MarkerCollection<>();
    private final MarkerCollection<Cluster<T>> clusterMarkers = new MarkerCollection<>();
    private DefaultClusterRenderer<T> renderer;
    private float clusteredZoom = Float.NaN;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterInfoWindowClickListener<T> clusterInfoWindowClickListener;
    private OnClusterItemClickListener<T> itemClickListener;
    private OnClusterItemInfoWindowClickListener<T> itemInfoWindowClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        // Only swaps the renderer; the maps-utils version also removes the drawn markers and
        // clusters again.
        this.renderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> l) {
        clusterClickListener = l;
    }

    public void setOnClusterInfoWindowClickListener(OnClusterInfoWindowClickListener<T> l) {
        clusterInfoWindowClickListener = l;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> l) {
        itemClickListener = l;
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> l) {
        itemInfoWindowClickListener = l;
    }

    public void clearItems() {
        items.clear();
    }

    public void addItem(T item) {
        items.add(item);
    }

    public MarkerCollection<T> getMarkerCollection() {
        return itemMarkers;
    }

    public MarkerCollection<Cluster<T>> getClusterMarkerCollection() {
        return clusterMarkers;
    }

    /** Groups the items at the camera's zoom and draws the groups anew. */
    public void cluster() {
        // Groups and draws synchronously here; the maps-utils ClusterManager clusters on a
        // background task and renders later.
        clusteredZoom = map.getCameraPosition().zoom;
        double cell = CELL_DP / (256 * Math.pow(2, clusteredZoom)); // cell size in world units (0..1)
        Map<String, List<T>> cells = new LinkedHashMap<>();
        for (T item : items) {
            LatLng p = item.getPosition();
            double x = (p.longitude + 180.0) / 360.0;
            double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, p.latitude))));
            double y = 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
            // Fixed grid cells can split close items at a cell edge; the library's default
            // algorithm groups items lying within a set distance of one another.
            String key = (long) Math.floor(x / cell) + ":" + (long) Math.floor(y / cell);
            List<T> group = cells.get(key);
            if (group == null) {
                cells.put(key, group = new ArrayList<>());
            }
            group.add(item);
        }
        for (Marker m : itemMarkers.getMarkers()) {
            m.remove();
        }
        for (Marker m : clusterMarkers.getMarkers()) {
            m.remove();
        }
        itemMarkers.byMarker.clear();
        clusterMarkers.byMarker.clear();
        for (List<T> group : cells.values()) {
            Group<T> cluster = new Group<>(group);
            if (renderer.drawsAsCluster(cluster)) {
                clusterMarkers.byMarker.put(renderer.renderCluster(cluster), cluster);
            } else {
                for (T item : group) {
                    itemMarkers.byMarker.put(renderer.renderItem(item), item);
                }
            }
        }
    }

    @Override
    public void onCameraIdle() {
        if (map.getCameraPosition().zoom != clusteredZoom) {
            cluster();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = clusterMarkers.byMarker.get(marker);
        if (cluster != null) {
            return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
        }
        T item = itemMarkers.byMarker.get(marker);
        return item != null && itemClickListener != null && itemClickListener.onClusterItemClick(item);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Cluster<T> cluster = clusterMarkers.byMarker.get(marker);
        if (cluster != null && clusterInfoWindowClickListener != null) {
            clusterInfoWindowClickListener.onClusterInfoWindowClick(cluster);
        }
        T item = itemMarkers.byMarker.get(marker);
        if (item != null && itemInfoWindowClickListener != null) {
            itemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
        }
    }

    /** A cluster drawn at its first item's position moved by the mean offset of all its items. */
    private static final class Group<T extends ClusterItem> implements Cluster<T> {
        private final List<T> members;
        private final LatLng position;

        Group(List<T> members) {
            this.members = members;
            LatLng first = members.get(0).getPosition();
            double dLat = 0, dLon = 0;
            for (T t : members) {
                dLat += t.getPosition().latitude - first.latitude;
                dLon += t.getPosition().longitude - first.longitude;
            }
            this.position = new LatLng(first.latitude + dLat / members.size(), first.longitude + dLon / members.size());
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return members;
        }

        @Override
        public int getSize() {
            return members.size();
        }
    }
}
