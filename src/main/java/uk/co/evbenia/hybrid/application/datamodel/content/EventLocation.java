/*
 * Holds a named position with optional search details as typed fields and converts between those
 * fields and the maps LatLng type. The lat and lon double fields hold the position: setPosition
 * writes them, and toLatLng and isAtOrigin read them. The selected date is kept as a server-format
 * string and parsed only when asked for.
 */
package uk.co.evbenia.hybrid.application.datamodel.content;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import uk.co.evbenia.hybrid.application.utils.DateUtils;

/**
 * A place with a position: a recent place of the events search (label, selected_date,
 * google_place_id, lat, lon) or the position of a claim incident.
 */
public class EventLocation extends CustomObject {

    private static List<String> _FieldNames = Collections.synchronizedList(new ArrayList<String>());
    private static ConcurrentHashMap<String, Integer> _FieldTypes = new ConcurrentHashMap<>();

    static {
        String[] names = {"label", "selected_date", "google_place_id", "lat", "lon"};
        // Matched to names by index: lat and lon are 4, the other three are 2.
        int[] types = {2, 2, 2, 4, 4};
        for (int i = 0; i < names.length; i++) {
            _FieldNames.add(names[i]);
            _FieldTypes.put(names[i], types[i]);
        }
    }

    @Override
    public String getTagName() {
        return "ObjEventLocation";
    }

    @Override
    public List<String> getFieldNames() {
        return _FieldNames;
    }

    @Override
    public Integer getFieldType(String name) {
        return _FieldTypes.get(name);
    }

    public Date getSelectedDate() {
        // Parsed anew on each call with nothing cached, so changing the string field changes the
        // next result.
        return DateUtils.parseServerDate(getString("selected_date"));
    }

    public LatLng toLatLng() {
        return new LatLng(getDouble("lat"), getDouble("lon"));
    }

    public void setPosition(LatLng position) {
        // Both coordinates are written together from a non-null position.
        setDouble("lat", position.latitude);
        setDouble("lon", position.longitude);
    }

    /** True when no position was set (0, 0). */
    public boolean isAtOrigin() {
        return getDouble("lat") == 0 && getDouble("lon") == 0;
    }
}
