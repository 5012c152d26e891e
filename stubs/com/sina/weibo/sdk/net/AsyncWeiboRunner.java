/*
 * Stand-in for the Sina Weibo SDK's AsyncWeiboRunner (not served by any registry): makes the HTTP call
 * on its own thread (GET with the parameters in the query, else a form-encoded body, or a multipart one
 * when the parameters hold a picture) and hands the reply
 * body to the listener; a failed call or an HTTP error status gives a WeiboException with the body.
 */
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class AsyncWeiboRunner {
    public static void requestAsync(final String url, final WeiboParameters params, final String httpMethod,
            final RequestListener listener) {
        new Thread("AsyncWeiboRunner") {
            public void run() {
                String body;
                int status;
                try {
                    boolean get = "GET".equalsIgnoreCase(httpMethod);
                    String form = params.encodeUrl();
                    HttpURLConnection conn = (HttpURLConnection) new URL(get && form.length() > 0 ? url + "?" + form : url).openConnection();
                    conn.setRequestMethod(get ? "GET" : httpMethod.toUpperCase());
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(20000);
                    if (!get) {
                        byte[] bytes = form.getBytes("UTF-8");
                        String type = "application/x-www-form-urlencoded";
                        if (!params.pictures().isEmpty()) {
                            String boundary = "WeiboBoundary" + Long.toHexString(System.nanoTime());
                            bytes = multipart(params, boundary);
                            type = "multipart/form-data; boundary=" + boundary;
                        }
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", type);
                        conn.setFixedLengthStreamingMode(bytes.length);
                        OutputStream out = conn.getOutputStream();
                        out.write(bytes);
                        out.close();
                    }
                    status = conn.getResponseCode();
                    InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    if (in != null) {
                        byte[] b = new byte[4096];
                        for (int n; (n = in.read(b)) > 0; )
                            buf.write(b, 0, n);
                        in.close();
                    }
                    body = buf.toString("UTF-8");
                } catch (Exception e) {
                    listener.onWeiboException(new WeiboException(String.valueOf(e.getMessage()), e));
                    return;
                }
                if (status >= 200 && status < 300)
                    listener.onComplete(body);
                else
                    listener.onWeiboException(new WeiboException(body));
            }
        }.start();
    }

    private static byte[] multipart(WeiboParameters params, String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> e : params.values().entrySet())
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
                    + (e.getValue() == null ? "" : e.getValue()) + "\r\n").getBytes("UTF-8"));
        for (Map.Entry<String, byte[]> e : params.pictures().entrySet()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\""
                    + e.getKey() + ".png\"\r\nContent-Type: image/png\r\n\r\n").getBytes("UTF-8"));
            out.write(e.getValue());
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        return out.toByteArray();
    }
}
