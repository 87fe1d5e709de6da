// Stand-in for Play services' DataBuffer: a released-on-close list of results that is itself a Result.
package com.google.android.gms.common.data;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public abstract class DataBuffer<T> implements Result {
    private final Status status;
    private List<T> items;

    protected DataBuffer(Status status, List<T> items) {
        this.status = status;
        this.items = new ArrayList<>(items);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public int getCount() {
        return items.size();
    }

    public T get(int i) {
        return items.get(i);
    }

    public void release() {
        items = new ArrayList<>();
    }
}
