// Stand-in for Places' PlaceBuffer: the places found by a place lookup.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public final class PlaceBuffer extends DataBuffer<Place> {
    PlaceBuffer(Status status, List<Place> items) {
        super(status, items);
    }
}
