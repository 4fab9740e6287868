/*
 * Converts a Drawable, passed as an untyped raw object, into a Bitmap.
 */
package com.dorrevik.android.base.data.extra;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.dorrevik.android.base.data.RawParser;
import com.dorrevik.android.base.exception.ParserException;
import com.dorrevik.android.base.util.BitmapUtils;

import java.util.Map;

/**
 * 从Drawable中转换出Bitmap
 * 
 */
public class DrawableBitmapParser implements RawParser<Bitmap, Object> {

    @Override
    public Bitmap parse(Object raw, Map<String, Object> extra) throws ParserException {
        // The extra map is ignored; raw must be a Drawable or the cast throws ClassCastException.
        return BitmapUtils.drawable2Bitmap((Drawable) raw);
    }

}
