package com.teltario.upload;

import static com.teltario.arserverapi.CloudTestSupport.account;
import static com.teltario.arserverapi.CloudTestSupport.call;
import static com.teltario.arserverapi.CloudTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.CloudTestSupport;
import com.teltario.arserverapi.ServerUtils2;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** The chunked upload client and the file list request against the stand-in's FS endpoints. */
@RunWith(RobolectricTestRunner.class)
public class FileUploadTaskTest {
    /**
     * A fresh robot uid per test instance, so the list request made for this uid finds this test's
     * upload as row 0.
     */
    private final String robotUid = "robot-" + UUID.randomUUID();
    /**
     * Synchronized because callbacks may arrive on threads other than the test's while waitFor
     * reads these lists.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<>());
    private final List<Double> progress = Collections.synchronizedList(new ArrayList<>());
    private final TaskCallback callback = new TaskCallback() {
        @Override
        public void onResult(String string) {
            results.add(string);
        }

        @Override
        public void onProgress(double percentage) {
            progress.add(percentage);
        }
    };
    private String host;

    @Before
    public void setUp() throws Exception {
        CloudTestSupport.start();
        host = ServerUtils2.resolveServerUrl(RuntimeEnvironment.getApplication());
    }

    private FileUploadTask task(File file, String thumbnail, String ticket) {
        FileUploadTask task = new FileUploadTask(robotUid, "owner", file.getPath(), "", "1000", "2000", "clip",
                thumbnail, "photo", ticket, callback);
        task.host = host;
        task.initPath = "/api/FS/initupload";
        task.chunkPath = "/api/FS/uploadchunk";
        task.thumbnailPath = "/api/FS/uploadthumbnail";
        task.screenshotPath = "/api/FS/uploadscreenshot";
        task.writePath = "/api/FS/writefinished";
        return task;
    }

    private FileListRequest list(String ticket) {
        FileListRequest request = new FileListRequest(robotUid, "owner", "photo", "after", 1, 10, "0", ticket);
        request.baseUrl = host;
        return request;
    }

    @Test
    public void chunkedUploadIsListedAndDownloadsBack() throws Exception {
        String ticket = account()[1];
        // 300 KiB from a Random with a fixed seed, so the content is the same on every run.
        byte[] content = new byte[300 * 1024];
        new java.util.Random(2).nextBytes(content);
        File file = File.createTempFile("video", ".mp4");
        Files.write(file.toPath(), content);
        File thumbnail = File.createTempFile("thumb", ".jpg");
        Files.write(thumbnail.toPath(), new byte[]{1, 2, 3});

        FileUploadTask upload = task(file, thumbnail.getPath(), ticket);
        // By the assertion below, chunks are 256 KiB with this multiplier: 300 KiB splits into 256
        // KiB and 44 KiB, which together with the starting report of 0 gives three progress
        // values.
        upload.chunkMultiplier = 2;
        upload.startUpload();
        waitFor(results, 3);
        assertEquals("0 and one report for each 256 KiB chunk", 3, progress.size());
        // The last result is the write-finished reply for the whole file.
        JSONObject finished = new JSONObject(results.get(results.size() - 1));
        assertEquals("WRITE_FINISHED", finished.getString("jobTag"));
        assertEquals("OK", finished.getString("status"));

        // The list shows the file under its name with its full size of 307200 bytes, status
        // FINISHED and a thumbnail.
        JSONObject row = new JSONObject(list(ticket).fetchFileList()).getJSONArray("rows").getJSONObject(0);
        assertEquals(file.getName(), row.getString("filename"));
        assertEquals(content.length, row.getInt("filesize"));
        assertEquals("FINISHED", row.getString("status"));
        assertNotEquals("", row.getString("thumb"));
        ArServerHelper helper = new ArServerHelper(RuntimeEnvironment.getApplication());
        // Downloading by the listed fileuuid gives back exactly the bytes uploaded.
        assertArrayEquals(content, call(l -> helper.getFileApi().downloadFile(row.getString("fileuuid"), ticket, l)).getByteArray("data"));

        // the same file again: the server already holds it, so the client moves on
        results.clear();
        task(file, "", ticket).startUpload();
        waitFor(results, 2);
        assertEquals("{\"command\":\"next\"}", results.get(0));
        assertEquals("UPLOAD_FINISHED", new JSONObject(results.get(1)).getString("status"));
    }

    @Test
    public void wrongTicketEndsInTheClientsErrorResults() throws Exception {
        File file = File.createTempFile("video", ".mp4");
        Files.write(file.toPath(), new byte[10]);
        task(file, "", "wrong-ticket").startUpload();
        waitFor(results, 1);
        JSONObject failed = new JSONObject(results.get(0));
        assertEquals("INIT_UPLOAD_TASK_FAILED", failed.getString("status"));
        assertEquals("CALL_HTTP_ERROR", failed.getString("exception"));

        assertEquals("CALL_HTTP_ERROR", new JSONObject(list("wrong-ticket").fetchFileList()).getString("status"));
    }

    @Test
    public void thumbnailAndScreenshotOfAMissingFileReportUploadFailed() throws Exception {
        FileUploadTask upload = task(File.createTempFile("video", ".mp4"), "", account()[1]);
        // Each call with a file that does not exist reports one UPLOAD_FAILED, so the two calls
        // leave exactly two results.
        upload.uploadThumbnail("uuid", "/missing/thumb.jpg", "key", callback);
        upload.uploadScreenshot("uuid", "/missing/shot.jpg", "key", callback);
        waitFor(results, 2);
        assertEquals(2, results.size());
        for (String result : results) {
            assertEquals("UPLOAD_FAILED", new JSONObject(result).getString("status"));
        }
    }

    @Test
    public void chunkThatGetsNoReplyReportsATimeOutOnTheMainThread() throws Exception {
        // Listens on loopback but never accepts or answers, so a chunk request gets no reply and
        // the client must give up on its own; try-with-resources closes the socket.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            File file = File.createTempFile("video", ".mp4");
            Files.write(file.toPath(), new byte[10]);
            List<Boolean> onMainThread = Collections.synchronizedList(new ArrayList<>());
            // Set up by hand, with no init request, to send 1 KiB chunks of the 10-byte file to
            // the silent socket.
            ChunkUploader uploader = new ChunkUploader();
            uploader.host = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + silent.getLocalPort();
            uploader.apiPath = "/api/FS/uploadchunk";
            uploader.chunkSize = 1024;
            uploader.secretKey = "key";
            uploader.filePath = file.getPath();
            uploader.callback = new TaskCallback() {
                @Override
                public void onResult(String string) {
                    onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
                    results.add(string);
                }

                @Override
                public void onProgress(double percentage) {
                }
            };
            // Feeds it an init reply as if from the server, which is what starts the chunk
            // request.
            uploader.onResult("{\"jobTag\":\"INITUPLOAD\",\"fileuuid\":\"f1\",\"filesize\":0}");
            // Polls for up to 30 seconds, idling the main looper on each pass: the time-out result
            // is posted to the main thread, and Robolectric runs posted work only when that looper
            // is idled.
            long end = System.currentTimeMillis() + 30000;
            while (results.isEmpty() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertEquals("TIME_OUT", new JSONObject(results.get(0)).getString("status"));
            assertEquals(Boolean.TRUE, onMainThread.get(0));
        }
    }
}
