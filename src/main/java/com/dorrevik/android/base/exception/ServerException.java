/*
 * Reports a failure the server returned as a DALException that also carries the HTTP status code
 * and response headers. Both are fixed at construction and read back through the getters.
 */
package com.dorrevik.android.base.exception;

import java.util.Map;

/**
 * 服务器返回的错误, 带HTTP状态码和响应头
 */
public class ServerException extends DALException {
    private static final long serialVersionUID = 1L;

    private final int mStatusCode;
    private final Map<String, String> mHeaders;

    public ServerException(String exMsg, int errorStatusCode, Map<String, String> headers) {
        super(exMsg);
        mStatusCode = errorStatusCode;
        // The caller's map is kept as it is, without a copy, so later changes the caller makes to
        // it show through getHeaders.
        mHeaders = headers;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }
}
