/*
 * Presents several ListLoaders as one list: counts are summed, and a position is mapped to the
 * loader that holds it, taken in list order. Load, refresh, reset, next-page and destroy calls are
 * forwarded to the loaders. The composite registers itself as a status listener on each loader and
 * relays their statuses to its own listeners, passing LOADING and FAIL at once but other statuses
 * only once all loaders agree. Paging, request, sort and filter operations that depend on a single
 * source throw UnsupportedOperationException.
 */
package com.dorrevik.android.base.data.model;

import android.net.Uri;

import com.dorrevik.android.base.data.Filter;
import com.dorrevik.android.base.data.Request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * <code>CompositeLoader</code> 是一个{@link ListLoader}的组合器
 * 
 * <p>
 * 与{@link CompositeModel}不同， <code>CompositeLoader</code> 组合多个{@link ListLoader}，
 * 然后以一个单个的 {@link ListLoader} 的形式展示。其典型应用场景在于，当我们需要让多个异步的 {@link ListLoader} 请求以一种阻塞的形式串联起来，就可以考虑使用
 * <code>CompositeLoader</code>，这样就可以把多个的 {@link ListLoader} 作为一个 {@link ListLoader} 对待了.
 * </p>
 * 
 * @param <D>
 *            the type of items in {@link ListLoader}
 */
public class CompositeLoader<D> implements IListLoader, StatusChangedListener {
    private static final String TAG = CompositeLoader.class.getSimpleName();

    /**
     * The order of this list fixes the order of items in the combined list used by getItem and
     * getUriByPosition.
     */
    private List<ListLoader<D>> mLoaders;

    /**
     * Receives the statuses that pass the filter in notifyStatusChanged; it is wrapped as a
     * synchronized list because loaders may report from other threads.
     */
    protected List<StatusChangedListener> mStatusListeners;

    /**
     * The last status reported by any loader; it is volatile so every thread reading it sees the
     * latest write.
     */
    private volatile StatusChangedListener.Status mStatus;

    /**
     * 构造函数
     * 
     * @param aLoaders
     *            所有要合并的 {@link ListLoader}
     */
    public CompositeLoader(final List<ListLoader<D>> aLoaders) {
        mLoaders = aLoaders;
        // Runs before mStatusListeners is assigned, so a status reported during registration hits
        // the null check in notifyStatusChanged and is dropped.
        registerStatusChangedListener();
        mStatusListeners = Collections
                .synchronizedList(new ArrayList<StatusChangedListener>());
    }

    /**
     * 构造函数
     * 
     * @param aLoaders
     *            所有要合并的 {@link ListLoader}
     */
    public CompositeLoader(final ListLoader<D>... aLoaders) {
        this.mLoaders = new ArrayList<ListLoader<D>>();
        mLoaders.addAll(Arrays.asList(aLoaders));
        registerStatusChangedListener();
        mStatusListeners = Collections
                .synchronizedList(new ArrayList<StatusChangedListener>());
    }

    /**
     * A listener added here receives only statuses that pass the filter in notifyStatusChanged,
     * not every status of every loader.
     */
    public void addStatusChangeListener(StatusChangedListener listener) {
        this.mStatusListeners.add(listener);
    }

    private void registerStatusChangedListener() {
        if (null != mLoaders && mLoaders.size() > 0) {
            for (final ListLoader<D> loader : mLoaders) {
                // Each loader then calls onChanged on this composite, passing itself as the model.
                loader.addStatusChangedListener(this);
            }
        }
    }

    @Override
    public void onChanged(BaseModel<?, ?> model, Status status) {
        notifyStatusChanged(model, status);
    }

    @Override
    public void addChangedListener(final ChangedListener aListener) {
        if (null == mLoaders || mLoaders.size() == 0) {
            return;
        }
        for (final ListLoader<D> loader : mLoaders) {
            // The listener is attached to each loader directly, so it fires once for each loader
            // that changes rather than once for the composite.
            loader.addChangedListener(aListener);
        }
    }

    @Override
    public int getCount() {
        int count = 0;
        if (null == mLoaders || mLoaders.size() == 0) {
            return count;
        }
        for (final ListLoader<D> loader : mLoaders) {
            count += loader.getCount();
        }
        return count;
    }

    @Override
    public void retryLoadItems() {
        if (null == mLoaders || mLoaders.size() == 0) {
            return;
        }
        for (final ListLoader<D> loader : mLoaders) {
            // Only loaders in error are retried, so loaders that already loaded keep their data
            // and requests.
            if (loader.inErrorState()) {
                loader.retryLoadItems();
            }
        }

    }

    @Override
    public void startLoadItems() {
        if (null == mLoaders || mLoaders.size() == 0) {
            return;
        }
        for (final ListLoader<D> loader : mLoaders) {
            loader.startLoadItems();
        }
    }

    @Override
    public void refresh() {
        if (null == mLoaders || mLoaders.size() == 0) {
            return;
        }
        for (final ListLoader<D> loader : mLoaders) {
            loader.refresh();
        }
    }

    @Override
    public void onDestory() {
        // Listeners are cleared first, so statuses that loaders emit while being destroyed reach
        // no one.
        mStatusListeners.clear();
        if (null != mLoaders && mLoaders.size() > 0) {
            for (final ListLoader<D> loader : mLoaders) {
                loader.onDestory();
            }
        }
        if (null != mLoaders) {
            mLoaders.clear();
        }
    }

