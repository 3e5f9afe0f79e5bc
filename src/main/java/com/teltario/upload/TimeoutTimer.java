package com.teltario.upload;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/* TimeoutTimer is created and started whenever we call a REST API, the cancel() method should
*  be called immediately once the API return. Or the callback will receive "<TimeOut>" after
*  20 seconds.
*/

public class TimeoutTimer implements Runnable {

    public TaskCallback callback;

    private volatile boolean cancelled = false;
    private int secondsLeft = 20; // Seconds before a time out is reported.

    public TimeoutTimer() {
        cancelled = false;
    }

    /**
     * Checks once per second, so cancel() takes effect within about a second.
     */
    private void countdown() throws InterruptedException {
        while (secondsLeft > 0 && !cancelled ) {
            Thread.sleep(1000);
            Log.d("timerTask", String.valueOf(secondsLeft));
            secondsLeft--;
        }
        // Cancelling leaves secondsLeft above zero, so nothing is reported.
        if (secondsLeft == 0) {
            Log.d("timerTask", "Connection Timeout");
            if (callback != null ) {
                // Delivered on the UI thread, like the request's own reply.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult("<TimeOut>");
                    }
                });
            }
        }
    }

    public void cancel() {
        this.cancelled = true;
        Log.d("timerTask", "CountDown Cancelled");
    }

    @Override
    public void run() {
        try {
            // An interrupt ends the countdown with no report.
            countdown();
        } catch (InterruptedException ex) {
        }
    }
}
