package com.gardavio.unitylib.helper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Blocking HTTP calls over HttpURLConnection, so the JVM's proxy settings apply. Callers run them
 * off the main thread.
 */
public class HttpUtil {
    private static final int TIMEOUT = 15000;

    /**
     * The body of a 2xx answer, else null.
     */
    public static String get(String url) {
        try {
            HttpURLConnection connection = open(url, "GET");
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            return read(connection.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The headers of a 2xx answer, else null: non-null means the file is there.
     */
    public static Map<String, List<String>> head(String url) {
        try {
            HttpURLConnection connection = open(url, "HEAD");
            return connection.getResponseCode() / 100 == 2 ? connection.getHeaderFields() : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String post(String url, String body) {
        return post(url, body, null);
    }

    /**
     * Posts a JSON body (none when null) and returns the answer's body, an error answer's too, as
     * the API explains failures in it; null when the server cannot be reached.
     */
    public static String post(String url, String body, Map<String, String> headers) {
        try {
            HttpURLConnection connection = open(url, "POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            if (body != null) {
                out.write(body.getBytes("UTF-8"));
            }
            out.close();
            InputStream in = connection.getResponseCode() >= 400
                    ? connection.getErrorStream() : connection.getInputStream();
            return in == null ? "" : read(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Saves a 2xx answer's body at path, making its folders. Returns false on any other answer,
     * writing nothing, or on an error, removing what was written.
     */
    public static boolean download(String url, String path) {
        File file = new File(path);
        try {
            HttpURLConnection connection = open(url, "GET");
            if (connection.getResponseCode() / 100 != 2) {
                return false;
            }
            file.getParentFile().mkdirs();
            FileUtils.copyStream(connection.getInputStream(), file);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            return false;
        }
    }

    private static HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
