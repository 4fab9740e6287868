package com.dorrevik.android.base.data.model;

import android.net.Uri;

import com.dorrevik.android.base.data.RequestQueue;

import java.util.List;

/**
 * 按页从网络加载的列表
 */
public abstract class ListLoader<D> extends ForegroundModel<List<D>, byte[]> implements IListLoader {

    /**
     * Each page's result is a List<D> built from a byte[] response.
     */
    protected ListLoader(RequestQueue queue, Uri uri) {
        super(queue, uri);
    }

    @Override
    public abstract D getItem(int index);

    /** Drops the items far from the last position asked for; they are loaded again when asked. */
    public abstract void flushUnusedPages();

    /** @return the pages known so far, for logging */
    public abstract String getUriOffsetString();
}
