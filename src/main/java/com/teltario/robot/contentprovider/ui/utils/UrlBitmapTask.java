/*
 * Downloads an image from a URL off the main thread and shows it in a CircleImageView.
 * doInBackground calls download, which reads the whole response into the outputStream field, and
 * then decodes those bytes. onPostExecute hands the result, which may be null, to the view on the
 * UI thread.
 */
package com.teltario.robot.contentprovider.ui.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.teltario.robot.commonui.widget.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class UrlBitmapTask extends AsyncTask<String, Integer, Bitmap> {
    private CircleImageView imageView;
    /**
     * Holds the bytes of the last download; getBytes throws a NullPointerException if called
     * before any download.
     */
    private ByteArrayOutputStream outputStream;

    public UrlBitmapTask(CircleImageView i) {
        imageView = i;
    }

    /**
     * Each call replaces the buffer. A read error is printed and rethrown to the caller,
     * as is a failure in close().
     */
    private void download(final String url_str) throws IOException {
        outputStream = new ByteArrayOutputStream();
        InputStream in = null;
        try {
            in = new URL(url_str).openStream();
            byte[] buffer = new byte[4096];

            // read returns -1 at end of stream, which ends the loop.
            for (int count; (count = in.read(buffer)) > 0; )
                outputStream.write(buffer, 0, count);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (in != null)
                in.close();
        }
    }

    public byte[] getBytes() {
        return outputStream.toByteArray();
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        String url_str = params[0];
        Bitmap bitmap = null;

        try {
            // A null URL or an I/O failure leaves bitmap null, and decodeByteArray also returns
            // null for bytes that are not a decodable image.
            if (url_str != null) {
                download(url_str);
                if (getBytes() != null)
                    bitmap = BitmapFactory.decodeByteArray(getBytes(), 0, getBytes().length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }
}
