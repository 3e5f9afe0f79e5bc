/*
 * Shifts a TextView sideways at layout time so its horizontal center lines up with a sibling named
 * by the archor attribute. The two- and three-argument constructors read that resource id; layout
 * finds the anchor in the parent and moves both horizontal edges by the same amount, so width, top
 * and bottom stay unchanged.
 */
package com.teltario.robot.homecam.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.teltario.robot.homecam.R;

public class ArchorTextView extends TextView {

    /**
     * 0 means no anchor; the one-argument constructor leaves it at 0, so such instances are laid
     * out unchanged.
     */
    private int anchorId = 0;

    public ArchorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray customAttrs = context.obtainStyledAttributes(attrs, R.styleable.ArchorTextView);
        anchorId = customAttrs.getResourceId(R.styleable.ArchorTextView_archor, 0);
        customAttrs.recycle();
    }

    public ArchorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray customAttrs = context.obtainStyledAttributes(attrs, R.styleable.ArchorTextView);
        anchorId = customAttrs.getResourceId(R.styleable.ArchorTextView_archor, 0);
        customAttrs.recycle();
    }

    public ArchorTextView(Context context) {
        super(context);
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        if (anchorId != 0 && (l != 0 || r != 0)) {
            View anchorView = ((View) getParent()).findViewById(anchorId);

            // Center this view horizontally on the anchor view
            if (anchorView != null) {
                // Example: anchor edges 100 and 300 give center 200; own edges 50 and 150 give
                // center 100 and delta -100, so the view moves to 150..250.
                int centerOfAnchor = (anchorView.getRight() + anchorView.getLeft())>>1;
                int centerOfSelf = (l + r)>>1;
                int delta = centerOfSelf - centerOfAnchor;
                l -= delta;
                r -= delta;
            }
        }
        super.layout(l, t, r, b);
    }
}
