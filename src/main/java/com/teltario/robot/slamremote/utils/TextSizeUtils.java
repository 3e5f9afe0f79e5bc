/*
 * Sizes a Paint so the text's measured bounds height matches a target: it measures at 48 and
 * scales linearly, so 36 px bounds with an 18 px target give 24.
 */
package com.teltario.robot.slamremote.utils;

import android.graphics.Paint;
import android.graphics.Rect;

public class TextSizeUtils {
    public static void setTextSizeToFit(Paint textPaint, float height, String text) {
        final float testTextSize = 48f;
        textPaint.setTextSize(testTextSize);
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        float desiredTextSize = testTextSize * height / bounds.height();
        textPaint.setTextSize(desiredTextSize);
    }
}
