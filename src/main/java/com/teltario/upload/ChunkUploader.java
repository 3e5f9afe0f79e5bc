/*
 * Sends a local file to a server in sequential chunks, one HTTP request at a time, and reports
 * progress and a final status as JSON strings to a TaskCallback. A reply tagged INITUPLOAD arrives
 * at onResult with the file id and the byte count the server already holds. openFile then opens
 * the stream, skips those bytes and sends the first chunk. Each reply tagged UPLOADING with status
 * OK recomputes the remaining size and sends the next chunk, so control alternates between
 * onResult and uploadNextChunk. When a read finds no more bytes, a synthetic COMPLETED message
 * closes the stream and the callback receives the final status.
 */
package com.teltario.upload;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback for each HttpRequestTask it starts, so every server reply comes back
 * through onResult; run does nothing.
 */
public class ChunkUploader implements TaskCallback, Runnable  {

    /**
     * The last request built by setRequest; uploadNextChunk passes these four fields to
     * HttpRequestTask in this order.
     */
    String authHeader;
    String method;
    String url;
    String body;

    String filePath;
    File file;

    /**
     * Both are set from the INITUPLOAD reply; serverFileSize is how many leading bytes openFile
     * skips before the first chunk.
     */
    String fileUUID = null;
    int serverFileSize = 0;
    /**
     * Highest progress value reported so far; a new value is sent only if it is larger, so the
     * callback never sees progress go down.
     */
    double progress = 0.0;

    int chunkSize;

    public String host;
    public String apiPath;

    /**
     * Volatile so a stop set from another thread is seen; it is checked only after a chunk is
     * acknowledged, so the chunk in flight still completes before USER_STOP is reported.
     */
    volatile boolean stopRequested;

    int currentChunkSize = 0;
    int totalBytes = 0;
    int remainingBytes = 0;
    String secretKey;
    TaskCallback callback;

    int bytesRead = 0;
    public FileInputStream fileStream;
    private void openFile() throws  IOException {
        file = new File(filePath);
        fileStream = new FileInputStream(file);
        // available() on a freshly opened file stream is taken as the file size; totalBytes and
        // remainingBytes are ints.
        totalBytes = fileStream.available();
        remainingBytes = totalBytes;

        currentChunkSize = Math.min(remainingBytes, chunkSize);
        byte[] buffer = new byte[currentChunkSize];
        int skipSize = 0;

        if (this.serverFileSize > 0) {  // The server already holds part of this file.
            // Resuming is allowed only when the server holds fewer bytes than the file; an equal
            // or larger count ends the upload with UPLOAD_FAILED sent straight to the caller's
            // callback, not through onResult.
            if (this.serverFileSize < remainingBytes ) {
                skipSize = this.serverFileSize;
            } else {
                String response = "{\"status\":\"UPLOAD_FAILED\", \"exception\":\"SERVER_FILE_SIZE_BIGGER_THAN_LOCAL\"," +
                        "\"jobTag\":\"INITUPLOAD\"}";
                closeFile();
                this.callback.onResult(response);
                return;
            }
            // skipFully throws IOException if the stream stops advancing, which reaches the
            // IOException branch in onResult.
            FileUploadTask.skipFully(fileStream, skipSize);
        }
        uploadNextChunk();
    }

    private void uploadNextChunk () {
        PayloadEncoder pe = new PayloadEncoder();
        try {
            byte[] buffer = new byte[currentChunkSize];
            // Reads at most currentChunkSize bytes; a result of zero or -1 means the file is used
            // up.
            this.bytesRead = fileStream.read(buffer, 0, currentChunkSize);
            if(bytesRead <= 0) {
                // Routed through this object's own onResult so the COMPLETED branch closes the
                // stream before the caller is told.
                String response = "{\"status\":\"OK\"," +
                        "\"jobTag\":\"COMPLETED\"}";
                this.onResult(response);
                return;
            }
            String base64Content = pe.encode(buffer);
            JSONObject json = new JSONObject();
            json.put("FileUUID", fileUUID);
            json.put("FileChunk", base64Content);
            setRequest(this.host + this.apiPath, "POST", json.toString(),
                    pe.createAuthorization(this.secretKey));
            HttpRequestTask task = new HttpRequestTask("UPLOADING", this);
            // The request runs asynchronously; its reply, with jobTag UPLOADING added, returns to
            // onResult, which sends the next chunk.
            task.execute(this.url, this.method, this.body, this.authHeader);
            Log.d("CFM", String.valueOf(remainingBytes) +  "/" + String.valueOf(totalBytes));
            // remainingBytes is measured before this chunk is sent, offset by one point: with 1000
            // total and 1000 remaining it gives 100 - (100 - 1) = 1.0, and with 250 remaining it
            // gives 100 - (25 - 1) = 76.0.
            double currentProgress = 100 - ((double)remainingBytes / (double)totalBytes * 100 - 1 );
            // Rounded to one decimal with a US locale so the decimal separator is a dot and
            // parseDouble accepts the text.
            String showProgress = new DecimalFormat("##.0", new DecimalFormatSymbols(Locale.US)).format(currentProgress);
            double newProgress = Double.parseDouble(showProgress);
            if (this.progress < newProgress) {
                this.callback.onProgress(newProgress);
                this.progress = newProgress;
            }
        } catch (Exception e) {
            closeFile();
            callback.onResult("{\"status\":\"UPLOAD_TASK_FAILED\", \"exception\":\""
                    + e.getMessage() + "\"}");
        }
    }

