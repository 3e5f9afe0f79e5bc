package com.teltario.robot.commonui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its image clipped to a circle in the middle of the view. The radius is the
 * mask radius when one is set, else half the shorter side.
 */
public class CircleImageView extends ImageView {

    private int maskRadius = 0;
    private final Path clipPath = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Radius of the circle in pixels. 0 goes back to half the shorter side.
     */
    public void setMaskRadius(int px) {
        maskRadius = px;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = maskRadius > 0 ? maskRadius : Math.min(getWidth(), getHeight()) / 2f;
        clipPath.reset();
        clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