    @Override
    public boolean hasMore() {
        if (null == mLoaders || mLoaders.size() == 0) {
            return false;
        }
        for (final ListLoader<D> loader : mLoaders) {
            // True as soon as any loader reports more data; false for an empty loader list.
            if (loader.hasMore()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public D getItem(final int index) {
        if (null == mLoaders || mLoaders.size() == 0) {
            return null;
        }
        // Example: loaders with counts 3 and 4 and index 5; the first gives 5 < 3 false and start
        // becomes 3; the second gives 5 < 7, so item 2 of the second loader is returned. An index
        // of 7 or more falls through and returns null.
        int start = 0; // 在当前的index，是哪个Loader的item
        for (final ListLoader<D> loader : mLoaders) {
            final int count = loader.getCount();
            if (index < start + count) {
                return loader.getItem(index - start);
            }
            start += count;
        }
        return null;
    }

    @Override
    public boolean isMoreAvailable() {
        if (null == mLoaders || mLoaders.size() == 0) {
            return false;
        }
        for (final ListLoader<D> loader : mLoaders) {
            if (loader.isMoreAvailable()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void reset() {
        if (null == mLoaders || mLoaders.size() == 0) {
            return;
        }
        for (final ListLoader<D> loader : mLoaders) {
            loader.reset();
        }
    }

    @Override
    public void setWindowDistance(int offsetBlock) {
    }

    @Override
    public String getUriByPosition(int position) {
        if (null == mLoaders || mLoaders.size() == 0) {
            return null;
        }
        int start = 0; // 在当前的index，是哪个Loader的item
        for (final ListLoader<D> loader : mLoaders) {
            final int count = loader.getCount();
            // Uses the same position mapping as getItem, so a position and its URI always resolve
            // to the same loader.
            if (position < start + count) {
                return loader.getUriByPosition(position - start);
            }
            start += count;
        }
        return null;
    }

    @Override
    public Uri getNextPageUri(final Uri uri) {
        // A single next-page URI has no meaning across several sources, so callers must not ask
        // for one.
        throw new UnsupportedOperationException(TAG + " unsupport getNextPageUri(filter);");
    }

    @Override
    public int getPageSize(final String uri) {
        throw new UnsupportedOperationException(TAG + " unsupport getPageSize(filter);");
    }

    @Override
    public Request makeRequest(final String uri) {
        throw new UnsupportedOperationException(TAG + " unsupport makeRequest(filter);");

    }

    @Override
    public boolean getAutoLoadNextPage() {
        throw new UnsupportedOperationException(TAG + " unsupport getAutoLoadNextPage(filter);");

    }

    @Override
    public boolean isErrorState() {
        if (null == mLoaders || mLoaders.size() == 0) {
            return false;
        }
        for (final ListLoader<D> loader : mLoaders) {
            // One failing loader is enough to put the whole composite in error state, which
            // retryLoadItems then repairs per loader.
            if (loader.isErrorState()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void sort(Comparator c) {
        throw new UnsupportedOperationException(TAG + " unsupport sort();");
        
    }

    @Override
    public boolean hasFilters() {
        throw new UnsupportedOperationException(TAG + " unsupport hasFilters();");        
    }

    @Override
    public boolean addFilter(Filter filter) {
        throw new UnsupportedOperationException(TAG + " unsupport addFilter(filter);");
    }

    @Override
    public boolean removeFilter(Filter filter) {
        throw new UnsupportedOperationException(TAG + " unsupport removeFilter(filter);");
    }

    @Override
    public void filter(List<Filter> filters) {
        throw new UnsupportedOperationException(TAG + " unsupport filter(filter);");
    }

    @Override
    public void startLoadNextPage() {
        if (null != mLoaders && mLoaders.size() != 0) {
            for (final ListLoader<D> loader : mLoaders) {
                // Each loader decides by its own state whether a next page is actually requested.
                loader.startLoadNextPage();
            }
        }
    }

    /**
     * The reporting loader is passed on as the model, so listeners can tell which source changed.
     */
    protected void notifyStatusChanged(BaseModel<?, ?> model, Status status) {
        if (mStatusListeners == null) {
            return;
        }
        if (mStatus != status) {
            this.mStatus = status;
        }

        // LOADING and FAIL are always passed on; any other status only once
        // every loader has reached it or has no more data
        if (mStatus == Status.LOADING || mStatus == Status.FAIL || loadersInStatus(mStatus)) {
            // The size is read once before the loop, so a listener added during notification is
            // not called in this pass.
            int size = mStatusListeners.size();
            for (int i = 0; i < size; i++) {
                mStatusListeners.get(i).onChanged(model, mStatus);
            }
        }
    }

    /**
     * Example: with loaders in DONE and NO_MORE, asking for DONE returns true; if one is still
     * LOADING it returns false and DONE is held back. An empty or null loader list counts as
     * agreeing.
     */
    private boolean loadersInStatus(Status status) {
        if (null == mLoaders || mLoaders.size() == 0) {
            return true;
        }
        for (final ListLoader<D> loader : mLoaders) {
            if (loader.getStatus() != Status.NO_MORE && status != loader.getStatus()) {
                return false;
            }
        }
        return true;
    }

}
