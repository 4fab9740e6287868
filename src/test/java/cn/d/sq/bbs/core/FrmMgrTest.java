/*
 * Checks that FrmMgr copies installed, all and favourite forums from the server into local tables
 * for the signed-in member. It also checks that a second refreshAllForums on the same day copies
 * nothing. setUp and tearDown reuse HomeActivityTest's, and rows() reads query results straight
 * from the app's database.
 */
package cn.d.sq.bbs.core;

import static cn.d.sq.bbs.activity.HomeActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.FrmAppSignInTest;
import cn.d.sq.bbs.activity.HomeActivityTest;
import cn.d.sq.bbs.activity.TopicActivityTest;
import cn.d.sq.bbs.db.DBHelper;
import stubs.signin.AccountPicker;

/** The forum catalogue copied from the server into the local tables (J5). */
@RunWith(RobolectricTestRunner.class)
public class FrmMgrTest {

	@Before
	public void setUp() throws Exception {
		new HomeActivityTest().setUp();
	}

	@After
	public void tearDown() throws Exception {
		new HomeActivityTest().tearDown();
	}

	/** The first column of the query's rows, joined by spaces. */
	public static String rows(String sql) {
		// A space is added only before the second and later values. Rows 101, 102 and 103 give
		// "101 102 103", and no rows give "".
		StringBuilder out = new StringBuilder();
		// try-with-resources closes the cursor after the loop or when a read throws.
		try (Cursor c = DBHelper.getInstance(FrmApp.get()).getReadableDatabase().rawQuery(sql, null)) {
			while (c.moveToNext()) {
				out.append(out.length() == 0 ? "" : " ").append(c.getString(0));
			}
		}
		return out.toString();
	}

	@Test
	public void installedAllAndFavouriteForumsAreCopiedAtMostOnceADay() throws Exception {
		FrmApp app = FrmApp.get();
		AccountPicker.install(app);
		AccountPicker.addMember(app);
		FrmAppSignInTest.restart(app, AccountPicker.MEMBER_NAME);
		// Forum 102 is favourited on the server before the refresh, so the copy can mark it with
		// IS_FAV = 1.
		TopicActivityTest.post("member/addFavForum", "forumId=102");
		// After this package is installed, the refresh lists forum 101, and only 101, in
		// installed_forum.
		PackageInfo game = new PackageInfo();
		game.packageName = "com.example.jxsj";
		game.applicationInfo = new ApplicationInfo();
		game.applicationInfo.packageName = game.packageName;
		shadowOf(app.getPackageManager()).installPackage(game);

		FrmMgr frmMgr = FrmMgr.getInstance(app);
		frmMgr.refreshInstalledForums();
		frmMgr.refreshAllForums();
		// Both refreshes finish asynchronously, so the wait covers both tables before any
		// assertion.
		waitFor(() -> rows("select FORUM_ID from all_forum where IS_FAV = 1").length() > 0
				&& rows("select FORUM_ID from installed_forum").length() > 0);
		assertEquals("101", rows("select FORUM_ID from installed_forum"));
		assertEquals("101 102 103 201 202 8373 8374", rows("select FORUM_ID from all_forum where USER_ID = '10001' order by FORUM_ID"));
		assertEquals("102", rows("select FORUM_ID from all_forum where IS_FAV = 1"));

		// not again on the same day
		DBHelper.getInstance(app).getWritableDatabase().delete(DBHelper.TABLE_ALL_FORUM, null, null);
		// The table was just emptied, so any second copy would show up as rows again.
		frmMgr.refreshAllForums();
		// Nothing can be awaited for something that should not happen. Instead this drains the
		// main looper over roughly half a second (50 × 10 ms) before checking that the table is
		// still empty.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("", rows("select FORUM_ID from all_forum"));
	}
}
