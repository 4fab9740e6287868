/*
 * Describes one database write. The helper class name and the table are carried in the Uri
 * authority and last path segment, not in fields. Which fields matter depends on the op:
 * single-row operations use content values, the where clause and the conflict algorithm, while the
 * batch constructor carries a SQL statement and its argument rows. Fields a constructor does not
 * set stay null, and the conflict algorithm defaults to CONFLICT_NONE.
 */
package com.dorrevik.android.base.data.extra;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dorrevik.android.base.AsyncObserver;
import com.dorrevik.android.base.Contract;
import com.dorrevik.android.base.data.Request;
import com.dorrevik.android.base.util.UriUtils;

import java.util.List;

/**
 * 数据库写操作请求, Uri为 db://&lt;SQLiteOpenHelper类名&gt;/&lt;表名&gt;.
 * 结果: INSERT为新行的id, UPDATE/DELETE为受影响的行数, BATCH_INSERT为各行id的列表.
 */
public class SQLiteExecRequest<D> extends Request<D, Long> {

    public enum ExecOp {
        INSERT, BATCH_INSERT, UPDATE, DELETE
    }

    private final ExecOp mOp;
    private ContentValues mContentValues;
    private String mWhere;
    private String[] mWhereArgs;
    private int mConflictAlgorithm = SQLiteDatabase.CONFLICT_NONE;
    private String mSQL;
    private List<Object[]> mBatchOpArgsRows;

    /**
     * Takes a ready Uri and leaves the where clause and its arguments null.
     */
    public SQLiteExecRequest(Uri uri, AsyncObserver<D, Throwable> callback, ExecOp op, ContentValues values,
            int conflictAlgorithm) {
        super(uri, callback);
        mOp = op;
        mContentValues = values;
        mConflictAlgorithm = conflictAlgorithm;
    }

    public SQLiteExecRequest(String sqliteOpenHelperClz, String table, AsyncObserver<D, Throwable> callback, ExecOp op,
            ContentValues values, String where, String[] whereArgs, int conflictAlgorithm) {
        // Delegates to the constructor below, which keeps CONFLICT_NONE, and then overrides that
        // default.
        this(sqliteOpenHelperClz, table, callback, op, values, where, whereArgs);
        mConflictAlgorithm = conflictAlgorithm;
    }

    public SQLiteExecRequest(String sqliteOpenHelperClz, String table, AsyncObserver<D, Throwable> callback, ExecOp op,
            ContentValues values, String where, String[] whereArgs) {
        // Builds the db Uri from the helper class name and the table, which getSQLiteOpenHelperClz
        // and getTableName read back.
        super(UriUtils.build(Contract.URI_DB_SCHEME, sqliteOpenHelperClz, table), callback);
        mOp = op;
        mContentValues = values;
        mWhere = where;
        mWhereArgs = whereArgs;
    }

    /**
     * @param sql             the statement run once for each row of arguments
     * @param batchOpArgsRows the arguments of each row, bound to the statement's ? in order
     */
    public SQLiteExecRequest(Uri uri, AsyncObserver<D, Throwable> callback, ExecOp op, String sql,
            List<Object[]> batchOpArgsRows) {
        // The conflict algorithm keeps its CONFLICT_NONE default, and the content values and where
        // clause stay null.
        super(uri, callback);
        mOp = op;
        mSQL = sql;
        mBatchOpArgsRows = batchOpArgsRows;
    }

    public String getSQLiteOpenHelperClz() {
        return getUri().getAuthority();
    }

    public String getTableName() {
        return getUri().getLastPathSegment();
    }

    public ExecOp getOp() {
        return mOp;
    }

    public int getmConflictAlgorithm() {
        return mConflictAlgorithm;
    }

    /**
     * Always returns null.
     */
    public String getNullColumnHack() {
        return null;
    }

    public ContentValues getContentValues() {
        return mContentValues;
    }

    public String getWhere() {
        return mWhere;
    }

    public String[] getWhereArgs() {
        return mWhereArgs;
    }

    public String getSQL() {
        return mSQL;
    }

    public List<Object[]> getBatchOpArgsRows() {
        return mBatchOpArgsRows;
    }
}
