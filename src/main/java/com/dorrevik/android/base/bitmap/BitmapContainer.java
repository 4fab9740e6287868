/*
 * Holds one image request's identity and result: the request URL and cache key, the bitmap once it
 * is known, the callback, and resource ids for the null, loading and failed states. Two containers
 * are equal when their URL and cache key match, so they can be used as set or map keys.
 * cancelRequest reaches into the owning loader's in-flight and batched maps, both keyed by cache
 * key, to detach this container from the wrapper there.
 */
package com.dorrevik.android.base.bitmap;

import android.graphics.Bitmap;

import java.util.Arrays;

public class BitmapContainer {
    /**
     * Package-visible and not final. When it is null, cancelRequest returns at once.
     */
    BitmapLoadedCallback mCallback;
    private final String mCacheKey, mRequestUrl;
    /**
     * Null until a bitmap is set, either by a constructor or by code in this package, which can
     * write the field directly.
     */
    Bitmap mBitmap;
    private final BitmapLoader mBitmapLoader;
    
    private final int mLoadingResId, mFailedResId, mNullResId;
    
    public Bitmap getBitmap() {
        return mBitmap;
    }

    public String getRequestUrl() {
        return mRequestUrl;
    }
    
    public int getNullResId() {
        return mNullResId;
    }
    
    public int getLoadingResId() {
        return mLoadingResId;
    }
    
    public int getFailedResId() {
        return mFailedResId;
    }
    
    public BitmapContainer(BitmapLoader loader, String requestUrl, String cacheKey, BitmapLoadedCallback callback,int nullResId,int loadingResId, int failedResId) {
        mBitmapLoader = loader;
        mRequestUrl = requestUrl;
        mCacheKey = cacheKey;
        mCallback = callback;
        mNullResId = nullResId;
        mLoadingResId = loadingResId;
        mFailedResId = failedResId;
    }
    
    public BitmapContainer(BitmapLoader loader, Bitmap bitmap, String requestUrl, String cacheKey, BitmapLoadedCallback callback) {
        mBitmapLoader = loader;
        mBitmap = bitmap;
        mRequestUrl = requestUrl;
        mCacheKey = cacheKey;
        mCallback = callback;
        
        // This constructor takes no resource ids, so all three are set to -1.
        mNullResId = -1;
        mLoadingResId = -1;
        mFailedResId = -1;
    }
    
    public BitmapContainer(BitmapLoader loader,Bitmap bitmap, String requestUrl, String cacheKey, BitmapLoadedCallback callback,int nullResId,int loadingResId, int failedResId) {
        mBitmapLoader = loader;
        mBitmap = bitmap;
        mRequestUrl = requestUrl;
        mCacheKey = cacheKey;
        mCallback = callback;
        mNullResId = nullResId;
        mLoadingResId = loadingResId;
        mFailedResId = failedResId;
    }

    /**
     * 取消这个请求. 如果该请求已经被取消，则会为空操作. 那些由于此请求引起的网络请求不会被取消,除非该请求是这些请求的最后一个订阅请求.
     */
    public void cancelRequest() {
        if (mCallback == null) {
            return;
        }
        // The in-flight map is checked first, and the batched map only when the key is absent
        // there, so one call touches at most one of the two maps.
        BitmapLoader.RequestListenerWrapper inFlight = mBitmapLoader.mInFlightRequests.get(mCacheKey);
        // 删除回调此请求
        if (inFlight != null) {
            // When the wrapper returns true after dropping this container, the whole entry is
            // removed so later lookups by this cache key no longer find it.
            if (inFlight.removeHandlerAndCancelIfNecessary (this)) {
                mBitmapLoader.mInFlightRequests.remove(mCacheKey);
            }
        } else {
            // 删除它的请求队列.
            BitmapLoader.RequestListenerWrapper batchedRequests =  mBitmapLoader.mBatchedResponses.get(mCacheKey);
            if (batchedRequests != null) {
                if (batchedRequests.removeHandlerAndCancelIfNecessary (this)) {
                    mBitmapLoader.mBatchedResponses.remove(mCacheKey);
                }
            }
        }
    }

    /**
     * @param o
     * @return True if the requestUrl and cacheKey of the containers are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof BitmapContainer) {
            BitmapContainer other = (BitmapContainer) o;
            // Only the URL and the cache key are compared; the bitmap and callback play no part.
            // Both fields are dereferenced, so a null in either throws NullPointerException.
            return (mRequestUrl.equals(other.mRequestUrl) &&
                    mCacheKey.equals(other.mCacheKey));
        }
        return false;
    }
    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal containers get the same hash.
        int[] hashes= {mRequestUrl.hashCode(), mCacheKey.hashCode()};
        return Arrays.hashCode(hashes);
    }
    @Override
    public String toString() {
        return "BMP-Cntr{" +mRequestUrl +"|"+ mCacheKey+"|"+mBitmap+"}";
    }
}
