/*
 * requestPost and both sendGet overloads get a connection from open, which sets timeouts, JSON
 * Accept and the optional token and language headers; read then collects status and body and
 * disconnects. requestPost also writes a Gson JSON body and parses the reply, while sendGet
 * returns the raw StoveHttpResponse.
 */
package com.fenvozo.stovesdkcore.network;

import android.content.Context;

import com.fenvozo.stovesdkcore.data.StoveShare;
import com.fenvozo.stovesdkcore.utils.StoveGson;
import com.fenvozo.stovesdkcore.utils.StoveLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP calls to the platform; run them off the main thread. With the access-token flag
 * the stored token goes in the Authorization header as it is.
 */
public class StoveUrlRequest {
    private static final String TAG = "StoveUrlRequest";
    /**
     * Milliseconds, used as both connect and read timeout, so a stalled call fails after about 15
     * s in either phase.
     */
    private static final int TIMEOUT = 15000;

    /**
     * POSTs the entity as JSON and parses the answer into resultClass (null for an empty body).
     * I/O failures are thrown unchecked.
     */
    public <T> T requestPost(Context context, String url, Object entity, Class<T> resultClass, boolean withAccessToken) {
        try {
            HttpURLConnection conn = open(context, url, withAccessToken, null);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // Gson uses field names as keys; a null entity becomes the text "null".
            String body = StoveGson.gson.toJson(entity);
            StoveLogger.d(TAG, "POST " + url + " " + body);
            OutputStream out = conn.getOutputStream();
            // Writes explicit UTF-8 bytes so the body matches the charset declared in
            // Content-Type.
            out.write(body.getBytes("UTF-8"));
            out.close();
            StoveHttpResponse response = read(conn);
            StoveLogger.d(TAG, response.getReturnCode() + " " + response.getReturnMessage());
            // Error statuses are parsed just like successes, so the caller sees the error body's
            // fields; only an empty body gives null.
            if (response.getReturnMessage().length() == 0)
                return null;
            return StoveGson.gson.fromJson(response.getReturnMessage(), resultClass);
        } catch (IOException e) {
            // Callers get a RuntimeException whose cause is the original IOException, so the
            // generic signature needs no throws clause.
            throw new RuntimeException(e);
        }
    }

    public StoveHttpResponse sendGet(Context context, String url, boolean withAccessToken) throws IOException {
        return sendGet(context, url, withAccessToken, null);
    }

    /**
     * Any status is returned with its body; only I/O failures throw.
     */
    public StoveHttpResponse sendGet(Context context, String url, boolean withAccessToken, String language) throws IOException {
        StoveLogger.d(TAG, "GET " + url);
        HttpURLConnection conn = open(context, url, withAccessToken, language);
        conn.setRequestMethod("GET");
        return read(conn);
    }

    private HttpURLConnection open(Context context, String url, boolean withAccessToken, String language) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestProperty("Accept", "application/json");
        if (withAccessToken)
            conn.setRequestProperty("Authorization", String.valueOf(StoveShare.getAccessToken(context)));
        if (language != null)
            conn.setRequestProperty("Accept-Language", language);
        return conn;
    }

    private StoveHttpResponse read(HttpURLConnection conn) throws IOException {
        try {
            int code = conn.getResponseCode();
            // Bodies of statuses 400 and above come from getErrorStream, since getInputStream
            // throws for them.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // getErrorStream can return null, for example when there is no error body, which
            // leaves the body empty.
            if (in != null) {
                byte[] buf = new byte[4096];
                int n;
                // Reads 4 KB chunks until read returns -1 at end of stream.
                while ((n = in.read(buf)) > 0)
                    body.write(buf, 0, n);
                in.close();
            }
            return new StoveHttpResponse(code, body.toString("UTF-8"));
        } finally {
            // Runs even when reading throws, so the connection is released after each request.
            conn.disconnect();
        }
    }
}
