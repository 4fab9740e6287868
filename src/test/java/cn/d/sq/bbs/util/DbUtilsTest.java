/*
 * Checks how DbUtils.logVisitForum records browsed forums. Rows are read back through an
 * SQLiteRequest on the app's request queue and parsed into ForumTO by BrowsedForumCursorParser;
 * UriHelperTest.Result blocks until the callback delivers. The queries filter on USER_ID "0", the
 * user the logged visits are found under. The second test checks trimming to the four newest
 * visits and that another user's rows are left in place.
 */
package cn.d.sq.bbs.util;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.net.Uri;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.data.UriHelperTest;
import cn.d.sq.bbs.data.parser.BrowsedForumCursorParser;
import cn.d.sq.bbs.data.to.ForumTO;
import cn.d.sq.bbs.db.Columns;
import cn.d.sq.bbs.db.DBHelper;

import com.dorrevik.android.base.data.extra.SQLiteRequest;
import com.dorrevik.android.base.util.UriUtils;

@RunWith(RobolectricTestRunner.class)
public class DbUtilsTest {

	@Test
	public void visitedForumIsInsertedThenQueriedThroughTheQueue() throws Exception {
		DbUtils.logVisitForum(FrmApp.get(), 101, "剑侠世界", "http://files.example/101.png");

		UriHelperTest.Result<List<ForumTO>> cb = new UriHelperTest.Result<List<ForumTO>>();
		// The db URI names the DBHelper class and the table, which tells the queue which database
		// and table the request reads.
		Uri uri = UriUtils.build("db", DBHelper.class.getName(), DBHelper.TABLE_BROWSED_FORUM);
		FrmApp.get().addRequest(new SQLiteRequest<List<ForumTO>>(uri, cb,
				Columns.BrowsedForumColumns.DEF_BROWSED_FORUM_COLUMNS, "USER_ID = ?", new String[] { "0" }, null,
				null, "BROWSED_TIME DESC", BrowsedForumCursorParser.class));

		// await blocks until the request's callback hands over the parsed list.
		List<ForumTO> forums = (List<ForumTO>) cb.await();
		assertEquals(1, forums.size());
		assertEquals(101, forums.get(0).forumId);
		assertEquals("剑侠世界", forums.get(0).forumName);
	}

	@Test
	public void visitedForumsAreTrimmedToTheNewestFour() throws Exception {
		// another member's older visit is not the current member's to trim
		ContentValues other = new ContentValues();
		// Inserted directly with the oldest BROWSED_TIME, so it would be the first row removed if
		// trimming ignored USER_ID.
		other.put("FORUM_ID", 201);
		other.put("USER_ID", "10002");
		other.put("BROWSED_TIME", 1L);
		DBHelper.getInstance(FrmApp.get()).getWritableDatabase().insert(DBHelper.TABLE_BROWSED_FORUM, null, other);
		// Six visits for the current user. Trimming to four leaves forums 103 to 106.
		for (long forumId = 101; forumId <= 106; forumId++) {
			DbUtils.logVisitForum(FrmApp.get(), forumId, "forum" + forumId, "");
			// The pause keeps the visits from sharing a BROWSED_TIME, so "the newest four" is well
			// defined.
			Thread.sleep(5);
		}

		UriHelperTest.Result<List<ForumTO>> cb = new UriHelperTest.Result<List<ForumTO>>();
		FrmApp.get().addRequest(new SQLiteRequest<List<ForumTO>>(
				UriUtils.build("db", DBHelper.class.getName(), DBHelper.TABLE_BROWSED_FORUM), cb,
				Columns.BrowsedForumColumns.DEF_BROWSED_FORUM_COLUMNS, "USER_ID = ?", new String[] { "0" }, null,
				null, null, BrowsedForumCursorParser.class));

		List<ForumTO> forums = (List<ForumTO>) cb.await();
		assertEquals(4, forums.size());
		// Forums 101 and 102 were trimmed, so 103 is the first row returned.
		assertEquals(103, forums.get(0).forumId);
		// The other user's row survives the trim.
		assertEquals(1, DatabaseUtils.queryNumEntries(DBHelper.getInstance(FrmApp.get()).getReadableDatabase(),
				DBHelper.TABLE_BROWSED_FORUM, "USER_ID = 10002"));
		// Empties the table afterwards so that later queries start without these rows.
		DBHelper.getInstance(FrmApp.get()).getWritableDatabase().delete(DBHelper.TABLE_BROWSED_FORUM, null, null);
	}
}
