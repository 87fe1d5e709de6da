/*
 * Turns a Contentful event entry into a flat set of typed fields and exposes them to the events
 * map and list. The constructor copies the string fields, price, featured flag, location and image
 * url, and the other methods read those fields back. Implementing ClusterItem lets the map
 * clustering library place it through getPosition, and date checks compare calendar days, not
 * instants.
 */
package uk.co.evbenia.hybrid.application.datamodel.content;

import android.location.Location;

import com.contentful.java.cda.CDAAsset;
import com.contentful.java.cda.CDAEntry;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.application.utils.DateUtils;

/**
 * An event entry (content type "event") shown on the events map and list. Fields: name,
 * shortDescription (HTML), eventType ("Run", "Road" or "MTB"), url, date, price, featured,
 * location (lat/lon) and image (an asset).
 */
public class Event extends CustomObject implements ClusterItem {

    /**
     * Shared by all events; the static block fills names and types in pairs, so its two arrays
     * must keep the same length and order.
     */
    private static List<String> _FieldNames = Collections.synchronizedList(new ArrayList<String>());
    private static ConcurrentHashMap<String, Integer> _FieldTypes = new ConcurrentHashMap<>();

    static {
        String[] names = {"name", "shortDescription", "eventType", "url", "date", "image", "price", "lat", "lon", "featured"};
        // Matched to names by index: price, lat and lon are 4, featured is 6, and the rest are 2.
        int[] types = {2, 2, 2, 2, 2, 2, 4, 4, 4, 6};
        for (int i = 0; i < names.length; i++) {
            _FieldNames.add(names[i]);
            _FieldTypes.put(names[i], types[i]);
        }
    }

    public Event(CDAEntry entry) {
        super();
        // Missing fields are left unset, not set to ""; any non-null value is stored through
        // toString.
        for (String name : new String[]{"name", "shortDescription", "eventType", "url", "date"}) {
            Object value = entry.getField(name);
            if (value != null) {
                setString(name, value.toString());
            }
        }
        // Price is stored only when it is a number, so a missing or non-numeric price leaves the
        // field unset and getPriceString returns "".
        if (entry.getField("price") instanceof Number) {
            setDouble("price", ((Number) entry.getField("price")).doubleValue());
        }
        // featured is always set: a missing or non-boolean value becomes false.
        setBoolean("featured", Boolean.TRUE.equals(entry.getField("featured")));
        if (entry.getField("location") instanceof Map) {
            Map<?, ?> location = (Map<?, ?>) entry.getField("location");
            // Once location is a map, both its lat and lon entries are expected to be numbers.
            setDouble("lat", ((Number) location.get("lat")).doubleValue());
            setDouble("lon", ((Number) location.get("lon")).doubleValue());
        }
        if (entry.getField("image") instanceof CDAAsset) {
            String url = ((CDAAsset) entry.getField("image")).url();
            // Asset urls come without a scheme ("//host/path").
            setString("image", (url != null && url.startsWith("//")) ? "http:" + url : url);
        }
    }

    @Override
    public String getTagName() {
        return "ObjEvent";
    }

    @Override
    public List<String> getFieldNames() {
        return _FieldNames;
    }

    @Override
    public Integer getFieldType(String name) {
        return _FieldTypes.get(name);
    }

    @Override
    public LatLng getPosition() {
        return new LatLng(getDouble("lat"), getDouble("lon"));
    }

    public Location toAndroidLocation() {
        return AppUtils.toLocation(getPosition());
    }

    public boolean isFeatured() {
        return getBoolean("featured");
    }

    public Date getDate() {
        return DateUtils.parseJsonDate(this, "date");
    }

    /**
     * Compares whole days: an event on the start or the end day is in range.
     */
    public boolean isDateInRange(Date start, Date end) {
        // All three dates lose their time of day first. Example: start Mon 09:00, end Wed 08:00,
        // event Wed 20:00 gives day Wed, which is not after the end day Wed, so it is in range.
        Date day = DateUtils.truncateToDay(getDate());
        return !day.before(DateUtils.truncateToDay(start)) && !day.after(DateUtils.truncateToDay(end));
    }

    public String getDateString() {
        return DateUtils.formatGuiDate(getDate());
    }

    public String getPriceString() {
        return hasField("price") ? AppUtils.formatCurrency(getDouble("price")) : "";
    }

    /**
     * The image url with the given query appended, or "" when the event has no image.
     */
    public String buildImageUrl(String query) {
        String url = getString("image");
        // The query is appended with no separator added, so the caller supplies any leading "?" or
        // "&".
        return "".equals(url) ? "" : url + query;
    }
}
