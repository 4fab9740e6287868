/*
 * Reduces an HttpURLConnection or an HttpClient HttpResponse to one shape: the response body read
 * fully into a byte array (gunzipped when the server says gzip), the headers flattened to one
 * string per name, and a status code. Each constructor does all reading up front, so the source
 * can be closed or disconnected right after construction. mIsHttpClient records which source was
 * used, and isNull and getStatusCode branch on it because the two sources record absence and
 * status differently.
 */
package com.dorrevik.android.base.data;

import android.text.TextUtils;

import com.dorrevik.android.base.DLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

/**
 * 对HttpURLConnection和HttpResponse进行包装，忽略区别
 */
public class HttpResponseWrapper {

    /**
     * True only for the HttpResponse constructor; selects how isNull and getStatusCode read their
     * state.
     */
    private final boolean mIsHttpClient;

    private byte[] mBytes;

    private final Map<String, String> mHeaders;
    
    /**
     * Used only on the HttpURLConnection path; the HttpResponse constructor stores -1 here and
     * takes the status from mStatusLine instead.
     */
    private final int mStatusCode;

    private final HttpResponse mHttpResp;
    private final StatusLine   mStatusLine;

    /**
     * Reads the body before the headers and the status code; getInputStream opens the connection,
     * so the later calls read data already received. HttpURLConnection's getInputStream throws for
     * error statuses, and that IOException leaves this constructor, so no wrapper is built for
     * them.
     */
    public HttpResponseWrapper(HttpURLConnection conn) throws IOException {
        mIsHttpClient = false;
        mHttpResp = null;
        mStatusLine = null;
        mBytes = readURLConnection(conn);
        mHeaders = convertHeader(conn.getHeaderFields());
        mStatusCode = conn.getResponseCode();
    }

    public HttpResponseWrapper(HttpResponse httpResponse) throws IOException {
        mHttpResp = httpResponse;
        mStatusLine =  (mHttpResp == null ? null : mHttpResp.getStatusLine());
        mHeaders = (mHttpResp == null ? new HashMap<String, String>() : convertHeaders(mHttpResp.getAllHeaders()));
        mIsHttpClient = true;
        mStatusCode = -1;
        // A null response or a response without a body leaves mBytes null; the body is gunzipped
        // only when Content-Encoding is exactly "gzip", ignoring case.
        mBytes = (mHttpResp == null || mHttpResp.getEntity() == null ? null : entityToBytes(mHttpResp.getEntity(), isChunked(mHeaders), isGzip(mHeaders)));
    }

    /**
     * On the connection path getResponseCode returns -1 when the reply is not valid HTTP, so such
     * a response also counts as null.
     */
    public boolean isNull() {
        // HttpClient与HttpURLConnection两种实现对null的判断方式不同
        return mIsHttpClient ? mHttpResp == null : mBytes == null || mStatusCode == -1;
    }

    /**
     * -1 means no status was available, either because the HttpResponse had no status line or
     * because the connection reported none.
     */
    public int getStatusCode() {
        // HttpClient与HttpURLConnection两种实现取状态码的方式不同
        return !mIsHttpClient ? mStatusCode : (mStatusLine == null ? -1 : mStatusLine.getStatusCode());
    }

    public Map<String, String> getAllHeaders() {
        return mHeaders;
    }

    /**
     * Keeps one value per header name, so when a name repeats the last header wins. Names keep the
     * server's casing, and lookups such as isGzip match only the exact spelling.
     */
    private static Map<String, String> convertHeaders(Header[] allHeaders) {
        Map<String, String> headers = new HashMap<String, String>();
        for (int i = 0; i < allHeaders.length; i++) {
            headers.put(allHeaders[i].getName(), allHeaders[i].getValue());
        }
        return headers;
    }

    /**
     * Joins every value of a name with ';', e.g. ["a=1", "b=2"] becomes "a=1;b=2".
     * HttpURLConnection lists the status line under a null key, which HashMap accepts, so the
     * result may hold a null key. A null field map gives an empty map.
     */
    private static Map<String, String> convertHeader(Map<String, List<String>> fields) {
        Map<String, String> headers = new HashMap<String, String>();
        if (fields != null) {
            Set<String> keys = fields.keySet();
            for (String key : keys) {
                headers.put(key, TextUtils.join(";", fields.get(key)));
            }
        }
        return headers;
    }

    public byte[] getBytes() {
        return mBytes;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, gunzipping when the
     * connection's Content-Encoding is "gzip", ignoring case. Failures are logged and rethrown;
     * the stream is closed in every case, and an error while closing is only logged.
     */
    static byte[] readURLConnection(HttpURLConnection conn) throws IOException {
        InputStream is = null;
        try {
            is = conn.getInputStream();
            if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                is = new GZIPInputStream(is);
            }
            ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
            byte[] bytes = new byte[1024];
            int i;
            while ((i = is.read(bytes)) > -1) {
                byteArrayOut.write(bytes, 0, i);
            }
            return byteArrayOut.toByteArray();
        } catch (IOException ex) {
            DLog.e("readBytesFromURLConnection", ex);
            throw ex;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                DLog.v("Error occured when calling consumingContent");
            }
        }
    }

    /**
     * Same copy loop as readURLConnection, but the gzip decision comes from the caller's header
     * map. A null content stream is reported as an IOException rather than returned as an empty
     * body.
     */
    static byte[] entityToBytes(HttpEntity entity, boolean isChunked, boolean isGzip) throws IOException {
        InputStream is = entity.getContent();
        try {
            if (is == null) {
                throw new IOException("entity.getContent()==null");
            }
            if (isGzip) {
                is = new GZIPInputStream(is);
            }
            ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
            byte[] bytes = new byte[1024];
            int i;
            while ((i = is.read(bytes)) > -1) {
                byteArrayOut.write(bytes, 0, i);
            }
            return byteArrayOut.toByteArray();
        } catch (IOException ex) {
            DLog.e("entityToBytes", ex);
            throw ex;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                DLog.v("Error occured when calling consumingContent");
            }
        }
    }

    /**
     * The header name must match exactly; only the value is compared ignoring case.
     */
    static boolean isChunked(Map<String, String> headers) {
        String value = headers.get("Transfer-Encoding");
        return value == null ? false : value.equalsIgnoreCase("chunked");
    }

    static boolean isGzip(Map<String, String> headers) {
        String value = headers.get("Content-Encoding");
        return value == null ? false : value.equalsIgnoreCase("gzip");
    }

}
