/*
 * Byte-array parser chosen by the request Uri when its accept method returns true.
 */
package com.dorrevik.android.base.data.extra;

import android.net.Uri;

import com.dorrevik.android.base.data.RawParser;

/**
 * 按请求的Uri选出的解析器, 用于不带数据类型声明的响应; 它先于数据类型解析器被询问.
 */
public interface BasedUriParser<D> extends RawParser<D, byte[]> {

    boolean accept(Uri uri);
}
