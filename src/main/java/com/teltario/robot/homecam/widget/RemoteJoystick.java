/*
 * Draws a knob bitmap inside a parent ViewGroup that follows touch events, and turns the touch
 * into a distance, a strength and one of four direction codes. handleTouch measures each event's
 * offset from the parent's centre, taken from its layout width and height, and records distance
 * and angle. It then moves the knob, clamping it to a circle whose radius is width/2 minus the
 * dead zone. The knob is drawn by the inner KnobView, which redrawKnob removes and re-adds to the
 * parent. getDistance, getStrength and getDirection report values only while a touch that began
 * inside the circle is active and beyond the threshold.
 */
package com.teltario.robot.homecam.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class RemoteJoystick {

    private Context context;
    private ViewGroup parentView;
    private KnobView knobView;
    private ViewGroup.LayoutParams layoutParams;
    private Bitmap knobBitmap;
    private Paint paint;

    private int maxWidth = 200;
    private int maxHeight = 200;
    /**
     * deadZone shrinks the active circle: with width 200 and deadZone 20, the knob follows the
     * finger up to 80 px from the centre.
     */
    private int bitmapWidth, bitmapHeight, deadZone = 0;
    private int offsetX = 0, offsetY = 0;
    /**
     * Distances at or below this value count as no input in getDistance and getDirection.
     */
    private int threshold = 0;

    private float distance = 0, angle = 0;
    private boolean touching = false;

    public RemoteJoystick(Context context, ViewGroup parentView, final int resId) {
        this.context = context;

        knobBitmap = BitmapFactory.decodeResource(this.context.getResources(), resId);
        bitmapWidth = knobBitmap.getWidth();
        bitmapHeight = knobBitmap.getHeight();
        knobView = new KnobView(this.context);
        paint = new Paint();
        this.parentView = parentView;
        // handleTouch reads this object's width and height at each event to find the centre.
        layoutParams = this.parentView.getLayoutParams();
    }


    public void moveKnobTo(final float x, final float y) {
        Log.i("remoteControl", "initDraw x = " + x + ", y = " + y);
        knobView.setKnobPosition(x, y);
        redrawKnob();
    }

    public void handleTouch(MotionEvent event) {
        offsetX = (int) (event.getX() - layoutParams.width / 2);
        offsetY = (int) (event.getY() - layoutParams.height / 2);

        distance = (float) Math.sqrt(Math.pow(offsetX, 2) + Math.pow(offsetY, 2)); // 點與圓心的距離
        angle = (float) computeAngle(offsetX, offsetY);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A press outside the active circle is ignored and leaves touching false, so the moves
            // that follow are ignored too.
            if (distance <= (layoutParams.width / 2 - deadZone)) {
                knobView.setKnobPosition(event.getX(), event.getY());
                redrawKnob();
                touching = true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && touching) {
            if (distance <= (layoutParams.width / 2 - deadZone)) {
                knobView.setKnobPosition(event.getX(), event.getY());
                redrawKnob();
            } else if (distance > (layoutParams.width / 2 - deadZone)) {
                // Outside the circle the knob is placed on its rim at the same angle: with width
                // 200 and deadZone 0, a touch at (300, 100) gives offset (200, 0), angle 0 and a
                // knob centre of (200, 100).
                float x = (float) (Math.cos(Math.toRadians(computeAngle(offsetX, offsetY))) * (layoutParams.width / 2 - deadZone)) + (layoutParams.width / 2);
                float y = (float) (Math.sin(Math.toRadians(computeAngle(offsetX, offsetY))) * (layoutParams.height / 2 - deadZone)) + (layoutParams.height / 2);
                knobView.setKnobPosition(x, y);
                redrawKnob();
            } else {
                parentView.removeView(knobView);
            }
        } else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP) && touching) {
            Log.i("remoteControl", "MotionEvent.ACTION_UP");
            parentView.removeView(knobView);
            touching = false;
            // After the removal, recentring re-adds the knob at the parent's centre, so it springs
            // back on release.
            moveKnobTo(layoutParams.width / 2, layoutParams.height / 2);
        }
    }

    /* setter, getter method */

    public float getStrength(){

        // Distances are clamped at 250, so a 125 px drag yields 0.5 and anything beyond 250 yields
        // 1.0.
        int max = 250;

        float distance = getDistance();
        if(distance > max) distance = max;

        return distance/(float)max;
    }

    public float getDistance() {
        if (distance > threshold && touching) {
            return distance;
        } else {
            return 0;
        }
    }

    public void setThreshold(int number) {
        threshold = number;
    }

    /**
     * Returns 1 for up, 3 for right, 5 for down, 7 for left, and 0 when not touching or within the
     * threshold; for example, offset (0, -50) gives angle 270 and so returns 1.
     */
    public int getDirection() {

        // angle grows clockwise on screen, starting from the positive x axis
        if (distance > threshold && touching) {
            if (angle >= 225 && angle < 315) { // up
                return 1;
            } else if (angle >= 315 || angle < 45) { // right
                return 3;
            } else if (angle >= 45 && angle < 135) { // down
                return 5;
            } else if (angle >= 135 && angle < 225) { // left
                return 7;
            }

        } else if (distance <= threshold && touching) {
            return 0;
        }
        return 0;
    }

    public void setDeadZone(int radius) {
        deadZone = radius;
    }

    public void resizeKnob(int width, int height) {
        knobBitmap = Bitmap.createScaledBitmap(knobBitmap, width ,height, false);
        bitmapWidth = knobBitmap.getWidth();
        bitmapHeight = knobBitmap.getHeight();
    }

    /* private method */

    private double computeAngle(float x, float y) {
        // Maps atan's result onto 0 to 360 by quadrant; when x is 0, the float division yields an
        // infinity, so atan gives plus or minus 90 before the quadrant offset is added.
        double degree = 0;
        if (x >= 0 && y >= 0) {
            degree = Math.toDegrees(Math.atan(y / x));
        } else if (x < 0 && y >= 0) {
            degree = Math.toDegrees(Math.atan(y / x)) + 180;
        } else if (x < 0 && y < 0) {
            degree = Math.toDegrees(Math.atan(y / x)) + 180;
        } else if (x >= 0 && y < 0) {
            degree = Math.toDegrees(Math.atan(y / x)) + 360;
        }
        return degree;
    }

    private void redrawKnob() {
        // Removing first is needed because addView throws if the knob already has a parent; any
        // exception from the removal is ignored.
        try {
            parentView.removeView(knobView);
        } catch (Exception e) {}
        parentView.addView(knobView);
    }


    // KnobView class
    private class KnobView extends View {
        float knobX, knobY;

        private KnobView(Context context) {
            super(context);
        }

        @Override
        public void onDraw(Canvas canvas) {
            canvas.drawBitmap(knobBitmap, knobX, knobY, paint);
        }

        private void setKnobPosition(float x, float y) {
            // Shifts by half the bitmap size so the bitmap is centred on (x, y); resizeKnob
            // changes those sizes for later positions.
            knobX = x - bitmapWidth / 2;
            knobY = y - bitmapHeight / 2;
        }
    }

}
