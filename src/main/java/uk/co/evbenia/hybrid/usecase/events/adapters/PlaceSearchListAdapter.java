/*
 * Supplies a list of place suggestions from the Google Places autocomplete API as the user types.
 * The filter's performFiltering runs on a worker thread and calls searchPredictions, which blocks
 * for up to 60 seconds on the query and then turns the result buffer into a list. publishResults
 * then replaces the predictions and has the host update the visibility of the results area.
 * Tapping a suggestion passes its place id and full text to the EventsSearchFragment singleton
 * when a TabbedHybridActivity was given, or to the EventsActivity otherwise. A missing
 * AutocompleteFilter is replaced by one limited to country GB.
 */
package uk.co.evbenia.hybrid.usecase.events.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBufferUtils;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.ApplicationContextProvider;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.logging.Logger;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.usecase.events.activities.EventsActivity;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.activities.TabbedHybridActivity;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.events.EventsSearchFragment;

public class PlaceSearchListAdapter extends BaseAdapter implements Filterable {

    private String logTag = "PlaceSearchListAdapter";
    private EventsActivity eventsActivity;
    private TabbedHybridActivity tabbedActivity;
    /**
     * Replaced as a whole by publishResults when a query returns results, and emptied by clear();
     * the rows are drawn from it.
     */
    private ArrayList<AutocompletePrediction> predictions;
    private GoogleApiClient googleApiClient;
    /**
     * Passed unchanged with every autocomplete query, together with autocompleteFilter.
     */
    private LatLngBounds bounds;
    private AutocompleteFilter autocompleteFilter;

    public PlaceSearchListAdapter(EventsActivity eventsActivity,
                           GoogleApiClient googleApiClient,
                           LatLngBounds bounds,
                           AutocompleteFilter autocompleteFilter) {

        predictions = new ArrayList<>();
        this.eventsActivity = eventsActivity;
        this.googleApiClient = googleApiClient;
        this.bounds = bounds;

        // A null filter here is replaced with the country-restricted default.
        setFilter(autocompleteFilter);
    }

    public PlaceSearchListAdapter(TabbedHybridActivity tabbedActivity,
                           GoogleApiClient googleApiClient,
                           LatLngBounds bounds,
                           AutocompleteFilter autocompleteFilter) {

        predictions = new ArrayList<>();
        this.tabbedActivity = tabbedActivity;
        this.googleApiClient = googleApiClient;
        this.bounds = bounds;

        setFilter(autocompleteFilter);
    }

    /**
     * Returns a frozen list of predictions, or null when the client is not connected or the query
     * status is not a success. It blocks, so it must run off the UI thread, as it does from
     * performFiltering.
     */
    private ArrayList<AutocompletePrediction> searchPredictions(CharSequence constraint) {

        // There is no wait for a connection; a disconnected client returns null at once, which the
        // filter reports as zero results.
        if (googleApiClient.isConnected()) {

            Logger.log(logTag, "Starting autocomplete query for: " + constraint, 1);

            // Submit the query to the autocomplete API and retrieve a PendingResult that will
            // contain the results when the query completes.
            PendingResult<AutocompletePredictionBuffer> results =
                    Places.GeoDataApi.getAutocompletePredictions(googleApiClient, constraint.toString(),
                            bounds, autocompleteFilter);


            // Called from the filter's background thread. Block and wait for at most 60s
            // for a result from the API.
            AutocompletePredictionBuffer autocompletePredictions = results
                    .await(60, TimeUnit.SECONDS);

            // Confirm that the query completed successfully, otherwise return null
            final Status status = autocompletePredictions.getStatus();
            // A timed-out or failed query arrives here with a non-success status. The buffer is
            // released before returning null, since it is closed nowhere else.
            if (!status.isSuccess()) {

                AppUtils.showMessage("Error contacting API: " + status.toString(), false);
                Logger.log(logTag, "Error getting autocomplete prediction API call: " + status.toString(), 1);
                autocompletePredictions.release();
                return null;
            }

            Logger.log(logTag, "Query completed. Received " + autocompletePredictions.getCount() + " predictions.", 1);

            // Freeze the results into an immutable list and close the buffer.
            return DataBufferUtils.freezeAndClose(autocompletePredictions);
        }
        // Reached only when the client is not connected.
        Logger.log(logTag, "Google API client is not connected for autocomplete query.", 1);
        return null;
    }

