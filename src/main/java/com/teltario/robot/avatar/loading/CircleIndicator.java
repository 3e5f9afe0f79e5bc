/*
 * Draws eight dots evenly spaced on a ring and pulses each one in size and opacity.
 * createAnimators builds and starts two endless ValueAnimators per dot, both with that dot's start
 * delay. Their update listeners write into the scales and alphas arrays and request a redraw. draw
 * reads those arrays on every frame. Index i means the same dot across both arrays, its animators
 * and its position on the ring.
 */
package com.teltario.robot.avatar.loading;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class CircleIndicator extends Indicator {
    /**
     * Every dot starts at full size, so a dot still waiting out its start delay draws at full
     * scale.
     */
    float[] scales = new float[]{1, 1, 1, 1, 1, 1, 1, 1};

    /**
     * Every dot likewise starts fully opaque until its alpha animator first updates.
     */
    int[] alphas = new int[]{255, 255, 255, 255, 255, 255, 255, 255};

    public CircleIndicator(){
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        // getWidth() / 10 is integer division, so a 135 px view gives a radius of 13. The ring
        // radius is then 67 - 13 = 54, which keeps each dot's outer edge inside the view.
        float radius = getWidth() / 10;
        for (int i = 0; i < 8; i++) {
            canvas.save();
            // Dot i sits at i × 45°. Dot 0 is right of centre, and dot 2 (90°) is directly below
            // it, because screen y grows downward.
            Point point = getCirclePoint(getWidth(), getHeight(), getWidth() / 2 - radius, Math.PI / 4 * i);
            canvas.translate(point.x, point.y);
            // Scaling after the translate shrinks the dot about its own centre rather than about
            // the view's corner.
            canvas.scale(scales[i], scales[i]);
            paint.setAlpha(alphas[i]);
            canvas.drawCircle(0, 0, radius, paint);
            canvas.restore();
        }
    }

    Point getCirclePoint(int w, int h, float radius, double angle) {
        // w / 2 is integer division, so for a width of 135 the centre x is 67.
        final float x = (float) (w / 2 + radius * Math.cos(angle));
        final float y = (float) (h / 2 + radius * Math.sin(angle));
        return new Point(x, y);
    }

    @Override
    public List<Animator> createAnimators() {
        List<Animator> animators = new ArrayList<>();
        // Dot i uses delays[i]. Dots 0 to 6 are spaced 120 ms apart, and dot 7 starts 60 ms after
        // dot 6. Within each 1000 ms cycle this sends the pulse around the ring.
        int[] delays = new int[]{0, 120, 240, 360, 480, 600, 720, 780, 840};
        for (int i = 0; i < 8; i++) {
            final int index = i;

            // Each cycle goes 1 → 0.4 → 1 in scale, without end.
            ValueAnimator scaleAnim = ValueAnimator.ofFloat(1, 0.4f, 1);
            scaleAnim.setDuration(1000);
            scaleAnim.setRepeatCount(ValueAnimator.INFINITE);
            // A ValueAnimator's start delay applies only before its first cycle, so the stagger
            // between dots persists across repeats.
            scaleAnim.setStartDelay(delays[i]);
            scaleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // index is a final copy of i, so each listener writes only its own dot's slot.
                    scales[index] = (Float) valueAnimator.getAnimatedValue();
                    postInvalidate();
                }
            });
            scaleAnim.start();

            // Opacity dips from 255 to 77, about 30 %, and back within the same 1000 ms as the
            // scale pulse.
            ValueAnimator alphaAnim = ValueAnimator.ofInt(255,77,255);
            alphaAnim.setDuration(1000);
            alphaAnim.setRepeatCount(ValueAnimator.INFINITE);
            alphaAnim.setStartDelay(delays[i]);
            alphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    alphas[index] = (Integer) valueAnimator.getAnimatedValue();
                    postInvalidate();
                }
            });
            alphaAnim.start();
            // The animators are already running when added, so the caller receives started
            // animators.
            animators.add(scaleAnim);
            animators.add(alphaAnim);
        }
        return animators;
    }

    final class Point {
        public float x;
        public float y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

}
