/*
 * Lays out child views centred inside a target area that is a share of this layout's own size, or
 * a pixel offset and size when one is set. onMeasure takes the whole size the parent offers and
 * caps each visible child at the percentage share of it. onLayout then works out the area, letting
 * each pixel value override its matching percentage, and centres every visible child in that area.
 * setPosition and setPositionPx only store values and do not call requestLayout, so a change shows
 * on the next measure and layout pass.
 */
package com.teltario.robotrtcsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class PercentFrameLayout
  extends ViewGroup
{
  /**
   * Percent fields default to the whole layout (x 0, y 0, width 100, height 100); each pixel field
   * uses -1 to mean unset.
   */
  private float heightPercent;
  private int heightPx;
  private float widthPercent;
  private int widthPx;
  private float xPercent;
  private int xPx;
  private float yPercent;
  private int yPx;
  
  /**
   * All three constructors set the same defaults, so the area fills the layout until a setter is
   * called.
   */
  public PercentFrameLayout(Context context)
  {
    super(context);
    this.xPercent = 0.0F;
    this.yPercent = 0.0F;
    this.widthPercent = 100.0F;
    this.heightPercent = 100.0F;
    this.xPx = -1;
    this.yPx = -1;
    this.widthPx = -1;
    this.heightPx = -1;
  }
  
  public PercentFrameLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.xPercent = 0.0F;
    this.yPercent = 0.0F;
    this.widthPercent = 100.0F;
    this.heightPercent = 100.0F;
    this.xPx = -1;
    this.yPx = -1;
    this.widthPx = -1;
    this.heightPx = -1;
  }
  
  public PercentFrameLayout(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    this.xPercent = 0.0F;
    this.yPercent = 0.0F;
    this.widthPercent = 100.0F;
    this.heightPercent = 100.0F;
    this.xPx = -1;
    this.yPx = -1;
    this.widthPx = -1;
    this.heightPx = -1;
  }
  
  /**
   * Values are in percent of this layout's size, so 50 means half of it.
   */
  public void setPosition(float xPercent, float yPercent, float widthPercent, float heightPercent)
  {
    this.xPercent = xPercent;
    this.yPercent = yPercent;
    this.widthPercent = widthPercent;
    this.heightPercent = heightPercent;
  }
  
  /**
   * Any value other than -1 wins over the percentage, including 0 and negatives; pass -1 to go
   * back to the percentage for that component.
   */
  public void setPositionPx(int xPx, int yPx, int widthPx, int heightPx)
  {
    this.xPx = xPx;
    this.yPx = yPx;
    this.widthPx = widthPx;
    this.heightPx = heightPx;
  }
  
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    // Example: left 0, width 1000, widthPercent 50, xPercent 25 gives areaWidth 500 and areaLeft
    // 250.
    int width = right - left;
    int height = bottom - top;
    // Pixel values take precedence over percentages when set (not -1)
    int areaWidth = this.widthPx != -1 ? this.widthPx : (int)(width * this.widthPercent / 100.0F);
    int areaHeight = this.heightPx != -1 ? this.heightPx : (int)(height * this.heightPercent / 100.0F);
    // A pixel offset counts from left, just as the percentage offset does.
    int areaLeft = this.xPx != -1 ? left + this.xPx : (int)(left + width * this.xPercent / 100.0F);
    int areaTop = this.yPx != -1 ? top + this.yPx : (int)(top + height * this.yPercent / 100.0F);
    int i = 0;
    while (i < getChildCount())
    {
      View child = getChildAt(i);
      // Gone children are neither measured nor placed.
      if (child.getVisibility() != View.GONE)
      {
        int childWidth = child.getMeasuredWidth();
        int childHeight = child.getMeasuredHeight();
        // Center the child inside the target area
        int childLeft = (areaWidth - childWidth) / 2 + areaLeft;
        int childTop = (areaHeight - childHeight) / 2 + areaTop;
        child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
      }
      i++;
    }
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // getDefaultSize returns the spec size for AT_MOST and EXACTLY, but Integer.MAX_VALUE when the
    // parent passes UNSPECIFIED.
    int width = getDefaultSize(Integer.MAX_VALUE, widthMeasureSpec);
    int height = getDefaultSize(Integer.MAX_VALUE, heightMeasureSpec);
    setMeasuredDimension(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    // A child may be at most its percentage share.
    // Pixel sizes do not bound children here; they only affect placement in onLayout.
    int childWidthSpec = View.MeasureSpec.makeMeasureSpec((int)(width * this.widthPercent / 100.0F), View.MeasureSpec.AT_MOST);
    int childHeightSpec = View.MeasureSpec.makeMeasureSpec((int)(height * this.heightPercent / 100.0F), View.MeasureSpec.AT_MOST);
    int i = 0;
    while (i < getChildCount())
    {
      View child = getChildAt(i);
      if (child.getVisibility() != View.GONE) {
        child.measure(childWidthSpec, childHeightSpec);
      }
      i += 1;
    }
  }
  
  @Override
  public boolean shouldDelayChildPressedState()
  {
    // Children show their pressed state at once instead of after the tap delay.
    return false;
  }
}
