/*
 * Keeps up to five recently chosen places as a lazily created singleton, with the newest selection
 * first when sorted. addPlace either refreshes the selection date of a place with the same
 * google_place_id or appends the place and trims the oldest. persist writes the list to a
 * preference as a JSON array, and loadPersisted passes that text back to JsonObjectParser.
 * addPlace does not persist by itself, so callers call persist to store a change.
 */
package uk.co.evbenia.hybrid.application.datamodel.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.evbenia.hybrid.data.parsers.JsonObjectParser;
import uk.co.evbenia.hybrid.application.datamodel.content.EventLocation;
import uk.co.evbenia.hybrid.application.storage.DataStore;
import uk.co.evbenia.hybrid.application.utils.DateUtils;
import uk.co.evbenia.hybrid.application.logging.Logger;

public class RecentPlacesManager {
    private static RecentPlacesManager instance = null;
    List<EventLocation> places = Collections.synchronizedList(new ArrayList<EventLocation>());

    protected RecentPlacesManager() {
        this.places = Collections.synchronizedList(new ArrayList<EventLocation>());
    }

    public static RecentPlacesManager getInstance() {
        if(instance == null) {
            instance = new RecentPlacesManager();
        }
        return instance;
    }

    public void setPlaces(Collection<? extends EventLocation> places) {
        this.places.clear();
        this.places.addAll(places);
    }

    public void addPlace(EventLocation newPlace) {
        // A place without an id reads as "", so it matches the first stored place whose id is also
        // missing.
        String google_place_id = newPlace.getString("google_place_id");

        for(int index = 0; index < this.places.size(); index++) {
            EventLocation checkUserSearch = this.places.get(index);
            // getString returns "" rather than null, so this comparison never throws on a missing
            // id.
            if(google_place_id.equals(checkUserSearch.getString("google_place_id"))) {
                //Already exists, update it
                checkUserSearch.setString("selected_date", DateUtils.formatServerDate(new Date()));
                // The matching stored place keeps its values apart from the new selected_date;
                // newPlace is discarded and nothing of it is copied.
                return;
            }
        }
        this.places.add(newPlace);
        // Only one place is removed per call, which keeps the list at five as long as every
        // addition goes through addPlace. Example: a sixth place is added, the list is sorted
        // newest first, and the last one (oldest selected_date) is removed.
        if(places.size() > 5) {
            List<EventLocation> sortedPlaces = getSortedPlaces();
            EventLocation lastPlace = sortedPlaces.get(sortedPlaces.size() - 1);
            this.places.remove(lastPlace);
        }
    }

    public void clear() {
        this.places.clear();
    }

    public List<EventLocation> getPlaces(){
        return this.places;
    }

    public List<EventLocation> getSortedPlaces(){
        // Sorts the stored list itself, not a copy, so after this call getPlaces returns the same
        // sorted order.
        List<EventLocation> sorted = getPlaces();
        Collections.sort(sorted, new DateComparator());
        return sorted;
    }


    public void persist() {
        JSONArray items = new JSONArray();
        try {
            for(int i = 0; i < places.size(); i++) {
                EventLocation place = places.get(i);
                // A fresh EventLocation supplies the field names and type codes, so only fields
                // EventLocation declares, minus ignored and datetime ones, are written.
                JSONObject json = EventLocation.toJson(place, new EventLocation());
                if(json != null) {
                    items.put(json);
                }
            }
            String persistedData = items.toString();
            Logger.log("recent place", persistedData, 21);
            // Stored under the same group and key that loadPersisted reads.
            DataStore.setPreference("ObjRecentPlacesManager", "persistedData", persistedData);
        } catch (JSONException e) {
            Logger.log("ObjRecentPlacesManager", "persistData() failed: " + e.getMessage(), 16);
        }
    }


    class DateComparator implements Comparator {


        public int compareByDate(EventLocation one, EventLocation two) {
            Date d1 = one.getSelectedDate();
            Date d2 = two.getSelectedDate();
            // Equal dates return 0; otherwise the later date sorts first.
            if(d1.equals(d2)) {
                return 0;
            } else {
                return d2.compareTo(d1);
            }
        }


        @Override
        public int compare(Object o, Object o2) {
            return compareByDate((EventLocation) o, (EventLocation) o2);
        }
    }


    @Override
    public boolean equals(Object o) {
        return o instanceof RecentPlacesManager && places.equals(((RecentPlacesManager) o).places);
    }

    @Override
    public int hashCode() {
        return places.hashCode();
    }


    public void loadPersisted() {
        String persistedData = DataStore.getPreference("ObjRecentPlacesManager", "persistedData");
        // Missing or empty stored text is skipped, and parse errors are logged rather than
        // rethrown.
        if(persistedData != null && !"".equals(persistedData)) {
            try {
                JsonObjectParser.getInstance().parseEvents(persistedData);
            } catch (JSONException e) {
                Logger.log("ObjRecentPlacesManager", "loadPersistedData(): " + e.getMessage(), 11);
            }
        }
    }

    @Override
    public String toString() {
        return places.toString();
    }
}
