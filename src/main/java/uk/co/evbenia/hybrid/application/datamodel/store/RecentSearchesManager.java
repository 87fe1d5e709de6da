/*
 * Keeps up to ten recent user searches as a lazily created singleton and stores them as a JSON
 * array in a preference after every addSearch. Searches sorted by selected_date, newest first,
 * back the typeahead list built by getSearchResults. loadPersisted hands the stored text to
 * JsonObjectParser, and reset clears both the in-memory list and the stored copy.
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
import uk.co.evbenia.hybrid.application.datamodel.content.TypeaheadResponse;
import uk.co.evbenia.hybrid.application.datamodel.content.UserSearch;
import uk.co.evbenia.hybrid.application.storage.DataStore;
import uk.co.evbenia.hybrid.application.utils.DateUtils;
import uk.co.evbenia.hybrid.application.logging.Logger;

public class RecentSearchesManager {
    private static RecentSearchesManager instance = null;
    List<UserSearch> searches = Collections.synchronizedList(new ArrayList<UserSearch>());

    protected RecentSearchesManager() {
        this.searches = Collections.synchronizedList(new ArrayList<UserSearch>());
    }

    public static RecentSearchesManager getInstance() {
        if(instance == null) {
            instance = new RecentSearchesManager();
        }
        return instance;
    }


    public void setSearches(Collection<? extends UserSearch> searches) {
        this.searches.clear();
        this.searches.addAll(searches);
    }

    public void addSearch(UserSearch newSearch) {
        int i;
        // The match uses UserSearch's equals through indexOf, unlike the id comparison
        // RecentPlacesManager uses.
        i = searches.indexOf(newSearch);
        UserSearch result = null;
        if(i > -1) {
            result = this.searches.get(i);
        }
        if(result != null) {
            // A repeated search only gets its selected_date set to now; the stored instance is
            // kept and newSearch is dropped.
            result.setString("selected_date", DateUtils.formatServerDate(new Date()));
        } else {
            this.searches.add(newSearch);
        }

        // With eleven entries the list is sorted newest first in place and the last, oldest entry
        // is removed, bringing it back to ten before it is persisted.
        if(searches.size() > 10) {
            List<UserSearch> sortedSearches = getSortedSearches();
            UserSearch lastSearch = sortedSearches.get(sortedSearches.size() - 1);
            this.searches.remove(lastSearch);
        }
        //Save it...
        persist();
    }

    public void clear() {
        this.searches.clear();
    }

    public List<UserSearch> getSearches(){
        return this.searches;
    }

    public List<UserSearch> getSortedSearches(){
        List<UserSearch> sorted = getSearches();
        // Sorts the live list, not a copy, so getSearches then returns this order too.
        Collections.sort(sorted, new DateComparator());
        return sorted;
    }

    public List<TypeaheadResponse> getSearchResults(){
        List<UserSearch> sorted = getSearches();
        // Applies the same in-place sort as getSortedSearches, then converts each non-null search
        // with toTypeaheadResponse, keeping that order.
        Collections.sort(sorted, new DateComparator());
        List<TypeaheadResponse> results = new ArrayList<TypeaheadResponse>();
        for(int index = 0; index < sorted.size(); index++) {
            UserSearch userSearch = sorted.get(index);
            if(userSearch != null) {
                results.add(userSearch.toTypeaheadResponse());
            }
        }
        return results;
    }

    class DateComparator implements Comparator {


        public int compareByDate(UserSearch one, UserSearch two) {
            Date d1 = one.getSelectedDate();
            Date d2 = two.getSelectedDate();
            if(d1.equals(d2)) {
                return 0;
            } else {
                return d2.compareTo(d1);
            }
        }


        @Override
        public int compare(Object o, Object o2) {
            return compareByDate((UserSearch) o, (UserSearch) o2);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RecentSearchesManager && searches.equals(((RecentSearchesManager) o).searches);
    }

    @Override
    public int hashCode() {
        return searches.hashCode();
    }

    public void persist() {
        JSONArray items = new JSONArray();
        try {
            for(int i = 0; i < searches.size(); i++) {
                UserSearch userSearch = searches.get(i);
                // A fresh UserSearch acts as the field and type template for toJson.
                JSONObject json = UserSearch.toJson(userSearch, new UserSearch());
                if(json != null) {
                    items.put(json);
                }
            }
            String persistedData = items.toString();
            Logger.log("recent search", persistedData, 21);
            DataStore.setPreference("ObjRecentSearchesManager", "persistedData", persistedData);
        } catch (JSONException e) {
            Logger.log("ObjRecentSearchesManager", "persistData() failed: " + e.getMessage(), 16);
        }
    }

    public void loadPersisted() {
        String persistedData = DataStore.getPreference("ObjRecentSearchesManager", "persistedData");
        // Skips a missing value and also the empty string that reset stores.
        if(persistedData != null && !"".equals(persistedData)) {
            try {
                // Parse errors are logged and nothing is rethrown.
                JsonObjectParser.getInstance().parseFeedItems(persistedData);
            } catch (JSONException e) {
                Logger.log("ObjRecentSearchesManager", "loadPersistedData(): " + e.getMessage(), 11);
            }
        }
    }

    public void reset() {
        //Clear the data
        this.clear();
        // Writes "" rather than removing the preference; loadPersisted treats that as nothing
        // stored.
        DataStore.setPreference("ObjRecentSearchesManager", "persistedData", "");
    }


    @Override
    public String toString() {
        return searches.toString();
    }
}
