package com.dorrevik.android.base.data;

import java.io.IOException;
import java.util.Map;

/**
 * 执行HTTP请求
 */
public interface HttpStack {

    /**
     * @param additionalHeaders 除请求自身的请求头外再加上的请求头(如缓存验证)
     */
    <D> HttpResponseWrapper performRequest(Request<D, byte[]> request, Map<String, String> additionalHeaders)
            throws IOException;
}
