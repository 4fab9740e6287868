package cn.d.sq.bbs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.core.FrmMgr;
import cn.d.sq.bbs.db.DBHelper;
import com.dorrevik.android.base.util.Settings;
import stubs.forum.ForumServer;
import stubs.signin.AccountPicker;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	/** The app as started again with the member of the last run remembered. */
	public static class RememberedMemberApp extends FrmApp {
		/**
		 * The picker, a member and that member's name as the last one used are all in place before
		 * super.onCreate, so the app's own start finds a member to restore.
		 */
		@Override
		public void onCreate() {
			AccountPicker.install(this);
			AccountPicker.addMember(this);
			new Settings(this, "lib.settings").setString("SETTINGS_KEY_LATEST_NAME", AccountPicker.MEMBER_NAME);
			super.onCreate();
		}
	}

	@Before
	public void setUp() throws Exception {
		// reset clears whatever earlier tests left in the running server.
		ForumServer.start().reset();
		// FrmMgr and DBHelper outlive the Application of the test that made them.
		DBHelper.getInstance(FrmApp.get()).getWritableDatabase().delete(DBHelper.TABLE_ALL_FORUM, null, null);
		// Without this, the manager held over from an earlier test would serve this test's
		// screens.
		forget(FrmMgr.class, "mInstance");
	}

	@After
	public void tearDown() throws Exception {
		// Later tests get their own, out of reach of this test's last requests.
		forget(FrmMgr.class, "mInstance");
		forget(DBHelper.class, "INSTANCE");
	}

	/**
	 * Nulls a private static field by reflection. The name must match a field declared on that
	 * exact class, or getDeclaredField throws NoSuchFieldException.
	 */
	private static void forget(Class<?> singleton, String field) throws Exception {
		Field instance = singleton.getDeclaredField(field);
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	public void homeScreenListsTopicsOnItsFirstTabAndForumsInTheRightMenu() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		View topics = home.findViewById(R.id.lastest_topic_list);
		waitFor(() -> texts(topics, R.id.item_topic_topic_title).contains("灌水专用帖"));
		assertEquals("这个副本怎么打？", texts(topics, R.id.item_topic_topic_title).get(1));

		home.findViewById(R.id.btn_category).performClick();
		View forums = home.findViewById(R.id.sliding_right_list);
		waitFor(() -> texts(forums, R.id.sliding_right_item_name).contains("剑侠世界"));
		// Tapping the category button opens the right menu, so the forum list is now on screen.
		assertTrue(forums.isShown());
		assertTrue(texts(forums, R.id.sliding_right_item_name).contains("剑侠世界"));

		// Back closes the menu first; then it leaves, the normal exit the next start looks for.
		home.onBackPressed();
		// After the first back, the menu is closed and the activity is still running.
		assertFalse(home.getSlidingMenu().isMenuShowing() || home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
		// Leaving through back records the normal exit that FrmAppStartTest's start checks for.
		assertTrue(new Settings(home, "bbs.settings").getBoolean("SETTINGS_KEY_NORMAL_EXIT", false));
	}

	@Test
	@Config(qualifiers = "h3000dp")
	public void eachTopicRowShowsItsOwnAuthorsAvatarAndContentAlsoWhenReused() throws Exception {
		// member 10001 has an avatar (a picture the stand-in serves), 10002 none
		Map<Long, ?> members = ReflectionHelpers.getField(ForumServer.start(), "members");
		ReflectionHelpers.setField(members.get(10001L), "avatar", "http://files.example:28055/files/forum101.png");
		// Posts one topic whose body embeds a local image; this becomes the pictured topic in the
		// list.
		TopicActivityTest.postTopic("[img]file://" + new File("src/main/res/drawable/collect.png").getAbsolutePath() + "[/img]");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = Steps.list(home, R.id.lastest_topic_list);
		// Waits until seven rows are laid out and three icons show an avatar instead of the
		// default drawable. The tall h3000dp screen keeps every row on screen.
		waitFor(() -> texts(list, R.id.item_topic_author_name).size() == 7
				&& views(list, R.id.item_topic_author_icon).stream().filter(HomeActivityTest::hasAvatar).count() == 3);
		List<String> authors = texts(list, R.id.item_topic_author_name);
		List<View> icons = views(list, R.id.item_topic_author_icon);
		for (int i = 0; i < icons.size(); i++) {
			// A row's icon shows an avatar exactly when its author is member10001. The author's
			// name serves as the failure message, so a failure names the row.
			assertEquals(authors.get(i), authors.get(i).equals("member10001"), hasAvatar(icons.get(i)));
		}

		// the row of 这个副本怎么打？ (10001, no picture) reused for 10002's topic, then for the one with a picture
		ListAdapter topics = list.getAdapter();
		// Adapter positions include the list's header rows. pictured is the first row after them,
		// plain is two below it, and others is three below.
		int pictured = list.getHeaderViewsCount(), plain = pictured + 2, others = pictured + 3;
		// plain's row, built first, is passed as convertView for others. The reused icon must drop
		// 10001's avatar because the other topic's author has none.
		View row = topics.getView(others, topics.getView(plain, null, list), list);
		assertFalse(hasAvatar(row.findViewById(R.id.item_topic_author_icon)));
		// plain's row is reused for the pictured topic. Its content text must then match a row
		// built fresh for that topic.
		row = topics.getView(pictured, topics.getView(plain, null, list), list);
		assertEquals(texts(topics.getView(pictured, null, list), R.id.item_topic_topic_content_none_content),
				texts(row, R.id.item_topic_topic_content_none_content));
	}

	private static boolean hasAvatar(View icon) {
		// An icon counts as having an avatar when its drawable was not created from the default
		// avatar resource.
		return shadowOf(((ImageView) icon).getDrawable()).getCreatedFromResId() != R.drawable.default_left_avater;
	}

	@Test
	public void excellentTopicsExtraShowsTabOneWithTheMenusClosed() throws Exception {
		// This extra makes the screen open on the featured tab.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
				new Intent().putExtra("SETTINGS_KEY_CHECK_EXCELENT_TOPICS", true)).setup().get();
		View topics = home.findViewById(R.id.excellent_topic_list);
		waitFor(() -> texts(topics, R.id.item_topic_topic_title).contains("新手入门攻略大全"));
		// The featured tab is page 1 of the pager, with page 0 being the first tab.
		assertEquals(1, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
		assertFalse(home.getSlidingMenu().isMenuShowing());
	}

	@Test
	@Config(application = RememberedMemberApp.class)
	public void leftMenuShowsTheMemberWhenItOpens() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The member is restored asynchronously, so the test waits for the login before opening
		// the menu.
		waitFor(() -> FrmApp.get().isLogined());
		home.findViewById(R.id.btn_personal_center).performClick();
		TextView name = (TextView) home.findViewById(R.id.sliding_left_user_name);
		waitFor(() -> AccountPicker.MEMBER_NAME.equals(name.getText().toString()));
		assertEquals(AccountPicker.MEMBER_NAME, name.getText().toString());
	}

	@Test
	public void signingInFromTheOpenLeftMenuShowsTheMember() throws Exception {
		AccountPicker.install(RuntimeEnvironment.getApplication());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.btn_personal_center).performClick();
		TextView name = (TextView) home.findViewById(R.id.sliding_left_user_name);
		// Tapping the name starts the sign-in, which AccountPicker.signIn then completes as the
		// member.
		name.performClick();
		AccountPicker.signIn(home);
		waitFor(() -> AccountPicker.MEMBER_NAME.equals(name.getText().toString()));
		assertEquals(AccountPicker.MEMBER_NAME, name.getText().toString());
		// The menu stays open through the sign-in.
		assertTrue(home.getSlidingMenu().isMenuShowing());
	}

	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds: each sleeps 10 ms of real time for background threads, then advances
		// the main looper 20 ms. If the condition never holds, it returns quietly after about five
		// seconds, so callers assert afterwards.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** The texts of the TextViews with that id (any, for 0) under the view, in the order shown. */
	public static List<String> texts(View view, int id) {
		List<String> out = new ArrayList<String>();
		for (View v : views(view, id)) {
			if (v instanceof TextView) {
				out.add(((TextView) v).getText().toString());
			}
		}
		return out;
	}

	/** The views with that id (any leaf, for 0) under the view, in the order shown. */
	public static List<View> views(View view, int id) {
		List<View> out = new ArrayList<View>();
		// With id 0, every view that is not a ViewGroup, or is a TextView, is collected. With an
		// id, a matching view is collected and its children are not searched.
		if (id == 0 ? !(view instanceof ViewGroup) || view instanceof TextView : view.getId() == id) {
			out.add(view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(views(((ViewGroup) view).getChildAt(i), id));
			}
		}
		return out;
	}
}
