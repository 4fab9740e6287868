/*
 * Tests SQLiteListLoader over the all-forum table, reading rows written by insertForums back as
 * ForumTO through AllForumCursorParser. One loader loads the whole list at once; the other pages
 * and is driven by reading its last item. Each test uses its own user id and forum ids (user 0
 * with 101 to 103, user 7 with 201 to 203), and each query filters on its own user.
 */
package com.dorrevik.android.base.data.model;

import static cn.d.sq.bbs.activity.HomeActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.data.parser.AllForumCursorParser;
import cn.d.sq.bbs.data.to.ForumTO;
import cn.d.sq.bbs.db.Columns.AllForumColumns;
import cn.d.sq.bbs.db.DBHelper;

@RunWith(RobolectricTestRunner.class)
public class SQLiteListLoaderTest {

    /** Without paging the first result is the whole list: the loader reports NO_MORE. */
    @Test
    public void loadsAllForumsOfTheMemberAtOnce() throws Exception {
        insertForums("0", 101);
        SQLiteListLoader<ForumTO> loader = new SQLiteListLoader<ForumTO>(FrmApp.get().getRequestQueue(), DBHelper.class,
                DBHelper.TABLE_ALL_FORUM, AllForumColumns.DEF_ALL_FORUM_COLUMNS, "USER_ID = ?", new String[] {"0"},
                AllForumCursorParser.class);

        loader.startLoadItems();
        // The load runs on the request queue, so the count is polled before anything is checked.
        waitFor(() -> loader.getCount() > 0);

        assertEquals(3, loader.getCount());
        // Rows come back in insertion order here, so position 1 holds the second forum inserted.
        assertEquals("forum102", loader.getItem(1).forumName);
        assertEquals(StatusChangedListener.Status.NO_MORE, loader.getStatus());
        assertFalse(loader.hasMore());
    }

    /** A paged loader fetches the next page near the end, and a refresh starts again at page one. */
    @Test
    public void pagesOnWhileScrollingAndRefreshesFromTheFirstPage() throws Exception {
        insertForums("7", 201);
        SQLiteListLoader<ForumTO> loader = new SQLiteListLoader<ForumTO>(FrmApp.get().getRequestQueue(), DBHelper.class,
                DBHelper.TABLE_ALL_FORUM, AllForumColumns.DEF_ALL_FORUM_COLUMNS, "USER_ID = ?", new String[] {"7"},
                AllForumCursorParser.class, 1, 1, true);

        loader.startLoadItems();
        // Reading the last item is what asks the paged loader for the next page. Each poll does so
        // again until hasMore turns false.
        waitFor(() -> {
            if (loader.getCount() > 0) {
                loader.getItem(loader.getCount() - 1);
            }
            return !loader.hasMore();
        });
        assertEquals(3, loader.getCount());
        assertEquals("forum203", loader.getItem(2).forumName);

        // forum201 being the first item after the refresh shows that paging starts over at the
        // first row.
        loader.refresh();
        waitFor(() -> loader.getCount() > 0);
        assertEquals("forum201", loader.getItem(0).forumName);
    }

    /** Three forums of that member, numbered from first. */
    private static void insertForums(String userId, long first) {
        SQLiteDatabase db = DBHelper.getInstance(FrmApp.get()).getWritableDatabase();
        // Three rows with consecutive ids from first, each named "forum" plus its id, which the
        // assertions compare against.
        for (long id = first; id < first + 3; id++) {
            ContentValues v = new ContentValues();
            v.put(AllForumColumns.USER_ID, userId);
            v.put(AllForumColumns.FORUM_ID, id);
            v.put(AllForumColumns.FORUM_NAME, "forum" + id);
            db.insert(DBHelper.TABLE_ALL_FORUM, null, v);
        }
    }
}
