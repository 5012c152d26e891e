package com.seldato.client;

import com.facebook.Request;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host glue for the served Facebook SDK under Robolectric: the SDK opens every Graph connection in
 * chunked streaming mode, which Android's URLConnection ignores on a GET but the JVM's refuses
 * ("cannot write to a URLConnection if doOutput=false"). The connection is opened as the SDK does it,
 * with its headers, without that mode; POSTs still send their whole body.
 */
@Implements(value = Request.class, isInAndroidSdk = false)
public class ShadowFacebookRequest {

    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", "FBAndroidSDK.3.23.1");
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
