/*
 * Sends HTTP requests through HttpURLConnection (GET, URL-encoded form POST and hand-built
 * multipart POST) and uploads files through MultipartUploader, reporting each reply as an Android
 * Bundle with the keys http_response_state, response and data. Each blocking *Sync method opens
 * its connection with openConnection or openLongConnection, applies the caller's headers, writes
 * any body and reads the reply; the HttpURLConnection-based ones disconnect in finally and turn an
 * exception into a Bundle whose response is a FAIL JSON string. The async launchers lazily build
 * one shared executor and hand a task id plus arguments to AsyncRequestTask. Its runTask calls the
 * matching Sync method on a worker thread, and onPostExecute passes the Bundle to the listeners on
 * the UI thread.
 */
package com.teltario.arserverapi;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from the constants, the only field is the lazily built executor, so Sync calls share no
 * per-request state and can run on several threads at once.
 */
public class HttpClient {
    /**
     * Milliseconds: read 50 s, connect 100 s, long 240 s.
     */
    private final int readTimeoutMs = 50000;
    private final int connectTimeoutMs = 100000;
    private final int longTimeoutMs = 240000;
    /**
     * Task ids handed to AsyncRequestTask.
     */
    private final int taskGet = 101;
    /**
     * The launchers use these ids as follows: getAsync 101, sendPostAsync 103, uploadFilesAsync
     * 105, postAsync 106 and postBinaryStreamAsync 107.
     */
    private final int taskGetBinary = 102;
    private final int taskSendPost = 103;
    private final int taskSendBinary = 104;
    private final int taskUpload = 105;
    private final int taskPostBinary = 106;
    private final int taskPostBinaryStream = 107;
    private final int taskSendPostLong = 108;

    /**
     * Created by whichever async launcher runs first, with five core threads; DiscardOldestPolicy
     * drops the oldest queued task if the pool rejects a new one.
     */
    private ScheduledThreadPoolExecutor executor = null;


    protected void getAsyncWithHeaders(String url, HashMap<String, String> params, HashMap<String, String> headers, HttpClient.ProgressListener progressListener, HttpClient.ResponseCallback responseListener) {
        if (params != null && !params.isEmpty()) {
            url += "?" + this.buildQuery(params);
        }

        this.getAsync(url, headers, progressListener, responseListener);
    }

    /**
     * url must already carry any query string. The listeners receive getSync's Bundle on the UI
     * thread.
     */
    protected void getAsync(String url, HashMap<String, String> headers, HttpClient.ProgressListener progressListener, HttpClient.ResponseCallback responseListener) {
        if (this.executor == null) {
            // The same lazy creation is repeated in every launcher, so the pool exists before any
            // task is queued on it.
            this.executor = new ScheduledThreadPoolExecutor(5, new ThreadPoolExecutor.DiscardOldestPolicy());
        }

        // binaryBody and files are null because a GET sends no body.
        HttpClient.AsyncRequestTask task = this.new AsyncRequestTask(taskGet, url, null, null, null, headers, progressListener, responseListener);
        // The varargs url reaches doInBackground, but runTask reads the task's url field instead.
        task.executeOnExecutor(this.executor, new String[]{url});
    }

    /**
     * Blocking GET that returns the body as text, with lines joined without separators, so a body
     * "a\nb" becomes "ab". Bodies are read only for codes 200, 403, 404, 408 and 504; any other
     * code gives a Bundle with only http_response_state. On an exception the Bundle holds only the
     * FAIL response, so getInt on http_response_state returns the Bundle default 0. It blocks on
     * the network, so it belongs on a worker thread such as AsyncRequestTask's.
     */
    protected Bundle getSync(String url, HashMap<String, String> params, HashMap<String, String> headers) {
        Object connection = null;
        int responseCode = 0;
        String response = null;
        Bundle result = null;
        if (params != null && !params.isEmpty()) {
            url = url + "?" + this.buildQuery(params);
        }

        try {
            // openConnection appends '/' unless the url contains '?', and returns null if it
            // cannot create the connection.
            connection = this.openConnection(url, "GET");
            Iterator iterator;
            if (headers != null) {
                iterator = headers.entrySet().iterator();

                while (iterator.hasNext()) {
                    Entry entry = (Entry) iterator.next();
                    if (ServerUtils2.debugEnabled) {
                        Log.d("AR-HttpClient", "Key : Value = " + (String) entry.getKey() + ":" + (String) entry.getValue());
                    }

                    ((HttpURLConnection) connection).setRequestProperty((String) entry.getKey(), (String) entry.getValue());
                }
            }

            // With no headers given, a null connection skips reading and leaves code 0 and no
            // response key.
            if (connection != null) {
                responseCode = ((HttpURLConnection) connection).getResponseCode();
                if (responseCode == 200 || responseCode == 403 || responseCode == 404 || responseCode == 504 || responseCode == 408) {
                    // HttpURLConnection exposes bodies of codes of 400 and above only through
                    // getErrorStream, because getInputStream throws for them. The reader decodes
                    // with the platform default charset.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(responseCode >= 400 ? ((HttpURLConnection) connection).getErrorStream() : ((HttpURLConnection) connection).getInputStream()));
                    response = "";

                    while (true) {
                        String line;
                        if ((line = reader.readLine()) == null) {
                            break;
                        }

                        response = response + line;
                    }
                }
            }
        } catch (Exception ex) {
            if (ServerUtils2.debugEnabled) {
                Log.e("AR-HttpClient", ex.toString());
            }

            result = new Bundle();
            result.putString("response", "{\"status\":\"FAIL\", \"exception\":\"" + ex.toString() + "\"}");
            // Returning from inside try still runs finally, so the connection is released before
            // the FAIL Bundle reaches the caller.
            return result;
        } finally {
            // Runs on every exit path, including the early return in the catch block.
            if (connection != null) {
                ((HttpURLConnection) connection).disconnect();
            }

        }

        if (ServerUtils2.debugEnabled) {
            Log.d("AR-HttpClient", "query_GET code: " + responseCode);
        }

        result = new Bundle();

        result.putInt("http_response_state", responseCode);
        // The response key is left out when the body was empty or not read, so callers must expect
        // getString("response") to be null.
        if (response != null && !response.isEmpty()) {
            if (ServerUtils2.debugEnabled) {
                Log.d("AR-HttpClient", "query_GET response: " + response);
            }

            result.putString("response", response);
        }

        return result;
    }

