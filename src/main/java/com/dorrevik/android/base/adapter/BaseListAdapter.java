package com.dorrevik.android.base.adapter;

import android.net.Uri;
import android.widget.BaseAdapter;

import com.dorrevik.android.base.data.RequestQueue;
import com.dorrevik.android.base.data.model.ChangedListener;
import com.dorrevik.android.base.data.model.IListLoader;
import com.dorrevik.android.base.data.model.ValidListLoader;

/**
 * 显示{@link IListLoader}数据的Adapter, 数据改变时刷新.
 */
public abstract class BaseListAdapter<D> extends BaseAdapter {

    protected final IListLoader mListLoader;
    private boolean mDestroyed;

    public BaseListAdapter(IListLoader loader) {
        mListLoader = loader;
        // The listener is never removed; after onDestroy it stays registered but does nothing.
        mListLoader.addChangedListener(new ChangedListener() {
            @Override
            public void onChanged() {
                if (!mDestroyed) {
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Throwable throwable) {
            }
        });
    }

    /** Shows the items of a {@link ValidListLoader} on the uri. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public BaseListAdapter(RequestQueue queue, Uri uri, boolean autoLoadNextPage) {
        this(new ValidListLoader(queue, uri, autoLoadNextPage));
    }

    @Override
    public int getCount() {
        // Zero after onDestroy, so the list empties even though the loader still holds items.
        return mDestroyed ? 0 : mListLoader.getCount();
    }

    /** @return the item, or null when there is none at the position */
    @SuppressWarnings("unchecked")
    @Override
    public D getItem(int position) {
        return (D) mListLoader.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids change when items move.
        return position;
    }

    /** Stops showing the loader's changes; the loader itself is destroyed by its owner. */
    public void onDestroy() {
        mDestroyed = true;
    }
}
