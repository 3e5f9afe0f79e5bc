/*
 * Full-screen overlay that inflates the loading layout into itself and offers three changes: an
 * optional caption, hiding the background image, and setting that image's opacity. Each call finds
 * its child by id in the inflated layout.
 */
package com.teltario.robot.homecam.widget;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.robot.homecam.R;

public class LoadingView extends RelativeLayout {

    public LoadingView(Activity activity) {
        super(activity);
        this.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        LayoutInflater.from(activity).inflate(R.layout.hc_view_loading, this, true);
    }

    public void setText(String text) {
        // Null or empty text hides the caption with GONE, so it takes no space; any other text
        // shows the caption and replaces its content.
        if (TextUtils.isEmpty(text)) {
            ((TextView) findViewById(R.id.hc_text_avloadingIndicatorView)).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.hc_text_avloadingIndicatorView)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.hc_text_avloadingIndicatorView)).setText(text);
        }
    }

    /**
     * Nothing here makes the image visible again; setBackgroundReal still changes its alpha while
     * it is hidden.
     */
    public void hideBackground() {
        ((ImageView) findViewById(R.id.hc_avloadingIndicatorView_background)).setVisibility(View.GONE);
    }

    /**
     * The background's opacity, 0 (clear) to 255 (opaque).
     */
    public void setBackgroundReal(int alpha) {
        ((ImageView) findViewById(R.id.hc_avloadingIndicatorView_background)).setImageAlpha(alpha);
    }
}
