/*
 * Counts whole seconds on a background java.util.Timer and shows the total as DD:HH:MM:SS in a
 * TextView, through a main-thread Handler. init must run before start so that the Handler and the
 * view exist. The task ticks every second after a one-second delay but only counts while running
 * is true, so setRunning pauses the count without cancelling the schedule. reset cancels the timer
 * and task and zeroes the count; a later start builds new ones.
 */
package com.teltario.robot.homecam.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class ElapsedTimer {
    /**
     * Declared volatile because setRunning is not synchronized, so the timer thread still sees a
     * change on its next tick.
     */
    private volatile boolean running;
    private Timer timer;
    private TimerTask timerTask;
    private Handler uiHandler;
    private TextView timeView;
    private int elapsedSeconds;
    private int days;
    private int hours;
    private int minutes;
    private int seconds;
    private int remainderSeconds;
    /**
     * Prevents scheduling the same TimerTask twice, which Timer rejects with an exception.
     */
    private boolean started;

    public ElapsedTimer() {
        this.running = false;
        this.elapsedSeconds = 0;
        this.remainderSeconds = 0;
        this.seconds = 0;
        this.minutes = 0;
        this.hours = 0;
        this.days = 0;
        this.started = false;
    }

    public void init(TextView view) {
        this.timeView = view;
        this.uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    // Derives every field from the single count. For example, 90061 seconds gives
                    // 1 day, 1 hour, 1 minute and 1 second, shown as 01:01:01:01.
                    days = elapsedSeconds / 86400;
                    remainderSeconds = elapsedSeconds % 86400;
                    hours = remainderSeconds / 3600;
                    remainderSeconds = remainderSeconds % 3600;
                    minutes = remainderSeconds / 60;
                    seconds = remainderSeconds % 60;
                    String timerString = "";

                    // Each field is padded to at least two digits; a day count above 99 widens the
                    // first field.
                    if (days < 10) {
                        timerString += "0" + days;
                    } else {
                        timerString += days + "";
                    }
                    if (hours < 10) {
                        timerString += ":0" + hours;
                    } else {
                        timerString += ":" + hours;
                    }
                    if (minutes < 10) {
                        timerString += ":0" + minutes;
                    } else {
                        timerString += ":" + minutes;
                    }
                    if (seconds < 10) {
                        timerString += ":0" + seconds;
                    } else {
                        timerString += ":" + seconds;
                    }

                    timeView.setText(timerString);
                }
            }
        };
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public synchronized void start() {
        try {
            if (timer == null) {
                timer = new Timer();
            }
            if (timerTask == null) {
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (ElapsedTimer.this) {
                            // Comparing timerTask with this stops a task that reset has cancelled,
                            // or replaced with a new one, from counting once it acquires the lock.
                            if (running == true && timerTask == this) {
                                elapsedSeconds++;
                                // The count is posted to the main-looper Handler because the
                                // TextView must only be updated on the UI thread.
                                Message msg = new Message();
                                msg.what = 1;
                                uiHandler.sendMessage(msg);
                            }
                        }
                    }
                };
            }
            // The started flag and the null checks ensure that only one task is scheduled between
            // resets.
            if (timer != null && timerTask != null && !started) {
                timer.schedule(timerTask, 1000, 1000);
                started = true;
            }
        } catch (Exception e) {
        }
    }

    public synchronized void reset() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        elapsedSeconds = 0;
        seconds = 0;
        minutes = 0;
        // Requires init to have run, since timeView is used directly. running is left unchanged,
        // so if it is still true, counting resumes as soon as start is called again.
        timeView.setText("00:00:00:00");
        started = false;
    }
}
