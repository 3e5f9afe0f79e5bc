/*
 * Draws a fresh random code into a bitmap on each createBitmap call and keeps that code in the
 * shared instance for getCode. The screens use one lazily created instance, so a newer bitmap
 * replaces the code of an older one.
 */
package com.teltario.service.asuscloud.validation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * Local picture captcha: each bitmap shows a new random code, which the screens compare with the
 * user's input ignoring case.
 */
public class CaptchaHelper {

    /**
     * 55 characters, leaving out 0, 1, I, O, i, l and o.
     */
    private static final String CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz";
    private static final int LENGTH = 4;
    private static final int WIDTH = 160;
    private static final int HEIGHT = 60;
    private static CaptchaHelper instance;

    private final Random random = new Random();
    private String code = "";

    public static synchronized CaptchaHelper getInstance() {
        if (instance == null) {
            instance = new CaptchaHelper();
        }
        return instance;
    }

    public Bitmap createBitmap() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < LENGTH; i++) {
            builder.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        // The code is replaced before drawing, so getCode always matches the last bitmap.
        code = builder.toString();

        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(HEIGHT * 0.6f);
        paint.setFakeBoldText(true);
        for (int i = 0; i < LENGTH; i++) {
            // Each channel is kept below 150, so every character is dark on the white background.
            paint.setColor(Color.rgb(random.nextInt(150), random.nextInt(150), random.nextInt(150)));
            canvas.save();
            // Integer arithmetic gives each character a 34 px slot: x is 12, 46, 80 and 114, with
            // the baseline at 42 and a text size of 36.
            float x = 12 + i * (WIDTH - 24) / LENGTH;
            // Each character is turned by -20 to 19 degrees around its own start point, and
            // restore undoes the turn for the next one.
            canvas.rotate(random.nextInt(40) - 20, x, HEIGHT / 2f);
            canvas.drawText(code, i, i + 1, x, HEIGHT * 0.7f, paint);
            canvas.restore();
        }
        paint.setStrokeWidth(2);
        // Four random lines in any colour are drawn across the text as noise.
        for (int i = 0; i < 4; i++) {
            paint.setColor(Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            canvas.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
        }
        return bitmap;
    }

    /** The code of the last bitmap drawn. */
    public String getCode() {
        return code;
    }
}
