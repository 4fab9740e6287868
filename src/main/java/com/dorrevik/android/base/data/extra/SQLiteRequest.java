/*
 * Holds the arguments of one SQLiteDatabase query and the class of the cursor parser to apply. The
 * shorter constructors delegate with nulls, a null limit and offset 0. The helper name and the
 * table are read from the Uri. The executor compares the parser class exactly against registered
 * parser instances, so a subclass of it does not match.
 */
package com.dorrevik.android.base.data.extra;

import android.database.Cursor;
import android.net.Uri;

import com.dorrevik.android.base.AsyncObserver;
import com.dorrevik.android.base.data.Request;

/**
 * 数据库查询请求, Uri为 db://&lt;SQLiteOpenHelper类名&gt;/&lt;表名&gt;; 结果由注册的, 类为parserClz的
 * {@link DbCursorParser}从Cursor转换而来.
 */
public class SQLiteRequest<D> extends Request<D, Cursor> {

    private final String[] mColumns;
    private final String mSelection;
    private final String[] mSelectionArgs;
    private final String mGroupBy;
    private final String mHaving;
    private final String mOrderBy;
    private final String mLimit;
    private final int mRequestOffset;
    /**
     * Bounded by DbCursorParser<D> so the chosen parser's output type matches the request's result
     * type.
     */
    private final Class<? extends DbCursorParser<D>> mParserClz;

    public SQLiteRequest(Uri uri, AsyncObserver<D, Throwable> callback, String[] columns,
            Class<? extends DbCursorParser<D>> parserClz) {
        // With only columns given, the query has no selection, grouping, ordering or limit.
        this(uri, callback, columns, null, null, null, null, null, parserClz);
    }

    public SQLiteRequest(Uri uri, AsyncObserver<D, Throwable> callback, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having, String orderBy,
            Class<? extends DbCursorParser<D>> parserClz) {
        this(uri, callback, columns, selection, selectionArgs, groupBy, having, orderBy, null, 0, parserClz);
    }

    /**
     * @param limit         the LIMIT clause, with or without the keyword
     * @param requestOffset the row offset this request starts at
     */
    public SQLiteRequest(Uri uri, AsyncObserver<D, Throwable> callback, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having, String orderBy, String limit, int requestOffset,
            Class<? extends DbCursorParser<D>> parserClz) {
        super(uri, callback);
        mColumns = columns;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mGroupBy = groupBy;
        mHaving = having;
        mOrderBy = orderBy;
        mLimit = limit;
        mRequestOffset = requestOffset;
        mParserClz = parserClz;
    }

    public String getSQLiteOpenHelperClz() {
        return getUri().getAuthority();
    }

    public String getTableName() {
        return getUri().getLastPathSegment();
    }

    public String[] getColumns() {
        return mColumns;
    }

    public String getSelection() {
        return mSelection;
    }

    public String[] getSelectionArgs() {
        return mSelectionArgs;
    }

    public String getGroupBy() {
        return mGroupBy;
    }

    public String getHaving() {
        return mHaving;
    }

    public String getOrderBy() {
        return mOrderBy;
    }

    public String getLimit() {
        return mLimit;
    }

    public int getRequestOffset() {
        return mRequestOffset;
    }

    public Class<? extends DbCursorParser<D>> getParserClz() {
        return mParserClz;
    }
}
