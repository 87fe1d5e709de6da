/*
 * Draws map markers for Event items grouped by the map utility clustering library, building every
 * icon from one inflated layout whose pin image and count label are restyled and then drawn to a
 * bitmap. The library calls the onBefore hooks with fresh MarkerOptions, while the public select
 * and deselect methods restyle a Marker already on the map. Both paths share the same two views
 * and generator, so each style call must set the views and make its bitmap before the next call
 * starts. Groups of two or more items are drawn as clusters, single items as pins.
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
import uk.co.evbenia.hybrid.usecase.events.activities.EventsActivity;

public class EventClusterRenderer extends DefaultClusterRenderer<Event>
{
  /**
   * One generator is reused for every marker; its content view is set once in the constructor.
   */
  private final IconGenerator iconGenerator = new IconGenerator(ApplicationContextProvider.getAppContext());

  private final TextView clusterText;
  private final ImageView clusterImage;

  /**
   * Needs the EventsActivity instance to exist with its map and cluster manager ready, since both
   * are read here and handed to the base renderer.
   */
  public EventClusterRenderer()
  {
    super(ApplicationContextProvider.getAppContext(), EventsActivity.getInstance().getMap(), EventsActivity.getInstance().getClusterManager());
    ApplicationContextProvider.getAppContext();

    // Inflated with no parent so the generator can measure and draw it off screen; its image and
    // text children are kept as fields for restyling.
    View multiProfile = EventsActivity.getInstance().getLayoutInflater().inflate(R.layout.event_map_cluster_marker, null);

    iconGenerator.setContentView(multiProfile);
    clusterImage = multiProfile.findViewById(R.id.eventMap_ivClusterImage);
    // Clearing the background leaves only the inflated layout in the bitmap, without the
    // generator's default frame.
    iconGenerator.setBackground(null);
    clusterText = multiProfile.findViewById(R.id.eventMap_tvClusterText);
    clusterText.setTypeface(FontManager.getInstance().regular);
  }

  /**
   * Chooses the cluster look: a stacked pin, selected or not, when every event sits at the cluster
   * position, otherwise a circle showing the item count. With options given and no marker it
   * styles a marker about to be added; otherwise it changes the icon of the given marker. The
   * selected flag only matters for stacked clusters.
   */
  private void styleClusterMarker(Cluster<Event> eventCluster,
                                  MarkerOptions markerOptions,
                                  Marker marker,
                                  boolean selected)
  {
    // Example: three events at the same coordinates give a stacked pin with the label hidden;
    // three events a street apart give a circle showing "3".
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

    // Snapshots the layout as just styled; it must follow the view changes above because the same
    // views serve every other marker.
    Bitmap markerBitmap = this.iconGenerator.makeIcon(String.valueOf(eventCluster.getSize()));

    if(markerOptions!=null && marker==null)
    {
      markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
    }
    else
    {
      // A marker no longer on the map, or a null marker with null options, makes setIcon throw;
      // the failure is only logged and the method returns normally.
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
   * Picks one of four pin images from the featured and selected flags, hides the count label, and
   * applies the bitmap the same way as the cluster method.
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

    // No text is passed here, since a single pin shows no count.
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
   * Gives a cluster marker already on the map its selected look; a spread-out cluster keeps its
   * current icon because the marker is non-null.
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
   * Copies the items into a list and measures each against the cluster position; the first item
   * any distance above zero metres away returns false. An empty cluster returns true. Example: two
   * events both exactly at the cluster centre give distances of 0 and 0, so true.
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
   * Returns a stacked cluster marker to its unselected look; spread-out clusters are left
   * unchanged.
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
   * Called by the library before a single item's marker is added, so the icon is set on the
   * options rather than on a marker.
   */
  @Override
  protected void onBeforeClusterItemRendered(final Event clusterItem, MarkerOptions markerOptions)
  {
    prepareItemMarker(clusterItem, markerOptions);
  }

  /**
   * Styles a new cluster marker through its options, always in the unselected look.
   */
  @Override
  protected void onBeforeClusterRendered(Cluster<Event> eventCluster, MarkerOptions markerOptions)
  {
    styleClusterMarker(eventCluster, markerOptions, null, false);
  }

  /**
   * Size two or more is drawn as a cluster, so a lone event gets a pin while a pair at one spot
   * gets a stacked pin.
   */
  @Override
  protected boolean shouldRenderAsCluster(Cluster cluster)
  {
    return cluster.getSize() > 1;
  }
}//end class
