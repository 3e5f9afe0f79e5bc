/*
 * Wraps the platform NumberPicker so that listeners receive this subclass instead of the platform
 * type. Callers register through the overload below, which adapts their listener to the platform
 * callback.
 */
package com.teltario.robot.commonui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The platform NumberPicker, with a value listener that is handed this widget type.
 */
public class NumberPicker extends android.widget.NumberPicker {

    /**
     * The listener's first argument is always the wrapping widget.
     */
    public interface OnValueChangedListener {
        void onValueChanged(NumberPicker picker, int oldVal, int newVal);
    }

    public NumberPicker(Context context) {
        super(context);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnValueChangedListener(final OnValueChangedListener listener) {
        // A null listener clears the platform listener; any other listener is wrapped in an
        // adapter.
        super.setOnValueChangedListener(listener == null ? null : new android.widget.NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
                // Passes NumberPicker.this rather than the platform picker argument, so no cast is
                // needed.
                listener.onValueChanged(NumberPicker.this, oldVal, newVal);
            }
        });
    }
}