    public ChunkUploader() {
    }
    private void setRequest(String url, String method, String body, String auth) {
        this.authHeader = auth;
        this.method = method;
        this.body = body;
        this.url = url;
    }
    private void closeFile() {
        try {
            if (fileStream != null) {
                fileStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Routes by jobTag. The watchdog's "<TimeOut>" is not JSON and is turned into TIME_OUT, as in
     * FileUploadTask. Other non-JSON text is dropped.
     */
    @Override
    public void onResult(String response) {
        JSONObject fuObj;
        String tagString;
        try {
            fuObj = new JSONObject(response);
        } catch (JSONException e ) {
            e.printStackTrace();
            if (response.equals("<TimeOut>")) {
                callback.onResult("{\"status\":\"TIME_OUT\", \"exception\":\"CONNECT_TIMEOUT\"}");
            }
            return;
        }
        try {
            tagString = fuObj.getString("jobTag");
        } catch (JSONException JE) {
            String throwException =
                    "{\"status\":\"UPLOAD_TASK_FAILED\"," + "\"exception\":\"" + JE.getMessage() + "\"}";
            callback.onResult(throwException);
            return;
        } catch (NullPointerException NE) {
            String throwException =
                    "{\"status\":\"NETWORK_FAILED\"," + "\"exception\":\"" + NE.getMessage() + "\"}";
            callback.onResult(throwException);
            return;
        }
        if (tagString.equals("INITUPLOAD")) {
            try {
                // A missing fileuuid or filesize raises here; the caller then gets the server's
                // status text, or the JSON error message if status is absent too.
                this.fileUUID = fuObj.getString("fileuuid");
                this.serverFileSize = fuObj.getInt("filesize");
            } catch (Exception e) {
                String showMessage = null;
                try {
                    showMessage = fuObj.getString("status");
                } catch (JSONException EE) {
                    callback.onResult("{\"status\":\"INIT_UPLOAD_TASK_FAILED\",\"exception\":\""
                            + EE.getMessage() + "\"}");
                    return;
                }
                callback.onResult("{\"status\":\"INIT_UPLOAD_TASK_FAILED\",\"exception\":\""
                        + showMessage  + "\"}");
                return;
            }
            if (this.fileUUID.isEmpty()) {
                Log.d("CFM", "INIT_TASK RESPONSE " + response);
                String throwString =
                        "{\"status\":\"INIT_UPLOAD_FAILED\"," + " \"exception\":\"GET_FILEUUID_FAILED\"}";
                callback.onResult(throwString);
                return;
            }
            // Progress is reset to zero before the first chunk; openFile sends that chunk itself.
            callback.onProgress(0);
            try {
                openFile();
            } catch (IOException IE) {
                closeFile();
                callback.onResult("{\"status\":\"UPLOAD_FAILED\"" +
                        ", \"exception\":\"" + IE.getMessage() + "\"}");
                return;
            } catch (OutOfMemoryError OE) {
                closeFile();
                callback.onResult("{\"status\":\"UPLOAD_FAILED\"" +
                        ", \"exception\":\"" + OE.getMessage() + "\"}");
                return;
            }
        } else if (tagString.equals("UPLOADING")) {
            try {
                String callStatus = fuObj.getString("status");
                if (callStatus.equals("OK")) {
                    if (!this.stopRequested) {
                        // The unread remainder is taken from the stream after each acknowledged
                        // chunk, so the last chunk shrinks to that size.
                        this.remainingBytes = fileStream.available();
                        this.currentChunkSize = Math.min(this.remainingBytes, chunkSize);
                        uploadNextChunk();
                    } else {
                        closeFile();
                        callback.onResult("{\"status\":\"USER_STOP\"}");
                    }
                } else {
                    // Any status other than OK stops the upload, and the caller receives the
                    // server reply unchanged.
                    closeFile();
                    callback.onResult(response);
                    return;
                }
            } catch (JSONException JE) {
                closeFile();
                callback.onResult("{\"status\":\"JSON_ERROR\", \"exception\":\""
                        + JE.getMessage() + "\"}");
                return;
            } catch (IOException IE) {
                closeFile();
                callback.onResult("{\"status\":\"IO_ERROR\", \"exception\":\""
                        + IE.getMessage() + "\"}");
                return;
            }
        } else if (tagString.equals("COMPLETED")) {
            closeFile();
            callback.onResult("{\"status\":\"COMPLETED\"}");
        }
    }

    @Override
    public void onProgress(double percentage) {
        this.callback.onProgress(percentage);
    }

    @Override
    public void run() {

    }
}
