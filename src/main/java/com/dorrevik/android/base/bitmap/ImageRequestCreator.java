/*
 * Builds the bitmap request only when BitmapLoader finds neither a cached bitmap nor a pending
 * request.
 */
package com.dorrevik.android.base.bitmap;

import android.graphics.Bitmap;

import com.dorrevik.android.base.data.Request;

/**
 * 在需要加载时生成位图请求
 */
public interface ImageRequestCreator {

    Request<Bitmap, ?> create();
}
