/*
 * Sends Request objects over HttpURLConnection and returns their responses as HttpResponseWrapper.
 * Construction changes process-wide defaults: it installs its CookieManager as the default
 * CookieHandler, turns on redirect following for all connections and, when a keystore is given,
 * makes later HttpsURLConnections trust only the certificates in it. performRequest then builds
 * one connection per call, adds headers and stored cookies, writes any body, and reads the whole
 * response before disconnecting.
 */
package com.dorrevik.android.base.data;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * 基于HttpUrlConnection的HttpStack实现
 */
public class HttpUrlConnectionStack implements HttpStack {

    /** 读取操作超时时间，单位毫秒 **/
    private final static int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

    /**
     * Accepts cookies from any server; it is also the process default handler from construction
     * on, and performRequest sends the cookies it returns for each URI.
     */
    private CookieManager    mCookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

    /**
     * Stays null when no keystore stream or password is given, and then the platform's default
     * HTTPS trust applies.
     */
    private SSLSocketFactory mHttpSocketFactory;

    /**
     * Static factory over the private constructor; the keystore stream is consumed and closed
     * during construction.
     */
    public static HttpUrlConnectionStack newInstance(Context ctx, InputStream httpSrvKeyStoreInputStream,
            char[] httpSrvKeyStorePassword) throws KeyStoreException, KeyManagementException,
            UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, IOException {
        return new HttpUrlConnectionStack(ctx, httpSrvKeyStoreInputStream, httpSrvKeyStorePassword);
    }

    private HttpUrlConnectionStack(Context ctx, InputStream httpSrvKeyStoreInputStream, char[] httpSrvKeyStorePassword)
            throws KeyStoreException, KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException,
            CertificateException, IOException {
        CookieHandler.setDefault(mCookieManager);
        // SSL setup runs only with a stream and a non-empty password; otherwise only the cookie
        // and redirect defaults change.
        if (httpSrvKeyStoreInputStream != null && httpSrvKeyStorePassword != null && httpSrvKeyStorePassword.length > 0) {
            // 初始化 SSL 证书
            KeyStore trustKeystore = KeyStore.getInstance(KeyStore.getDefaultType());
            try {
                // The stream is closed after loading whether or not load succeeds; a wrong
                // password or bad keystore format throws out of the constructor.
                trustKeystore.load(httpSrvKeyStoreInputStream, httpSrvKeyStorePassword);
            } finally {
                if (trustKeystore != null) {
                    httpSrvKeyStoreInputStream.close();
                }
            }

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(trustKeystore);

            // Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);

            mHttpSocketFactory = context.getSocketFactory();
            // Replaces the default factory for the whole process, not just this stack, so other
            // code using HttpsURLConnection is affected too.
            HttpsURLConnection.setDefaultSSLSocketFactory(mHttpSocketFactory);
        }

        // 开启重定向
        HttpURLConnection.setFollowRedirects(true);
    }

    /**
     * A non-null post body makes the request a POST, otherwise GET; the request's timeout serves
     * for both connect and read. The HttpResponseWrapper is built inside the try, so the body is
     * read in full before the finally disconnects. A malformed URI becomes an unchecked
     * RuntimeException, while IOExceptions pass to the caller.
     */
    @Override
    public <D> HttpResponseWrapper performRequest(Request<D, byte[]> request, Map<String, String> headers)
            throws IOException {
        HttpURLConnection conn = null;
        boolean saveCookieManager = false;
        Map<String, List<String>> headerFields = null;
        URI uri = null;
        try {
            byte[] bytes = request.getPostBody();
            URL url = new URL(request.getUrl());
            uri = url.toURI();
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(bytes != null ? "POST" : "GET");
            conn.setConnectTimeout(request.getTimeoutMs());
            conn.setReadTimeout(request.getTimeoutMs());
            // 添加用户自定义请求头
            addHeader(conn, request.getHeaders());
            // Caller headers are added after the request's own, so setRequestProperty lets them
            // replace request headers of the same name.
            addHeader(conn, headers);
            // 添加cookies到请求头里
            addCookiesHeader(conn, mCookieManager.get(uri, conn.getRequestProperties()));
            if (bytes != null) {
                conn.setRequestProperty("Content-Type", request.getPostBodyContentType());
                // Content-Length comes from the exact body length, e.g. a 42-byte body gives "42".
                conn.setRequestProperty("Content-Length", String.valueOf(bytes.length));
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.flush();
            }
            return new HttpResponseWrapper(conn);
        } catch (URISyntaxException ex) {
            throw new RuntimeException(ex);
        } catch (IOException e) {
            throw e;
        } finally {
            // 保存最后返回的cookie
            if(uri != null && saveCookieManager && headerFields.size() > 0){
                mCookieManager.put(uri, headerFields);
            }
            
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Add all headers from the Map to the Http request.
     */
    public static void addHeader(HttpURLConnection conn, Map<String, String> headers) {
        // Each entry replaces any earlier value of the same header on the connection.
        Iterator<Map.Entry<String, String>> iter = headers.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            conn.setRequestProperty(entry.getKey(), entry.getValue());
        }
    }
    
    /**
     * Joins each header's values with ',', e.g. ["a=1", "b=2"] becomes "a=1,b=2", then replaces
     * that header on the connection.
     */
    public static void addCookiesHeader(HttpURLConnection conn, Map<String, List<String>> headers){
        Iterator<Map.Entry<String, List<String>>> iter = headers.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, List<String>> entry = iter.next();
            conn.setRequestProperty(entry.getKey(), TextUtils.join(",", entry.getValue()));
        }
    }
}
