// Stand-in for Places' GeoDataApi, answering from a local place list: a tab-separated file of
// id, name, latitude, longitude (stubs/data/places.tsv, or the file named by the system property
// "stubs.places"). Autocomplete gives the places whose name contains the text (ignoring case)
// and that lie inside the bounds; getPlaceById gives the place with that id.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class GeoDataApi {
    /** Any positive code is a failure; this one says the place list could not be read or has no such id. */
    private static final int NOT_FOUND = 13;

    private List<Place> places;

    private synchronized List<Place> places() throws IOException {
        if (places == null) {
            List<Place> list = new ArrayList<>();
            for (String line : Files.readAllLines(Paths.get(System.getProperty("stubs.places", "stubs/data/places.tsv")), StandardCharsets.UTF_8)) {
                String[] f = line.split("\t");
                if (f.length == 4 && !line.startsWith("#")) {
                    list.add(new Place(f[0], f[1], new LatLng(Double.parseDouble(f[2]), Double.parseDouble(f[3]))));
                }
            }
            places = Collections.unmodifiableList(list);
        }
        return places;
    }

    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
                                                                                    LatLngBounds bounds, AutocompleteFilter filter) {
        List<AutocompletePrediction> found = new ArrayList<>();
        try {
            String q = query.trim().toLowerCase(Locale.ROOT);
            for (Place p : places()) {
                if (p.name.toLowerCase(Locale.ROOT).contains(q) && (bounds == null || bounds.contains(p.getLatLng()))) {
                    found.add(new AutocompletePrediction(p));
                }
            }
        } catch (IOException e) {
            return new PendingResult<>(new AutocompletePredictionBuffer(new Status(NOT_FOUND), found));
        }
        return new PendingResult<>(new AutocompletePredictionBuffer(new Status(0), found));
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String placeId) {
        try {
            for (Place p : places()) {
                if (p.id.equals(placeId)) {
                    return new PendingResult<>(new PlaceBuffer(new Status(0), Collections.singletonList(p)));
                }
            }
        } catch (IOException e) {
            // falls through to the failure below
        }
        return new PendingResult<>(new PlaceBuffer(new Status(NOT_FOUND), Collections.<Place>emptyList()));
    }
}
