/*
 * Caps a LinearLayout's measured width and height at the bounded_width and bounded_height
 * attributes. onMeasure rewrites each incoming spec and then lets LinearLayout measure normally. A
 * spec is shrunk to its bound only when the bound is positive and smaller than the spec's size,
 * and the spec's mode is kept.
 */
package com.teltario.robot.commonui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.teltario.robot.commonui.R;

public class BoundedLinearLayout extends LinearLayout {

    /**
     * Caps in pixels. Zero disables the cap on that axis, and the one-argument constructor leaves
     * both caps at zero.
     */
    private final int boundedWidth;
    private final int boundedHeight;

    public BoundedLinearLayout(Context context) {
        super(context);
        boundedWidth = 0;
        boundedHeight = 0;
    }

    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BoundedView);
        boundedWidth = a.getDimensionPixelSize(R.styleable.BoundedView_bounded_width, 0);
        boundedHeight = a.getDimensionPixelSize(R.styleable.BoundedView_bounded_height, 0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Example: a spec of size 800 with bound 500 becomes 500 in the same mode, while bound 900
        // leaves it at 800. A bound never enlarges a spec.
        if (boundedWidth > 0 && boundedWidth < specWidth) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(boundedWidth, mode);
        }
        int specHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (boundedHeight > 0 && boundedHeight < specHeight) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(boundedHeight, mode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
