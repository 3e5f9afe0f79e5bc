/*
 * Shows warning toasts built from a custom layout, and keeps at most one on screen through a
 * single shared static Toast that each new toast cancels and replaces.
 */
package com.teltario.robot.slamremote.utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.robot.slamremote.R;

public class ToastUtils {
    private static Toast toast = null;
    private static void showToastWithGravity(Activity activity, String text, int gravity,
                                            int xOffset, int yOffset, int duration) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.slam_warning_toast,
                (ViewGroup) activity.findViewById(R.id.toast_layout_root));
        TextView tv = (TextView) layout.findViewById(R.id.text);
        tv.setText(text);
        // The old toast is cancelled before the new one is created, so only the latest message
        // stays visible and cancelToast can still reach it.
        cancelToast();
        toast = new Toast(activity.getApplicationContext());
        toast.setGravity(gravity, xOffset, yOffset);
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }
    public static void showToast(Activity activity, String text) {
        // Places the toast below the top edge by a quarter of the screen height, e.g. 480 px on a
        // display 1920 px tall.
        int heightOffset = activity.getResources().getDisplayMetrics().heightPixels / 4;
        showToastWithGravity(activity, text, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, heightOffset, Toast.LENGTH_LONG);
    }
    /**
     * Does nothing when no toast is held; clearing the field makes repeated calls harmless.
     */
    public static void cancelToast() {
        if (null != toast) {
            toast.cancel();
            toast = null;
        }
    }
}
