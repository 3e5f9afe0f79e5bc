/*
 * Shows the time since start as minutes, seconds and hundredths on a TextView. A java.util.Timer
 * thread ticks about every 30 ms. Its first tick records the start time, and each tick posts a
 * formatting Runnable to the Handler, which writes the text on the Handler's thread. isRunning
 * makes a second start a no-op while counting. Each start builds a new Timer and task and resets
 * the start time.
 */
package com.teltario.robot.avatar.walkietalkie;

import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stop watch that shows the elapsed time on a TextView.
 */
public class Stopwatch {
    private boolean isRunning = false;
    /**
     * Zero means not yet captured. start resets it, and the first tick sets it.
     */
    private long startTime;
    private TextView display;
    /**
     * Created without a Looper argument, so it binds to the thread that constructs the Stopwatch,
     * and display updates run there.
     */
    private Handler handler = new Handler();
    private TimerTask tickTask;
    private Timer timer;

    public Stopwatch(TextView display) {
        this.display = display;
        this.isRunning = false;
        this.startTime = 0;
        this.tickTask = null;
        this.timer = null;
    }

    /**
     * Start counting.
     */
    public void start() {
        if (!isRunning) {
            tickTask = new TimerTask() {
                @Override
                public void run() {
                    // Run on another thread.
                    // Initialize start time.
                    if (startTime == 0) {
                        // The same API check picks the clock when formatting, so start and now
                        // always come from the same clock.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            startTime = SystemClock.uptimeMillis();
                        } else {
                            startTime = System.currentTimeMillis();
                        }
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // Formatting elapsed as a UTC Date makes mm:ss read minutes and
                                // seconds directly. Minutes wrap after 59: 3,725,000 ms shows
                                // 02:05.
                                SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
                                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

                                long elapsed = SystemClock.uptimeMillis() - startTime;
                                // Example: elapsed 65,432 ms gives 432 / 10 = 43 hundredths, shown
                                // as 01:05.43. Seven hundredths would show as .07.
                                long hundredths = (elapsed % 1000) / 10;
                                String timeStr = formatter.format(new Date(elapsed))
                                        + (hundredths < 10 ? ".0" : ".") + hundredths;
                                display.setText(timeStr);
                            } else {
                                long millis = System.currentTimeMillis() - startTime;

                                // Example: 125,678 ms gives 125 seconds, 2 minutes and (125,678 −
                                // 125,000) / 10 = 67 hundredths. Seconds then become 5, so the
                                // text is 02:05.67. Minutes are not wrapped here.
                                int seconds = (int) (millis / 1000);
                                int minutes = seconds / 60;
                                int hundredths = (int) ((millis - seconds * 1000) / 10);
                                seconds = seconds % 60;

                                String timeStr;
                                // Always display two digits.
                                if (minutes < 10) {
                                    timeStr = "0" + minutes + ":";
                                } else {
                                    timeStr = "" + minutes + ":";
                                }
                                if (seconds < 10) {
                                    timeStr += "0" + seconds + ".";
                                } else {
                                    timeStr += "" + seconds + ".";
                                }
                                if (hundredths < 10) {
                                    timeStr += "0" + hundredths;
                                } else {
                                    timeStr += hundredths;
                                }

                                display.setText(timeStr);
                            }
                        }
                    });
                }
            };
            // Reset before scheduling so the first tick captures a fresh start time.
            startTime = 0;
            timer = new Timer();
            // The first tick runs at once, then every 30 ms on the timer's thread.
            timer.schedule(tickTask, 0, 30);
            isRunning = true;
        }
    }

    /**
     * Stop counting.
     */
    public void stop() {
        // Stops further ticks. A Runnable already posted to the Handler can still update the
        // display once.
        tickTask.cancel();
        // Drops the cancelled task from the queue. The timer thread ends; a later start creates a new one.
        timer.purge();
        timer.cancel();
        isRunning = false;
    }
}
