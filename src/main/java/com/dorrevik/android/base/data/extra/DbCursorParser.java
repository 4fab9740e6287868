package com.dorrevik.android.base.data.extra;

import android.database.Cursor;

import com.dorrevik.android.base.data.RawParser;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 把查询的Cursor转换为结果. 查询的列须与构造时给出的projection一致, 列的下标据此求得.
 */
public abstract class DbCursorParser<D> implements RawParser<D, Cursor> {

    private final List<String> mProjection;

    public DbCursorParser(String[] projection) {
        // Arrays.asList keeps a view of the given array, so writing to that array later changes
        // the indexes getIndex finds.
        mProjection = Arrays.asList(projection);
    }

    @Override
    public D parse(Cursor raw, Map<String, Object> extra) {
        // The extra map is ignored; only the cursor is passed on.
        return parseCursor(raw);
    }

    protected abstract D parseCursor(Cursor cursor);

    /** @return the index of the column in the projection, -1 when it is not there */
    protected int getIndex(String column) {
        return mProjection.indexOf(column);
    }
}
