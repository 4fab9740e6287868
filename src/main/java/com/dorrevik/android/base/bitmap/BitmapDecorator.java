/*
 * Lets callers transform a decoded bitmap and return the bitmap to use instead.
 */
package com.dorrevik.android.base.bitmap;

import android.graphics.Bitmap;

/**
 * 对解码出的位图再加工(如圆角)
 */
public interface BitmapDecorator {

    Bitmap decorate(Bitmap bitmap);
}
