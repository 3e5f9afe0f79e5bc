/*
 * Lays out the tab views in a row and paints a colored bar and a bottom border beneath them.
 * SlidingTabLayout passes in a position and a fractional offset during swipes. onDraw interpolates
 * the bar's edges, and its color, between that tab and the next. Colors come from a custom
 * TabColorizer when one is set, otherwise from a default colorizer that cycles through an array.
 */
package com.teltario.robot.homecam.utils.utilitySlidingTab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Row of tabs that draws the selection indicator under the selected tab.
 */
class TabStrip extends LinearLayout {

	/**
	 * Alpha given to the theme's foreground color to make the bottom border color.
	 */
	private static final byte DEFAULT_BOTTOM_BORDER_COLOR_ALPHA = 0x26;

	private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;

	private static final int DEFAULT_SELECTED_INDICATOR_COLOR = 0xFF33B5E5;

	private final int bottomBorderThickness;
	private final Paint bottomBorderPaint;

	private final int selectedIndicatorThickness;
	private final Paint selectedIndicatorPaint;

	private final SimpleTabColorizer defaultColorizer;
	private SlidingTabLayout.TabColorizer customColorizer;

	private int selectedPosition;
	private float selectionOffset;

	TabStrip(Context context) {
		this(context, null);
	}

	TabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);

		// A LinearLayout normally skips onDraw, so drawing must be enabled here for the indicator
		// to appear.
		setWillNotDraw(false);

		final float density = getResources().getDisplayMetrics().density;

		TypedValue outValue = new TypedValue();
		context.getTheme().resolveAttribute(
				android.R.attr.colorForeground, outValue, true);
		final int themeForegroundColor = outValue.data;

		final int defaultBottomBorderColor = modulateColorAlpha(
				themeForegroundColor, DEFAULT_BOTTOM_BORDER_COLOR_ALPHA);

		defaultColorizer = new SimpleTabColorizer();
		defaultColorizer
				.setIndicatorColors(DEFAULT_SELECTED_INDICATOR_COLOR);

		// The border thickness is zero, so the border rectangle drawn in onDraw has no height.
		bottomBorderThickness = (int) (0 * density);
		bottomBorderPaint = new Paint();
		bottomBorderPaint.setColor(defaultBottomBorderColor);

		// 3 dp in pixels; for example, 9 px at density 3.0.
		selectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
		selectedIndicatorPaint = new Paint();
	}

	void setCustomColorizer(SlidingTabLayout.TabColorizer customColorizer) {
		this.customColorizer = customColorizer;
		invalidate();
	}

	/**
	 * Whichever of this method or setCustomColorizer was called last decides which colorizer
	 * onDraw uses.
	 */
	void setIndicatorColors(int... colors) {
		// Make sure that the custom colorizer is removed
		customColorizer = null;

		defaultColorizer.setIndicatorColors(colors);
		invalidate();
	}

	/**
	 * Called for each swipe frame, with an offset between 0 and 1 toward the next tab.
	 */
	void setSelectedPosition(int position, float positionOffset) {
		selectedPosition = position;
		selectionOffset = positionOffset;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int height = getHeight();
		final int tabCount = getChildCount();
		final SlidingTabLayout.TabColorizer tabColorizer = customColorizer != null ? customColorizer
				: defaultColorizer;

		// Thick colored underline below the current selection
		if (tabCount > 0) {
			// Relies on selectedPosition being a valid child index.
			View selectedTitle = getChildAt(selectedPosition);
			int left = selectedTitle.getLeft();
			int right = selectedTitle.getRight();
			int color = tabColorizer.getIndicatorColor(selectedPosition);

			if (selectionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
				int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
				if (color != nextColor) {
					// The next tab's color is passed first, so an offset of 0 keeps the current
					// tab's color and values near 1 approach the next one's.
					color = blendColors(nextColor, color, selectionOffset);
				}

				// Draw the selection partway between the tabs
				View nextTitle = getChildAt(selectedPosition + 1);
				// Linear interpolation of each edge; with offset 0.25, a current left of 0 and a
				// next left of 200, the left edge is 0.25*200 + 0.75*0 = 50.
				left = (int) (selectionOffset * nextTitle.getLeft() +
				(1.0f - selectionOffset) * left);
				right = (int) (selectionOffset * nextTitle.getRight() +
				(1.0f - selectionOffset) * right);
			}

			selectedIndicatorPaint.setColor(color);

			// The bar fills the bottom selectedIndicatorThickness pixels of the strip, between the
			// interpolated edges.
			canvas.drawRect(left, height - selectedIndicatorThickness, right,
					height, selectedIndicatorPaint);
		}

		// Thin underline along the entire bottom edge
		canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height,
				bottomBorderPaint);
	}

	/**
	 * Set the alpha value of the {@code color} to be the given {@code alpha}
	 * value.
	 */
	private static int modulateColorAlpha(int color, byte alpha) {
		return Color.argb(alpha, Color.red(color), Color.green(color),
				Color.blue(color));
	}

	/**
	 * Blend {@code color1} and {@code color2} using the given ratio.
	 * 
	 * @param ratio
	 *            of which to blend. 1.0 will return {@code color1}, 0.5 will
	 *            give an even blend, 0.0 will return {@code color2}.
	 */
	private static int blendColors(int color1, int color2, float ratio) {
		final float inverseRatio = 1f - ratio;
		// Each channel is a weighted average truncated to int, and alpha is not blended, so the
		// result is opaque. For example, red 255 and 0 at ratio 0.5 give 127.
		float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
		float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
		float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
		return Color.rgb((int) r, (int) g, (int) b);
	}

	private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
		private int[] indicatorColors;

		@Override
		public final int getIndicatorColor(int position) {
			// The index is taken modulo the array length, so at least one color is needed; with
			// two colors, positions 0, 2 and 4 share the first.
			return indicatorColors[position % indicatorColors.length];
		}

		void setIndicatorColors(int... colors) {
			indicatorColors = colors;
		}
	}
}
