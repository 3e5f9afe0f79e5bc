/*
 * Centers this stroked text view horizontally on a sibling view whose id comes from the archor
 * attribute. The constructors read that id, and layout is where the shift happens. layout moves
 * left and right by the difference between the two centers before handing the bounds to the parent
 * class, so width and vertical placement stay unchanged.
 */
package com.teltario.robot.commonui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.robot.commonui.R;

public class ArchorTextView extends StrokedTextView {
    /**
     * Zero means no anchor. The one-argument constructor leaves it at zero, so such a view lays
     * out normally.
     */
    private int anchorResId = 0;

    public ArchorTextView(Context context) {
        super(context);
    }

    public ArchorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ArchorTextView);
        anchorResId = a.getResourceId(R.styleable.ArchorTextView_archor, 0);
        a.recycle();
    }

    public ArchorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ArchorTextView);
        anchorResId = a.getResourceId(R.styleable.ArchorTextView_archor, 0);
        a.recycle();
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        // The shift is skipped when both l and r are zero.
        if (anchorResId != 0 && (l != 0 || r != 0)) {
            // The anchor is looked up through the parent view, so it must be reachable from the
            // same parent. The cast requires the parent to be a View.
            View anchor = ((View) getParent()).findViewById(anchorResId);
            if (anchor != null) {
                // Shift horizontally so this view's center lines up with the anchor's center
                int aL = anchor.getLeft();
                int aR = anchor.getRight();
                // Example: this view at 0..100 has center 50 and an anchor at 200..260 has center
                // 230, so offset is -180 and the view moves to 180..280. Halving by a right shift
                // rounds toward negative infinity.
                int offset = ((l + r) >> 1) - ((aL + aR) >> 1);
                l -= offset;
                r -= offset;
            }
        }
        super.layout(l, t, r, b);
    }
}
