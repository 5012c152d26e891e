/*
 * Part of the host (Robolectric runs Android's Java code on the JVM's network stack): where the
 * JVM's https connection differs from Android's. Android's HttpURLConnection takes chunked
 * streaming mode on any request and uses it only when a body is written; the JVM's makes a
 * request without a body (GET, DELETE) fail with "cannot write to a URLConnection if
 * doOutput=false". The served Facebook SDK sets chunked mode on every request. install() (once per
 * JVM) hands out https connections that apply chunked mode only when a body is written, and
 * otherwise are the JVM's own.
 */
package standin.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

public final class AndroidHttps extends HttpsURLConnection {
    private final HttpsURLConnection jvm;
    private int chunkLength = -1;

    private AndroidHttps(URL url, HttpsURLConnection jvm) {
        super(url);
        this.jvm = jvm;
    }

    /** Installs the https handler once per JVM; later calls do nothing. */
    public static synchronized void install() throws MalformedURLException {
        if (System.getProperty("standin.androidhttps") != null)
            return;
        URL jvmHttps = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new AndroidHttps(url, (HttpsURLConnection) new URL(jvmHttps, url.toString()).openConnection());
            }
        });
        System.setProperty("standin.androidhttps", "true");
    }

    @Override
    public void setChunkedStreamingMode(int chunklen) {
        chunkLength = chunklen;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (chunkLength != -1)
            jvm.setChunkedStreamingMode(chunkLength);
        return jvm.getOutputStream();
    }

    @Override public void setFixedLengthStreamingMode(int length) { jvm.setFixedLengthStreamingMode(length); }
    @Override public void setFixedLengthStreamingMode(long length) { jvm.setFixedLengthStreamingMode(length); }
    @Override public void connect() throws IOException { jvm.connect(); }
    @Override public void disconnect() { jvm.disconnect(); }
    @Override public boolean usingProxy() { return jvm.usingProxy(); }
    @Override public InputStream getInputStream() throws IOException { return jvm.getInputStream(); }
    @Override public InputStream getErrorStream() { return jvm.getErrorStream(); }
    @Override public int getResponseCode() throws IOException { return jvm.getResponseCode(); }
    @Override public String getResponseMessage() throws IOException { return jvm.getResponseMessage(); }
    @Override public void setRequestMethod(String method) throws ProtocolException { jvm.setRequestMethod(method); }
    @Override public String getRequestMethod() { return jvm.getRequestMethod(); }
    @Override public void setInstanceFollowRedirects(boolean follow) { jvm.setInstanceFollowRedirects(follow); }
    @Override public boolean getInstanceFollowRedirects() { return jvm.getInstanceFollowRedirects(); }
    @Override public void setRequestProperty(String key, String value) { jvm.setRequestProperty(key, value); }
    @Override public void addRequestProperty(String key, String value) { jvm.addRequestProperty(key, value); }
    @Override public String getRequestProperty(String key) { return jvm.getRequestProperty(key); }
    @Override public Map<String, List<String>> getRequestProperties() { return jvm.getRequestProperties(); }
    @Override public void setDoOutput(boolean doOutput) { jvm.setDoOutput(doOutput); }
    @Override public boolean getDoOutput() { return jvm.getDoOutput(); }
    @Override public void setDoInput(boolean doInput) { jvm.setDoInput(doInput); }
    @Override public boolean getDoInput() { return jvm.getDoInput(); }
    @Override public void setUseCaches(boolean useCaches) { jvm.setUseCaches(useCaches); }
    @Override public boolean getUseCaches() { return jvm.getUseCaches(); }
    @Override public void setConnectTimeout(int timeout) { jvm.setConnectTimeout(timeout); }
    @Override public int getConnectTimeout() { return jvm.getConnectTimeout(); }
    @Override public void setReadTimeout(int timeout) { jvm.setReadTimeout(timeout); }
    @Override public int getReadTimeout() { return jvm.getReadTimeout(); }
    @Override public void setIfModifiedSince(long ifModifiedSince) { jvm.setIfModifiedSince(ifModifiedSince); }
    @Override public void setAllowUserInteraction(boolean allow) { jvm.setAllowUserInteraction(allow); }
    @Override public String getHeaderField(String name) { return jvm.getHeaderField(name); }
    @Override public String getHeaderField(int n) { return jvm.getHeaderField(n); }
    @Override public String getHeaderFieldKey(int n) { return jvm.getHeaderFieldKey(n); }
    @Override public Map<String, List<String>> getHeaderFields() { return jvm.getHeaderFields(); }
    @Override public long getHeaderFieldDate(String name, long defaultValue) { return jvm.getHeaderFieldDate(name, defaultValue); }
    @Override public int getHeaderFieldInt(String name, int defaultValue) { return jvm.getHeaderFieldInt(name, defaultValue); }
    @Override public String getContentType() { return jvm.getContentType(); }
    @Override public String getContentEncoding() { return jvm.getContentEncoding(); }
    @Override public int getContentLength() { return jvm.getContentLength(); }
    @Override public long getContentLengthLong() { return jvm.getContentLengthLong(); }
    @Override public long getDate() { return jvm.getDate(); }
    @Override public long getLastModified() { return jvm.getLastModified(); }
    @Override public URL getURL() { return jvm.getURL(); }
    @Override public String getCipherSuite() { return jvm.getCipherSuite(); }
    @Override public Certificate[] getLocalCertificates() { return jvm.getLocalCertificates(); }
    @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return jvm.getServerCertificates(); }
    @Override public void setHostnameVerifier(javax.net.ssl.HostnameVerifier verifier) { jvm.setHostnameVerifier(verifier); }
    @Override public javax.net.ssl.HostnameVerifier getHostnameVerifier() { return jvm.getHostnameVerifier(); }
    @Override public void setSSLSocketFactory(javax.net.ssl.SSLSocketFactory factory) { jvm.setSSLSocketFactory(factory); }
    @Override public javax.net.ssl.SSLSocketFactory getSSLSocketFactory() { return jvm.getSSLSocketFactory(); }
}
