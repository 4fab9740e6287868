package com.dorrevik.android.base.data.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.dorrevik.android.base.data.Filter;
import com.dorrevik.android.base.data.Request;
import com.dorrevik.android.base.data.RequestQueue;
import com.dorrevik.android.base.data.extra.DbCursorParser;
import com.dorrevik.android.base.data.extra.SQLiteRequest;
import com.dorrevik.android.base.util.UriUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * SQLite数据列表LOADER
 * 
 * @param <D>
 *            the type of items
 */
public class SQLiteListLoader<D> extends ForegroundModel<List<D>, Cursor> implements IListLoader {
    static final String TAG = SQLiteListLoader.class.getSimpleName();

    final private String[] mColumns;

    final private String mWhere;

    final private String[] mWhereArgs;


    /**
     * Loaded items across all pages, kept in query order; a response is written starting at
     * mCurrentOffset.
     */
    final private List<D> mItems;

    /**
     * Row offset of the last request built, (mPageNo - 1) * mPageSize; it is also stored on the
     * request so requestMore can tell duplicates apart.
     */
    private int mCurrentOffset;

    private int mPageNo;

    final private int mFirstPageNo;

    private int mPageSize;

    private boolean mMoreAvailable;

    final private boolean mAutoLoadNextPage;

    final private Class<? extends DbCursorParser<List<D>>> mCursorParserClz;

    /**
     * <p>
     * 构造函数，不使用分页
     * </p>
     * 
     * @param aRequestQueue
     *            the request queue
     * @param aDbhClz
     *            the {@link SQLiteOpenHelper} class of the database
     * @param aTable
     *            the table name
     * @param aColumns
     *            the columns to query
     * @param specSelection
     *            the where clause
     * @param specSelectionArgs
     *            the where clause arguments
     * @param aCursorParserClz
     *            the {@link DbCursorParser} class that converts the cursor
     */
    public SQLiteListLoader(final RequestQueue aRequestQueue, final Class<? extends SQLiteOpenHelper> aDbhClz, final String aTable,
            final String[] aColumns, final String specSelection, final String[] specSelectionArgs,
            final Class<? extends DbCursorParser<List<D>>> aCursorParserClz) {
        // Page number and size of -1 turn paging off: no LIMIT clause, and the first result ends
        // the loading.
        this(aRequestQueue, aDbhClz, aTable, aColumns, specSelection, specSelectionArgs, aCursorParserClz, -1, -1, false);
    }

    /**
     * 构造函数
     * 
     * @param aRequestQueue
     *            A {@link RequestQueue}
     * @param aDbhClz
     *            数据库的 {@link SQLiteOpenHelper} 类
     * @param aTable
     *            表名
     * @param aColumns
     *            查询的列
     * @param specSelection
     *            查询条件
     * @param specSelectionArgs
     *            查询条件参数
     * @param aCursorParserClz
     *            转换Cursor的 {@link DbCursorParser} 类
     * @param aPageNo
     *            从第几页开始,-1 为不使用分页
     * @param aPageSize
     *            每页请求多少条数据
     * @param aAutoLoadNextPage
     *            当滑动到没有数据的时候是否自动请求下一页数据
     */
    public SQLiteListLoader(final RequestQueue aRequestQueue, final Class<? extends SQLiteOpenHelper> aDbhClz, final String aTable,
            final String[] aColumns, final String specSelection, final String[] specSelectionArgs,
            final Class<? extends DbCursorParser<List<D>>> aCursorParserClz,
            final int aPageNo, final int aPageSize, final boolean aAutoLoadNextPage) {
        super(aRequestQueue, UriUtils.build("db", aDbhClz.getName(), aTable));
        mColumns = aColumns;
        mWhere = specSelection;
        mWhereArgs = specSelectionArgs;
        mCursorParserClz = aCursorParserClz;
        mPageNo = aPageNo;
        mFirstPageNo = aPageNo;
        mPageSize = aPageSize;
        mItems = new ArrayList<D>();
        // Auto-load is only enabled when paging is actually on; otherwise the flag is ignored.
        mAutoLoadNextPage = aAutoLoadNextPage && aPageNo > 0 && aPageSize > 0;
        mMoreAvailable = true;
        mCurrentOffset = 0;
    }

