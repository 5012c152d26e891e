/*
 * Stand-in for the Sina Weibo SDK's WeiboParameters (not served by any registry): request parameters in
 * order, form-encoded for a request; a picture makes it a multipart request.
 */
package com.sina.weibo.sdk.net;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class WeiboParameters {
    private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
    private final LinkedHashMap<String, byte[]> pictures = new LinkedHashMap<String, byte[]>();

    public void put(String key, String value) {
        params.put(key, value);
    }

    /** A picture, sent as a PNG file part. */
    public void put(String key, Bitmap bitmap) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        pictures.put(key, png.toByteArray());
    }

    public Map<String, byte[]> pictures() {
        return pictures;
    }

    public Map<String, String> values() {
        return params;
    }

    public String get(String key) {
        return params.get(key);
    }

    public String encodeUrl() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0)
                    sb.append('&');
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
