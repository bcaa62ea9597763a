/*
 * Sends HTTP requests through HttpURLConnection and returns the whole response body as a string,
 * or null after logging an IOException. doPost form-encodes its params with getRequestData, and
 * get reads the URL as UTF-8. Both obtain their connection from open, which sets the timeouts, and
 * hand it to read, which buffers the response before decoding it.
 */
package com.landeno.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class MngoHttpUtil {
    /**
     * Milliseconds, used by open for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 10000;

    // a form-encoded POST; null when the connection fails
    public static String doPost(String url, Map<String, String> params, String charset) {
        try {
            HttpURLConnection conn = open(url);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
            OutputStream out = conn.getOutputStream();
            // The body holds the encoded pairs with no leading "?", because getRequestData adds
            // "?" only for GET.
            out.write(getRequestData("POST", params, charset).getBytes(charset));
            out.close();
            // A status of 400 or above makes getInputStream throw an IOException, so the caller
            // gets null in that case too.
            return read(conn, charset);
        } catch (IOException e) {
            MngoUtil.log("MngoHttpUtil", "doPost " + url + " " + e);
            return null;
        }
    }

    public static String get(String url) {
        try {
            return read(open(url), "UTF-8");
        } catch (IOException e) {
            MngoUtil.log("MngoHttpUtil", "get " + url + " " + e);
            return null;
        }
    }

    // name=value pairs joined by &, params that are null left out; "?" first for GET
    public static String getRequestData(String method, Map<String, String> params, String charset) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (null != e.getValue()) {
                    // Pairs follow the map's iteration order, and URLEncoder turns spaces into
                    // "+": with UTF-8, {a="1 b", c=null} gives "a=1+b".
                    sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), charset))
                            .append('=').append(URLEncoder.encode(e.getValue(), charset));
                }
            }
        } catch (IOException e) {
            // An unknown charset name raises UnsupportedEncodingException (an IOException), which
            // is rethrown unchecked and is not caught by doPost.
            throw new IllegalArgumentException(e);
        }
        // An empty map gives "?" for GET and "" for any other method.
        return "GET".equals(method) ? "?" + sb : sb.toString();
    }

    private static HttpURLConnection open(String url) throws IOException {
        // A malformed URL throws MalformedURLException, which is an IOException, so doPost and get
        // return null for it as well.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    private static String read(HttpURLConnection conn, String charset) throws IOException {
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        // in.read returns -1 only at end of stream; each chunk of up to 4096 bytes is appended in
        // order.
        for (int n; (n = in.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        // The bytes are decoded only once all have arrived, so a multi-byte character split across
        // two chunks still decodes correctly.
        return buffer.toString(charset);
    }
}
