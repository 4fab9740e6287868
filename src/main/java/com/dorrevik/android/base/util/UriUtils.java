package com.dorrevik.android.base.util;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Uri工具: 组装Uri, 替换查询参数, 读写分页参数pn(页号, 从1开始)与ps(每页条数).
 */
public final class UriUtils {

    private static final String PARAM_PAGE_NO = "pn";
    private static final String PARAM_PAGE_SIZE = "ps";

    private UriUtils() {
    }

    /**
     * @param path may be null
     */
    public static Uri build(String scheme, String authority, String path) {
        Uri.Builder builder = new Uri.Builder().scheme(scheme).authority(authority);
        if (path != null) {
            // The path is appended as already encoded, so "a b" is not escaped to "a%20b".
            builder.appendEncodedPath(path);
        }
        return builder.build();
    }

    /**
     * Drops every parameter named key and appends key=value after the others, which keep their
     * order. A null value only drops the parameter. A relative Uri stays relative.
     */
    public static Uri replaceQueryParameter(Uri uri, String key, String value) {
        Uri.Builder builder = uri.buildUpon().clearQuery();
        // Values are grouped by name in first-seen order: ?a=1&b=2&a=3 with key b and value 5
        // becomes ?a=1&a=3&b=5.
        for (String name : uri.getQueryParameterNames()) {
            if (!name.equals(key)) {
                for (String v : uri.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, v);
                }
            }
        }
        if (value != null) {
            builder.appendQueryParameter(key, value);
        }
        return builder.build();
    }

    /** @return the page number, 1 when the Uri has none */
    public static int getPageNo(Uri uri) {
        return getInt(uri, PARAM_PAGE_NO, 1);
    }

    public static Uri setPageNo(Uri uri, int pageNo) {
        return replaceQueryParameter(uri, PARAM_PAGE_NO, String.valueOf(pageNo));
    }

    /** @return the page size, 0 when the Uri has none */
    public static int getPageSize(Uri uri) {
        return getInt(uri, PARAM_PAGE_SIZE, 0);
    }

    private static int getInt(Uri uri, String key, int def) {
        String value = uri.getQueryParameter(key);
        // isDigitsOnly turns away signs, so "-1" gives def; "0" passes and gives 0, even for pn.
        if (TextUtils.isEmpty(value) || !TextUtils.isDigitsOnly(value)) {
            return def;
        }
        // Above 2147483647 parseInt throws NumberFormatException.
        return Integer.parseInt(value);
    }
}
