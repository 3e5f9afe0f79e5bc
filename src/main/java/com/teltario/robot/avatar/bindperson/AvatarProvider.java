/*
 * Runs as an AsyncTask. execute(url) reads the whole response into memory on a worker thread and
 * decodes it. When decoding works and a user uuid was given, it writes the raw bytes into the
 * photo column of every bind_robot_list row with that user_uuid. onPostExecute then shows the
 * bitmap on the UI thread and keeps it for getBitmap.
 */
package com.teltario.robot.avatar.bindperson;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.teltario.robot.contentprovider.ContentUris2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads a person's photo from its URL, shows it in the target view and keeps the bytes in the
 * person's bind_robot_list rows (column photo) when a user uuid is given.
 */
public class AvatarProvider extends AsyncTask<String, Void, Bitmap> {
    private final Context context;
    private final String userUuid;
    private final ImageView target;
    private Bitmap bitmap;

    public AvatarProvider(Context context, String userUuid, ImageView target) throws IOException {
        this.context = context.getApplicationContext();
        this.userUuid = userUuid;
        this.target = target;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Only the first URL is used. Any read failure returns null, so neither the row update nor
        // the view change happens.
        try (InputStream in = new URL(urls[0]).openStream()) {
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
        } catch (IOException e) {
            return null;
        }
        byte[] photo = bytes.toByteArray();
        Bitmap decoded = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        // Bytes that don't decode as an image are never stored. A null uuid, as MemberListAdapter
        // passes, only shows the photo.
        if (decoded != null && userUuid != null) {
            ContentValues values = new ContentValues();
            values.put("photo", photo);
            context.getContentResolver().update(ContentUris2.BindRobotList.contentUri, values,
                    "user_uuid=?", new String[]{userUuid});
        }
        return decoded;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (result != null) {
            bitmap = result;
            target.setImageBitmap(result);
        }
    }

    /**
     * Null until onPostExecute has run with a decoded image.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
