/*
 * Draws a looping loading animation by handing all drawing and animating to a CircleIndicator. The
 * constructors read a type and a color from styled attributes into one fill Paint, then create the
 * indicator. Each side defaults to 45 dp when the parent does not fix it. The first onLayout
 * starts the indicator. After that, visibility changes and window attach/detach only pass START,
 * END or CANCEL states to it. On each draw, the canvas and the shared paint go to the indicator.
 */
package com.teltario.robot.avatar.loading;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.robot.homecam.R;

public class AVLoadingIndicatorView extends View {

    int indicatorColor;

    int indicatorType;

    Paint paint;

    Indicator indicator;

    /**
     * Set on the first onLayout so startAnimation runs once. It also keeps onAttachedToWindow from
     * sending START before that first layout.
     */
    private boolean laidOut;

    public AVLoadingIndicatorView(final Context context) {
        super(context);
        initAttributes(null, 0);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs, 0);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs,
                                  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs, defStyleAttr);
    }

    private void initAttributes(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.AVLoadingIndicatorView);

        // Indexes 0 and 1 are positions in the R.styleable.AVLoadingIndicatorView array. If an
        // attribute is absent, the type falls back to 0 and the color to white.
        indicatorType = a.getInt(0, 0);

        indicatorColor = a.getColor(1,
                Color.WHITE);

        // The TypedArray must be recycled only after both values are read from it.
        a.recycle();

        // The indicator draws every dot with this one Paint instance.
        paint = new Paint();
        paint.setColor(indicatorColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        initIndicator();
    }

    private void initIndicator() {
        // Every type, 0 (the default) included, gets the circle indicator, since no other
        // indicator is available here.
        indicator = new CircleIndicator();
        indicator.setView(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = measureDimension(dpToPx(45), widthMeasureSpec);
        int height = measureDimension(dpToPx(45), heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    /**
     * EXACTLY takes the spec size. AT_MOST caps the default at the limit, so a 135 px default with
     * a 100 px limit gives 100. UNSPECIFIED keeps the default.
     */
    private int measureDimension(int defaultSize, int measureSpec) {

        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        if (mode == MeasureSpec.EXACTLY) {
            defaultSize = size;
        } else if (mode == MeasureSpec.AT_MOST) {
            defaultSize = Math.min(defaultSize, size);
        }

        return defaultSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawIndicator(canvas);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // onLayout runs on every layout pass, so the flag keeps indicator.start() to a single
        // call.
        if (!laidOut) {
            laidOut = true;
            startAnimation();
        }
    }

    @Override
    public void setVisibility(int v) {
        // Repeating the current visibility is ignored, so the indicator gets no duplicate state.
        // GONE and INVISIBLE send END, and VISIBLE sends START.
        if (getVisibility() != v) {
            super.setVisibility(v);
            if (v == GONE || v == INVISIBLE) {
                indicator.setAnimState(Indicator.AnimState.END);
            } else {
                indicator.setAnimState(Indicator.AnimState.START);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // On the first attach, the animation is started by onLayout instead. This branch only
        // covers a later reattach.
        if (laidOut) {
            indicator.setAnimState(Indicator.AnimState.START);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        indicator.setAnimState(Indicator.AnimState.CANCEL);
    }

    void drawIndicator(Canvas canvas) {
        indicator.draw(canvas, paint);
    }

    void startAnimation() {
        indicator.start();
    }

    private int dpToPx(int dp) {
        // The product of density and dp is cast to int, so 45 dp at density 3.0 gives 135 px.
        return (int) (getContext().getResources().getDisplayMetrics().density * dp);
    }

}
