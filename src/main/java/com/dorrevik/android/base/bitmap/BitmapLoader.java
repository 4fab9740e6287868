package com.dorrevik.android.base.bitmap;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.dorrevik.android.base.data.Request;
import com.dorrevik.android.base.data.RequestQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 加载位图: 已解码的位图保存在内存缓存中; 同一图片同时只有一个请求, 结果交给所有等待者.
 * 只在UI线程中使用.
 */
public class BitmapLoader {

    /** Requests on their way, by cache key. */
    final Map<String, RequestListenerWrapper> mInFlightRequests = new HashMap<String, RequestListenerWrapper>();
    /** Finished requests whose waiters are about to be told, by cache key. */
    final Map<String, RequestListenerWrapper> mBatchedResponses = new HashMap<String, RequestListenerWrapper>();

    private final RequestQueue mRequestQueue;
    private final LruCache<String, Bitmap> mMemoryCache;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * @param memoryCacheBytes the most bytes of decoded bitmaps kept in memory
     */
    public BitmapLoader(RequestQueue queue, int memoryCacheBytes) {
        mRequestQueue = queue;
        mMemoryCache = new LruCache<String, Bitmap>(memoryCacheBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Bytes held by the bitmap, e.g. 100x100 ARGB_8888 is 400 row bytes * 100 = 40000.
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    /**
     * Returns at once a container holding the bitmap when it is in memory; otherwise the container
     * is empty and the callback's {@link BitmapLoadedCallback#onResponse} is called later.
     *
     * @param cacheKey               the key of the bitmap in memory; null for one made of the url,
     *                               the sizes and the config
     * @param decodeConfig           may be null
     * @param ignoreCacheExpiredTime whether an expired disk cache entry may answer
     * @param creator                builds the request; null for a request on the url with these
     *                               sizes
     */
    public BitmapContainer get(String requestUrl, String cacheKey, BitmapLoadedCallback callback, int maxWidth,
            int maxHeight, Bitmap.Config decodeConfig, boolean ignoreCacheExpiredTime, ImageRequestCreator creator) {
        if (cacheKey == null) {
            // E.g. "#W100#H80#CARGB_8888" followed by the url; a null config appears as "null".
            cacheKey = "#W" + maxWidth + "#H" + maxHeight + "#C" + decodeConfig + requestUrl;
        }
        Bitmap cached = mMemoryCache.get(cacheKey);
        if (cached != null) {
            // On a memory hit the container is already full and the callback is never called.
            return new BitmapContainer(this, cached, requestUrl, cacheKey, callback);
        }
        BitmapContainer container = new BitmapContainer(this, null, requestUrl, cacheKey, callback);
        // An in-flight request for the same key is shared; only the first caller builds one.
        RequestListenerWrapper wrapper = mInFlightRequests.get(cacheKey);
        if (wrapper == null) {
            if (creator == null) {
                creator = new GenericImageRequestCreator(Uri.parse(requestUrl), callback, maxWidth, maxHeight,
                        decodeConfig, null, ignoreCacheExpiredTime);
            }
            // Set before the request is queued, so the response comes back under the loader's key
            // rather than the url.
            callback.mCacheKey = cacheKey;
            wrapper = new RequestListenerWrapper(creator.create());
            mInFlightRequests.put(cacheKey, wrapper);
            mRequestQueue.add(wrapper.mRequest);
        }
        wrapper.mContainers.add(container);
        return container;
    }

    /** The request for the key finished with the bitmap, or with null when it failed. */
    void onResponse(final String cacheKey, Bitmap bitmap) {
        if (bitmap != null) {
            // Cached before the waiters are told, so a get made from a callback already hits
            // memory.
            mMemoryCache.put(cacheKey, bitmap);
        }
        // Removed so that a later get, e.g. after a failure, starts a new request.
        RequestListenerWrapper wrapper = mInFlightRequests.remove(cacheKey);
        if (wrapper == null) {
            return;
        }
        wrapper.mBitmap = bitmap;
        mBatchedResponses.put(cacheKey, wrapper);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Every container waiting on the key receives the same bitmap, or null, on the
                // main thread.
                RequestListenerWrapper done = mBatchedResponses.remove(cacheKey);
                if (done != null) {
                    for (BitmapContainer container : done.mContainers) {
                        container.mBitmap = done.mBitmap;
                        container.mCallback.onResponse(container);
                    }
                }
            }
        });
    }

    /** One request and the containers waiting for it. */
    static class RequestListenerWrapper {
        private final Request<Bitmap, ?> mRequest;
        private final List<BitmapContainer> mContainers = new ArrayList<BitmapContainer>();
        private Bitmap mBitmap;

        RequestListenerWrapper(Request<Bitmap, ?> request) {
            mRequest = request;
        }

        /**
         * Removes the container; when none is left waiting the request is cancelled.
         *
         * @return true when none is left
         */
        boolean removeHandlerAndCancelIfNecessary(BitmapContainer container) {
            for (Iterator<BitmapContainer> it = mContainers.iterator(); it.hasNext();) {
                // Containers are matched by identity.
                if (it.next() == container) {
                    it.remove();
                }
            }
            if (mContainers.isEmpty()) {
                // With no waiter left the request is cancelled, so RequestQueue delivers nothing.
                mRequest.cancel();
                return true;
            }
            return false;
        }
    }
}
