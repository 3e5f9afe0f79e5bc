/*
 * Text field that lets its owner intercept the Back key before the soft keyboard handles it. One
 * optional listener returns a boolean that decides whether Back is consumed here or passed on to
 * default handling.
 */
package com.teltario.robot.avatar.walkietalkie;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class EditTextWithBackButton extends AppCompatEditText {
    public EditTextWithBackButton(Context context) {
        super(context);
    }

    public EditTextWithBackButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnBackButtonListener {
        boolean onBackPressed();
    }

    /**
     * Null until set; each call to the setter replaces the previous listener.
     */
    OnBackButtonListener backListener;

    public void setOnBackButtonListener(OnBackButtonListener backListener) {
        this.backListener = backListener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key-up of Back is checked, so the matching key-down always goes to default
        // handling.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            if (backListener != null && backListener.onBackPressed()) {
                // When the listener consumes Back, super is skipped and true is returned, so this
                // view marks the event handled.
                return true;
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
