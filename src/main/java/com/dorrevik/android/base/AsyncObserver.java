package com.dorrevik.android.base;

/**
 * 异步请求结果的观察者: 成功时收到结果, 失败时收到错误.
 *
 * @param <D> 结果类型
 * @param <E> 错误类型
 */
public interface AsyncObserver<D, E> {

    /**
     * RequestQueue calls one of these per request, or neither once the request is canceled.
     */
    void onSuccess(D result);

    void onFailure(E error);
}
