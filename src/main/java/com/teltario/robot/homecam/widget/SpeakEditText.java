package com.teltario.robot.homecam.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;

public class SpeakEditText extends AppCompatEditText {
    public final String tag = "SpeakOut";
    private BackKeyListener backKeyListener;

    public SpeakEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBackKeyListener(BackKeyListener backKeyListener) {
        this.backKeyListener = backKeyListener;
    }

    /**
     * Runs before the input method sees the key. The back key is reported as handled, so it never
     * reaches the IME; other keys follow the normal key path.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Reacts only on key down. backKeyListener is not null-checked, so it must be set before a
        // back key arrives.
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            backKeyListener.onBackKey();
        }
        Log.d(tag, "onKeyPreIme()-KeyEvent = " + event);
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyPreIme(keyCode, event);
    }
    public interface BackKeyListener {
        void onBackKey();
    }
}
