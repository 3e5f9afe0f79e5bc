/*
 * Adapts GestureDetector callbacks to one TapListener. Only a single tap-up is forwarded, and
 * every other gesture is ignored by reporting it as unhandled.
 */
package com.teltario.robot.homecam.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Tap gesture listener.
 *
 */
public class TapGestureListener implements GestureDetector.OnGestureListener {

    private TapListener mListener;

    private Context context;

    public TapGestureListener(Context context, TapListener listener) {
        super();
        this.context = context;
        mListener = listener;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        // The constructor does not check mListener, so it must be non-null before the first tap
        // reaches this line.
        mListener.onTap();
        // Returning false reports the tap as not consumed to whoever forwards events to the
        // GestureDetector.
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }

}
