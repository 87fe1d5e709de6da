// Stand-in for maps-utils' DefaultClusterRenderer: puts a marker on the map for each cluster or
// single item, letting subclasses dress the marker options in the onBefore...Rendered hooks.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap map;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    /** By default a group of two or more is drawn as one cluster marker. */
    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() > 1;
    }

    /** Called by the stand-in ClusterManager. */
    public boolean drawsAsCluster(Cluster<T> cluster) {
        return shouldRenderAsCluster(cluster);
    }

    /** Called by the stand-in ClusterManager. */
    public Marker renderItem(T item) {
        MarkerOptions options = new MarkerOptions().position(item.getPosition());
        onBeforeClusterItemRendered(item, options);
        return map.addMarker(options);
    }

    /** Called by the stand-in ClusterManager. */
    public Marker renderCluster(Cluster<T> cluster) {
        MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
        onBeforeClusterRendered(cluster, options);
        return map.addMarker(options);
    }
}
