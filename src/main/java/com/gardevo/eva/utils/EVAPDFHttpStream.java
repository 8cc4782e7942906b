/*
 * Keeps the whole PDF in memory and serves it to the PDF library through seek and read. open
 * blocks its caller until a helper thread has downloaded the file, and close drops the bytes and
 * rewinds. Reads at or past the end return 0 instead of failing.
 */
package com.gardevo.eva.utils;

import com.radaee.pdf.Document;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A PDF served by the tenant server, for Document.OpenStream. open fetches the file with the
 * session header; a failed fetch leaves the stream empty, which the document reports as damaged.
 */
public class EVAPDFHttpStream implements Document.PDFStream {
    public static final String TAG = "EVAPDFHttpStream";

    private byte[] data = new byte[0];
    private int position;

    public void open(String url, String sessionId) {
        // Clearing first means a failed fetch leaves no bytes of an earlier document behind.
        close();
        final byte[][] result = new byte[1][];
        // The callers open from the UI thread, where Android refuses network access.
        Thread fetch = new Thread(() -> result[0] = fetch(url, sessionId));
        fetch.start();
        try {
            // join makes open synchronous; if the waiting thread is interrupted, its flag is
            // restored and open goes on without waiting further.
            fetch.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (result[0] != null) {
            data = result[0];
        }
    }

    public void close() {
        data = new byte[0];
        position = 0;
    }

    @Override
    public void seek(int pos) {
        // Positions are clamped to 0 through the length, so seeking to 5000 in a 3000-byte file
        // leaves the next read at the end.
        position = Math.max(0, Math.min(pos, data.length));
    }

    @Override
    public int read(byte[] buf) {
        // Example: with 3000 bytes at position 2500, a 1024-byte buffer receives 500 bytes and the
        // position moves to 3000.
        int count = Math.min(buf.length, data.length - position);
        if (count <= 0) {
            return 0;
        }
        System.arraycopy(data, position, buf, 0, count);
        position += count;
        return count;
    }

    private static byte[] fetch(String url, String sessionId) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("X-EVALARM-API-SESSION", sessionId);
            // Any status but 200 counts as a failure, so the stream stays empty.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogWrapper.e(TAG, url + "   resultCode:" + connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        } catch (IOException | RuntimeException e) {
            LogWrapper.e(TAG, "fetch " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
