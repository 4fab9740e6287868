/*
 * Holds the size limits, decode config and optional decorator of a local bitmap request, which its
 * executor reads back through the getters.
 */
package com.dorrevik.android.base.data.extra;

import android.graphics.Bitmap;
import android.net.Uri;

import com.dorrevik.android.base.bitmap.BitmapDecorator;
import com.dorrevik.android.base.bitmap.BitmapLoadedCallback;
import com.dorrevik.android.base.data.Request;

/**
 * 本地位图请求: 应用图标(app://包名)或本地文件(file); 由{@link LocalResImageRequestExecutor}执行.
 */
public class LocalResImageRequest<R> extends Request<Bitmap, R> {

    private final int mMaxHeight;
    private final int mMaxWidth;
    private final Bitmap.Config mDecodeConfig;
    private final BitmapDecorator mDecorator;

    /**
     * Height comes before width here, the reverse of the ImageRequest constructor, so check the
     * argument order when calling it.
     */
    public LocalResImageRequest(Uri uri, BitmapLoadedCallback callback, int maxHeight, int maxWidth,
            Bitmap.Config decodeConfig, BitmapDecorator decorator) {
        super(uri, callback);
        mMaxHeight = maxHeight;
        mMaxWidth = maxWidth;
        mDecodeConfig = decodeConfig;
        mDecorator = decorator;
    }

    public int getMaxHeight() {
        return mMaxHeight;
    }

    public int getMaxWidth() {
        return mMaxWidth;
    }

    public Bitmap.Config getDecodeConfig() {
        return mDecodeConfig;
    }

    public BitmapDecorator getBitmapDecorator() {
        return mDecorator;
    }
}
