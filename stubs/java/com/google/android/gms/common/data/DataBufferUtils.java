// Stand-in for Play services' DataBufferUtils: copies a buffer's items out and releases it.
package com.google.android.gms.common.data;

import java.util.ArrayList;

public final class DataBufferUtils {
    private DataBufferUtils() {
    }

    public static <T> ArrayList<T> freezeAndClose(DataBuffer<T> buffer) {
        ArrayList<T> out = new ArrayList<>();
        for (int i = 0; i < buffer.getCount(); i++) {
            out.add(buffer.get(i));
        }
        buffer.release();
        return out;
    }
}
