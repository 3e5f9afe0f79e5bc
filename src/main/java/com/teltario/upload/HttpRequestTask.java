/*
 * Runs one JSON HTTP request on an AsyncTask background thread and hands the reply, as a JSON
 * string, to a TaskCallback on the UI thread. performRequest configures the connection, writes the
 * body for any method other than GET and reads the response. It then adds the jobTag given at
 * construction, so callers with several kinds of request can tell the replies apart. Each caught
 * failure also returns a JSON string carrying status, exception and jobTag. A TimeoutTimer runs
 * beside the request and is cancelled when the request returns or fails with a caught exception.
 */
package com.teltario.upload;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestTask extends AsyncTask<String, String, String> {

    // Set once the request has finished.
    private boolean finished = false;
    private Thread timer = null;
    private TaskCallback callback;
    private String jobTag;

    @Override
    protected String doInBackground(String... strings) {
        return performRequest(strings);
    }

    @Override
    protected void onPostExecute(String s) {
        deliverResult(s);
    }

    @Override
    protected void onProgressUpdate(String... strings) {
        deliverProgress(strings);
    }

    public void onPreExecute() {
    }

    public HttpRequestTask(TaskCallback callback) {
        this.callback = callback;
        // GENERAL is the tag for requests whose caller does not route by tag.
        this.jobTag = "GENERAL";
    }
    public HttpRequestTask(String jobTag, TaskCallback callback) {
        this.callback = callback;
        this.jobTag = jobTag;
    }

    protected void deliverProgress(String... params) {
        callback.onResult(params[0]);
    }

    /**
     * params must be, in order, the URL, the method, the body text and the Authorization header
     * value; the body is encoded as UTF-8 even for GET, where it is not sent.
     */
    protected String performRequest(String... params) {

        String urlPath = params[0];
        String method = params[1];
        String textData = params[2];
        String auth = params[3];
        byte[] data = textData.getBytes(StandardCharsets.UTF_8);
        URL url;
        HttpURLConnection conn ;

        try {
            url = new URL(urlPath);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Authorization", auth);
            // Redirects are not followed, so a redirect status reaches the response handling
            // below.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod(method);
            // Read timeout of 60 s and connect timeout of 10 s; these raise
            // SocketTimeoutException, reported as TIME_OUT.
            conn.setReadTimeout(60 * 1000);
            conn.setConnectTimeout(10 * 1000);
            if (!method.equals("GET")) {
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("charset", "utf-8");
                conn.setRequestProperty("Content-Length", Integer.toString(data.length));
            }
            conn.setUseCaches(false);
        } catch (Exception e) {
            // Double quotes in the message become single quotes so the hand-built JSON string
            // stays parseable.
            String message = e.getMessage().replaceAll("\"", "'");
            return
                    "{\"status\":\"SET_HTTP_CLIENT_FAILED\", \"exception\" : \"" + message +
                            "\", \"jobTag\":\"" + jobTag + "\"}";
        }

        TimeoutTimer countDown = new TimeoutTimer();
        // The timer reports straight to the task's callback, not through this task, so its
        // <TimeOut> arrives separately from the request's own reply.
        countDown.callback = this.callback;
        timer = new Thread(countDown);
        timer.start();
        String jsonString;
        try {
            if (!method.equals("GET")) {
                DataOutputStream output = new DataOutputStream(conn.getOutputStream());
                output.write(data);
                output.flush();
                output.close();
            }
            int responseCode = conn.getResponseCode();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            StringBuffer sb = new StringBuffer();
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            // When the read succeeds but the code is not 200 (a 302, say), the response becomes
            // the bare code, which is not a JSON object, so the parse below throws and the caller
            // gets CALL_HTTP_ERROR.
            String response = String.valueOf(responseCode);
            if(responseCode == HttpURLConnection.HTTP_OK){
                response = sb.toString();
            }
            JSONObject result = new JSONObject(response);
            // Adding jobTag to the server's own JSON is what lets FileUploadTask and ChunkUploader
            // route the reply.
            result.put("jobTag", jobTag);
            jsonString =result.toString();
            reader.close();

        } catch (SocketTimeoutException e) {
            finished = true;
            countDown.cancel(); // cancel the timer
            String message = e.getMessage().replaceAll("\"", "'");
            return
                    "{\"status\":\"TIME_OUT\", \"exception\" : \"" + message +
                            "\", \"jobTag\":\"" + jobTag + "\"}";
        } catch (IOException e) {
            finished = true;
            countDown.cancel(); // cancel the timer
            String message = e.getMessage().replaceAll("\"", "'");
            e.printStackTrace();
            return
                    "{\"status\":\"CALL_HTTP_ERROR\", \"exception\" : \"" + message +
                            "\", \"jobTag\":\"" + jobTag + "\"}";

        } catch (JSONException e){
            e.printStackTrace();
            countDown.cancel(); // cancel the timer
            finished = true;
            return
                    "{\"status\":\"CALL_HTTP_ERROR\", \"exception\" : \"" + e.getMessage() +
                            "\", \"jobTag\":\"" + jobTag + "\"}";
        }
        finished = true;
        countDown.cancel(); // cancel the timer

        return jsonString;
    }

    /**
     * Runs on the UI thread from onPostExecute; a null callback only logs.
     */
    protected void deliverResult(String jsonString) {
        Log.d("restTask", jsonString);
        if (callback != null) {
            Log.d("restTask", "Send " + jsonString +"to Callback");
            callback.onResult(jsonString);
        } else {
            Log.d("restTask", "NO CALLBACK INSTANCE!");
        }
    }
}
