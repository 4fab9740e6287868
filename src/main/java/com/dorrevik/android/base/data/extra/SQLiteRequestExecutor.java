/*
 * Runs a query request against the registered helper named in its Uri, then converts the cursor
 * with the registered parser of exactly the requested class. A missing helper or parser comes back
 * as an error Response, not as a thrown exception. The cursor is closed right after parsing, so
 * parsers must copy out what they need.
 */
package com.dorrevik.android.base.data.extra;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorrevik.android.base.data.Request;
import com.dorrevik.android.base.data.RequestExecutor;
import com.dorrevik.android.base.data.Response;
import com.dorrevik.android.base.exception.DALException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 执行{@link SQLiteRequest}: 查询, 再用注册的同类{@link DbCursorParser}转换Cursor.
 */
public class SQLiteRequestExecutor extends RequestExecutor<Object, Cursor> {

    /** Helpers keyed by their class's full name, as in the request's Uri. */
    private final Map<String, SQLiteOpenHelper> mHelpers = new HashMap<String, SQLiteOpenHelper>();
    private final List<DbCursorParser> mParsers;

    public SQLiteRequestExecutor(List<SQLiteOpenHelper> helpers, List<DbCursorParser> parsers) {
        // Neither a default parser nor a cache is given to the base class; parsers are picked per
        // request.
        super(null, null);
        for (SQLiteOpenHelper helper : helpers) {
            mHelpers.put(helper.getClass().getName(), helper);
        }
        mParsers = parsers;
    }

    @Override
    public Response<Object> exec(Request<Object, Cursor> req) throws DALException {
        SQLiteRequest<Object> request = (SQLiteRequest<Object>) req;
        SQLiteOpenHelper helper = mHelpers.get(request.getSQLiteOpenHelperClz());
        if (helper == null) {
            return new Response<Object>(new DALException("unexpect sqliteOpenHelperClz:" + request.getSQLiteOpenHelperClz()));
        }
        DbCursorParser parser = null;
        // Needs an exact class match; when two instances share one class, the later one in the
        // list is used.
        for (DbCursorParser p : mParsers) {
            if (p.getClass() == request.getParserClz()) {
                parser = p;
            }
        }
        if (parser == null) {
            return new Response<Object>(new DALException("no cursor parser registered: " + request.getParserClz()));
        }
        String limit = request.getLimit();
        if (limit != null) {
            // Strips a leading LIMIT keyword case-insensitively, because query expects the bare
            // clause: " limit 20 " becomes "20", and "10, 20" is unchanged.
            limit = limit.trim().replaceFirst("(?i)^limit\\s+", "");
        }
        Cursor cursor = helper.getReadableDatabase().query(request.getTableName(), request.getColumns(),
                request.getSelection(), request.getSelectionArgs(), request.getGroupBy(), request.getHaving(),
                request.getOrderBy(), limit);
        try {
            // The finally block closes the cursor even when parsing throws.
            return new Response<Object>(parser.parse(cursor, null), false);
        } finally {
            cursor.close();
        }
    }
}
