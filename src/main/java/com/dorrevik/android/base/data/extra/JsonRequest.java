/*
 * Builds the HTTP body for a JSON request from the posted parameters, kept in insertion order, and
 * an optional file. With no parameters and no file the request is a GET, getPostBody returns null
 * and caching is allowed. Any parameter or file turns it into an uncached POST. The content type
 * and the body are both chosen by whether a file is set, and both use the same per-instance
 * boundary.
 */
package com.dorrevik.android.base.data.extra;

import android.net.Uri;

import com.dorrevik.android.base.AsyncObserver;
import com.dorrevik.android.base.data.Request;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 返回JSON的HTTP请求. 有post参数或上传文件时以POST发送(表单或multipart/form-data), 否则为GET.
 * 响应由JSON执行器按数据类型解析, 结果是解析出的对象, 数组时为{@link java.util.ArrayList}.
 */
public class JsonRequest<D> extends Request<D, byte[]> {

    /**
     * LinkedHashMap keeps the order parameters were added; adding a key again replaces its value
     * but keeps its first position in the body.
     */
    private final Map<String, String> mPostParams = new LinkedHashMap<String, String>();
    private String mFileField;
    private File mFile;
    /**
     * Random per request and fixed for its lifetime, so the boundary in getPostBodyContentType
     * matches the one in getPostBody.
     */
    private final String mBoundary = "----" + UUID.randomUUID().toString();

    public JsonRequest(Uri uri, AsyncObserver<D, Throwable> callback) {
        super(uri, callback);
    }

    /** A null value leaves the parameter out. */
    public void addPostParam(String key, String value) {
        if (value != null) {
            mPostParams.put(key, value);
        }
    }

    /** Sends the file in the field, together with the post parameters, as multipart/form-data. */
    public void setMultipartFile(String field, File file) {
        mFileField = field;
        mFile = file;
    }

    private boolean isPost() {
        return mFile != null || !mPostParams.isEmpty();
    }

    /** Posts are never cached. */
    @Override
    public boolean shouldCache() {
        return super.shouldCache() && !isPost();
    }

    @Override
    public String getPostBodyContentType() {
        return mFile != null ? "multipart/form-data; boundary=" + mBoundary
                : "application/x-www-form-urlencoded; charset=UTF-8";
    }

    @Override
    public byte[] getPostBody() throws IOException {
        if (!isPost()) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Without a file the body is URL-encoded form data in UTF-8; for example a="1" then b="x
        // y" gives "a=1&b=x+y".
        if (mFile == null) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : mPostParams.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            out.write(sb.toString().getBytes("UTF-8"));
            return out.toByteArray();
        }
        // Multipart layout: one part per parameter in insertion order, then the file part with the
        // raw file bytes, then the closing boundary ending in two dashes.
        for (Map.Entry<String, String> e : mPostParams.entrySet()) {
            out.write(("--" + mBoundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
                    + e.getValue() + "\r\n").getBytes("UTF-8"));
        }
        out.write(("--" + mBoundary + "\r\nContent-Disposition: form-data; name=\"" + mFileField + "\"; filename=\""
                + mFile.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        // The whole file is read into memory when the body is built, and the stream is closed even
        // on failure.
        InputStream in = new FileInputStream(mFile);
        try {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        out.write(("\r\n--" + mBoundary + "--\r\n").getBytes("UTF-8"));
        return out.toByteArray();
    }
}
