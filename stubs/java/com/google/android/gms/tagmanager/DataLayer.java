// Stand-in for Tag Manager's DataLayer: records every map pushed to it, in order; nothing is sent.
package com.google.android.gms.tagmanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DataLayer {
    private final List<Map<String, Object>> pushes = new ArrayList<>();

    DataLayer() {
    }

    public synchronized void push(Map<String, Object> update) {
        pushes.add(new HashMap<>(update));
    }

    /** Stand-in only: copies of the maps pushed so far, oldest first. */
    public synchronized List<Map<String, Object>> getPushes() {
        return new ArrayList<>(pushes);
    }
}
