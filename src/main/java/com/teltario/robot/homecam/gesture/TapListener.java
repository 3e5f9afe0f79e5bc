/*
 * Callback for a single tap, called by TapGestureListener on each single tap-up.
 */
package com.teltario.robot.homecam.gesture;

public interface TapListener {

    public void onTap();

}
