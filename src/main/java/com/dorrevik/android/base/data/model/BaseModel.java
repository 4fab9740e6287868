/*
 * Tracks one model's current request, status and last error, and passes results on to status and
 * change listeners. A subclass builds requests in makeRequest and sends them through putQueue,
 * which records the request and reports LOADING. Results arrive through onSuccess and onFailure,
 * since the model is itself the AsyncObserver. After onDestory, any later result is dropped and
 * the listeners are gone.
 */
package com.dorrevik.android.base.data.model;

import android.net.Uri;
import android.os.Bundle;

import com.dorrevik.android.base.AsyncObserver;
import com.dorrevik.android.base.data.Request;
import com.dorrevik.android.base.data.RequestQueue;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据模型: 通过请求队列加载数据, 把加载状态通知给{@link StatusChangedListener}, 把数据改变与错误通知给
 * {@link ChangedListener}.
 * <p>
 * 请求成功: 交给{@link #onDataBack}, 然后通知DONE(onDataBack已通知NO_MORE时除外)与数据改变; 失败: 交给
 * {@link #onDataBack}, 然后通知FAIL与错误.
 * </p>
 */
public abstract class BaseModel<D, R> implements AsyncObserver<D, Throwable> {

    protected final RequestQueue mRequestQueue;
    /**
     * Not final, so subclasses can point the model at another Uri.
     */
    protected Uri mUri;
    protected Request<D, R> mCurrentRequest;

    private Throwable mError;
    /**
     * Starts as NONE and holds the last status passed to notifyStatusChanged.
     */
    private StatusChangedListener.Status mStatus = StatusChangedListener.Status.NONE;
    private final List<StatusChangedListener> mStatusListeners = new ArrayList<StatusChangedListener>();
    private final List<ChangedListener> mChangedListeners = new ArrayList<ChangedListener>();
    private boolean mDestroyed;

    protected BaseModel(RequestQueue queue, Uri uri) {
        mRequestQueue = queue;
        mUri = uri;
    }

    /**
     * @param data  the result, null when the request failed
     * @param error the failure, null when the request succeeded
     */
    protected abstract void onDataBack(D data, Throwable error);

    protected abstract Request<D, R> makeRequest();

    /**
     * Applied only to successful results, before onDataBack; the default returns the data
     * unchanged.
     */
    protected D doFilter(D data) {
        return data;
    }

    /** Makes the request the current one and sends it. */
    protected void putQueue(Request<D, R> request) {
        // Set before the LOADING notice, so listeners and onDestory see the request that is in
        // flight.
        mCurrentRequest = request;
        notifyStatusChanged(StatusChangedListener.Status.LOADING);
        mRequestQueue.add(request);
    }

    @Override
    public void onSuccess(D result) {
        if (mDestroyed) {
            return;
        }
        // The current request and the error are cleared before onDataBack, so inErrorState is
        // false while it runs.
        clearTransientState();
        clearErrors();
        onDataBack(doFilter(result), null);
        // When onDataBack reported NO_MORE, DONE is skipped so that status stays, but data
        // listeners are still notified.
        if (mStatus != StatusChangedListener.Status.NO_MORE) {
            notifyStatusChanged(StatusChangedListener.Status.DONE);
        }
        notifyDataChanged();
    }

    @Override
    public void onFailure(Throwable error) {
        if (mDestroyed) {
            return;
        }
        // Set before onDataBack, so inErrorState is true while it runs; the error stays set until
        // a later success.
        mError = error;
        onDataBack(null, error);
        notifyStatusChanged(StatusChangedListener.Status.FAIL);
        // Listeners are iterated over a copy, so a listener can add or remove listeners during the
        // call without a ConcurrentModificationException.
        for (ChangedListener l : new ArrayList<ChangedListener>(mChangedListeners)) {
            l.onError(error);
        }
    }

    public boolean inErrorState() {
        return mError != null;
    }

    protected void clearErrors() {
        mError = null;
    }

    protected void notifyStatusChanged(StatusChangedListener.Status status) {
        mStatus = status;
        for (StatusChangedListener l : new ArrayList<StatusChangedListener>(mStatusListeners)) {
            l.onChanged(this, status);
        }
    }

    protected void notifyDataChanged() {
        for (ChangedListener l : new ArrayList<ChangedListener>(mChangedListeners)) {
            l.onChanged();
        }
    }

    public void addStatusChangedListener(StatusChangedListener listener) {
        mStatusListeners.add(listener);
    }

    public void addChangedListener(ChangedListener listener) {
        mChangedListeners.add(listener);
    }

    public StatusChangedListener.Status getStatus() {
        return mStatus;
    }

    /** Cancels the current request and drops the listeners; later results are ignored. */
    public void onDestory() {
        // The flag is set first, so a result that still arrives after cancel is ignored.
        mDestroyed = true;
        if (mCurrentRequest != null) {
            mCurrentRequest.cancel();
        }
        mCurrentRequest = null;
        mStatusListeners.clear();
        mChangedListeners.clear();
    }

    /** Forgets the finished request. */
    public void clearTransientState() {
        mCurrentRequest = null;
    }

    public void saveState(Bundle savedData) {
    }
}
