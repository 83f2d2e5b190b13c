/*
 * Wraps HttpURLConnection for the modules' post-and-read exchanges, sending and reading bodies as
 * UTF-8. open only creates the connection and sets its timeouts, send sets POST and writes the
 * body, and read collects the reply. A caller using them directly runs them in that order and
 * disconnects itself, while post chains all three and always disconnects.
 */
package com.daldavel.module.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The HTTP exchange that the modules' server clients share: a POST of UTF-8 text and its reply
 * read as UTF-8. post does it all; a client that sets more up (headers, a fixed length, a GET) or
 * reads the status in its own way opens the connection and calls send and read itself.
 */
public final class Http {
    /**
     * Passed as contentType to send; its charset matches the UTF-8 bytes that send writes.
     */
    public static final String JSON = "application/json; charset=utf-8";

    /**
     * Private, so the class is used only through its static helpers.
     */
    private Http() {
    }

    /** POSTs body to url as contentType and returns the reply; an IOException on a failure or a status other than 200. */
    public static String post(String url, String contentType, String body, int timeoutMillis) throws IOException {
        HttpURLConnection conn = open(url, timeoutMillis, timeoutMillis);
        try {
            send(conn, contentType, body);
            // getResponseCode waits for the reply, and the second call returns the status kept
            // from the first.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("status " + conn.getResponseCode());
            }
            return read(conn);
        } finally {
            conn.disconnect();
        }
    }

    /** A connection to url with its timeouts; nothing is sent yet. */
    public static HttpURLConnection open(String url, int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        // openConnection does not connect yet; the connection opens when the body or the status is
        // first needed.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(connectTimeoutMillis);
        conn.setReadTimeout(readTimeoutMillis);
        return conn;
    }

    /** POSTs body on conn as UTF-8 text of contentType. */
    public static void send(HttpURLConnection conn, String contentType, String body) throws IOException {
        conn.setRequestMethod("POST");
        // setDoOutput must come before getOutputStream, which opens the connection.
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", contentType);
        OutputStream out = conn.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        // Closing the stream ends the body, after which the status and reply can be read.
        out.close();
    }

    /** The reply on conn read as UTF-8, whatever its status; the connection itself throws on an error status (400 and up). */
    public static String read(HttpURLConnection conn) throws IOException {
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // in.read returns -1 at the end of the stream, which ends the loop; the 8192-byte buffer
        // only sets the chunk size.
        while ((read = in.read(buffer)) > 0) {
            reply.write(buffer, 0, read);
        }
        in.close();
        // Decoding once at the end keeps a multi-byte UTF-8 character from being split across two
        // buffer chunks.
        return reply.toString("UTF-8");
    }
}
