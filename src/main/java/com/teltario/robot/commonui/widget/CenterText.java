/*
 * Draws the whole text as one white, anti-aliased line centered in the canvas clip bounds,
 * bypassing TextView's own drawing. onDraw configures the view's paint on first use. It then
 * measures the clip and the text's tight pixel bounds and places the baseline so the glyph box is
 * centered both ways.
 */
package com.teltario.robot.commonui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class CenterText extends TextView {

    /**
     * Reused on every frame: it first holds the clip bounds and is then overwritten with the text
     * bounds.
     */
    private Rect textBounds = new Rect();
    private Paint textPaint;

    public CenterText(Context context) {
        super(context);
    }

    public CenterText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenterText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Uses the view's own paint object, so the white color and flags also stick to that paint
        // elsewhere in the view.
        if (textPaint == null) {
            textPaint = this.getPaint();
            textPaint.setColor(Color.WHITE);
            textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }
        // Compute text center
        String textStr = getText().toString();
        canvas.getClipBounds(textBounds);
        int heightCanvas = textBounds.height();
        int widthCanvas = textBounds.width();
        // Left alignment makes getTextBounds and drawText share one origin, which the centering
        // math needs. It overrides the CENTER alignment set above on every draw.
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.getTextBounds(textStr, 0, textStr.length(), textBounds);
        // Compute line position based on text center
        float xText = widthCanvas / 2f - textBounds.width() / 2f - textBounds.left;
        float yText = heightCanvas / 2f + textBounds.height() / 2f - textBounds.bottom;
        canvas.drawText(textStr, xText, yText, textPaint);
    }
}
