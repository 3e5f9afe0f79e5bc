/*
 * Base for loading animations. The owning view calls setView and start, then passes its visibility
 * changes to setAnimState. A subclass draws frames in draw and uses getWidth, getHeight and
 * postInvalidate to size and redraw them. The view is held weakly, so it can be collected while
 * the indicator lives.
 */
package com.teltario.robot.avatar.loading;

import android.animation.Animator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * What a loading view draws and animates: a subclass draws one frame and makes the animators
 * (which start themselves); the view hands on its visibility as START, END or CANCEL.
 */
public abstract class Indicator {
    public enum AnimState {START, END, CANCEL}

    private WeakReference<View> view = new WeakReference<>(null);
    private List<Animator> animators;

    public void setView(View view) {
        this.view = new WeakReference<>(view);
    }

    public abstract void draw(Canvas canvas, Paint paint);

    public abstract List<Animator> createAnimators();

    public void start() {
        // Until this runs, setAnimState does nothing.
        animators = createAnimators();
    }

    public void setAnimState(AnimState state) {
        if (animators == null) {
            return;
        }
        for (Animator animator : animators) {
            // START only starts animators that are not running yet, so repeating it does not
            // restart them.
            if (state == AnimState.START && !animator.isRunning()) {
                animator.start();
            } else if (state == AnimState.END) {
                animator.end();
            } else if (state == AnimState.CANCEL) {
                animator.cancel();
            }
        }
    }

    public int getWidth() {
        View v = view.get();
        // Returns 0 before setView is called or once the view is gone.
        return v == null ? 0 : v.getWidth();
    }

    public int getHeight() {
        View v = view.get();
        return v == null ? 0 : v.getHeight();
    }

    public void postInvalidate() {
        View v = view.get();
        if (v != null) {
            v.postInvalidate();
        }
    }
}
