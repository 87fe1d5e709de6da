// Stand-in for Places' AutocompletePredictionBuffer: the predictions of one autocomplete query.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public final class AutocompletePredictionBuffer extends DataBuffer<AutocompletePrediction> {
    AutocompletePredictionBuffer(Status status, List<AutocompletePrediction> items) {
        super(status, items);
    }
}
