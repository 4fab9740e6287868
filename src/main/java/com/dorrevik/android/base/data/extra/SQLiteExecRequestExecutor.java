/*
 * Runs insert, batch insert, update and delete operations described by an SQLiteExecRequest
 * against one of several registered SQLiteOpenHelper instances. The request names the helper by
 * class name; the executor looks it up, opens its writable database and dispatches on the
 * operation. Single operations return one long in the Response, and batch inserts return a list of
 * row ids.
 */
package com.dorrevik.android.base.data.extra;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.SystemClock;

import com.dorrevik.android.base.data.Cache;
import com.dorrevik.android.base.data.RawParser;
import com.dorrevik.android.base.data.Request;
import com.dorrevik.android.base.data.RequestExecutor;
import com.dorrevik.android.base.data.Response;
import com.dorrevik.android.base.exception.DALException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SQLiteExecRequestExecutor extends RequestExecutor<Object, Long> {

    /**
     * Keyed by each helper's class name, so registering two helpers of the same class keeps only
     * the later one.
     */
    private final Map<String, SQLiteOpenHelper> sqlites = new ConcurrentHashMap<String, SQLiteOpenHelper>();

    protected SQLiteExecRequestExecutor(RawParser<Object, Long> parser, Cache cache) {
        super(parser, cache);
    }

    public SQLiteExecRequestExecutor(List<SQLiteOpenHelper> sqliteOpenHelpers, RawParser<Object, Long> parser,
            Cache cache) {
        this(parser, cache);
        for (SQLiteOpenHelper helper : sqliteOpenHelpers) {
            sqlites.put(helper.getClass().getName(), helper);
        }
    }

    @Override
    public Response<Object> exec(Request<Object, Long> req) throws DALException {
        // Requests must be SQLiteExecRequest instances; others fail the cast with
        // ClassCastException.
        SQLiteExecRequest<Object> request = (SQLiteExecRequest<Object>) req;

        String sqliteOpenHelperClz = request.getSQLiteOpenHelperClz();
        SQLiteOpenHelper sqlite = sqlites.get(sqliteOpenHelperClz);
        // An unknown helper class name is reported in the Response rather than thrown.
        if (sqlite == null) {
            return new Response<Object>(new DALException("unexpect sqliteOpenHelperClz:" + sqliteOpenHelperClz));
        }
        SQLiteDatabase db = sqlite.getWritableDatabase();
        // Stays -1 for an operation the switch does not handle.
        long ret = -1;
        int conflictAlgorithm = request.getmConflictAlgorithm();
        switch (request.getOp()) {
        case INSERT:
            // CONFLICT_NONE uses plain insert, while other algorithms go through
            // insertWithOnConflict; either way SQLiteDatabase returns the new row id, or -1 on
            // failure.
            if (conflictAlgorithm == SQLiteDatabase.CONFLICT_NONE) {
                ret = db.insert(request.getTableName(), request.getNullColumnHack(), request.getContentValues());
            } else {
                ret = db.insertWithOnConflict(request.getTableName(), request.getNullColumnHack(),
                        request.getContentValues(), conflictAlgorithm);
            }
            break;
        case BATCH_INSERT:
            SystemClock.elapsedRealtime();
            final List<Long> batchInsertIds = new ArrayList<Long>();
            SQLiteStatement stmt = null;

            // All rows share one transaction and one compiled statement. setTransactionSuccessful
            // runs only after every row, so an exception from any row rolls back the whole batch
            // in endTransaction and propagates to the caller.
            try {
                db.beginTransaction();
                stmt = db.compileStatement(request.getSQL());
                List<Object[]> batchOpArgsRows = request.getBatchOpArgsRows();
                for (Object[] args : batchOpArgsRows) {
                    // Clearing first keeps the previous row's values out of this one; an argument
                    // of a type not matched below binds nothing, so its slot stays cleared.
                    stmt.clearBindings();
                    for (int i = 0; i < args.length; i++) {
                        Object arg = args[i];
                        int slotIndex = i + 1; // bindXXX方法slotIndex从1开始
                        // Row {"a", 3, true, null} binds slot 1 to "a", slot 2 to 3L, slot 3 to 1
                        // and slot 4 to NULL.
                        if (arg == null) {
                            stmt.bindNull(slotIndex);
                        } else if (arg instanceof String) {
                            stmt.bindString(slotIndex, (String) arg);
                        } else if (arg instanceof Long) {
                            stmt.bindLong(slotIndex, (Long) arg);
                        } else if (arg instanceof Integer || arg instanceof Short) {
                            stmt.bindLong(slotIndex, ((Number) arg).longValue());
                        } else if (arg instanceof Boolean) {
                            stmt.bindLong(slotIndex, (Boolean) arg ? 1 : 0);
                        } else if (arg instanceof Double || arg instanceof Float) {
                            stmt.bindDouble(slotIndex, ((Number) arg).doubleValue());
                        } else if (arg instanceof byte[]) {
                            stmt.bindBlob(slotIndex, (byte[]) arg);
                        }
                    }
                    // executeInsert returns the new row id, so ids are collected in row order.
                    batchInsertIds.add(stmt.executeInsert());
                }
                db.setTransactionSuccessful();
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
                db.endTransaction();
            }

            return new Response<Object>(batchInsertIds, false);
        case UPDATE:
            if (conflictAlgorithm == SQLiteDatabase.CONFLICT_NONE) {
                // update returns the number of rows changed, which is stored in the long result.
                ret = db.update(request.getTableName(), request.getContentValues(), request.getWhere(),
                        request.getWhereArgs());
            } else {
                ret = db.updateWithOnConflict(request.getTableName(), request.getContentValues(),
                        request.getWhere(), request.getWhereArgs(), conflictAlgorithm);
            }
            break;
        case DELETE:
            // delete returns the number of rows removed; a null where clause removes every row.
            ret = db.delete(request.getTableName(), request.getWhere(), request.getWhereArgs());
            break;
        default:
            break;
        }
        return new Response<Object>(ret, false);
    }

}