    private void setFilter(AutocompleteFilter filter) {
        // With no filter given, suggestions are limited to the country code GB.
        if (filter == null) {
            autocompleteFilter = new AutocompleteFilter.Builder()
                    .setCountry("GB")
                    .build();

        } else {
            autocompleteFilter = filter;
        }
    }

    /**
     * Empties the suggestions, redraws the list, and has the host recompute whether the results
     * area should show.
     */
    public void clear() {

        predictions.clear();
        notifyDataSetChanged();

        if (tabbedActivity != null) {
            EventsSearchFragment
                    .getInstance()
                    .updatePlacesResultsVisibility();
        } else {
            eventsActivity.updatePlaceResults();
        }
    }

    @Override
    public int getCount() {
        return predictions.size();
    }

    @Override
    public Filter getFilter() {

        return new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                if (resultValue instanceof AutocompletePrediction) {
                    return ((AutocompletePrediction) resultValue).getFullText(null);
                } else {
                    return super.convertResultToString(resultValue);
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                ArrayList<AutocompletePrediction> filterData = new ArrayList<>();

                // A null query skips the API and yields an empty list; an empty but non-null query
                // is still sent.
                if (constraint != null) {
                    filterData = searchPredictions(constraint);
                }

                results.values = filterData;
                // searchPredictions can return null, which is reported as a count of zero.
                if (filterData != null) {
                    results.count = filterData.size();
                } else {
                    results.count = 0;
                }

                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // With zero or no results, the field keeps its previous predictions, so getCount
                // still reports them; only the invalidation signal is sent.
                if (results != null &&
                        results.count > 0) {

                    predictions = (ArrayList<AutocompletePrediction>) results.values;
                    notifyDataSetChanged();
                    if (tabbedActivity != null) {
                        EventsSearchFragment
                                .getInstance()
                                .updatePlacesResultsVisibility();
                        // The tabbed host returns early in both branches, so only the activity
                        // route reaches updatePlaceResults below.
                        return;
                    }

                } else {

                    notifyDataSetInvalidated();

                    if (tabbedActivity != null) {
                        EventsSearchFragment
                                .getInstance()
                                .updatePlacesResultsVisibility();
                        return;
                    }
                }

                eventsActivity.updatePlaceResults();
            }
        };
    }

    @Override
    public Object getItem(int i) {
        // Positions index the last published predictions.
        return predictions.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        // The prediction is captured as final so that the click listener below can use it after
        // this method returns.
        final AutocompletePrediction prediction = predictions.get(position);

        LayoutInflater inflater = LayoutInflater.from(ApplicationContextProvider.getAppContext());
        // A new row is inflated for each call, and the recycled view passed in as row is
        // discarded.
        row = inflater.inflate(R.layout.event_places_search_item, null);

        TextView groupHeader = (TextView) row.findViewById(R.id.textSearch_tvGroupHeader);
        groupHeader.setTypeface(FontManager.getInstance().italic);

        RelativeLayout rlSearchItem = (RelativeLayout) row.findViewById(R.id.eventPlaceSearchItem);

        TextView tvPlaceName = (TextView) row.findViewById(R.id.eventPlaceSearch_tvPlaceName);
        tvPlaceName.setTypeface(FontManager.getInstance().regular);
        tvPlaceName.setText(prediction.getFullText(null));

        // This row layout is shared with RecentPlacesAdapter; the group header is always hidden
        // here.
        groupHeader.setVisibility(View.GONE);

        rlSearchItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String placeId = prediction.getPlaceId();
                String label = prediction.getFullText(null).toString();

                // A prediction with a null or empty place id is ignored, so nothing is selected.
                if (placeId != null &&
                        !"".equals(placeId)) {

                    if (tabbedActivity != null) {

                        EventsSearchFragment
                                .getInstance()
                                .onPlaceSelected(placeId, label);

                    } else {
                        eventsActivity.selectPlace(placeId, label);
                    }
                }
            }
        });

        return row;
    }
}
