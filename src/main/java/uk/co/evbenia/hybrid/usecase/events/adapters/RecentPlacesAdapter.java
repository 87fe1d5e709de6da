/*
 * Lists saved EventLocation entries, using the same row layout as the place search with the group
 * header hidden and each row labelled by the location's label field. Tapping a row hands that
 * location to the EventsSearchFragment singleton when the adapter was built with a
 * TabbedHybridActivity, or to EventsActivity.selectRecentLocation otherwise.
 */
package uk.co.evbenia.hybrid.usecase.events.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.ApplicationContextProvider;
import uk.co.evbenia.hybrid.application.datamodel.content.EventLocation;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.logging.Logger;
import uk.co.evbenia.hybrid.usecase.events.activities.EventsActivity;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.activities.TabbedHybridActivity;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.EventsSearchFragment;

/**
 * Manages displaying recent places in a list view.
 */
public class RecentPlacesAdapter extends BaseAdapter {

    private String logTag = "RecentPlacesAdapter";
    private EventsActivity eventsActivity;
    private TabbedHybridActivity tabbedActivity;
    /**
     * Starts empty so that getCount works before setPlaces is first called.
     */
    private List<EventLocation> places = new ArrayList<>();

    public RecentPlacesAdapter(EventsActivity eventsActivity) {
        this.eventsActivity = eventsActivity;
    }

    public RecentPlacesAdapter(TabbedHybridActivity tabbedActivity) {
        this.tabbedActivity = tabbedActivity;
    }

    /**
     * Stores the caller's list reference without notifying the view; passing null makes getCount
     * throw.
     */
    public void setPlaces(List<EventLocation> places) {
        this.places = places;
    }

    @Override
    public int getCount() {
        return places.size();
    }

    @Override
    public Object getItem(int i) {
        return places.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        final EventLocation place = places.get(position);

        // Logs each location as XML on every row bind, at log level 1.
        Logger.log(logTag, "RECENT PLACE: " + place.toXml(), 1);

        LayoutInflater inflater = LayoutInflater.from(ApplicationContextProvider.getAppContext());
        // A new row is inflated for each call, and the recycled view passed in as row is
        // discarded.
        row = inflater.inflate(R.layout.event_places_search_item, null);

        TextView groupHeader = (TextView) row.findViewById(R.id.textSearch_tvGroupHeader);
        groupHeader.setTypeface(FontManager.getInstance().italic);

        groupHeader.setVisibility(View.GONE);

        RelativeLayout rlSearchItem = (RelativeLayout) row.findViewById(R.id.eventPlaceSearchItem);

        TextView tvPlaceName = (TextView) row.findViewById(R.id.eventPlaceSearch_tvPlaceName);
        tvPlaceName.setTypeface(FontManager.getInstance().regular);
        // The row text comes from the location's label field.
        tvPlaceName.setText(place.getString("label"));

        rlSearchItem.setOnClickListener(new View.OnClickListener() {
            // The listener captures this row's location; a tabbed host sends it to
            // onSavedPlaceSelected, otherwise to selectRecentLocation.
            @Override
            public void onClick(View view) {
                if (tabbedActivity != null) {

                    EventsSearchFragment
                            .getInstance()
                            .onSavedPlaceSelected(place);

                } else {
                    eventsActivity.selectRecentLocation(place);
                }
            }
        });

        return row;
    }
}
