package com.dorrevik.android.base.data;

/**
 * 列表数据过滤器; 列表加载器持有它们, 目前的加载器不据此过滤.
 */
public interface Filter<D> {
}
