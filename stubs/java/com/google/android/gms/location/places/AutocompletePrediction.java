// Stand-in for Places' AutocompletePrediction: a suggested place (its id and full name).
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public final class AutocompletePrediction {
    private final Place place;

    AutocompletePrediction(Place place) {
        this.place = place;
    }

    public String getPlaceId() {
        return place.id;
    }

    /** The stand-in marks up no matched part, so the style is not used. */
    public CharSequence getFullText(CharacterStyle matchStyle) {
        return place.name;
    }
}
