/*
 * Paints a filled circle in solidColor behind a TextView's text. onDraw creates its paints on
 * first use and takes the larger of width and height as the diameter. It requests a square size of
 * that diameter once, then draws the circle and lets TextView draw the text on top.
 */
package com.teltario.robot.commonui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.teltario.robot.commonui.R;

public class CircleText extends TextView {

    /**
     * Taken from the solidColor attribute, with opaque red as the default. It stays 0 with the
     * one-argument constructor.
     */
    private int solidColor;
    private int diameter, radius;

    private Paint fillPaint = null;
    private Paint circlePaint = null; // For background circle

    /**
     * Makes setHeight and setWidth run only once, on the first draw with a non-zero size. Calling
     * them on every frame would request a new layout each time.
     */
    boolean sizeApplied = false;

    public CircleText(Context context) {
        super(context);
    }

    public CircleText(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public CircleText(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleTextView);
        solidColor = a.getColor(R.styleable.CircleTextView_solidColor, 0xFFFF0000);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (fillPaint == null) {
            fillPaint = new Paint();
            fillPaint.setColor(solidColor);
            fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        }
        if (circlePaint == null) {
            circlePaint = new Paint();
            circlePaint.setColor(solidColor);
            circlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        }
        int heightCanvas, widthCanvas;
        heightCanvas = getHeight();
        widthCanvas = getWidth();
        // Example: a 40x60 view gets diameter 60 and radius 30. Until the resize takes effect, the
        // circle centered at (30,30) is cut off by the 40-pixel width.
        diameter = (heightCanvas > widthCanvas) ? heightCanvas : widthCanvas;
        radius = diameter/2;
        if (!(heightCanvas == 0 || widthCanvas == 0) && !sizeApplied) {
            setHeight(diameter);
            setWidth(diameter);
            sizeApplied = true;
        }
        // Both paints are always set by this point, so the circle and text are always drawn.
        if (fillPaint != null && circlePaint != null) {
            canvas.drawCircle(diameter/2, diameter/2, radius, circlePaint);
            super.onDraw(canvas);
        }
    }
}
