/*
 * A variant of the common circle image view that starts with the no-avatar picture. Each of the
 * three constructors runs its parent constructor, then installs a BitmapDrawable decoded from
 * vp_ic_noavatar, which stays until a caller sets another image. Every instance decodes its own
 * copy of the bitmap.
 */
package com.teltario.robot.videophone.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.teltario.robot.videophone.R;

public class CircleImageView extends com.teltario.robot.commonui.widget.CircleImageView {

    public CircleImageView(Context context) {
        super(context);
        setImageDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.vp_ic_noavatar)));
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.vp_ic_noavatar)));
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setImageDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.vp_ic_noavatar)));
    }
}
