/*
 * Computes scroll positions over time for two motions. startScroll moves from a start point by a
 * delta over a fixed duration, eased by an interpolator or a built-in viscous-fluid curve. fling
 * derives duration and travel distance from the initial speed, follows a precomputed spline and
 * clamps to the given bounds. Callers start a motion, then call computeScrollOffset each frame and
 * read getCurrX and getCurrY. The mode, start time, start and end positions written by the start
 * methods are the state it reads. With flywheel on, a new fling in the same direction adds the
 * speed left from an unfinished one.
 */
package com.teltario.robot.commonui.widget;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class FlingScroller {

    /**
     * viscousNormalization starts at 1 and is reset in the static block so that viscousFluid(1)
     * returns exactly 1.
     */
    private static float viscousFluidScale = 8.0F;
    private static float viscousNormalization = 1.0F;
    /**
     * ALPHA scales fling distance. THETA and BETA (1 - THETA) shape the spline, and THETA also
     * scales the speed in the duration and distance formulas.
     */
    private static float ALPHA = 800.0F;
    private static float THETA = 0.4F;
    private static float BETA = 1F - THETA;

    /**
     * Maps progress 0..1 to an eased 0..1. Below one eighth of the input (scaled < 1) it uses one
     * exponential form, and above that a second exponential form that approaches the end value.
     */
    static float viscousFluid(float input) {
        float scaled = input * viscousFluidScale;
        float result;
        if (scaled < 1.0F) {
            result = scaled - (1.0F - (float) Math.exp((double) (-scaled)));
        } else {
            result = 0.36787945F + (1.0F - (float) Math.exp((double) (1.0F - scaled))) * 0.63212055F;
        }
        return result * viscousNormalization;
    }

    private static final float[] SPLINE_POSITION;

    /**
     * Equals log(0.75)/log(0.9), about 2.73. It sets how fling duration and distance grow with
     * speed.
     */
    private static float DECELERATIONEXPONENT = (float) (Math.log(0.75) / Math.log(0.9));

    static {
        // Computed while the factor is still 1, so afterwards a startScroll reaching progress 1
        // lands exactly on its target.
        viscousNormalization = 1.0F / viscousFluid(1.0F);
        // Precomputed spline table, found by bisection for each of the 101 sample points
        SPLINE_POSITION = new float[101];
        // min carries over between samples instead of resetting to 0, which relies on each larger
        // alpha's match lying at or above the previous one.
        float min = 0.0F;
        for (int i = 0; i <= 100; i++) {
            float alpha = (float) i / 100.0F;
            float max = 1.0F;
            float x;
            float oneMinusX;

            for (;;) {
                // tx is the curve's time coordinate, a cubic in x. The loop halves the interval
                // until tx is within 1e-5 of alpha, then stores coef + x^3 as the distance
                // fraction for that time.
                x = (max - min) / 2.0F + min;
                oneMinusX = 1.0F - x;
                float coef = 3.0F * x * oneMinusX;
                float xCubed = x * x * x;
                float tx = (oneMinusX * THETA + BETA * x) * coef + xCubed;

                if ((double) Math.abs(tx - alpha) < 1.0E-5D) {
                    SPLINE_POSITION[i] = coef + xCubed;
                    break;
                }
                if (tx > alpha) {
                    max = x;
                } else {
                    min = x;
                }
            }
        }
        // Pinned to exactly 1 so a fling reaches its computed end. computeScrollOffset reads up to
        // index 100 through index + 1.
        SPLINE_POSITION[100] = 1.0F;
    }

    private final float mDpiScale;
    private boolean mFinished = true;
    private float mCurrVelocity;
    private int mCurrX;
    private int mCurrY;
    private int mDuration;

    private int mFinalX;
    private int mFinalY;
    private float mDeceleration;
    private Interpolator mInterpolator;
    private boolean mFlywheel;

    private int mMaxX;
    private int mMaxY;
    private int mMinX;
    private int mMinY;
    private int mScrollMode;

    private int mStartX;
    private int mStartY;
    private long mStartTime;
    private float mDeltaX;
    private float mDeltaY;
    private float mDurationReciprocal;

    public FlingScroller(Context context, Interpolator interpolator) {
        this(context, interpolator, true);
    }

    public FlingScroller(Context context, Interpolator interpolator, boolean flywheel) {
        this.mInterpolator = interpolator;
        // Pixels per inch, derived from the display density times 160.
        this.mDpiScale = context.getResources().getDisplayMetrics().density * 160.0F;
        this.mDeceleration = this.computeDeceleration(ViewConfiguration.getScrollFriction());
        this.mFlywheel = flywheel;
    }

    private float computeDeceleration(float friction) {
        // Scales the platform scroll friction by screen density; getCurrVelocity uses the result.
        return 386.0878F * this.mDpiScale * friction;
    }

    public final boolean isFinished() {
        return this.mFinished;
    }

    public final void setFinished(boolean finished) {
        this.mFinished = finished;
    }

    public final int getCurrX() {
        return this.mCurrX;
    }

    public final int getCurrY() {
        return this.mCurrY;
    }

    public float getCurrVelocity() {
        // Remaining speed: the starting fling speed minus deceleration times elapsed milliseconds
        // over 2000. It is only meaningful after fling, since startScroll never sets
        // mCurrVelocity.
        return this.mCurrVelocity - this.mDeceleration * (float) this.timePassed() / 2000.0F;
    }

    public final int getStartX() {
        return this.mStartX;
    }

    public final int getStartY() {
        return this.mStartY;
    }

    public final int getFinalX() {
        return this.mFinalX;
    }

    public final int getFinalY() {
        return this.mFinalY;
    }

    /**
     * Returns false only once finished. The call that reaches the end sets the final position and
     * finished flag but still returns true, so the caller can draw that last frame.
     */
    public boolean computeScrollOffset() {
        if (this.mFinished)
            return false;
        int timePassed = (int) (AnimationUtils.currentAnimationTimeMillis() - this.mStartTime);
        if (timePassed < this.mDuration) {
            switch (this.mScrollMode) {
            default:
                break;
            case 0: {
                // Example: duration 250 ms and 100 ms elapsed give progress 0.4, which is eased
                // and then applied to both deltas.
                float progress = (float) timePassed * this.mDurationReciprocal;
                float interpolated;
                if (this.mInterpolator == null) {
                    interpolated = viscousFluid(progress);
                } else {
                    interpolated = this.mInterpolator.getInterpolation(progress);
                }
                this.mCurrX = this.mStartX + Math.round(this.mDeltaX * interpolated);
                this.mCurrY = this.mStartY + Math.round(this.mDeltaY * interpolated);
                break;
            }
            case 1: {
                // Example: t = 0.537 gives index 53, and the distance fraction is interpolated
                // linearly between table entries 53 and 54. The position is then clamped to the
                // fling bounds, and the fling finishes early once both axes sit on their final
                // values.
                float t = (float) timePassed / this.mDuration;
                int index = (int) (100.0F * t);
                float tInf = (float) index / 100.0F;
                float tSup = (float) (index + 1) / 100.0F;
                float dInf = SPLINE_POSITION[index];
                float dSup = SPLINE_POSITION[index + 1];
                float distanceCoef = dInf + (t - tInf) / (tSup - tInf) * (dSup - dInf);
                this.mCurrX = this.mStartX + Math.round((float) (this.mFinalX - this.mStartX) * distanceCoef);
                this.mCurrX = Math.min(this.mCurrX, this.mMaxX);
                this.mCurrX = Math.max(this.mCurrX, this.mMinX);
                this.mCurrY = this.mStartY + Math.round((float) (this.mFinalY - this.mStartY) * distanceCoef);
                this.mCurrY = Math.min(this.mCurrY, this.mMaxY);
                this.mCurrY = Math.max(this.mCurrY, this.mMinY);
                if (this.mCurrX != this.mFinalX || this.mCurrY != this.mFinalY)
                    break;
                this.mFinished = true;
                break;
            }
            }
        } else {
            this.mCurrX = this.mFinalX;
            this.mCurrY = this.mFinalY;
            this.mFinished = true;
        }
        return true;
    }

    /**
     * No bounds apply to this mode. With duration 0, the first computeScrollOffset jumps straight
     * to the end.
     */
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        this.mScrollMode = 0;
        this.mFinished = false;
        this.mDuration = duration;
        this.mStartTime = AnimationUtils.currentAnimationTimeMillis();
        this.mStartX = startX;
        this.mStartY = startY;
        this.mFinalX = startX + dx;
        this.mFinalY = startY + dy;
        this.mDeltaX = (float) dx;
        this.mDeltaY = (float) dy;
        this.mDurationReciprocal = 1.0F / (float) this.mDuration;
    }

    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
        // Add the remaining velocity of an unfinished fling going the same way
        if (this.mFlywheel && !this.mFinished) {
            float oldVelocity = this.getCurrVelocity();
            float dx = (float) (this.mFinalX - this.mStartX);
            float dy = (float) (this.mFinalY - this.mStartY);
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            float oldVelocityX = dx / distance * oldVelocity;
            float oldVelocityY = dy / distance * oldVelocity;
            if (Math.signum((float) velocityX) == Math.signum(oldVelocityX)
                    && Math.signum((float) velocityY) == Math.signum(oldVelocityY)) {
                velocityX = (int) ((float) velocityX + oldVelocityX);
                velocityY = (int) ((float) velocityY + oldVelocityY);
            }
        }
        this.mScrollMode = 1;
        this.mFinished = false;
        // Example: velocities 3000 and 4000 give a speed of 5000.
        float velocity = (float) Math.sqrt(velocityX * velocityX + velocityY * velocityY);
        this.mCurrVelocity = velocity;
        // Example: speed 5000 gives ln(0.4·5000/800) = ln 2.5 ≈ 0.916. The duration is then about
        // 1000·e^(0.916/1.73) ≈ 1698 ms, and the distance about 800·e^(1.578·0.916) ≈ 3396 px.
        double logVelocity = Math.log((double) (THETA * velocity / ALPHA));
        this.mDuration = (int) (1000.0D * Math.exp(logVelocity / (DECELERATIONEXPONENT - 1.0D)));
        this.mStartTime = AnimationUtils.currentAnimationTimeMillis();
        this.mStartX = startX;
        this.mStartY = startY;
        float coeffY = 1.0F;
        float coeffX;
        // A zero speed leaves both direction coefficients at 1. The logarithm is then negative
        // infinity, so duration and distance both become 0 and the first computeScrollOffset ends
        // the fling.
        if (velocity == 0.0F) {
            coeffX = 1.0F;
        } else {
            coeffX = (float) velocityX / velocity;
        }
        if (velocity != 0.0F)
            coeffY = (float) velocityY / velocity;
        int totalDistance = (int) (ALPHA * Math.exp(DECELERATIONEXPONENT / (DECELERATIONEXPONENT - 1.0D) * logVelocity));
        this.mMinX = minX;
        this.mMaxX = maxX;
        this.mMinY = minY;
        this.mMaxY = maxY;
        // The end point is clamped into the min..max range on each axis, the same range used for
        // every frame's position.
        this.mFinalX = startX + Math.round(coeffX * (float) totalDistance);
        this.mFinalX = Math.min(this.mFinalX, this.mMaxX);
        this.mFinalX = Math.max(this.mFinalX, this.mMinX);
        this.mFinalY = Math.round((float) totalDistance * coeffY) + startY;
        this.mFinalY = Math.min(this.mFinalY, this.mMaxY);
        this.mFinalY = Math.max(this.mFinalY, this.mMinY);
    }

    /**
     * Milliseconds since the last startScroll or fling, measured on the animation clock.
     */
    public int timePassed() {
        return (int) (AnimationUtils.currentAnimationTimeMillis() - this.mStartTime);
    }
}
