// Stand-in for Play services' PendingResult: holds a result worked out locally; callbacks are
// delivered on the main looper (as the real one delivers on the caller's looper), await returns it.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await(long time, TimeUnit unit) {
        return result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    /** The result is local, so it is always there before the time runs out. */
    public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
        setResultCallback(callback);
    }
}
