/*
 * Holds a bitmap request's decoding limits in an extra map, plus an optional decorator, for the
 * image executor to read back.
 */
package com.dorrevik.android.base.data.extra;

import android.graphics.Bitmap;
import android.net.Uri;

import com.dorrevik.android.base.bitmap.BitmapDecorator;
import com.dorrevik.android.base.bitmap.BitmapLoadedCallback;
import com.dorrevik.android.base.data.Request;

import java.util.HashMap;
import java.util.Map;

/**
 * 位图请求, uri可以是网络地址(http)或本地文件(file, content); 解码时限制在给定的宽高内(0为不限).
 */
public class ImageRequest extends Request<Bitmap, byte[]> {

    /**
     * The keys "mMaxWidth", "mMaxHeight" and "mDecodeConfig" hold the constructor's width, height
     * and config; any reader of the map must use these exact strings.
     */
    private final Map<String, Object> mExtra = new HashMap<String, Object>();
    private final BitmapDecorator mDecorator;

    public ImageRequest(Uri uri, BitmapLoadedCallback callback, int maxWidth, int maxHeight, Bitmap.Config config,
            BitmapDecorator decorator) {
        super(uri, callback);
        mExtra.put("mMaxWidth", maxWidth);
        mExtra.put("mMaxHeight", maxHeight);
        mExtra.put("mDecodeConfig", config);
        mDecorator = decorator;
    }

    /** The decoding limits, as {@link BitmapRawParser} reads them. */
    public Map<String, Object> getExtra() {
        return mExtra;
    }

    public BitmapDecorator getBitmapDecorator() {
        return mDecorator;
    }
}
