// Stand-in for the maps SupportMapFragment: an androidx Fragment showing a plain view on which its
// GoogleMap draws; getMapAsync hands that map to the callback on the main looper while the fragment is added.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapView view = new MapView(inflater.getContext());
        map = new GoogleMap(view);
        view.map = map;
        for (OnMapReadyCallback cb : waiting) {
            deliver(cb);
        }
        waiting.clear();
        return view;
    }

    /** The map is ready once the view exists; the callback runs on the main looper after that. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            waiting.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        final GoogleMap ready = map;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // a fragment closed before its map was ready hands it to nobody
                if (isAdded()) {
                    callback.onMapReady(ready);
                }
            }
        });
    }

    private static final class MapView extends View {
        GoogleMap map;

        MapView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (map != null) {
                map.draw(canvas);
            }
        }
    }
}
