/*
 * Plays a looping alarm sound on the alarm stream, and can vibrate, for as long as the service
 * runs. Destroying the service stops and releases both. Each start command first tears down any
 * sound or vibration that is already running, so repeated starts do not stack players. The sound
 * comes from a stored ringtone setting read through HomeCamHelper, with the system's default alarm
 * as its default. If that sound cannot be played, the default alarm and then the default ringtone
 * are tried in turn.
 */
package com.teltario.robot.avatar.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import com.teltario.robot.avatar.HomeCamHelper;

public class AlarmService extends Service {

    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("zxc", "AlarmService, onBind");
        return null;
    }

    @Override
    public void onCreate() {
        Log.d("zxc", "AlarmService, onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("zxc", "AlarmService, onStartCommand");
        // Despite its name, this is true in both normal and vibrate ringer modes; only silent mode
        // turns vibration off.
        boolean isVibrateMode = (((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getRingerMode() != AudioManager.RINGER_MODE_SILENT);
        Uri alarmUri = HomeCamHelper.getRingtoneUri(this, "alarm_ringtone_data", RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM));
        startAlarm(alarmUri, isVibrateMode);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d("zxc", "AlarmService, onDestroy");
        stopAlarm();
        super.onDestroy();
    }

    private void startAlarm(Uri ringtoneUri, boolean isVibrateMode) {
        // Releases any earlier player and cancels vibration before a new player is created, so
        // only one player is ever held.
        stopAlarm();
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(this, ringtoneUri);
            // Must come before prepare(), because MediaPlayer fixes the stream type when it
            // prepares.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("zxc", "Exception = "+e.toString());
            // "Silent" is a chosen alarm sound of its own; any other failure falls back to a default tone.
            if (!"Silent".equals(String.valueOf(ringtoneUri))) {
                playFallbackAlarm();
            }
        }

        if (isVibrateMode) {
            vibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
            // The even slots are waits and the odd slots are vibrations, in milliseconds: off for
            // 500, on for 1500, three times. A repeat index of 0 loops the pattern from the start
            // until cancel() in stopAlarm.
            long[] pattern = {500, 1500, 500, 1500, 500, 1500};
            vibrator.vibrate(pattern, 0);
        }
    }

    /**
     * Releases the failed player, then tries each default sound in order and keeps the first one
     * that starts. If both fail, mediaPlayer stays null and only the vibration (if enabled) runs.
     */
    private void playFallbackAlarm() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        int[] types = {RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_RINGTONE};
        for (int type : types) {
            MediaPlayer player = new MediaPlayer();
            try {
                player.setDataSource(this, RingtoneManager.getDefaultUri(type));
                player.setAudioStreamType(AudioManager.STREAM_ALARM);
                player.setLooping(true);
                player.prepare();
                player.start();
                // Only a player that reached start() is stored; a failed one is released in the
                // catch below.
                mediaPlayer = player;
                return;
            } catch (Exception e) {
                Log.d("zxc", "Fallback exception = " + e.toString());
                player.release();
            }
        }
    }

    /**
     * Nulls each field after releasing it, so repeated calls (from startAlarm and then onDestroy)
     * do nothing the second time.
     */
    private void stopAlarm() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }
}