    @Override
    protected void onDataBack(final List<D> aData, final Throwable aException) {
        if (null != aData && null == aException) {
            clearErrors();
            final int size = aData.size();
            // append, or overwrite the items starting at the request offset
            if (mCurrentOffset >= mItems.size()) {
                mItems.addAll(aData);
            } else {
                for (int i = 0; i < size; i++) {
                    final D d = aData.get(i);
                    if (mCurrentOffset + i < mItems.size()) {
                        mItems.set(mCurrentOffset + i, d);
                    } else {
                        mItems.add(d);
                    }

                }
            }
            // Only true when this response's items were appended at the end, so refreshing a
            // middle page does not change mMoreAvailable.
            if (mItems.size() - size == mCurrentOffset) {
                // without paging, or if received less items than the page size,
                // mMoreAvailable will be false, otherwise it will be true and
                // the user can continue to load the next page
                mMoreAvailable = mPageSize > 0 && size >= mPageSize;
                // no more, notify it.
                if (!mMoreAvailable) {
                    notifyStatusChanged(StatusChangedListener.Status.NO_MORE);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public void retryLoadItems() {
        if (isErrorState()) {
            requestMore();
        }
    }

    @Override
    public void startLoadItems() {
        if (!mMoreAvailable) {
            // There are no items available, let's have an early exit.
            return;
        }
        // Only the first load is started here; later pages come through startLoadNextPage or
        // auto-load.
        if (0 == getCount()) {
            // Start the request when the count is zero.
            clearErrors();
            requestMore();
        }
    }

    @Override
    public void refresh() {
        reset();
        startLoadItems();
    }

    @Override
    public void onDestory() {
        if (null != mCurrentRequest) {
            mCurrentRequest.cancel();
        }
        mItems.clear();
        super.onDestory();
    }

    @Override
    public boolean hasMore() {
        return mMoreAvailable;
    }

    @Override
    public final D getItem(final int index) {
        if (index < 0) {
            throw new IllegalArgumentException(String.format(
                    "Can't return an item with a negative index: %d", index));
        }
        D item = null;
        if (index < getCount()) {
            item = mItems.get(index);
            // Getting an item within the last 5 positions fetches the next page once the current
            // one is in; requestMore ignores repeats for the same offset.
            if (mAutoLoadNextPage && mMoreAvailable && getCount() - index < 5) {
                if (mCurrentOffset + mPageSize <= getCount()) {
                    mPageNo++;
                }
                requestMore();
            }
        }
        return item;
    }

    @Override
    public boolean isMoreAvailable() {
        return mMoreAvailable;
    }

    /**
     * mPageNo goes back to the first page, so a later load runs the query again from there.
     */
    @Override
    public void reset() {
        mPageNo = mFirstPageNo;
        mMoreAvailable = true;
        mItems.clear();
        if (mCurrentRequest != null) {
            mCurrentRequest.cancel();
        }
        mCurrentRequest = null;
        notifyDataChanged();
    }

    @Override
    public String getUriByPosition(final int position) {
        return null;
    }

    @Override
    public void setWindowDistance(int offsetBlock) {
    }

    @Override
    public Uri getNextPageUri(final Uri uri) {
        return mUri;
    }

    @Override
    public int getPageSize(final String uri) {
        return mPageSize;
    }

    @Override
    public Request<List<D>, Cursor> makeRequest(String uri) {
        // Example: page 3 with size 20 gives offset 40 and " limit 40, 20". Without paging the
        // offset is 0, and no limit is added.
        mCurrentOffset = mPageSize > 0 ? (mPageNo - 1) * mPageSize : 0;
        String limit = null;
        if (mPageSize > 0) {
            limit = " limit " + mCurrentOffset + ", " + mPageSize;
        }
        return new SQLiteRequest<List<D>>(mUri, this, mColumns,
                mWhere, mWhereArgs, null, null, null, limit, mCurrentOffset, mCursorParserClz);
    }


    @Override
    protected Request<List<D>, Cursor> makeRequest() {
        mCurrentOffset = mPageSize > 0 ? (mPageNo - 1) * mPageSize : 0;
        String limit = null;
        if (mPageSize > 0) {
            limit = " limit " + mCurrentOffset + ", " + mPageSize;
        }
        return new SQLiteRequest<List<D>>(mUri, this, mColumns,
                mWhere, mWhereArgs, null, null, null, limit, mCurrentOffset, mCursorParserClz);
    }

    @Override
    public boolean getAutoLoadNextPage() {
        return mAutoLoadNextPage;
    }

    @Override
    public boolean isErrorState() {
        return inErrorState();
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


    void requestMore() {
        if (null != mCurrentRequest) {
            // A request already in flight for the same offset is kept unless the loader is in
            // error; any other request is cancelled before the new one is queued.
            if (((SQLiteRequest)mCurrentRequest).getRequestOffset() == mCurrentOffset && !inErrorState()) {
                // We are waiting for this request to complete.
                // An exception is made if we're in error state, when we want
                // to make new request regardless of the previous one.

                return;
            } else {
                mCurrentRequest.cancel();
            }
        }

        final Request<List<D>, Cursor> request = makeRequest(null);

        putQueue(request);
    }

    @Override
    public void startLoadNextPage() {
        if (!mMoreAvailable) {
            return;
        }
        // The page number moves forward before the request, so the new offset is that of the next
        // page.
        mPageNo++;
        requestMore();
    }
    
    public List<D> getItems() {
        // A read-only view of the live list, so callers see later loads but cannot change it.
        return Collections.unmodifiableList(mItems);
    }

}
