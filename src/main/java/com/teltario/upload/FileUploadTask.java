/*
 * Uploads one local file to a server as a chain of asynchronous requests and reports each outcome
 * to the caller's TaskCallback as a JSON string. startUpload posts the file's metadata, and the
 * reply, tagged INITUPLOAD, comes back to onResult with a file id and the byte count the server
 * already holds. openFile skips those bytes and sends the first chunk, and each UPLOADING reply
 * with status OK sends the next one. When the file is used up, a synthetic THUMBNAIL message
 * starts the thumbnail and screenshot uploads and the finish request. The caller is sent
 * {"command":"next"} when the server already holds the whole file, and again once the finish
 * request is under way. host and the path fields must be set before startUpload.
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
 * Serves as the callback for each HttpRequestTask it starts, so init, chunk and finish replies all
 * return through onResult; run is empty.
 */
public class FileUploadTask implements TaskCallback, Runnable {

    // HTTP request parameters that used for all HTTP REST API request.
    String authHeader;
    String method;
    String url;
    String body;
    String fileType;

    File file;

    String screenshotFile = null;
    public String host;
    public String initPath;
    public String writePath;
    /**
     * Scales the 128 KiB chunk; openFile reads it again, so a value set after construction still
     * takes effect: a multiplier of 4 gives 524288 bytes per chunk.
     */
    public int chunkMultiplier = 1;
    private String errorMessage = null;

    public String chunkPath;
    public String thumbnailPath;
    public String screenshotPath;


    String fileUUID = null;
    int serverFileSize = 0;
    /**
     * Highest progress reported so far; lower or equal values are not sent again.
     */
    double lastProgress = 0.0;

    // Bytes sent per chunk request.
    private int chunkSize = 128*1024*chunkMultiplier;

    int currentChunkSize = 0;

    int totalBytes = 0;
    int remainingBytes = 0;

    boolean aborted = false;

    int bytesRead = 0;

    public FileInputStream fileStream = null;

    // Initial HTTP request object.
    String robotUid;
    String fileOwner;
    String startTime;
    String endTime;
    String thumbnailFile;
    String comment;
    String filePath;
    String secretKey;
    TaskCallback callback;


    /**
     * thumbnailFile and screenshotFile must be non-null, using "" to skip, because the THUMBNAIL
     * step calls length() on them. The null check on callback runs only after all fields are
     * assigned.
     */
    public FileUploadTask(String robotUid, String fileOwner, String filePath, String screenshotFile,
                          String startTime, String endTime, String comment,
                          String thumbnailFile, String fileType, String secretKey, TaskCallback callback) {
        this.robotUid = robotUid;
        this.fileOwner = fileOwner;
        this.filePath = filePath;
        this.startTime = startTime;
        this.endTime = endTime;
        this.comment = comment;
        this.thumbnailFile = thumbnailFile;
        this.secretKey = secretKey;
        this.callback = callback;
        this.screenshotFile = screenshotFile;
        this.fileType = fileType;
        if (callback == null) {
            throw new NullPointerException("Callback interface is null");
        }
    }
    // Start the whole upload process here.
    public void startUpload() {
        PayloadEncoder pe = new PayloadEncoder();
        try {
            // File.length() gives the size sent as FileSize; the name is the part after the last
            // slash, or the whole path when there is none, since lastIndexOf returns -1 and
            // substring then starts at 0.
            long fileSize = new File(filePath).length();
            String fileName = this.filePath.substring(filePath.lastIndexOf("/")+1);
            JSONObject json = new JSONObject();
            json.put("FileOwner", this.fileOwner);
            json.put("RobotUID", this.robotUid);
            json.put("FileName", fileName);
            json.put("Start_Time", this.startTime);
            json.put("End_Time", this.endTime);
            json.put("Comment", this.comment);
            json.put("FileSize", fileSize);
            json.put("Type", this.fileType);
            setRequest(this.host + this.initPath, "POST", json.toString(), pe.createAuthorization(this.secretKey));
            Log.d("uploadTask", "url:" + this.host + this.initPath);
            Log.d("uploadTask", "data:"+ json.toString());
            HttpRequestTask task = new HttpRequestTask("INITUPLOAD", this);
            // The INITUPLOAD tag set here is what onResult uses to recognise the reply.
            task.execute(this.url, this.method, this.body, this.authHeader);
        } catch (Exception e) {
            String result =
                    "{\"status\":\"INIT_UPLOAD_TASK_FAILED\"," +
                            "\"exception\":\"" + e.getMessage() + "\"," +
                            "\"jobTag\":\"INITUPLOAD" + "\"}";
            callback.onResult(result);
        }
    }

