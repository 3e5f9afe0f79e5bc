/*
 * A ListView that measures itself at the full height of all its rows instead of limiting its
 * height and scrolling.
 */
package com.teltario.robot.avatar.editprofile;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class EditRobotListView extends ListView {

    public EditRobotListView(Context context) {
        super(context);
    }

    public EditRobotListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditRobotListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A huge AT_MOST height makes ListView measure every row and take their total height. The
        // shift keeps the size clear of the two mode bits that MeasureSpec packs into the top of
        // the int.
        int heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightSpec);
    }
}
