/*
 * Uploads a screenshot image with its file id as a multipart form on an AsyncTask background
 * thread. It then passes the joined reply lines, or an UPLOAD_FAILED JSON string on IOException,
 * to the callback on the UI thread.
 */
package com.teltario.upload;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

public class ScreenshotUploadTask extends AsyncTask<String, String, String> {

    private TaskCallback callback;

    public void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... strings) {
        return uploadFile(strings);
    }

    @Override
    protected void onPostExecute(String s) {
        deliverResult(s);
    }

    public ScreenshotUploadTask(TaskCallback callback) {
        this.callback = callback;
    }

    protected String uploadFile(String... params) {
        String filePath = params[0];
        String requestURL = params[1];
        String secretKey = params[2];
        String fileUUID = params[3];
        StringBuilder data = new StringBuilder();
        try {
            File file = new File(filePath);
            MultipartForm multipart = new MultipartForm(requestURL, "UTF-8", secretKey);
            // The form uses the field name Thumbnail for both the file name and the file part;
            // params must be the path, URL, secret key and file id, in that order.
            multipart.addFormField("Thumbnail", file.getName());
            multipart.addFormField("FileUUID", fileUUID);
            multipart.addFilePart("Thumbnail", file);
            for(String str : multipart.finish()) {
                data.append(str);
            }
        } catch (IOException e) {
            return "{\"status\":\"UPLOAD_FAILED\", " +
                    "\"exception\":\"" + e.getMessage() + "\"}";
        }
        return data.toString();
    }

    protected void deliverResult(String jsonString) {
        callback.onResult(jsonString);
    }
}
