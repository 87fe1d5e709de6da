/*
 * Feeds a ListView with rows built from Event objects and narrows them with a case-insensitive
 * substring match on each event's short description. Two lists are kept: the full set given to
 * setEvents, and the filtered view that getCount, getItem and getView read. The filter reads the
 * full list, and publishResults swaps in the filtered one and then has the host refresh its
 * results text. Row taps and calendar-icon taps go to the EventsSearchFragment singleton when the
 * adapter was built with a TabbedHybridActivity, and to the EventsActivity otherwise.
 */
package uk.co.evbenia.hybrid.usecase.events.adapters;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.ApplicationContextProvider;
import uk.co.evbenia.hybrid.application.datamodel.content.Event;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.logging.Logger;
import uk.co.evbenia.hybrid.extensions.PicassoProvider;
import uk.co.evbenia.hybrid.usecase.events.activities.EventsActivity;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.activities.TabbedHybridActivity;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.EventsSearchFragment;

/**
 * Displays a filterable list of events in a ListView. Tapping a row opens the event,
 * the calendar icon adds the event to the calendar.
 */
public class EventListAdapter extends BaseAdapter implements Filterable {

    private String logTag = "EventListAdapter";
    /**
     * Unfiltered source list that the filter always searches; filteredEvents is the list the rows
     * are drawn from.
     */
    private List<Event> events;
    private List<Event> filteredEvents;
    /**
     * Each constructor sets only one of these two hosts; a non-null tabbedActivity is what selects
     * the fragment route in every callback.
     */
    private EventsActivity eventsActivity;
    private TabbedHybridActivity tabbedActivity;

    public EventListAdapter(EventsActivity eventsActivity) {
        events = new ArrayList<>();
        filteredEvents = new ArrayList<>();
        this.eventsActivity = eventsActivity;
    }

    public EventListAdapter(TabbedHybridActivity tabbedActivity) {
        events = new ArrayList<>();
        filteredEvents = new ArrayList<>();
        this.tabbedActivity = tabbedActivity;
    }

    /**
     * Both fields end up pointing at the same list, so any earlier filter is dropped and every
     * event shows again. No notifyDataSetChanged is issued here, so the ListView redraws only when
     * something else triggers it.
     */
    public void setEvents(List<Event> events) {
        this.events = events;
        this.filteredEvents = events;
    }

    @Override
    public int getCount() {
        // Checks events but sizes filteredEvents; after setEvents(null) both are null, and the
        // check returns 0 before size() is reached.
        return events == null ? 0 : filteredEvents.size();
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call; it holds no state of its own and reads and writes
        // the adapter's fields.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults results = new FilterResults();
                // A null or empty query yields the full list itself rather than a copy, so
                // filteredEvents and events become the same list again.
                if (charSequence == null || charSequence.length() == 0) {

                    results.values = events;
                    results.count = events.size();

                } else {
                    ArrayList<Event> filtered = new ArrayList<>();
                    for (Event event : events) {
                        // Both sides are upper-cased, so the query "jazz" matches "Live JAZZ
                        // night". The match runs on the raw string that getView passes through
                        // Html.fromHtml, so characters inside markup can match too.
                        if (event.getString("shortDescription").toUpperCase().contains(charSequence.toString().toUpperCase())) {
                            filtered.add(event);
                        }
                    }
                    results.values = filtered;
                    results.count = filtered.size();
                }
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Android runs publishResults on the UI thread, after performFiltering has run on
                // the filter's worker thread. The list is swapped before the host label is
                // updated, so the label can read the new count.
                filteredEvents = (List<Event>) filterResults.values;
                if (tabbedActivity != null) {
                    EventsSearchFragment
                            .getInstance()
                            .updateResultsLabel();
                } else {
                    eventsActivity.updateResultsText();
                }
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public Object getItem(int i) {
        // Positions index the filtered list, not the full one.
        return filteredEvents.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it refers to a different event after each filter.
        return i;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        final Event event = filteredEvents.get(position);

        // Serialises the whole event to XML on every row bind, at log level 6.
        Logger.log(logTag, "EVENT: " + event.toXml(), 6);

        LayoutInflater inflater = LayoutInflater.from(ApplicationContextProvider.getAppContext());
        // A fresh row is inflated on every call; the recycled view passed in as row is discarded,
        // so nothing from another position carries over.
        row = inflater.inflate(R.layout.events_search_list_row, null);

        TextView tvName = (TextView) row.findViewById(R.id.eventsListRow_tvName);
        tvName.setTypeface(FontManager.getInstance().bold);

        TextView tvShortDescription = (TextView) row.findViewById(R.id.eventsListRow_tvShortDescription);
        tvShortDescription.setTypeface(FontManager.getInstance().regular);

        TextView tvDate = (TextView) row.findViewById(R.id.eventsListRow_tvDate);
        tvDate.setTypeface(FontManager.getInstance().bold);

        TextView tvPrice = (TextView) row.findViewById(R.id.eventsListRow_tvPrice);
        tvPrice.setTypeface(FontManager.getInstance().regular);

        ImageView ivImage = (ImageView) row.findViewById(R.id.eventsListRow_ivImage);

        TextView tvMore = (TextView) row.findViewById(R.id.eventsListRow_tvMore);
        tvMore.setTypeface(FontManager.getInstance().icons);

        TextView tvFeatured = (TextView) row.findViewById(R.id.eventsListRow_tvFeatured);
        tvFeatured.setTypeface(FontManager.getInstance().bold);

        ImageView ivAddToCalendar = (ImageView) row.findViewById(R.id.eventsListRow_ivAddToCalendar);

        View vOnClickDummy = row.findViewById(R.id.eventsListRow_vOnClickDummy);

        // The featured badge is removed from layout with GONE rather than hidden with INVISIBLE,
        // so non-featured rows take up no space for it.
        if (event.isFeatured()) {
            tvFeatured.setVisibility(View.VISIBLE);
        } else {
            tvFeatured.setVisibility(View.GONE);
        }

        tvName.setText(event.getString("name"));
        // The short description may contain HTML, so it is rendered with Html.fromHtml rather than
        // set as plain text.
        tvShortDescription.setText(Html.fromHtml(event.getString("shortDescription")));
        tvDate.setText(event.getDateString());
        tvPrice.setText(event.getPriceString());

        // The query string asks for a 200 by 200 image; a null or empty URL hides the image view
        // below.
        String imageUrl = event.buildImageUrl("?w=200&h=200&a=0");

        if (imageUrl != null &&
                !"".equals(imageUrl)) {

            ivImage.setVisibility(View.VISIBLE);

            PicassoProvider.getPicasso(ApplicationContextProvider.getAppContext())
                    .load(imageUrl)
                    .into(ivImage);

        } else {
            ivImage.setVisibility(View.GONE);
        }

        vOnClickDummy.setOnClickListener(null);
        // Tapping the row's dedicated tap area opens the event that was captured for this position
        // when the row was bound.
        vOnClickDummy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tabbedActivity != null) {

                    EventsSearchFragment
                            .getInstance()
                            .openEventUrl(event);

                } else {

                    eventsActivity.openEventUrl(event);
                }
            }
        });

        ivAddToCalendar.setOnClickListener(null);
        // The tabbed route calls addEventToCalendarTap, while the activity route calls
        // addEventToCalendar.
        ivAddToCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tabbedActivity != null) {

                    EventsSearchFragment
                            .getInstance()
                            .addEventToCalendarTap(event);

                } else {
                    eventsActivity.addEventToCalendar(event);
                }
            }
        });

        return row;
    }
}
