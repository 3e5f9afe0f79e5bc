package com.teltario.robot.homecam.widget.loading;

import android.animation.Animator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.List;

/**
 * Draws and animates the shape of an {@link AVLoadingIndicatorView}; the view it is bound to gives
 * the size and is redrawn on every animation step.
 */
public abstract class IndicatorDelegate {
    public enum Action {START, END, CANCEL}

    private View target;
    private List<Animator> animators;

    public void setTarget(View target) {
        this.target = target;
    }

    public int getWidth() {
        return target.getWidth();
    }

    public int getHeight() {
        return target.getHeight();
    }

    public void postInvalidate() {
        target.postInvalidate();
    }

    public abstract void draw(Canvas canvas, Paint paint);

    public abstract List<Animator> createAnimation();

    /** Creates the animators; createAnimation starts them. */
    public void initAnimation() {
        animators = createAnimation();
    }

    public void setAnimationStatus(Action action) {
        if (animators == null) {
            return;
        }
        for (Animator animator : animators) {
            boolean running = animator.isRunning();
            if (action == Action.START && !running) {
                animator.start();
            } else if (action == Action.END && running) {
                animator.end();
            } else if (action == Action.CANCEL && running) {
                animator.cancel();
            }
        }
    }
}
