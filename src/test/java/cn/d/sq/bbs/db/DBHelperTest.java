/*
 * Checks that DBHelper creates its four forum tables. It also checks that all_forum refuses a
 * second row for the same member and forum while accepting that forum for another member.
 */
package cn.d.sq.bbs.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.d.sq.bbs.db.Columns.AllForumColumns;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    @Test
    public void createsForumTablesKeyedByUserAndForum() {
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // sqlite_master lists every table by name, so a count of 4 means each of the four named
        // tables exists.
        Cursor c = db.rawQuery("select name from sqlite_master where type='table' and name in (?,?,?,?)",
                new String[] {DBHelper.TABLE_INSTALLED_FORUM, DBHelper.TABLE_ALL_FORUM,
                        DBHelper.TABLE_BROWSED_FORUM, DBHelper.TABLE_FORUM_CATEGORY});
        assertEquals(4, c.getCount());
        c.close();

        ContentValues v = new ContentValues();
        v.put(AllForumColumns.USER_ID, 7L);
        v.put(AllForumColumns.FORUM_ID, 100L);
        v.put(AllForumColumns.FORUM_NAME, "forum");
        // insert reports a refused row by returning -1 rather than throwing, which the next
        // assertion relies on.
        db.insert(DBHelper.TABLE_ALL_FORUM, null, v);
        // The same forum for the same member is stored once; another member keeps a row of its own.
        assertEquals(-1L, db.insert(DBHelper.TABLE_ALL_FORUM, null, v));
        // Only USER_ID changes, from 7 to 8, so forum 100 ends up stored twice, once per member.
        v.put(AllForumColumns.USER_ID, 8L);
        db.insert(DBHelper.TABLE_ALL_FORUM, null, v);
        Cursor rows = db.query(DBHelper.TABLE_ALL_FORUM, null, null, null, null, null, null);
        // Two rows means the refused duplicate added nothing.
        assertEquals(2, rows.getCount());
        rows.close();
    }
}
