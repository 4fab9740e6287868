/*
 * Adds the DataCallback type to BaseModel with no logic of its own, so all state and listener
 * handling stays in BaseModel.
 */
package com.dorrevik.android.base.data.model;

import android.net.Uri;

import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.android.base.data.RequestQueue;

/**
 * 在UI线程中收到请求结果的数据模型, 可以直接通知界面.
 */
public abstract class ForegroundModel<D, R> extends BaseModel<D, R> implements DataCallback<D> {

    protected ForegroundModel(RequestQueue queue, Uri uri) {
        super(queue, uri);
    }
}
