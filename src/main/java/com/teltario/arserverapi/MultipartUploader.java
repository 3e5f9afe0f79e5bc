/*
 * Builds one multipart/form-data POST over a single HttpURLConnection. The constructor opens the
 * connection and sets the content type and boundary. The first call to addFormField, addFilePart
 * or finish opens the request body through writer(). Parts are written in the order of the calls.
 * finish adds the closing boundary, reads the reply and disconnects, so an instance serves one
 * request only.
 */
package com.teltario.arserverapi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * POSTs a multipart/form-data body. Headers may be added until the first field or file is added;
 * a later value of the same header replaces the earlier one. finish() returns the reply's lines
 * and sets responseCode.
 */
public class MultipartUploader {
    private static final String LINE_FEED = "\r\n";
    /**
     * Built from the clock in milliseconds. A reading of 123456 gives "===123456===", and each
     * part is opened with "--" followed by this value.
     */
    private final String boundary = "===" + System.currentTimeMillis() + "===";
    private final String charset;
    private final HttpURLConnection connection;
    private OutputStream outputStream;
    private PrintWriter writer;
    /**
     * Stays 0 until finish has run; after that it holds the HTTP status.
     */
    public int responseCode = 0;

    public MultipartUploader(String requestURL, String charset) throws IOException {
        this.charset = charset;
        connection = (HttpURLConnection) new URL(requestURL).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    public void addHeaderField(String name, String value) {
        connection.setRequestProperty(name, value);
    }

    /**
     * Opening the output stream commits the request headers in HttpURLConnection, which is why
     * headers must come before the first part. outputStream is kept because file bytes bypass the
     * PrintWriter. Autoflush applies only to println, so the append chains flush by hand.
     */
    private PrintWriter writer() throws IOException {
        if (writer == null) {
            outputStream = connection.getOutputStream();
            writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
        }
        return writer;
    }

    public void addFormField(String name, String value) throws IOException {
        writer().append("--" + boundary).append(LINE_FEED)
                .append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED)
                .append("Content-Type: text/plain; charset=" + charset).append(LINE_FEED)
                .append(LINE_FEED).append(value).append(LINE_FEED).flush();
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        // The part header is flushed through the writer before the raw bytes go to outputStream.
        // Without that flush, buffered header text could land after the file bytes. The writer()
        // call also makes sure outputStream is open.
        writer().append("--" + boundary).append(LINE_FEED)
                .append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + uploadFile.getName() + "\"")
                .append(LINE_FEED)
                .append("Content-Type: application/octet-stream").append(LINE_FEED)
                .append(LINE_FEED).flush();
        try (FileInputStream in = new FileInputStream(uploadFile)) {
            byte[] buffer = new byte[4096];
            int n;
            // Copies in 4 KB blocks. An empty file produces only the part header and the line feed
            // that follows.
            while ((n = in.read(buffer)) != -1) {
                outputStream.write(buffer, 0, n);
            }
        }
        outputStream.flush();
        writer.append(LINE_FEED).flush();
    }

    public List<String> finish() throws IOException {
        // Closing the writer also closes outputStream and ends the body, and getResponseCode then
        // waits for the reply. If finish is called with no parts, the body holds only the closing
        // boundary.
        writer().append("--" + boundary + "--").append(LINE_FEED).close();
        responseCode = connection.getResponseCode();
        // A status of 400 or higher is read from the error stream, which can be null. In that case
        // an empty list is returned.
        InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        List<String> lines = new ArrayList<>();
        if (in != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            reader.close();
        }
        // Disconnects after the reply has been read. The closed writer and connection cannot be
        // reused.
        connection.disconnect();
        return lines;
    }
}
