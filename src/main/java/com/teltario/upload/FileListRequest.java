/*
 * Requests one page of a file listing from the server and returns the raw JSON reply
 * synchronously. The constructor stores the query fields, and baseUrl must be set before
 * fetchFileList, which posts them with an authorization header and waits up to ten seconds for the
 * HttpRequestTask result.
 */
package com.teltario.upload;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class FileListRequest implements TaskCallback, Runnable {

    String method;
    String url;
    String body;
    String authorization;
    public String baseUrl;

    private String reserved = null;

    String extraOption = null;
    String select = null;
    int pageNo = 0;
    int rowsPerPage = 0;
    String timeStamp = null;
    String robotUid = null;;
    String secretKey =  null;
    String type =  null;;
    String fileOwner = null;
    private void setRequest(String url, String method, String body, String auth) {
        this.authorization = auth;
        this.method = method;
        this.body = body;
        this.url = url;
    }
    public FileListRequest(String robotUid, String fileOwner, String type, String select, int pageNo,
                           int rowsPerPage, String timeStamp, String secretKey) {
        this.robotUid = robotUid;
        this.fileOwner = fileOwner;
        this.secretKey = secretKey;
        this.select = select;
        this.pageNo = pageNo;
        this.rowsPerPage = rowsPerPage;
        this.timeStamp = timeStamp;
        this.type = type;
    }
    /**
     * Blocks the calling thread on the AsyncTask's get; a timeout, an interruption or any other
     * exception yields a GET_FILELIST_FAILED JSON string instead of a throw.
     */
    public String fetchFileList () {
        PayloadEncoder pe = new PayloadEncoder();
        try {
            JSONObject json = new JSONObject();
            json.put("FileOwner", this.fileOwner);
            json.put("RobotUID", this.robotUid);
            json.put("Type", this.type);
            json.put("Select",  this.select );
            json.put("PageNo", this.pageNo);
            json.put("RowsPerPage", this.rowsPerPage);
            json.put("TimeStamp", this.timeStamp);
            setRequest(this.baseUrl + "/api/FS/getfilelist/", "POST", json.toString(),
                    pe.createAuthorization(this.secretKey));
            Log.d("uploadTask", "url:" + "/api/FS/getfilelist/");
            Log.d("uploadTask", "data:" + json.toString());
            HttpRequestTask task = new HttpRequestTask(this);
            // The value comes from doInBackground through get, not from the callback, so the empty
            // onResult below loses no result; the timer's <TimeOut> notice also arrives there and
            // is ignored.
            return task.execute(this.url, this.method, this.body, this.authorization).get(10,
                    TimeUnit.SECONDS);
        } catch (Exception e) {
            String message = null;
            return "{\"status\":\"GET_FILELIST_FAILED\"," + "\"exception\":\"" + message + "\"}";
        }
    }

    @Override
    public void onResult(String result) {

    }

    @Override
    public void onProgress(double percentage) {
        return;

    }

    @Override
    public void run() {

    }
}
