/*
 * Draws text with an outline in strokeColor and strokeWidth. Text changes, size changes, attribute
 * reading and invalidate() mark a cached bitmap dirty. When dirty, onDraw redraws the compound
 * drawables, then the text in two passes: filled and stroked in the outline color, then in the
 * text color on top. Otherwise it only copies the bitmap to the canvas. Without a bitmap, or with
 * a non-positive stroke width, it falls back to plain TextView drawing.
 */
package com.teltario.robot.commonui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.teltario.robot.commonui.R;

public class StrokedTextView extends TextView {

    private Paint strokePaint;
    /**
     * The cached image is the view's size and is replaced on every size change. bufferCanvas is
     * reused and pointed at it on each repaint.
     */
    private Bitmap buffer;
    private final Canvas bufferCanvas = new Canvas();
    /**
     * Defaults are opaque black and width 0, and width 0 means plain TextView drawing.
     */
    private int strokeColor;
    private float strokeWidth;
    /**
     * Set by attribute reading, text changes, size changes and invalidation. Cleared after each render.
     */
    private boolean dirty;

    public StrokedTextView(Context context) {
        super(context);
        readAttributes(context, null, 0);
    }

    public StrokedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public StrokedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // defStyle is passed through, so the stroke color and width can also come from a style.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StrokedTextView, defStyle, 0);
        strokeColor = a.getColor(R.styleable.StrokedTextView_strokeColor, 0xFF000000);
        strokeWidth = a.getDimension(R.styleable.StrokedTextView_strokeWidth, 0);
        a.recycle();
        dirty = true;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        dirty = true;
    }

    /**
     * Every invalidate forces the cached bitmap to be redrawn on the next draw.
     */
    @Override
    public void invalidate() {
        dirty = true;
        super.invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero-sized views get no bitmap and draw through TextView instead.
        if (w > 0 && h > 0) {
            dirty = true;
            buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } else {
            buffer = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (buffer == null || strokeWidth <= 0) {
            super.onDraw(canvas);
            return;
        }
        if (dirty) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            String text = getText().toString();
            Rect bounds = new Rect();
            Paint paint = getPaint();
            paint.setColor(getCurrentTextColor());
            if (strokePaint == null) {
                // The view's paint is copied only once. Later, only the text size and color are
                // reapplied to the copy.
                strokePaint = new TextPaint(paint);
                strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            }
            strokePaint.setTextSize(getTextSize());
            // The text's width right-aligns it, and the height of "x" centers it vertically.
            int textWidth = (int) strokePaint.measureText(text);
            strokePaint.getTextBounds("x", 0, 1, bounds);
            bufferCanvas.setBitmap(buffer);
            // Clears the whole bitmap to transparent so the previous frame does not show through.
            bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            int paddingLeft = getPaddingLeft();
            int paddingTop = getPaddingTop();
            Drawable[] drawables = getCompoundDrawables();
            // Every compound drawable is drawn at its intrinsic size in the top-left padding
            // corner, whichever side it was assigned to.
            for (int i = 0; i < drawables.length; i++) {
                if (null != drawables[i]) {
                    drawables[i].setBounds(
                            paddingLeft,
                            paddingTop,
                            paddingLeft + drawables[i].getIntrinsicWidth(),
                            paddingTop + drawables[i].getIntrinsicHeight());
                    drawables[i].draw(bufferCanvas);
                }
            }
            // Example: width 200, right padding 10 and text width 90 give x = 100. Height 60 and
            // an "x" height of 20 give baseline y = 40 by integer division.
            float x = width - getPaddingRight() - textWidth;
            float y = (height + bounds.height()) / 2;
            // The outline pass runs first so the text-color pass drawn afterwards covers the glyph
            // bodies.
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setColor(strokeColor);
            strokePaint.setTextSize(getTextSize());
            bufferCanvas.drawText(text, x, y, strokePaint);
            strokePaint.setStrokeWidth(0);
            // The second pass in the current text color paints the glyph bodies over the outline.
            strokePaint.setColor(getCurrentTextColor());
            bufferCanvas.drawText(text, x, y, strokePaint);
            dirty = false;
        }
        // Drawn at the origin without a paint, covering the whole view.
        canvas.drawBitmap(buffer, 0, 0, null);
    }
}
