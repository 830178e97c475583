/*
 * Builds and sends one multipart/form-data POST over an HttpURLConnection opened in the
 * constructor. The body stream is opened by the first addFilePart or by finish, so addHeaderField
 * only takes effect before then: HttpURLConnection refuses request properties once connected. Each
 * part goes straight to the stream. finish writes the closing boundary, checks for status 200,
 * collects the reply line by line and disconnects, so an instance serves a single request.
 */
package com.melnetec.healthydronessync;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends one HTTP POST of multipart/form-data. Headers and file parts are written as they are
 * added; finish() closes the body and reads the reply.
 */
public class MultipartUtility {
    /**
     * Multipart framing needs CRLF line ends, not a bare newline.
     */
    private static final String LINE_FEED = "\r\n";

    /**
     * Taken from the clock, e.g. a reading of 12345 gives ===12345===, and sent both in the
     * Content-Type header and between parts.
     */
    private final String boundary;
    /**
     * Encodes every framing string and decodes the reply.
     */
    private final String charset;
    private HttpURLConnection httpConn;
    /**
     * Null until the first part or finish opens it.
     */
    private OutputStream outputStream;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        boundary = "===" + System.currentTimeMillis() + "===";

        // openConnection does not connect yet, so the request settings below can still be applied.
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setUseCaches(false);
        // Output is needed to send the body and input to read the reply.
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    /**
     * Sets a request header. Headers must be added before the first part.
     */
    public void addHeaderField(String name, String value) {
        httpConn.setRequestProperty(name, value);
    }

    /**
     * Adds the file's bytes as a part named fieldName, under the file's own name.
     */
    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        // The first part connects. Any header added after this point is rejected.
        if (outputStream == null) {
            outputStream = httpConn.getOutputStream();
        }
        // Part header: delimiter, disposition with field and file name, then an empty line that
        // separates headers from the bytes.
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + uploadFile.getName() + "\"" + LINE_FEED
                + "Content-Type: application/octet-stream" + LINE_FEED
                + "Content-Transfer-Encoding: binary" + LINE_FEED + LINE_FEED);
        FileInputStream inputStream = new FileInputStream(uploadFile);
        try {
            // Copies in 4096-byte chunks, e.g. a 10000-byte file goes as 4096, 4096 and 1808
            // bytes, without holding the whole file.
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } finally {
            // Closed in finally so a failed read still releases the file.
            inputStream.close();
        }
        // Ends this part's data before the next delimiter.
        write(LINE_FEED);
    }

    /**
     * Ends the body and returns the reply's lines. A status other than 200 throws IOException.
     */
    public List<String> finish() throws IOException {
        // With no parts added the body is only the closing delimiter.
        if (outputStream == null) {
            outputStream = httpConn.getOutputStream();
        }
        // The trailing "--" marks the last boundary.
        write("--" + boundary + "--" + LINE_FEED);
        outputStream.close();

        int status = httpConn.getResponseCode();
        // Any other code, 201 and 204 included, disconnects and throws.
        if (status != HttpURLConnection.HTTP_OK) {
            httpConn.disconnect();
            throw new IOException("Server returned non-OK status: " + status);
        }
        List<String> response = new ArrayList<String>();
        // readLine strips line ends, so an empty reply body yields an empty list.
        BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
        } finally {
            // Runs even if reading fails, so the connection is always released.
            reader.close();
            httpConn.disconnect();
        }
        return response;
    }

    /**
     * An unknown charset name throws UnsupportedEncodingException, an IOException, on the first
     * write.
     */
    private void write(String text) throws IOException {
        outputStream.write(text.getBytes(charset));
    }
}
