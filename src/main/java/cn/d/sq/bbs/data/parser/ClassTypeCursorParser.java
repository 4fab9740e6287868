/*
 * Reads the CATEGORY_ID and CATEGORY_NAME of every cursor row into a ClassTypeTO, one per row, in
 * cursor order. A null or empty cursor gives an empty list.
 */
package cn.d.sq.bbs.data.parser;

import android.database.Cursor;

import cn.d.sq.bbs.data.to.ClassTypeTO;

import com.dorrevik.android.base.data.extra.DbCursorParser;

import java.util.ArrayList;
import java.util.List;

public class ClassTypeCursorParser extends DbCursorParser<List<ClassTypeTO>> {

    public ClassTypeCursorParser(String[] projection){
        super(projection);
    }

    @Override
    protected List<ClassTypeTO> parseCursor(Cursor cursor) {
        List<ClassTypeTO> ret = new ArrayList<ClassTypeTO>();
        if (cursor!=null&&cursor.getCount() > 0) {
            // The loop body runs before moveToNext, so the cursor is rewound first to include row
            // one.
            if(!cursor.isFirst())
            cursor.moveToFirst();
            do{
                ClassTypeTO to = new ClassTypeTO();
                to.id = cursor.getLong(getIndex("CATEGORY_ID"));
                to.desc = cursor.getString(getIndex("CATEGORY_NAME"));
                ret.add(to);
            }while(cursor.moveToNext());
        }
        return ret;
    }

}
