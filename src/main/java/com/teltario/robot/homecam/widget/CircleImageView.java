/*
 * Extends the shared circular image view. Every constructor replaces its image with a bitmap
 * decoded from one fixed drawable resource, so each instance starts with that picture whatever its
 * layout attributes say.
 */
package com.teltario.robot.homecam.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.teltario.robot.homecam.R;

public class CircleImageView extends com.teltario.robot.commonui.widget.CircleImageView {

    public CircleImageView(Context context) {
        super(context);
        // The bitmap is decoded again for each new instance; wrapping it with getResources() gives
        // the drawable this screen's density.
        this.setImageDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(),
                R.drawable.hc_asus_toby_mobile_facebg_mask)));
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setImageDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(),
                R.drawable.hc_asus_toby_mobile_facebg_mask)));
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setImageDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(),
                R.drawable.hc_asus_toby_mobile_facebg_mask)));
    }
}
