/*
 * A LinearLayout that holds tab title views and draws its own underline under the selected tab. A
 * caller reports the pager position and swipe fraction through setScrollPosition; each update
 * invalidates the view, and onDraw slides the indicator between the current child and the next
 * one, blending their colors when they differ. Colors come from a custom TabColorizer when one is
 * set, otherwise from the built-in colorizer that cycles through an array. A full-width bottom
 * border is drawn last.
 */
package com.teltario.robot.multimediashare.utilitySlidingTab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.teltario.robot.homecam.utils.utilitySlidingTab.SlidingTabLayout;

class SlidingTabIndicator extends LinearLayout {

    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;

    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;

    private final DefaultTabColorizer defaultTabColorizer;

    private SlidingTabLayout.TabColorizer customTabColorizer;
    private int selectedPosition;
    private float selectionOffset;

    SlidingTabIndicator(Context context) {
        this(context, null);
    }

    SlidingTabIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default when it has no background, so without this the
        // indicator would never be painted.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground,
                outValue, true);
        final int themeForegroundColor = outValue.data;

        final int dividerColor = withAlpha(themeForegroundColor,
                (byte) 0x26); // 15% for divider

        defaultTabColorizer = new DefaultTabColorizer();
        defaultTabColorizer.setColors(0xFF33B5E5); // default tab indicator
                                                   // color

        bottomBorderThickness = (int) (0 * density);
        // bottomBorderThickness is zero pixels at any density, so the full-width border rectangle
        // drawn in onDraw has no height.
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(dividerColor);

        // 3dp converted to pixels and truncated: density 2.0 gives 6 px, density 1.5 gives 4 px
        // (4.5 truncated).
        selectedIndicatorThickness = (int) (3 * density);
        selectedIndicatorPaint = new Paint();
    }

    void setTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    /**
     * At least one color is required, because getIndicatorColor takes the position modulo the
     * array length.
     */
    void setSelectedIndicatorColors(int... colors) {
        // Make sure that the custom colorizer is removed
        customTabColorizer = null;
        defaultTabColorizer.setColors(colors);
        invalidate();
    }

    /**
     * position is the index of the left tab in view, and positionOffset is the fraction (0 to 1)
     * of the way toward the next tab.
     */
    void setScrollPosition(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        final SlidingTabLayout.TabColorizer tabColorizer = customTabColorizer != null ? customTabColorizer
                : defaultTabColorizer;

        // Thick colored underline below the current selection
        if (childCount > 0) {
            // selectedPosition must be a valid child index here, since the returned view is
            // dereferenced straight away.
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // Interpolation only happens mid-swipe and only when a next tab exists; the last tab
            // always uses its own bounds.
            if (selectionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer
                        .getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // nextColor is weighted by the offset, so at offset 0.25 the bar is 25% next
                    // color and 75% current color.
                    color = blendColors(nextColor, color, selectionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // Linear interpolation of the edges: with current left 0, next left 200 and offset
                // 0.25, left becomes 50.
                left = (int) (selectionOffset * nextTitle.getLeft() +
                        (1.0f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() +
                        (1.0f - selectionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);

            // The bar fills the bottom selectedIndicatorThickness pixels of the strip between the
            // computed edges.
            canvas.drawRect(left, height - selectedIndicatorThickness, right,
                    height, selectedIndicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
    }

    /**
     * Set the alpha value of the {@code color} to be the given {@code alpha} value.
     */
    private static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Blend {@code color1} and {@code color2} using the given ratio.
     *
     * @param ratio of which to blend. 1.0 will return {@code color1}, 0.5 will give an even blend,
     *              0.0 will return {@code color2}.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        // Fractional channels are truncated and alpha is dropped, so the result is always opaque;
        // red 255 and 0 at ratio 0.5 gives 127.
        return Color.rgb((int) r, (int) g, (int) b);
    }

    private static class DefaultTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] colors;

        @Override
        public final int getIndicatorColor(int position) {
            // Positions wrap around the array: with three colors, position 4 uses colors[1].
            return colors[position % colors.length];
        }

        void setColors(int... colors) {
            this.colors = colors;
        }
    }
}
