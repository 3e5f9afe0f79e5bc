/*
 * Draws eight dots evenly spaced on a ring inside the target view and animates each dot's size and
 * opacity with staggered start delays. createAnimation starts two repeating animators per dot.
 * Each animator writes into the shared scales and alphas arrays and requests a redraw, and draw
 * reads those arrays every frame. Index i in both arrays is the dot at angle 45°·i.
 */
package com.teltario.robot.homecam.widget.loading;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * 8个点
 */

public class EightCircleIndicator extends IndicatorDelegate {
    /**
     * All dots start full size and opaque until their animators first update.
     */
    float[] scales = new float[]{1, 1, 1, 1, 1, 1, 1, 1};
    int[] alphas = new int[]{255, 255, 255, 255, 255, 255, 255, 255};

    /**
     * 画图形
     */
    @Override
    public void draw(Canvas canvas, Paint paint) {
        // Integer division: a width of 95 gives a dot radius of 9.
        float radius = getWidth() / 10;

        for (int i = 0; i < 8; i++) {
            canvas.save();
            // The ring radius is width/2 minus the dot radius, which keeps the dots inside the
            // width. For a 90×90 view, the ring radius is 36 and dot 2 (angle π/2) sits at (45,
            // 81), reaching the edge at 90.
            CirclePoint point = circlePoint(getWidth(), getHeight(), getWidth() / 2 - radius, Math.PI / 4 * i);
            // save and restore limit the translate and scale to this dot. Scaling after
            // translating shrinks the dot about its own centre.
            canvas.translate(point.x, point.y);//指定画布的位置
            canvas.scale(scales[i], scales[i]);//指定画布的比例
            paint.setAlpha(alphas[i]);
            canvas.drawCircle(0, 0, radius, paint);//画图形
            canvas.restore();
        }
    }

    /**
     * 获取圆上一个点
     *
     * @param w      宽度
     * @param h      高度
     * @param radius 半径
     * @param angle  角度
     */
    CirclePoint circlePoint(int w, int h, float radius, double angle) {
        // Canvas y grows downward, so increasing angles step clockwise around the ring.
        float x = (float) (w / 2 + radius * (Math.cos(angle)));
        float y = (float) (h / 2 + radius * (Math.sin(angle)));
        return new CirclePoint(x, y);
    }

    /**
     * 获取动画
     */
    @Override
    public List<Animator> createAnimation() {
        List<Animator> animators = new ArrayList<>();
        // Dot i waits delays[i] ms before its first cycle, from 0 for dot 0 to 780 for dot 7,
        // which sends a wave around the ring. ValueAnimator applies the start delay only before
        // the first cycle.
        final int[] delays = new int[]{0, 120, 240, 360, 480, 600, 720, 780, 840};
        for (int i = 0; i < 8; i++) {
            final int index = i;

            // Each dot shrinks to 40% and back over 1000 ms, forever.
            ValueAnimator scaleAnim = ValueAnimator.ofFloat(1, 0.4f, 1);
            scaleAnim.setDuration(1000);
            scaleAnim.setRepeatCount(ValueAnimator.INFINITE);
            scaleAnim.setStartDelay(delays[i]);//当前动画延迟
            scaleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scales[index] = (Float) animation.getAnimatedValue();
                    // postInvalidate schedules a redraw of the target, whose draw then reads the
                    // updated scales array.
                    postInvalidate();
                }
            });
            scaleAnim.start();

            // Opacity dips from 255 to 77, about 30 percent, and back, in step with the scale
            // animator of the same dot.
            ValueAnimator alphaAnim = ValueAnimator.ofInt(255, 77, 255);
            alphaAnim.setDuration(1000);
            alphaAnim.setRepeatCount(ValueAnimator.INFINITE);
            alphaAnim.setStartDelay(delays[i]);
            alphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    alphas[index] = (Integer) animation.getAnimatedValue();
                    postInvalidate();
                }
            });
            // Both animators are already running when they are added to the returned list.
            alphaAnim.start();
            animators.add(scaleAnim);
            animators.add(alphaAnim);

        }
        return animators;
    }

    /**
     * 坐标
     */
    final class CirclePoint {
        public float x;
        public float y;

        public CirclePoint(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
