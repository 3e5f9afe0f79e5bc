/*
 * Builds file paths for the internal video cache and for the shared Movies and Pictures folders,
 * and writes, copies or downloads files to them. Each write first creates the missing parent
 * folders. The copy and download methods log their failures and do not pass them on to the caller.
 */
package com.teltario.robot.multimediashare.Utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Where the media centre keeps files on the phone: videos fetched for playing stay in the internal
 * cache (filesDir + videoFolder, emptied by DeleteInternalVideoFileIntentService); downloads go to
 * the shared Movies and Pictures folders.
 */
public class MediaFileStore {

    private static final String TAG = "MediaFileStore";

    /** The internal video cache below filesDir; starts with a separator. */
    public static String videoFolder = "/videos";

    /**
     * The application context, so a store kept alive does not hold on to an Activity.
     */
    private final Context context;

    public MediaFileStore(Context context) {
        this.context = context.getApplicationContext();
    }

    public interface SaveCallback {
    }

    /**
     * For example, name "a.mp4" gives "<filesDir>/videos/a.mp4"; this works because videoFolder
     * begins with a separator.
     */
    public String getInternalFilePath(String name) {
        return context.getFilesDir().getPath() + videoFolder + "/" + name;
    }

    public String getExternalVideoPath(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name).getPath();
    }

    public boolean existsInFilesDir(String name) {
        return new File(getInternalFilePath(name)).isFile();
    }

    public boolean existsExternalVideo(String name) {
        return new File(getExternalVideoPath(name)).isFile();
    }

    /**
     * A failed mkdirs is only logged, so the next FileOutputStream then throws
     * FileNotFoundException.
     */
    public void ensureParentDir(String path) {
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            Log.w(TAG, "cannot create " + parent);
        }
    }

    /**
     * Replaces any existing file of that name. I/O errors reach the caller, unlike in copyFile.
     */
    public void saveInternalFile(String name, byte[] data, SaveCallback callback) throws IOException {
        String path = getInternalFilePath(name);
        ensureParentDir(path);
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(data);
        }
    }

    /**
     * Errors are logged and swallowed, so the caller cannot tell whether the copy happened.
     */
    public void copyFile(String from, String to) {
        ensureParentDir(to);
        try (InputStream in = new FileInputStream(from)) {
            write(in, to);
        } catch (IOException e) {
            Log.e(TAG, "copy " + from + " to " + to + " failed", e);
        }
    }

    /** Fetches the image off the UI thread into the shared Pictures folder under the given name. */
    public void downloadAndSaveImage(Context context, final String url, final String name) {
        // The target path is worked out on the calling thread; only the network fetch and file
        // write run on the new thread.
        final File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        // Returns before the download ends and gives no completion signal.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ensureParentDir(target.getPath());
                try (InputStream in = new URL(url).openStream()) {
                    write(in, target.getPath());
                } catch (IOException e) {
                    Log.e(TAG, "download " + url + " failed", e);
                }
            }
        }).start();
    }

    /**
     * Copies in 8 KB chunks until read returns -1, then closes only the output; the caller closes
     * the input.
     */
    private static void write(InputStream in, String path) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