    /**
     * Blocking GET for binary content: a 200 body is buffered whole into data, and a 403 or 404
     * error body becomes text in response. Any other code, including the 408 and 504 that getSync
     * reads, yields only http_response_state.
     */
    protected Bundle getBinarySync(String url, HashMap<String, String> params, HashMap<String, String> headers) {
        Object connection = null;
        int responseCode = 0;
        Bundle result = null;
        String response = null;
        byte[] data = null;

        try {
            if (params != null && !params.isEmpty()) {
                url = url + "?" + this.buildQuery(params);
            }

            connection = this.openConnection(url, "GET");
            Iterator iterator;
            if (headers != null) {
                iterator = headers.entrySet().iterator();

                while (iterator.hasNext()) {
                    Entry entry = (Entry) iterator.next();
                    if (ServerUtils2.debugEnabled) {
                        Log.d("AR-HttpClient", "Key : Value = " + (String) entry.getKey() + ":" + (String) entry.getValue());
                    }

                    ((HttpURLConnection) connection).setRequestProperty((String) entry.getKey(), (String) entry.getValue());
                }
            }

            if (connection != null) {
                responseCode = ((HttpURLConnection) connection).getResponseCode();
                if (responseCode == 200) {
                    DataInputStream stream = new DataInputStream(((HttpURLConnection) connection).getInputStream());
                    // Reads in 4096-byte buffers. A read may fill less than the buffer, so only
                    // bytesRead bytes are copied; a 10000-byte body takes at least three reads
                    // (4096, 4096, 1808).
                    byte[] chunk = new byte[4096];
                    ByteArrayOutputStream output = new ByteArrayOutputStream();

                    int bytesRead;
                    while ((bytesRead = stream.read(chunk)) != -1) {
                        output.write(chunk, 0, bytesRead);
                    }

                    data = output.toByteArray();
                } else if (responseCode == 403 || responseCode == 404) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(((HttpURLConnection) connection).getErrorStream()));
                    response = "";

                    while (true) {
                        String line;
                        if ((line = reader.readLine()) == null) {
                            break;
                        }

                        response = response + line;
                    }
                }
            }
        } catch (Exception ex) {
            if (ServerUtils2.debugEnabled) {
                Log.e("AR-HttpClient", ex.toString());
            }

            result = new Bundle();
            result.putString("response", "{\"status\":\"FAIL\", \"exception\":\"" + ex.toString() + "\"}");
            return result;
        } finally {
            if (connection != null) {
                ((HttpURLConnection) connection).disconnect();
            }

        }

        if (ServerUtils2.debugEnabled) {
            Log.d("AR-HttpClient", "getBinary_GET code: " + responseCode);
        }

        result = new Bundle();

        result.putInt("http_response_state", responseCode);
        if (response != null && !response.isEmpty()) {
            if (ServerUtils2.debugEnabled) {
                Log.d("AR-HttpClient", "getBinary_GET response: " + response);
            }

            result.putString("response", response);
        }

        // A zero-length 200 body adds no data key, so getByteArray("data") returns null for it.
        if (data != null && data.length > 0) {
            if (result == null) {
                result = new Bundle();
            }

            result.putByteArray("data", data);
        }

        return result;
    }

    /**
     * Despite the name, this runs postBinarySync (task 106), so a 200 reply arrives as raw bytes
     * in data rather than as text in response.
     */
    protected void postAsync(String url, HashMap<String, String> params, HashMap<String, String> headers, HttpClient.ProgressListener progressListener, HttpClient.ResponseCallback responseListener) {
        if (this.executor == null) {
            this.executor = new ScheduledThreadPoolExecutor(5, new ThreadPoolExecutor.DiscardOldestPolicy());
        }

        HttpClient.AsyncRequestTask task = this.new AsyncRequestTask(taskPostBinary, url, params, null, null, headers, progressListener, responseListener);
        task.executeOnExecutor(this.executor, new String[]{url});
    }

    /**
     * Runs sendPostSync with the normal timeouts (task 103). The Bundle carries the text response
     * and, for a 200, the same bytes in data.
     */
    protected void sendPostAsync(String url, HashMap<String, String> params, HashMap<String, String> headers, HttpClient.ProgressListener progressListener, HttpClient.ResponseCallback responseListener) {
        if (this.executor == null) {
            this.executor = new ScheduledThreadPoolExecutor(5, new ThreadPoolExecutor.DiscardOldestPolicy());
        }

        Log.d("AR-HttpClient", "async_send_POST");
        HttpClient.AsyncRequestTask task = this.new AsyncRequestTask(taskSendPost, url, params, null, null, headers, progressListener, responseListener);
        task.executeOnExecutor(this.executor, new String[]{url});
    }

    /**
     * Runs postBinaryStreamSync (task 107): progressListener receives each chunk on the worker
     * thread, then the final bundle on the UI thread. params must not be null.
     */
    protected void postBinaryStreamAsync(String url, HashMap<String, String> params, HashMap<String, String> headers, HttpClient.ProgressListener progressListener, HttpClient.ResponseCallback responseListener) {
        if (this.executor == null) {
            this.executor = new ScheduledThreadPoolExecutor(5, new ThreadPoolExecutor.DiscardOldestPolicy());
        }

        HttpClient.AsyncRequestTask task = this.new AsyncRequestTask(taskPostBinaryStream, url, params, null, null, headers, progressListener, responseListener);
        task.executeOnExecutor(this.executor, new String[]{url});
    }

    /**
     * uploadPaths must hold at least one file. uploadFilesSync sends the first file as Fn and a
     * second, if present, as Thumbnail.
     */
    protected void uploadFilesAsync(String url, HashMap<String, String> params, List<File> uploadPaths, HashMap<String, String> headers, HttpClient.ProgressListener progressListener, HttpClient.ResponseCallback responseListener) {
        if (this.executor == null) {
            this.executor = new ScheduledThreadPoolExecutor(5, new ThreadPoolExecutor.DiscardOldestPolicy());
        }

        HttpClient.AsyncRequestTask task = this.new AsyncRequestTask(taskUpload, url, params, null, uploadPaths, headers, progressListener, responseListener);
        task.executeOnExecutor(this.executor, new String[]{url});
    }

    /**
     * Blocking form POST whose 200 reply is kept as bytes in data, while 403 and 404 error bodies
     * become text. params are URL-encoded into the request body rather than the url. If the first
     * buffer of a 200 reply parses as JSON with status FILE_NOT_FOUND, that JSON is also put in
     * response, but reading continues and data still holds the whole body.
     */
    protected Bundle postBinarySync(String url, HashMap<String, String> params, HashMap<String, String> headers) {
        Object connection = null;
        int responseCode = 0;
        byte[] data = null;
        Bundle result = null;
        String response = null;
        String query = "";

        try {
            if (params != null && !params.isEmpty()) {
                query = this.buildQuery(params);
            }

            // For POST, openConnection sets doOutput, which getOutputStream below needs.
            connection = this.openConnection(url, "POST");
            if (connection != null) {
                Iterator iterator;
                Entry entry;
                if (headers != null) {
                    iterator = headers.entrySet().iterator();

                    while (iterator.hasNext()) {
                        entry = (Entry) iterator.next();
                        if (ServerUtils2.debugEnabled) {
                            Log.d("AR-HttpClient", "Key : Value = " + (String) entry.getKey() + ":" + (String) entry.getValue());
                        }

                        ((HttpURLConnection) connection).setRequestProperty((String) entry.getKey(), (String) entry.getValue());
                    }
                }

                // Headers are set before this point because HttpURLConnection sends them once
                // getOutputStream or getResponseCode connects, and setting them later throws. With
                // no params, no body is written and the request goes out at getResponseCode.
                if (query != null && !query.isEmpty()) {
                    OutputStream os = ((HttpURLConnection) connection).getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                }

                // Sends the request if it has not been sent yet, and blocks until the status line
                // arrives or the read timeout expires.
                responseCode = ((HttpURLConnection) connection).getResponseCode();
                if (responseCode == 200) {
                    DataInputStream stream = new DataInputStream(((HttpURLConnection) connection).getInputStream());
                    byte[] chunk = new byte[4096];
                    ByteArrayOutputStream output = new ByteArrayOutputStream();

                    int bytesRead;
                    boolean firstChunkChecked = false;
                    while ((bytesRead = stream.read(chunk)) != -1) {
                        // only the first chunk is checked for a JSON status reply
                        if (!firstChunkChecked) {
                            try {
                                // Decodes the whole 4096-byte buffer with the platform charset and
                                // keeps the text up to the last '}'. A reply with no '}' gives
                                // lastIndexOf -1, so substring(0, 0) is empty and JSONObject
                                // throws a JSONException, which is ignored.
                                String error = new String(chunk);
                                error = error.substring(0, error.lastIndexOf("}") + 1);
                                JSONObject jsonObject = new JSONObject(error);
                                // Only the exact status FILE_NOT_FOUND is recorded; any other JSON
                                // reply is treated as ordinary data.
                                if (jsonObject != null && jsonObject.has("status") && jsonObject.get("status").equals("FILE_NOT_FOUND")) {
                                    response = error;
                                }
                            } catch (JSONException ex) {
                                // not a JSON status reply
                            }

                            firstChunkChecked = true;
                        }

                        // Every chunk is appended, including one that carried a status reply, so
                        // data holds the full body.
                        output.write(chunk, 0, bytesRead);
                    }

                    data = output.toByteArray();
                } else if (responseCode == 403 || responseCode == 404) {
                    // A 403 or 404 reply has its error body read as text, with line breaks
                    // dropped.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(((HttpURLConnection) connection).getErrorStream()));
                    response = "";

                    String line;
                    while ((line = reader.readLine()) != null) {
                        response = response + line;
                    }
                }
            }
        } catch (Exception ex) {
            if (ServerUtils2.debugEnabled) {
                Log.e("AR-HttpClient", ex.toString());
            }

            result = new Bundle();
            result.putString("response", "{\"status\":\"FAIL\", \"exception\":\"" + ex.toString() + "\"}");
            return result;
        } finally {
            if (connection != null) {
                ((HttpURLConnection) connection).disconnect();
            }

        }

        if (ServerUtils2.debugEnabled) {
            Log.d("AR-HttpClient", "queryBinary_POST code: " + responseCode);
        }

        result = new Bundle();

        result.putInt("http_response_state", responseCode);
        if (response != null && !response.isEmpty()) {
            if (ServerUtils2.debugEnabled) {
                Log.d("AR-HttpClient", "queryBinary_POST response: " + response);
            }

            result.putString("response", response);
        }

        if (data != null && data.length > 0) {
            if (result == null) {
                result = new Bundle();
            }

            result.putByteArray("data", data);
        }

        return result;
    }

    /**
     * Blocking POST that streams a 200 or 206 reply to progressListener chunk by chunk instead of
     * buffering it whole; progressListener must be non-null whenever the body has any data. A 403
     * or 404 error body becomes text in response, and any other code yields only
     * http_response_state. The returned Bundle is the same object the listener received for the
     * last chunk, with http_response_state and response written again.
     */
    protected Bundle postBinaryStreamSync(String url, HashMap<String, String> params, HashMap<String, String> headers, HttpClient.ProgressListener progressListener) {
        Object connection = null;
        int responseCode = 0;
        Bundle result = null;
        String response = null;

        if (params.get("FileSize") != null) {
            Long.valueOf(params.get("FileSize")).longValue();
        }

        try {
            String query = "";
            if (params != null && !params.isEmpty()) {
                query = this.buildQuery(params);
                if (ServerUtils2.debugEnabled) {
                    Log.d("AR-HttpClient", "queryBinary_POST : " + query);
                }
            }

            connection = this.openConnection(url, "POST");
            if (connection != null) {
                Iterator iterator;
                Entry entry;
                if (headers != null) {
                    iterator = headers.entrySet().iterator();

                    while (iterator.hasNext()) {
                        entry = (Entry) iterator.next();
                        ((HttpURLConnection) connection).setRequestProperty((String) entry.getKey(), (String) entry.getValue());
                    }
                }

                if (query != null && !query.isEmpty()) {
                    OutputStream os = ((HttpURLConnection) connection).getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                }

                responseCode = ((HttpURLConnection) connection).getResponseCode();
                // 200 and 206 (Partial Content) are both streamed; every other code skips the body
                // except 403 and 404, whose error text is collected.
                if (responseCode != 200 && responseCode != 206) {
                    if (responseCode == 403 || responseCode == 404) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(((HttpURLConnection) connection).getErrorStream()));
                        response = "";

                        while (true) {
                            String line;
                            if ((line = reader.readLine()) == null) {
                                break;
                            }

                            response = response + line;
                        }
                    }
                } else {
                    DataInputStream input = new DataInputStream(((HttpURLConnection) connection).getInputStream());
                    // Uses a 40960-byte buffer, ten times that of the buffering methods, so each
                    // listener call carries at most 40960 bytes. A 100000-byte body read in full
                    // buffers needs three calls (40960, 40960, 18080).
                    byte[] chunk = new byte[40960];
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    int checkedChunks = 0;

                    int bytesRead;
                    while ((bytesRead = input.read(chunk)) != -1) {
                        // a JSON error status in the first chunk ends the download
                        if (checkedChunks == 0) {
                            try {
                                String error = new String(chunk);
                                error = error.substring(0, error.lastIndexOf("}") + 1);
                                JSONObject jsonObject = new JSONObject(error);
                                // If the first buffer is a JSON reply with status FILE_NOT_FOUND
                                // or FILEUUID_USERUUID_REQUIRED, the loop ends before the listener
                                // is called. The caller then sees that JSON in response and finds
                                // no data key.
                                if (jsonObject != null && jsonObject.has("status")) {
                                    if (jsonObject.get("status").equals("FILE_NOT_FOUND")) {
                                        response = error;
                                        break;
                                    }

                                    if (jsonObject.get("status").equals("FILEUUID_USERUUID_REQUIRED")) {
                                        response = error;
                                        break;
                                    }
                                }
                            } catch (JSONException ex) {
                                // not a JSON status reply
                            }

                            // Set only when the first buffer did not end the loop; later buffers
                            // are never parsed as status replies.
                            checkedChunks = 1;
                        }

                        // every chunk is handed to the listener as soon as it arrives
                        output.write(chunk, 0, bytesRead);
                        // One Bundle is created and reused for every chunk, so a listener that
                        // keeps a reference to it sees later chunks overwrite its data.
                        if (result == null) {
                            result = new Bundle();
                        }

                        result.putInt("http_response_state", responseCode);
                        // Before the first chunk response is still null, so the first listener
                        // call has no response key.
                        if (response != null && !response.isEmpty()) {
                            result.putString("response", response);
                        }

                        // output is reset after each call, so data holds only this chunk and never
                        // the running total.
                        result.putByteArray("data", output.toByteArray());
                        progressListener.onResponse(result);
                        output.reset();
                        // From the second chunk on, the listener sees response {"status":"OK"}.
                        response = "{\"status\":\"OK\"}";
                    }
                }
            }
        } catch (Exception ex) {
            if (ServerUtils2.debugEnabled) {
                Log.e("AR-HttpClient", ex.toString());
            }

            // A failure in mid-stream reuses the Bundle already given to the listener, so the FAIL
            // response sits beside the last chunk's data and code.
            if (result == null) {
                result = new Bundle();
            }

            result.putString("response", "{\"status\":\"FAIL\", \"exception\":\"" + ex.toString() + "\"}");
            return result;
        } finally {
            if (connection != null) {
                ((HttpURLConnection) connection).disconnect();
            }

        }

        if (ServerUtils2.debugEnabled) {
            Log.d("AR-HttpClient", "queryBinary_POST code: " + responseCode);
        }

        // When this runs through postBinaryStreamAsync, the Bundle is passed to
        // progressListener.onResponse once more on the UI thread, still holding the last chunk in
        // data.
        if (result == null) {
            result = new Bundle();
        }

        result.putInt("http_response_state", responseCode);
        if (response != null && !response.isEmpty()) {
            if (ServerUtils2.debugEnabled) {
                Log.d("AR-HttpClient", "queryBinary_POST response: " + response);
            }

            result.putString("response", response);
        }

        return result;
    }

    /**
     * Blocking form POST that returns the reply as text and, for a 200, also as raw bytes.
     * longTimeout selects openLongConnection and its 240 s limits. 403 and 404 bodies come from
     * the error stream and fill only response.
     */
    protected Bundle sendPostSync(String url, HashMap<String, String> params, HashMap<String, String> headers, boolean longTimeout) {
        Object connection = null;
        int responseCode = 0;
        byte[] data = null;
        Bundle result = null;
        String response = null;
        String query = "";

        try {
            if (params != null && !params.isEmpty()) {
                query = this.buildQuery(params);
            }

            if (longTimeout) {
                // openLongConnection appends '/' even when the url already contains '?'.
                connection = this.openLongConnection(url, "POST");
            } else {
                connection = this.openConnection(url, "POST");
            }

            if (connection != null) {
                Iterator iterator;
                if (headers != null) {
                    iterator = headers.entrySet().iterator();

                    while (iterator.hasNext()) {
                        Entry entry = (Entry) iterator.next();
                        if (ServerUtils2.debugEnabled) {
                            Log.d("AR-HttpClient", "send_POST Key: " + (String) entry.getKey() + " ; value : " + (String) entry.getValue());
                        }
                        ((HttpURLConnection) connection).setRequestProperty((String) entry.getKey(), (String) entry.getValue());
                    }
                }

                if (query != null && !query.isEmpty()) {
                    OutputStream os = ((HttpURLConnection) connection).getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                }

                responseCode = ((HttpURLConnection) connection).getResponseCode();
                if (responseCode == 200 || responseCode == 403 || responseCode == 404) {
                    DataInputStream stream = new DataInputStream(responseCode >= 400 ? ((HttpURLConnection) connection).getErrorStream() : ((HttpURLConnection) connection).getInputStream());
                    byte[] chunk = new byte[4096];
                    // The body is buffered as bytes first so the same bytes can be decoded into
                    // response and, for a 200, returned unchanged as data.
                    ByteArrayOutputStream json = new ByteArrayOutputStream();

                    int bytesRead;
                    while ((bytesRead = stream.read(chunk)) != -1) {
                        json.write(chunk, 0, bytesRead);
                    }

                    // Decoding uses the platform charset and drops line breaks. A body
                    // {"a":1}\n{"b":2} becomes {"a":1}{"b":2} in response, while data keeps the
                    // newline.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(json.toByteArray())));
                    response = "";

                    String line;
                    while ((line = reader.readLine()) != null) {
                        response = response + line;
                    }

                    if (responseCode == 200) {
                        data = json.toByteArray();
                    }
                }
            }
        } catch (Exception ex) {
            if (ServerUtils2.debugEnabled) {
                Log.e("AR-HttpClient", ex.toString());
            }

            result = new Bundle();
            result.putString("response", "{\"status\":\"FAIL\", \"exception\":\"" + ex.toString() + "\"}");
            return result;
        } finally {
            if (connection != null) {
                ((HttpURLConnection) connection).disconnect();
            }

        }

        if (ServerUtils2.debugEnabled) {
            Log.d("AR-HttpClient", "send_POST code: " + responseCode);
        }

        result = new Bundle();

        result.putInt("http_response_state", responseCode);
        if (response != null && !response.isEmpty()) {
            if (ServerUtils2.debugEnabled) {
                Log.d("AR-HttpClient", "send_POST response: " + response);
            }

            result.putString("response", response);
        }

        if (data != null && data.length > 0) {
            if (result == null) {
                result = new Bundle();
            }

            result.putByteArray("data", data);
        }

        return result;
    }

    /**
     * Same as sendBinaryPostBodySync with no extra headers.
     */
    protected Bundle sendBinaryPostSync(String url, HashMap<String, String> params, byte[] data) {
        return this.sendBinaryPostBodySync(url, params, (HashMap) null, data);
    }

    /**
     * Blocking multipart/form-data POST. Each param becomes a text part, and non-empty data
     * becomes a part named data with filename data, followed by the closing boundary. For params
     * {id=7} and no data, the body is --******\r\nContent-Disposition: form-data;
     * name="id"\r\n\r\n7\r\n--******--\r\n. Only text is returned, and only for 200, 403 and 404.
     */
    protected Bundle sendBinaryPostBodySync(String url, HashMap<String, String> params, HashMap<String, String> headers, byte[] data) {
        Object connection = null;
        int responseCode = 0;
        Bundle result = null;
        String response = null;
        String PREFIX = "--";
        String LINEND = "\r\n";
        String BOUNDARY = "******";

        try {
            connection = this.openConnection(url, "POST");
            if (connection != null) {
                ((HttpURLConnection) connection).setRequestProperty("Connection", "Keep-Alive");
                ((HttpURLConnection) connection).setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
                // Caller headers are applied after Connection and Content-Type, and
                // setRequestProperty replaces an existing value, so a caller header with one of
                // those names overrides it.
                Iterator iterator;
                if (headers != null) {
                    iterator = headers.entrySet().iterator();

                    while (iterator.hasNext()) {
                        Entry entry = (Entry) iterator.next();
                        if (ServerUtils2.debugEnabled) {
                            Log.d("AR-HttpClient", "Key : Value = " + (String) entry.getKey() + ":" + (String) entry.getValue());
                        }

                        ((HttpURLConnection) connection).setRequestProperty((String) entry.getKey(), (String) entry.getValue());
                    }
                }

                // Opening the output stream sends the headers; everything written from here on is
                // body.
                DataOutputStream out = new DataOutputStream(((HttpURLConnection) connection).getOutputStream());
                if (params != null && !params.isEmpty()) {
                    Iterator paramIterator = params.entrySet().iterator();

                    while (paramIterator.hasNext()) {
                        Entry param = (Entry) paramIterator.next();
                        String key = (String) param.getKey();
                        String value = (String) param.getValue();
                        if (ServerUtils2.debugEnabled) {
                            Log.d("AR-HttpClient", key + " = " + value);
                        }

                        // writeBytes writes only the low eight bits of each char, so keys and
                        // values go out as single-byte text.
                        out.writeBytes(PREFIX + BOUNDARY + LINEND);
                        out.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + LINEND + LINEND);
                        out.writeBytes(value + LINEND);
                    }
                }

                if (data != null && data.length > 0) {
                    out.writeBytes(PREFIX + BOUNDARY + LINEND);
                    out.writeBytes("Content-Disposition: form-data; name=\"data\";filename=\"data\"" + LINEND + LINEND);
                    out.write(data);
                    out.writeBytes(LINEND);
                }

                // The boundary followed by a trailing "--" marks the end of the multipart body.
                out.writeBytes(PREFIX + BOUNDARY + PREFIX + LINEND);
                out.flush();
                out.close();
                responseCode = ((HttpURLConnection) connection).getResponseCode();
                // Codes other than 200, 403 and 404 leave response unset, so the Bundle carries
                // only the code.
                if (responseCode == 200 || responseCode == 403 || responseCode == 404) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(responseCode >= 400 ? ((HttpURLConnection) connection).getErrorStream() : ((HttpURLConnection) connection).getInputStream()));
                    response = "";

                    while (true) {
                        String line;
                        if ((line = reader.readLine()) == null) {
                            break;
                        }

                        response = response + line;
                    }
                }
            }
        } catch (Exception ex) {
            if (ServerUtils2.debugEnabled) {
                Log.e("AR-HttpClient", ex.toString());
            }

            result = new Bundle();
            result.putString("response", "{\"status\":\"FAIL\", \"exception\":\"" + ex.toString() + "\"}");
            return result;
        } finally {
            if (connection != null) {
                ((HttpURLConnection) connection).disconnect();
            }

        }

        if (ServerUtils2.debugEnabled) {
            Log.d("AR-HttpClient", "sendBinary_POST code: " + responseCode);
        }

        result = new Bundle();

        result.putInt("http_response_state", responseCode);
        if (response != null && !response.isEmpty()) {
            if (ServerUtils2.debugEnabled) {
                Log.d("AR-HttpClient", "sendBinary_POST response: " + response);
            }

            result.putString("response", response);
        }

        return result;
    }

    /**
     * Blocking multipart upload through MultipartUploader: fixed User-Agent and Authorization
     * fields come first, then the caller's headers, then params as form fields, then one or two
     * files. finish() returns the reply as a list of lines. Unlike the other Sync methods, an
     * exception is only printed, so the Bundle then has code 0 unless it had already been read,
     * and no response unless finish() had returned.
     */
    protected Bundle uploadFilesSync(String url, HashMap<String, String> params, HashMap<String, String> headers, List<File> uploadPaths) {
        String charset = "UTF-8";
        int responseCode = 0;
        List response = null;

        try {
            MultipartUploader uploader = new MultipartUploader(url, charset);
            uploader.addHeaderField("User-Agent", "CodeJava");
            uploader.addHeaderField("Authorization", "Header-Value");
            if (headers != null) {
                Iterator iterator = headers.entrySet().iterator();

                while (iterator.hasNext()) {
                    Entry entry = (Entry) iterator.next();
                    if (ServerUtils2.debugEnabled) {
                        Log.d("AR-HttpClient", "upload homecam header entry.getKey() : " + (String) entry.getKey() + "   value: " + (String) entry.getValue());
                    }

                    uploader.addHeaderField((String) entry.getKey(), (String) entry.getValue());
                }
            }

            if (params != null) {
                Iterator iterator = params.entrySet().iterator();

                while (iterator.hasNext()) {
                    Entry entry = (Entry) iterator.next();
                    if (ServerUtils2.debugEnabled) {
                        Log.e("AR-HttpClient", "Key : Value = " + (String) entry.getKey() + ":" + (String) entry.getValue());
                    }

                    // Keys are URL-encoded but values are passed as given; a null value is sent as
                    // an encoded empty string.
                    uploader.addFormField(URLEncoder.encode((String) entry.getKey(), "UTF-8"), entry.getValue() == null ? URLEncoder.encode("", "UTF-8") : (String) entry.getValue());
                }
            }

            // the second file, if given, is sent as the thumbnail
            if (uploadPaths.size() > 1) {
                uploader.addFilePart("Fn", uploadPaths.get(0));
                uploader.addFilePart("Thumbnail", uploadPaths.get(1));
            } else {
                // An empty list throws IndexOutOfBoundsException here, which the catch below
                // absorbs. With more than two files, only the first two are sent.
                uploader.addFilePart("Fn", uploadPaths.get(0));
            }

            response = uploader.finish();
            // The code is read from the uploader only after finish() has returned.
            responseCode = uploader.responseCode;
            System.out.println("SERVER REPLIED:");
            Iterator iterator = response.iterator();

            while (iterator.hasNext()) {
                String line = (String) iterator.next();
                System.out.println(line);
                if (ServerUtils2.debugEnabled) {
                    Log.d("AR-HttpClient", "line: " + line);
                }
            }
        } catch (Exception ex) {
            System.err.println(ex);
            if (ServerUtils2.debugEnabled) {
                Log.d("AR-HttpClient", "ex: " + ex.toString());
            }
        }

        Bundle result = new Bundle();
        result.putInt("http_response_state", responseCode);
        if (response != null && !response.isEmpty()) {
            if (ServerUtils2.debugEnabled) {
                Log.d("AR-HttpClient", "sendFile_POST response: " + response);
            }

            // Only the first reply line is returned; any further lines appear only in the log and
            // on standard output.
            result.putString("response", ((String) response.get(0)).toString());
        }

        return result;
    }

    private HttpURLConnection openConnection(String baseURL, String requestMethod) {
        HttpURLConnection mCon = null;

        try {
            String url = baseURL.contains("?") ? baseURL : baseURL + "/";
            if (ServerUtils2.debugEnabled) {
                Log.d("AR-HttpClient", requestMethod + "  " + url);
            }

            // openConnection does not touch the network; the socket opens later, at
            // getOutputStream or getResponseCode.
            mCon = (HttpURLConnection) (new URL(url)).openConnection();
            mCon.setConnectTimeout(connectTimeoutMs);
            mCon.setReadTimeout(readTimeoutMs);
            mCon.setRequestMethod(requestMethod);
            if (requestMethod.equals("POST")) {
                mCon.setDoInput(true);
                mCon.setDoOutput(true);
            }
        } catch (Exception ex) {
            if (ServerUtils2.debugEnabled) {
                Log.e("AR-HttpClient", ex.toString());
            }

            mCon = null;
        }

        return mCon;
    }

    private HttpURLConnection openLongConnection(String baseURL, String requestMethod) {
        HttpURLConnection mCon = null;

        try {
            String url = baseURL + "/";
            if (ServerUtils2.debugEnabled) {
                Log.d("AR-HttpClient", requestMethod + "  " + url);
            }

            mCon = (HttpURLConnection) (new URL(url)).openConnection();
            // 4 minutes for both connect and read.
            mCon.setConnectTimeout(longTimeoutMs);
            mCon.setReadTimeout(longTimeoutMs);
            mCon.setRequestMethod(requestMethod);
            if (requestMethod.equals("POST")) {
                mCon.setDoInput(true);
                mCon.setDoOutput(true);
            }
        } catch (Exception ex) {
            if (ServerUtils2.debugEnabled) {
                Log.e("AR-HttpClient", ex.toString());
            }

            mCon = null;
        }

        return mCon;
    }

    /**
     * Builds a form-encoded string: each key and value is URL-encoded as UTF-8, pairs are joined
     * by '&', and a null value gives "key=". For {q="a b", n=null} the result is q=a+b&n= or
     * n=&q=a+b, since HashMap order is unspecified. An empty map gives an empty string; the method
     * returns null if encoding throws.
     */
    private String buildQuery(HashMap<String, String> params) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        Iterator iterator = params.entrySet().iterator();

        while (iterator.hasNext()) {
            Entry entry = (Entry) iterator.next();
            // passwords are kept out of the debug log
            if (!((String) entry.getKey()).equals("passwd") && !((String) entry.getKey()).equals("Password") && ServerUtils2.debugEnabled) {
                Log.e("AR-HttpClient", "Key : Value = " + (String) entry.getKey() + ":" + (String) entry.getValue());
            }

            // The flag puts '&' only between pairs, never before the first.
            if (first) {
                first = false;
            } else {
                sb.append("&");
            }

            try {
                sb.append(URLEncoder.encode((String) entry.getKey(), "UTF-8"));
                sb.append("=");
                if (entry.getValue() == null) {
                    sb.append(URLEncoder.encode("", "UTF-8"));
                } else {
                    sb.append(URLEncoder.encode((String) entry.getValue(), "UTF-8"));
                }
            } catch (UnsupportedEncodingException ex) {
                if (ServerUtils2.debugEnabled) {
                    Log.e("AR-HttpClient", ex.getMessage());
                }

                ex.printStackTrace();
                return null;
            }
        }

        return sb.toString();
    }

    /**
     * Receives the final Bundle once, on the UI thread, after any ProgressListener has had it.
     */
    protected interface ResponseCallback {
        void onResponse(Bundle bundle);
    }

    /**
     * onResponse gets the final Bundle and, in streaming mode, each chunk from the worker thread
     * first; onProgress is reached only through onProgressUpdate.
     */
    public interface ProgressListener {
        void onResponse(Bundle bundle);

        void onProgress(Integer... values);
    }

    /**
     * Carries one request's arguments from a launcher to a worker thread. taskType selects the
     * Sync method in runTask, and the Bundle it returns goes to dispatchResult on the UI thread.
     * As with any AsyncTask, each instance can be executed only once.
     */
    private class AsyncRequestTask extends AsyncTask<String, Integer, Bundle> {
        int taskType = 0;
        String url = null;
        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;
        byte[] binaryBody = null;
        HttpClient.ProgressListener progressListener = null;
        HttpClient.ResponseCallback responseListener = null;
        List<File> files = null;

        public AsyncRequestTask(int taskType, String url, HashMap<String, String> params, byte[] binaryBody, List<File> files, HashMap<String, String> headers, HttpClient.ProgressListener progressListener, HttpClient.ResponseCallback responseListener) {
            this.taskType = taskType;
            this.url = url;
            this.params = params;
            this.binaryBody = binaryBody;
            this.files = files;
            this.headers = headers;
            this.progressListener = progressListener;
            this.responseListener = responseListener;
        }

        /**
         * Runs on an executor thread, so the blocking Sync method it reaches never stalls the UI
         * thread.
         */
        protected Bundle doInBackground(String... urls) {
            return this.runTask(urls);
        }

        /**
         * AsyncTask calls this on the UI thread with the Bundle returned by doInBackground.
         */
        protected void onPostExecute(Bundle result) {
            this.dispatchResult(result);
        }

        /**
         * Called on the UI thread for each publishProgress. progressListener must then be
         * non-null, because dispatchProgress does not check it.
         */
        protected void onProgressUpdate(Integer... values) {
            this.dispatchProgress(values);
        }

        /**
         * progressListener.onResponse runs before responseListener, both on the UI thread, and
         * either listener may be null. result must be non-null when progressListener is set,
         * because its response is read for logging.
         */
        protected void dispatchResult(Bundle result) {
            if (this.progressListener != null) {
                this.progressListener.onResponse(result);
                String response = result.getString("response");
                if (ServerUtils2.debugEnabled) {
                    Log.d("AR-HttpClient", "response : " + response);
                }
            }

            if (this.responseListener != null) {
                this.responseListener.onResponse(result);
            }

        }

        protected void dispatchProgress(Integer... values) {
            this.progressListener.onProgress(values);
        }

        /**
         * Any other taskType returns null.
         */
        protected Bundle runTask(String... urls) {
            Bundle ret = null;
            // Each case calls the outer instance's Sync method with the stored fields. The GET
            // cases pass null params because any query is already in url.
            switch (this.taskType) {
                case taskGet: {
                    ret = getSync(this.url, null, this.headers);
                    break;
                }
                case taskGetBinary: {
                    ret = getBinarySync(this.url, null, this.headers);
                    break;
                }
                case taskSendPost: {
                    ret = HttpClient.this.sendPostSync(this.url, this.params, this.headers,false);
                    break;
                }
                case taskSendBinary: {
                    // sendBinaryPostSync takes no headers, so this.headers is not sent for this
                    // task.
                    ret = sendBinaryPostSync(this.url, this.params, this.binaryBody);
                    break;
                }
                case taskUpload: {
                    ret = uploadFilesSync(this.url, this.params, this.headers, this.files);
                    break;
                }
                case taskPostBinary: {
                    ret = postBinarySync(this.url, this.params, this.headers);
                    break;
                }
                case taskPostBinaryStream: {
                    // The task's own progressListener receives each chunk from this worker thread,
                    // and then the same Bundle again through onPostExecute.
                    ret = postBinaryStreamSync(this.url, this.params, this.headers, this.progressListener);
                    break;
                }
                case taskSendPostLong: {
                    // Same as taskSendPost but through openLongConnection and its 240 s timeouts.
                    ret = HttpClient.this.sendPostSync(this.url, this.params, this.headers, true);
                    break;
                }
            }
            return ret;
        }



    }
}
