package com.teltario.robot.avatar.parentalcontrol;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Disk cache of app icons under the app's cache directory. Keys are package names or icon URLs,
 * so each is named by a UUID made from it.
 */
public class IconCache {
    private final File dir;

    public IconCache(Context context) {
        dir = new File(context.getCacheDir(), "icons");
    }

    /** The cached file for key, or null when none has been saved. */
    public File getIconFile(String key) {
        File file = fileFor(key);
        return file.isFile() ? file : null;
    }

    public void saveIcon(String key, Bitmap bitmap) {
        if (bitmap == null || (!dir.isDirectory() && !dir.mkdirs())) {
            return;
        }
        try (OutputStream out = new FileOutputStream(fileFor(key))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e("IconCache", "saveIcon " + key, e);
        }
    }

    private File fileFor(String key) {
        return new File(dir, UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + ".png");
    }
}
