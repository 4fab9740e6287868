/*
 * Pairs a page's uri with the list position of its first item.
 */
package com.dorrevik.android.base.data.model;

/**
 * 一页数据的uri及其第一条数据在列表中的位置
 */
public class UrlOffsetPair {
    public final int offset;
    public final String uri;

    public UrlOffsetPair(int offset, String uri) {
        this.offset = offset;
        this.uri = uri;
    }

    @Override
    public String toString() {
        // Offset 20 and uri "p2" print as "20=p2".
        return offset + "=" + uri;
    }
}
