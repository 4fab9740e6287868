package cn.d.sq.bbs.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.FrmAppSignInTest;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.core.FrmMgr;
import cn.d.sq.bbs.db.DBHelper;

import com.dorrevik.android.base.util.Settings;
import stubs.forum.ForumServer;
import stubs.signin.AccountPicker;

/** Steps the tests of the writing jobs share: a fresh start, sign-in, the next screen, lists and toasts. */
final class Steps {

	/** The forum stand-in's seed data, the picker installed, and no forum rows or refresh left from an earlier test. */
	static void freshStart() {
		// start() makes sure the server runs, and reset() puts its data back to the seed.
		ForumServer.start().reset();
		AccountPicker.install(FrmApp.get());
		// FrmMgr and DBHelper outlive the Application of the test that made them; the app's
		// queue already holds this DBHelper, so its tables are emptied rather than replaced.
		ReflectionHelpers.setStaticField(FrmMgr.class, "mInstance", null);
		SQLiteDatabase db = DBHelper.getInstance(FrmApp.get()).getWritableDatabase();
		for (String table : new String[] {DBHelper.TABLE_ALL_FORUM, DBHelper.TABLE_BROWSED_FORUM,
				DBHelper.TABLE_INSTALLED_FORUM, DBHelper.TABLE_FORUM_CATEGORY}) {
			db.delete(table, null, null);
		}
	}

	/** The seeded member signs in, as at a start with that member remembered. */
	static void signIn() throws Exception {
		AccountPicker.addMember(FrmApp.get());
		// This starts the app again with that member remembered, instead of going through the
		// sign-in screens.
		FrmAppSignInTest.restart(FrmApp.get(), AccountPicker.MEMBER_NAME);
	}

	/** Waits until the member's forum tables are refreshed from the server (the home screen starts that), so no refresh outlives the test. */
	static void forumsSynced() throws InterruptedException {
		FrmMgr mgr = FrmMgr.getInstance(FrmApp.get());
		// The timestamp key is per user id and is set once a refresh completes. The flag must also
		// be off, since a collected-forums refresh can still be running after it.
		// Boolean.TRUE.equals counts a null flag as not running.
		HomeActivityTest.waitFor(() -> new Settings(FrmApp.get(), "bbs.settings").getLong(
				"SETTINGS_KEY_ALL_FORUMS_TIMESTAMP" + FrmApp.get().getUserIdStr(), 0) > 0
				&& !Boolean.TRUE.equals(ReflectionHelpers.getField(mgr, "isRunningCollectedForums")));
	}

	/** The home screen of the signed-in member, its forum tables refreshed. */
	static HomeActivity home() throws InterruptedException {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		forumsSynced();
		return home;
	}

	/** Sets up the screen the given one started last, from the intent it started it with. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		return start(from, type).get();
	}

	static <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// getNextStartedActivity removes the intent it returns, so the next call sees the screen
		// started after it. With no screen started, the intent is null and this line throws.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Opens the left menu of the home screen and taps that item, which opens a screen of that type. */
	static <T extends Activity> T fromLeftMenu(HomeActivity home, int item, Class<T> type) {
		home.findViewById(R.id.btn_personal_center).performClick();
		home.findViewById(item).performClick();
		return next(home, type);
	}

	/** The list view with that id on the screen, inside its pull-to-refresh frame if it has one. */
	static ListView list(Activity screen, int id) {
		View view = screen.findViewById(id);
		// Any view that is neither a ListView nor a pull-to-refresh frame makes this cast throw.
		return (ListView) (view instanceof PullToRefreshBase ? ((PullToRefreshBase<?>) view).getRefreshableView() : view);
	}

	/** The texts with that id (any, for 0) in every row of the list as its adapter draws them, top to bottom. */
	static List<String> rows(ListView list, int id) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with no view to reuse draws every row anew, so rows scrolled out of sight
			// are counted too.
			out.addAll(HomeActivityTest.texts(list.getAdapter().getView(i, null, list), id));
		}
		return out;
	}

	/** The texts of the toasts shown so far, oldest first. */
	static List<String> toasts() {
		List<String> out = new ArrayList<String>();
		for (Toast toast : shadowOf(FrmApp.get()).getShownToasts()) {
			// The toast's text is read from its shadow by reflection. Toasts with a custom view
			// are listed like the others.
			out.add(ReflectionHelpers.<String>getField(Shadow.extract(toast), "text"));
		}
		return out;
	}
}
