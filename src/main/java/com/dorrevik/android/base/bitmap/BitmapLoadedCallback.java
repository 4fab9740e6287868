package com.dorrevik.android.base.bitmap;

import android.graphics.Bitmap;

import com.dorrevik.android.base.data.DataCallback;

/**
 * 位图请求的回调: 结果交给{@link BitmapLoader}, 由它通过{@link #onResponse(BitmapContainer)}交给每个等待者.
 */
public abstract class BitmapLoadedCallback implements DataCallback<Bitmap> {

    private final BitmapLoader mLoader;
    /** The loader's key of the request; the url until the loader sets it. */
    String mCacheKey;

    public BitmapLoadedCallback(BitmapLoader loader, String requestUrl) {
        mLoader = loader;
        mCacheKey = requestUrl;
    }

    /** Called on the UI thread with the loaded bitmap, or with none when loading failed. */
    public abstract void onResponse(BitmapContainer container);

    @Override
    public void onSuccess(Bitmap bitmap) {
        // Runs on the UI thread as a DataCallback; the loader passes the bitmap on to every
        // waiter.
        mLoader.onResponse(mCacheKey, bitmap);
    }

    @Override
    public void onFailure(Throwable error) {
        // A failure is reported as a null bitmap, not as an error.
        mLoader.onResponse(mCacheKey, null);
    }
}
