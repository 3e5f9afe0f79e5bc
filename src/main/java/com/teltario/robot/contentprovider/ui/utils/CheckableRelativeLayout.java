/*
 * Makes a RelativeLayout act as one Checkable and mirrors its checked state onto the Checkable
 * views beneath it. After inflation, onFinishInflate walks the child tree once and stores the
 * Checkable descendants. setChecked and toggle then update the layout's own flag and forward the
 * change to that stored list.
 */
package com.teltario.robot.contentprovider.ui.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
    private boolean             checked;
    /**
     * Filled only in onFinishInflate, so views added in code later are not tracked.
     */
    private List<Checkable>     checkables;

    public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(attrs);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public CheckableRelativeLayout(Context context, int defStyle) {
        super(context);
        initialize(null);
    }

    private void initialize(AttributeSet attrs) {
        checked = false;
        checkables = new ArrayList<Checkable>(5);
    }

    /**
     * Walks the tree depth first. A view that is both Checkable and a ViewGroup is added itself,
     * and its children are still searched.
     */
    private void collectCheckables(View view) {
        if (view instanceof Checkable)
            checkables.add((Checkable)view);

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)view;
            int ct = vg.getChildCount();
            for (int i=0; i < ct; i++)
                collectCheckables(vg.getChildAt(i));
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean toBeChecked) {
        checked = toBeChecked;
        for (Checkable checkable: checkables)
            checkable.setChecked(checked);
    }

    @Override
    public void toggle() {
        // Each child flips from its own current state rather than being set to the new flag.
        checked = !checked;
        for (Checkable checkable: checkables)
            checkable.toggle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        int ct = getChildCount();
        for (int i=0; i < ct; i++)
            collectCheckables(getChildAt(i));
    }
}
