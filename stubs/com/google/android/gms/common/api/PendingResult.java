// Stand-in for Play services' PendingResult (play-services-basement), which is not served here.
// The result is already there when the callback is set, so the callback runs at once.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<R> callback, long maxTime, TimeUnit timeUnit) {
        callback.onResult(result);
    }
}
