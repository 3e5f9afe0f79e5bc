package com.teltario.upload;

/* This is a callback interface for async task. When task finished, it will run the onResult()
 * interface you implemented. Here are the scenes of the return value.
 *
 * 1. When all file have been successfully upload to server, the return will be a json string.
 *    {"status":"COMPLETED"}
 *
 * 2. When upload of certain file completed, you will be asked for the next file.
 *    {"command":"next"}
 *
 * 3. If the connection times out, a timeout error will return.
 *    {"status":"TIME_OUT", "exception":"CONNECT_TIMEOUT"}
 */
public interface TaskCallback {


    /**
     * Receives a JSON string, or the bare text "<TimeOut>" from TimeoutTimer, which is not JSON.
     */
    void onResult(String string);

    /**
     * The uploaders report one decimal place, and only when the value rises.
     */
    void onProgress(double percentage);
}
