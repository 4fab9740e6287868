package com.dorrevik.android.base.data;

import android.net.Uri;

import com.dorrevik.android.base.AsyncObserver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 一个数据请求: 由{@link RequestQueue}按请求的类型交给对应的{@link RequestExecutor}执行, 结果交给回调.
 *
 * @param <D> 结果类型
 * @param <R> 执行器解析的原始数据类型
 */
public abstract class Request<D, R> {

    private static final int DEFAULT_TIMEOUT_MS = 30 * 1000;

    private final Uri mUri;
    private final AsyncObserver<D, Throwable> mCallback;
    private boolean mShouldCache = true;
    private boolean mIgnoreCacheExpiredTime;
    /**
     * Volatile because cancel comes from the UI thread and is read on worker threads.
     */
    private volatile boolean mCanceled;

    /**
     * @param callback may be null when nobody waits for the result
     */
    protected Request(Uri uri, AsyncObserver<D, Throwable> callback) {
        mUri = uri;
        mCallback = callback;
    }

    public Uri getUri() {
        return mUri;
    }

    /** The address the request is sent to. */
    public String getUrl() {
        return mUri.toString();
    }

    /** @return the body to post, or null for a GET */
    public byte[] getPostBody() throws IOException {
        return null;
    }

    public String getPostBodyContentType() {
        return null;
    }

    public int getTimeoutMs() {
        return DEFAULT_TIMEOUT_MS;
    }

    /** Headers sent with the request; never null. */
    public Map<String, String> getHeaders() {
        // A new map on each call, so callers may add to it.
        return new HashMap<String, String>();
    }

    public boolean shouldCache() {
        return mShouldCache;
    }

    public void setShouldCache(boolean shouldCache) {
        mShouldCache = shouldCache;
    }

    public String getCacheKey() {
        // The whole uri is the key, so uris that differ only in their query are cached apart.
        return mUri.toString();
    }

    /** When set, a cached result is used even after it expired. */
    public void setIgnoreCacheExpiredTime(boolean ignore) {
        mIgnoreCacheExpiredTime = ignore;
    }

    public boolean isIgnoreCacheExpiredTime() {
        return mIgnoreCacheExpiredTime;
    }

    /** After this nothing is delivered to the callback. */
    public void cancel() {
        // An exec already running is not stopped; RequestQueue only skips running and delivering.
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    public AsyncObserver<D, Throwable> getCallback() {
        return mCallback;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + mUri + (mCanceled ? ", canceled}" : "}");
    }
}
