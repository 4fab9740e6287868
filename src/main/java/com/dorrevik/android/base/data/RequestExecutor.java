/*
 * Base for executors: it holds the parser and the optional cache that a subclass uses in exec to
 * turn a request into a response, and it stores raw bytes as cache entries through putCacheEntry.
 */
package com.dorrevik.android.base.data;

import com.dorrevik.android.base.exception.DALException;

import java.util.Map;

/**
 * 执行一类请求, 把原始数据交给解析器, 可以把原始数据写入缓存.
 */
public abstract class RequestExecutor<D, R> {

    private final RawParser<D, R> mParser;
    private final Cache mCache;

    protected RequestExecutor(RawParser<D, R> parser, Cache cache) {
        mParser = parser;
        mCache = cache;
    }

    protected RawParser<D, R> getParser() {
        return mParser;
    }

    protected Cache getCache() {
        return mCache;
    }

    /**
     * @param softTtl    refresh time, epoch millis
     * @param serverDate response date, epoch millis
     * @param ttl        expiry time, epoch millis
     */
    protected void putCacheEntry(byte[] data, String cacheKey, String etag, long softTtl, long serverDate, long ttl,
            Map<String, String> responseHeaders) {
        // Nothing is stored without a cache or without data, so executors built with a null cache
        // can call this freely; the response headers are not kept.
        if (mCache == null || data == null) {
            return;
        }
        Cache.Entry entry = new Cache.Entry();
        entry.data = data;
        entry.etag = etag;
        entry.softTtl = softTtl;
        entry.serverDate = serverDate;
        entry.ttl = ttl;
        mCache.put(cacheKey, entry);
    }

    public abstract Response<D> exec(Request<D, R> request) throws DALException;
}