    private void openFile() throws IOException {
        file = new File(filePath);
        fileStream = new FileInputStream(file);
        totalBytes = fileStream.available();
        remainingBytes = totalBytes;

        // Recomputed here because the field initializer ran while chunkMultiplier still held its
        // default of 1.
        chunkSize = 128*1024*chunkMultiplier;
        currentChunkSize = Math.min(remainingBytes, chunkSize);
        byte[] buffer = new byte[currentChunkSize];
        if (this.serverFileSize > 0) {  // The server already holds part of this file.
            // A server count equal to or larger than the local size means nothing is left to send,
            // so the stream is closed and the caller is asked for the next file.
            if (this.serverFileSize >= remainingBytes ) {
                Log.d("uploadTask", "skipFileseek.commamd.next");
                closeStream();
                callback.onResult("{\"command\":\"next\"}");
                return;
            }

            int skipSize = 0;
            skipSize = this.serverFileSize;
            // Resumes after the bytes the server already has: with a 300000-byte file and
            // serverFileSize 131072, the first chunk read starts at offset 131072.
            skipFully(fileStream, skipSize);
        }
        Log.d("uploadTask", "run uploading" );
        uploadNextChunk();
    }

    private void uploadNextChunk () {
        PayloadEncoder pe = new PayloadEncoder();
        // Marks that the request is already in flight; after that point an exception, for example
        // in the progress formatting, is ignored because the request's reply will still drive the
        // next step.
        boolean sent = false;
        try {
            byte[] buffer = new byte[currentChunkSize];
            this.bytesRead = fileStream.read(buffer, 0, currentChunkSize);
            // At end of file the stream is closed, and a synthetic THUMBNAIL message goes through
            // onResult, which starts the follow-up uploads.
            if(bytesRead <= 0) {
                closeStream();
                String command =
                        "{\"status\":\"THUMBNAIL\"," + "\"jobTag\":\"THUMBNAIL\"}";
                onResult(command);
                return;
            }
            String base64Content = pe.encode(buffer);
            JSONObject json = new JSONObject();
            json.put("FileUUID", fileUUID);
            json.put("FileChunk", base64Content);
            setRequest(this.host + this.chunkPath, "POST", json.toString(),
                    pe.createAuthorization( this.secretKey));
            HttpRequestTask task = new HttpRequestTask("UPLOADING", this );
            task.execute(this.url, this.method, this.body, this.authHeader);
            sent = true;
            Log.d("CFM", String.valueOf(remainingBytes) +  "/" + String.valueOf(totalBytes));
            // Example: 400000 total and 137856 remaining before this chunk gives 100 - (34.464 -
            // 1) = 66.536, formatted as 66.5.
            double currentProgress = 100 - ((double)remainingBytes / (double)totalBytes * 100 - 1 );
            String showProgress = new DecimalFormat("##.0", new DecimalFormatSymbols(Locale.US)).format(currentProgress);
            double newProgress = Double.parseDouble(showProgress);
            if (lastProgress < newProgress) {
                this.callback.onProgress(newProgress);
                lastProgress = newProgress;
            }
        } catch (Exception e) {
            if (!sent) {
                closeStream();
                callback.onResult("{\"status\":\"UPLOAD_TASK_FAILED\",\"exception\":\""
                        + e.getMessage() + "\"}");
            }
        }
    }

    /** Moves the stream past the count bytes the server already holds, without reading them in. */
    static void skipFully(FileInputStream stream, long count) throws IOException {
        long skipped = 0;
        while (skipped < count) {
            // skip may move fewer bytes than asked, so the loop repeats until count is reached; a
            // return of zero or less means no progress and raises an IOException instead of
            // looping forever.
            long n = stream.skip(count - skipped);
            if (n <= 0) {
                throw new IOException("Could not skip to server file size");
            }
            skipped += n;
        }
    }

    /**
     * Setting fileStream to null makes a second call do nothing, which matters because several
     * error paths and the end-of-file path each close the stream.
     */
    private void closeStream() {
        if (fileStream != null) {
            try {
                fileStream.close();
            } catch (IOException ignored) {
            }
            fileStream = null;
        }
    }

    private void setRequest(String url, String method, String body, String auth) {
        this.authHeader = auth;
        this.method = method;
        this.body = body;
        this.url = url;
    }

    public void uploadThumbnail(String fileUUID, String thumbnailFilePath, String secretKey, TaskCallback callback){
        String filePath = thumbnailFilePath;
        String requestURL = this.host + this.thumbnailPath;
        Log.d("uploadThumbnail", requestURL);
        // The reply goes to the given callback, not to this object, so it bypasses onResult and
        // reaches the caller unchanged.
        new ThumbnailUploadTask(callback).execute(filePath, requestURL, secretKey, fileUUID);
    }

    public void uploadScreenshot(String fileUUID, String screenshotfilePath, String secretKey, TaskCallback callback){
        String filePath = screenshotfilePath;
        String requestURL = this.host + this.screenshotPath;
        Log.d("uploadScreenshot", requestURL);
        new ScreenshotUploadTask(callback).execute(filePath, requestURL, secretKey, fileUUID);
    }


