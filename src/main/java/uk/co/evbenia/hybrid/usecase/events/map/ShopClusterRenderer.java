/*
 * Renders Event markers for the map in the tabbed shop screen, taking its map and cluster manager
 * from EventsSearchFragment and its layout inflater from TabbedHybridActivity. Every marker icon
 * comes from one inflated layout whose pin image and count label are changed and then drawn to a
 * bitmap by a shared generator. Library hooks style new MarkerOptions, while the public select and
 * deselect methods restyle markers already placed. Because the views are shared, each styling call
 * sets them and builds its bitmap before any other call uses them.
 */
package uk.co.evbenia.hybrid.usecase.events.map;

import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.ApplicationContextProvider;
import uk.co.evbenia.hybrid.application.datamodel.content.Event;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.application.logging.Logger;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.EventsSearchFragment;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.activities.TabbedHybridActivity;

public class ShopClusterRenderer extends DefaultClusterRenderer<Event>
{
  /**
   * A single generator draws every icon; its content view is fixed in the constructor.
   */
  private final IconGenerator iconGenerator = new IconGenerator(ApplicationContextProvider.getAppContext());

  private final TextView clusterText;
  private final ImageView clusterImage;

  /**
   * Requires EventsSearchFragment to hold its map and cluster manager and TabbedHybridActivity to
   * exist, since both instances are read here.
   */
  public ShopClusterRenderer()
  {
    super(ApplicationContextProvider.getAppContext(), EventsSearchFragment.getInstance().getMap(), EventsSearchFragment.getInstance().getClusterManager());

    // Inflated without a parent so the generator can lay it out and draw it off screen.
    View multiProfile = TabbedHybridActivity.getInstance().getLayoutInflater().inflate(R.layout.event_map_cluster_marker, null);

    iconGenerator.setContentView(multiProfile);
    clusterImage = multiProfile.findViewById(R.id.eventMap_ivClusterImage);
    // With no background, the bitmap holds just the inflated layout rather than the generator's
    // default frame.
    iconGenerator.setBackground(null);
    clusterText = multiProfile.findViewById(R.id.eventMap_tvClusterText);
    clusterText.setTypeface(FontManager.getInstance().regular);
  }

  /**
   * Stacked clusters, where every event sits at the cluster position, get a stacked pin in the
   * selected or plain look; spread-out clusters get a circle with the item count. Options without
   * a marker style a marker not yet added; otherwise the existing marker's icon is replaced.
   */
  private void styleClusterMarker(Cluster<Event> eventCluster,
                                  MarkerOptions markerOptions,
                                  Marker marker,
                                  boolean selected)
  {
    // Example: four events at one address give a stacked pin with no label; four events across a
    // town give a circle labelled "4".
    if(allItemsAtPosition(eventCluster))
    {
      this.clusterText.setVisibility(View.GONE);
      if(selected) this.clusterImage.setImageResource(R.drawable.icn_map_pin_stacked_selected);
      else
      {
        this.clusterImage.setImageResource(R.drawable.icn_map_pin_stacked);
        this.clusterText.setVisibility(View.GONE);
      }
    }
    else
    {
      // an already placed marker of a spread-out cluster keeps its icon
      if(marker!=null) return;
      this.clusterImage.setImageResource(R.drawable.icn_map_circle_opaque);
      this.clusterText.setText(String.valueOf(eventCluster.getSize()));
      this.clusterText.setVisibility(View.VISIBLE);
    }

    // Must come after the view changes, because the shared views would otherwise still carry the
    // previous marker's state.
    Bitmap markerBitmap = this.iconGenerator.makeIcon(String.valueOf(eventCluster.getSize()));

    if(markerOptions!=null && marker==null)
    {
      markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
    }
    else
    {
      // setIcon throws for a marker already removed, or when both marker and options are null; the
      // error is logged and ignored.
      try
      {
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
      }
      catch(Exception ex)
      {
        Logger.log("EventClusterRenderer","setClusteredEventMarkerIcon: marker potentially no longer on map",1);
      }
    }

  }//end method

  /**
   * Chooses among four pin images by featured and selected, hides the count label, and applies the
   * bitmap as the cluster method does.
   */
  private void styleSingleMarker(Event event,
                                 MarkerOptions markerOptions,
                                 Marker marker,
                                 boolean selected)
  {
    this.clusterText.setVisibility(View.GONE);
    if(event.isFeatured())
    {
      if(selected) this.clusterImage.setImageResource(R.drawable.icn_map_pin_featured_selected);
      else this.clusterImage.setImageResource(R.drawable.icn_map_pin_featured);
    }
    else
    {
      if(selected) this.clusterImage.setImageResource(R.drawable.icn_map_pin_selected);
      else this.clusterImage.setImageResource(R.drawable.icn_map_pin);
    }

    // No text is given, since single pins show no count.
    Bitmap markerBitmap = this.iconGenerator.makeIcon();

    if(markerOptions!=null && marker==null)
    {
      markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerBitmap));

    }
    else
    {
      try
      {
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
      }
      catch(Exception ex)
      {
        Logger.log("EventClusterRenderer", "setSingleEventMarkerIcon: marker potentially no longer on map", 1);
      }
    }

  }//end method

  /**
   * Selects an existing cluster marker; only stacked clusters change, as a spread-out one returns
   * early with a non-null marker.
   */
  public void setClusterSelected(Cluster cluster, Marker marker, boolean selected)
  {
    styleClusterMarker(cluster, null, marker, true);
  }

  public void setItemSelected(Event clusterItem, Marker marker)
  {
    styleSingleMarker(clusterItem, null, marker, true);
  }

  protected void prepareItemMarker(final Event clusterItem, MarkerOptions markerOptions)
  {
    styleSingleMarker(clusterItem, markerOptions, null, false);
  }

  /**
   * Compares every item with the cluster position and returns false at the first one more than
   * zero metres away; an empty cluster yields true. Example: items at exactly the cluster centre
   * measure 0 and the result is true.
   */
  public boolean allItemsAtPosition(Cluster<Event> cluster)
  {
    ArrayList<Event> events = new ArrayList<Event>();

    events.addAll(cluster.getItems());

    Location clusterLocation = AppUtils.toLocation(cluster.getPosition());

    for(int i = 0; i<events.size(); i++)
    {
      if(events.get(i).toAndroidLocation().distanceTo(clusterLocation) > 0)
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Restores the plain stacked look; spread-out cluster markers keep their icon.
   */
  public void setClusterDeselected(Cluster cluster, Marker marker, boolean selected)
  {
    styleClusterMarker(cluster, null, marker, false);
  }

  public void setItemDeselected(Event clusterItem, Marker marker)
  {
    styleSingleMarker(clusterItem, null, marker, false);
  }

  /**
   * Library hook before a single item's marker is created, so the icon goes onto the options.
   */
  @Override
  protected void onBeforeClusterItemRendered(final Event clusterItem, MarkerOptions markerOptions)
  {
    prepareItemMarker(clusterItem, markerOptions);
  }

  /**
   * New cluster markers always start in the unselected look.
   */
  @Override
  protected void onBeforeClusterRendered(Cluster<Event> eventCluster, MarkerOptions markerOptions)
  {
    styleClusterMarker(eventCluster, markerOptions, null, false);
  }

  /**
   * Two or more items form a cluster; one item is always drawn as its own pin.
   */
  @Override
  protected boolean shouldRenderAsCluster(Cluster cluster)
  {
    return cluster.getSize() > 1;
  }
}//end class
