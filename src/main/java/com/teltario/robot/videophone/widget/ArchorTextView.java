/*
 * A TextView that, when the archor attribute names a sibling view, shifts itself sideways during
 * layout so its horizontal center matches that sibling's center.
 */
package com.teltario.robot.videophone.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.teltario.robot.videophone.R;

public class ArchorTextView extends TextView {

    private int anchorId = 0;

    public ArchorTextView(Context context) {
        super(context);
    }

    public ArchorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ArchorTextView);
        anchorId = a.getResourceId(R.styleable.ArchorTextView_archor, 0);
        a.recycle();
    }

    public ArchorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ArchorTextView);
        anchorId = a.getResourceId(R.styleable.ArchorTextView_archor, 0);
        a.recycle();
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        // Skipped when no anchor was given (id 0) or when both l and r are 0.
        if (anchorId != 0 && (l != 0 || r != 0)) {
            View anchorView = ((View) getParent()).findViewById(anchorId);
            if (anchorView != null) {
                // Each center is half the sum of left and right (+ binds before >>), taken from
                // the anchor's most recent layout. Example: l=100, r=200 gives 150; an anchor
                // spanning 40..120 gives 80; the offset of 70 moves this view to 30..130 and keeps
                // its width.
                int offset = (l + r >> 1) - (anchorView.getLeft() + anchorView.getRight() >> 1);
                l -= offset;
                r -= offset;
            }
        }
        super.layout(l, t, r, b);
    }

}
