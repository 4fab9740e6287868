/*
 * Callbacks a model makes after new data is applied or after a load fails.
 */
package com.dorrevik.android.base.data.model;

/**
 * 数据模型的数据改变或加载出错时的通知
 */
public interface ChangedListener {

    void onChanged();

    void onError(Throwable throwable);
}
