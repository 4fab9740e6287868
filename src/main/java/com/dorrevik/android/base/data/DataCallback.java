package com.dorrevik.android.base.data;

import com.dorrevik.android.base.AsyncObserver;

/**
 * 在UI线程中回调的观察者.
 */
public interface DataCallback<D> extends AsyncObserver<D, Throwable> {
}
