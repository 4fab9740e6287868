package com.dorrevik.android.base.data;

import com.dorrevik.android.base.AsyncObserver;

/**
 * 在请求的工作线程中回调的观察者; 需要更新界面时由调用者自行切换到UI线程.
 */
public interface AsyncCallback<D> extends AsyncObserver<D, Throwable> {
}
