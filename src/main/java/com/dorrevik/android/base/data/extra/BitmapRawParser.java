/*
 * Decodes raw image bytes into a Bitmap bounded by a maximum width and height and using a pixel
 * config, all passed in the extra map.
 */
package com.dorrevik.android.base.data.extra;

import android.graphics.Bitmap;

import com.dorrevik.android.base.data.RawParser;
import com.dorrevik.android.base.exception.ParserException;
import com.dorrevik.android.base.util.BitmapUtils;

import java.util.Map;

/**
 * 解析字节码为位图
 */
public class BitmapRawParser implements RawParser<Bitmap, byte[]> {

    @Override
    public Bitmap parse(byte[] raw, Map<String, Object> extra) throws ParserException {
        // The extra map must hold Integer values for both limits; a missing one throws while
        // unboxing, before the try, so it is not wrapped in ParserException.
        int maxHeight = (Integer) extra.get("mMaxHeight");
        int maxWidth = (Integer) extra.get("mMaxWidth");
        Bitmap.Config decodeConfig = (Bitmap.Config) extra.get("mDecodeConfig");
        try {
            // Any Throwable from decoding, out-of-memory errors included, comes back as a
            // ParserException.
            return BitmapUtils.parseSpecialBitmap(raw, decodeConfig, maxWidth, maxHeight);
        } catch (Throwable ex) {
            throw new ParserException(ex);
        }
    }

}
