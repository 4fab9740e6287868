package com.dorrevik.android.base.data.extra;

import com.dorrevik.android.base.exception.ParserException;

import org.json.JSONObject;

/**
 * 把响应中一个数据对象解析为结果; 由响应声明的数据类型选出.
 */
public interface JsonParser<D> {

    /** The data type name a response carries for objects this parser reads. */
    String getDataType();

    /**
     * Called once per element when DATA is an array; receives null when DATA is missing or is
     * neither an object nor an array.
     */
    D parseObject(JSONObject json) throws ParserException;
}
