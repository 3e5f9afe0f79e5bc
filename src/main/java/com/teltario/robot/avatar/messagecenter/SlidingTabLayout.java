package com.teltario.robot.avatar.messagecenter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The message center's tab bar: the home cam's sliding tab layout, whose tab titles can be
 * changed after the tabs are made (the unread counts).
 */
public class SlidingTabLayout extends com.teltario.robot.homecam.utils.utilitySlidingTab.SlidingTabLayout {
    private int titleViewId;

    public SlidingTabLayout(Context context) {
        super(context);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCustomTabView(int layoutResId, int textViewId) {
        super.setCustomTabView(layoutResId, textViewId);
        titleViewId = textViewId;
    }

    public void setTabTitle(int index, String title) {
        ViewGroup strip = (ViewGroup) getChildAt(0);
        if (strip == null || index < 0 || index >= strip.getChildCount()) {
            return;
        }
        View tab = strip.getChildAt(index);
        View titleView = titleViewId != 0 ? tab.findViewById(titleViewId) : tab;
        if (titleView instanceof TextView) {
            ((TextView) titleView).setText(title);
        }
    }
}
