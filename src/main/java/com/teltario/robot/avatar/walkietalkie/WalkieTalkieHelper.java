/*
 * Wraps one MediaRecorder at a time. startRecording ends any current recording and records
 * microphone audio as AMR-NB to a fixed file on external storage. stopRecording finishes and frees
 * the recorder. recordFilePath is static and set by the constructor, so readers see the path of
 * the last helper made.
 */
package com.teltario.robot.avatar.walkietalkie;

import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records the walkie-talkie voice command from the microphone into recordFilePath (AMR), which
 * MainActivity uploads once the button is released.
 */
public class WalkieTalkieHelper {
    private static final String TAG = "WalkieTalkieHelper";
    public static String recordFilePath;
    private MediaRecorder recorder;

    public WalkieTalkieHelper() {
        recordFilePath = new File(Environment.getExternalStorageDirectory(), "walkietalkie_record.amr").getPath();
    }

    public void startRecording() {
        // Stopping first frees a recorder left running, so a second start just begins a new
        // recording into the same file.
        stopRecording();
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(recordFilePath);
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "startRecording failed", e);
            recorder.release();
            recorder = null;
        }
    }

    public void stopRecording() {
        if (recorder == null) {
            return;
        }
        try {
            // stop throws when no audio was captured, for example when stop follows start at once.
            // The recorder is still released below.
            recorder.stop();
        } catch (RuntimeException e) {
            Log.w(TAG, "stopRecording: nothing recorded", e);
        }
        recorder.release();
        recorder = null;
    }
}