    /**
     * Sends a GET to writePath plus the file id; the reply, tagged WRITE_FINISHED, matches no
     * named branch in onResult and is forwarded to the caller as JSON.
     */
    public void finishUpload() {
        String reqUrl;
        PayloadEncoder pe = new PayloadEncoder();
        reqUrl = this.host + this.writePath +  "/" + fileUUID;
        setRequest(reqUrl, "GET", "", pe.createAuthorization(this.secretKey));
        HttpRequestTask task = new HttpRequestTask("WRITE_FINISHED", this);
        task.execute(this.url, this.method, this.body, this.authHeader);
    }

    @Override
    public void onResult(String response) {

        JSONObject fuObj;

        String tagString;
        Log.d("uploadTask", "resonseData:" + response);
        try {
            fuObj = new JSONObject(response);
        } catch (JSONException e ) {
            // Non-JSON replies other than the timer's <TimeOut> are dropped without notifying the
            // caller.
            if (response.equals("<TimeOut>")) {
                callback.onResult("{\"status\":\"TIME_OUT\", \"exception\":\"CONNECT_TIMEOUT\"}");
            }
            return;
        }
        try {
            tagString = fuObj.getString("jobTag");
            Log.d("uploadTask", "tagString=" + tagString);
        } catch (JSONException JE) {
            String throwException =
                    "{\"status\":\"UPLOAD_TASK_FAILED\"," + "\"exception\":\"" + JE.getMessage() + "\"}";
            closeStream();
            callback.onResult(throwException);
            return;
        } catch (NullPointerException NE) {
            String throwException =
                    "{\"status\":\"NETWORK_FAILED\"," + "\"exception\":\"" + NE.getMessage() + "\"}";
            closeStream();
            callback.onResult(throwException);
            return;
        }
        if (tagString.equals("INITUPLOAD")) {
            Log.d("uploadTask", "responseJson=" + fuObj.toString());
            try {
                this.fileUUID = fuObj.getString("fileuuid");
                // getInt raises if filesize is absent or not numeric; the caller then receives the
                // server's status text, or the JSON error message when status is missing as well.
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
            try {
                // A server that reports UPLOAD_FINISHED already has the file: the caller gets the
                // next command followed by the full reply, and no file is opened. A missing status
                // is ignored and the upload continues.
                String checkStatus = fuObj.getString("status");
                if (checkStatus.equals("UPLOAD_FINISHED")) {
                    Log.d("uploadTask", "send command next");
                    callback.onResult("{\"command\":\"next\"}");
                    callback.onResult(fuObj.toString());
                    return;
                }
            } catch (Exception e) {

            }
            // Resets the caller's progress display before openFile sends the first chunk.
            callback.onProgress(0);
            try {
                Log.d("uploadTask", "run skipfileseek");
                openFile();
            } catch (IOException IE) {
                closeStream();
                callback.onResult("{\"status\":\"UPLOAD_FAILED\"" +
                        ", \"exception\":\"" + IE.getMessage() + "\"}");
                return;
            } catch (OutOfMemoryError OE) {
                closeStream();
                callback.onResult("{\"status\":\"UPLOAD_FAILED\"" +
                        ", \"exception\":\"" + OE.getMessage() + "\"}");
                return;
            }
        } else if (tagString.equals("UPLOADING")) {
            try {
                String callStatus = fuObj.getString("status");
                if (callStatus.equals("OK")) {
                        // available() after each acknowledged chunk is the unsent remainder; once
                        // it drops below chunkSize the final chunk is that smaller size, and at
                        // zero the read of length 0 returns 0 and ends the loop.
                        this.remainingBytes = fileStream.available();
                        this.currentChunkSize = Math.min(this.remainingBytes, chunkSize);
                        uploadNextChunk();
                } else {
                    closeStream();
                    callback.onResult(response);
                    return;
                }
            } catch (JSONException JE) {
                closeStream();
                callback.onResult("{\"status\":\"JSON_ERROR\", \"exception\":\""
                        + JE.getMessage() + "\"}");
                return;
            } catch (IOException IE) {
                closeStream();
                callback.onResult("{\"status\":\"IO_ERROR\", \"exception\":\""
                        + IE.getMessage() + "\"}");
                return;
            }
        } else if (tagString.equals("THUMBNAIL")) {
            // Empty paths skip the optional uploads; both run alongside the finish request, and
            // the caller is told next without waiting for any of their replies.
            if(this.thumbnailFile.length() > 0) {
                uploadThumbnail(this.fileUUID, thumbnailFile, this.secretKey, this.callback);
            }
            if(this.screenshotFile.length() > 0) {
                uploadScreenshot(this.fileUUID, screenshotFile, this.secretKey, this.callback);
            }
            finishUpload();
            callback.onResult("{\"command\":\"next\"}");
        } else {
            callback.onResult(fuObj.toString());
        }
    }

    @Override
    public void onProgress(double percentage) {
        callback.onProgress(percentage);
    }

    @Override
    public void run() {

    }
}
