package com.dorrevik.android.base.data;

import com.dorrevik.android.base.exception.ParserException;

import java.util.Map;

/**
 * 把原始数据(字节, Cursor, Drawable...)转换为结果类型
 *
 * @param <D> 结果类型
 * @param <R> 原始数据类型
 */
public interface RawParser<D, R> {

    /**
     * @param extra 请求附带的解析参数, 可以为null
     */
    D parse(R raw, Map<String, Object> extra) throws ParserException;
}
