/*
 * Robolectric tests of the home shell's title buttons, its featured and events tabs, and both
 * sliding menus, each run on a freshly built HomeActivity. Set-up reuses HomeActivityTest's server
 * and singleton resets, sets ToastFactory's isShow flag and installs the stub picker. Tear-down
 * first lets late answers land, then resets again. Helpers take the network away, sign the member
 * in after a gated tap, read the next started screen, and tap a list row with real touch events.
 */
package cn.d.sq.bbs.activity;

import static cn.d.sq.bbs.activity.HomeActivityTest.texts;
import static cn.d.sq.bbs.activity.HomeActivityTest.views;
import static cn.d.sq.bbs.activity.HomeActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.util.ToastFactory;
import stubs.signin.AccountPicker;

/** The home shell's title buttons, its featured and events tabs and its two menus (J6, J8, J9, J11, J12). */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsAndMenusTest {
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		// Borrows HomeActivityTest's set-up: the server is reset, the forum table emptied and
		// FrmMgr forgotten.
		new HomeActivityTest().setUp();
		// ToastFactory drops toasts until a message on an earlier test's looper clears its flag.
		Field shown = ToastFactory.class.getDeclaredField("isShow");
		shown.setAccessible(true);
		shown.set(null, true);
		AccountPicker.install(FrmApp.get());
		// The activity is built after the flag and the picker are in place, so its first clicks
		// see both.
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		// lets the last answers land here rather than in the next test's set-up
		for (int i = 0; i < 50; i++) {
			// Fifty rounds of 10 ms, idling the main looper each time.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The singletons are forgotten only after the late answers have arrived.
		new HomeActivityTest().tearDown();
	}

	/** Takes the network away; the returned runnable gives it back. */
	private Runnable offline() {
		ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so the returned runnable can restore it.
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the app's connectivity check fails, as it would offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		return () -> shadowOf(cm).setActiveNetworkInfo(network);
	}

	/** Checks that the tap asked for the picker's sign-in screen, and signs the member in. */
	private void signInAfter(View gated) throws Exception {
		gated.performClick();
		// signIn completes the picker screen that the tap opened.
		AccountPicker.signIn(home);
		// the account-changed receiver reloads the member card
		TextView name = (TextView) home.findViewById(R.id.sliding_left_user_name);
		// The member's name in the left menu shows that the sign-in has reached the screen.
		waitFor(() -> AccountPicker.MEMBER_NAME.equals(name.getText().toString()));
	}

	private String startedScreen() {
		Intent next = shadowOf(home).getNextStartedActivity();
		// Returns null when no activity was started. Each read consumes the intent, so the next
		// call sees only later starts.
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void postButtonNeedsTheNetworkThenASignInThenOpensTheComposer() throws Exception {
		// Id 0 collects every leaf under the indicator, which here gives the four tab titles in
		// order.
		assertEquals(Arrays.asList("我感兴趣", "精选热帖", "游戏活动", "热聊版块"), texts(home.findViewById(R.id.indicator), 0));
		View post = home.findViewById(R.id.btn_post);
		Runnable online = offline();
		post.performClick();
		// Offline, the post button only shows the no-network toast.
		assertEquals(home.getString(R.string.toast_no_aviliable_network), ShadowToast.getTextOfLatestToast());
		online.run();

		signInAfter(post);
		// Once the member is signed in, the same button opens the composer.
		post.performClick();
		Intent composer = shadowOf(home).getNextStartedActivity();
		assertEquals(PostActivity.class.getName(), composer.getComponent().getClassName());
		// The default of -1 makes a missing extra fail the assert instead of passing as 0.
		assertEquals(0, composer.getIntExtra("mark_multiple_page_tag", -1));
	}

	@Test
	public void featuredAndEventsTabsKeepTheirTopicsWhenPulledAgainOffline() throws Exception {
		// Each pair is a pager page and that page's list.
		int[][] tabs = { { 1, R.id.excellent_topic_list }, { 2, R.id.lastest_event_list } };
		String[] firsts = { "新手入门攻略大全", "周末公会活动报名" };
		for (int t = 0; t < tabs.length; t++) {
			// first is copied out for the lambda below, which can capture only an effectively
			// final value.
			String first = firsts[t];
			((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(tabs[t][0]);
			PullToRefreshListView topics = (PullToRefreshListView) home.findViewById(tabs[t][1]);
			waitFor(() -> texts(topics, R.id.item_topic_topic_title).contains(first));

			Runnable online = offline();
			// Clearing earlier toasts lets the wait below see only this refresh's toast.
			ShadowToast.reset();
			// The refresh starts offline; the list must keep the topics it already shows.
			topics.setRefreshing(true);
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(home.getString(R.string.toast_no_aviliable_network), ShadowToast.getTextOfLatestToast());
			assertTrue(texts(topics, R.id.item_topic_topic_title).contains(first));
			online.run();
		}
	}

	/** A finger tapping the list on the row at that position. */
	private static void tap(ListView list, int position) {
		// ListView holds only its visible rows, so the child index is the position minus the first
		// visible position.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		long t = SystemClock.uptimeMillis();
		// The touch lands on the row's vertical middle, 10 px from the left edge.
		float y = row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y, 0));
		// The list posts the click after the up event, so idling one second lets it run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void tappingTheSpaceAboveATabsTopicsDoesNothingAndATopicOpensIt() throws Exception {
		int[] lists = { R.id.lastest_topic_list, R.id.excellent_topic_list, R.id.lastest_event_list };
		for (int t = 0; t < lists.length; t++) {
			((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(t);
			ListView list = ((PullToRefreshListView) home.findViewById(lists[t])).getRefreshableView();
			waitFor(() -> !texts(list, R.id.item_topic_topic_title).isEmpty());
			// rows 0 and 1: the pull-to-refresh header and the space above the first topic
			tap(list, 1);
			// A null start shows that the tap opened nothing.
			assertEquals(null, startedScreen());
			tap(list, 2);
			assertEquals(TopicActivity.class.getName(), startedScreen());
		}
	}

	@Test
	public void rightMenuOpensForumsAndSearchAndAsksToSignInForAStar() throws Exception {
		home.findViewById(R.id.btn_category).performClick();
		View forums = home.findViewById(R.id.sliding_right_list);
		waitFor(() -> texts(forums, R.id.sliding_right_item_name).contains("剑侠世界"));
		// These are the section letters of the forum list, in order.
		assertEquals(Arrays.asList("G", "J", "M", "T", "Z"), texts(forums, R.id.list_title));

		// The star sits in the same row as the name, so the name's index selects it.
		int first = texts(forums, R.id.sliding_right_item_name).indexOf("剑侠世界");
		signInAfter(views(forums, R.id.sliding_right_item_tag).get(first));

		((EditText) home.findViewById(R.id.sliding_right_search_edit)).setText(" jx ");
		// The search sends the text trimmed, so " jx " arrives as jx.
		home.findViewById(R.id.sliding_right_search_btn).performClick();
		Intent search = shadowOf(home).getNextStartedActivity();
		assertEquals(SearchResultActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("jx", search.getStringExtra("searchContent"));
	}

	@Test
	public void leftMenuAsksToSignInBeforeItsShortcuts() throws Exception {
		home.findViewById(R.id.btn_personal_center).performClick();
		// Before sign-in, the name slot shows the sign-in prompt.
		assertEquals("登录/注册", ((TextView) home.findViewById(R.id.sliding_left_user_name)).getText().toString());
		// Settings opens without a sign-in.
		home.findViewById(R.id.left_menu_settings).performClick();
		assertEquals(SettingsActivity.class.getName(), startedScreen());

		signInAfter(home.findViewById(R.id.left_menu_collected_topic));
		// After the sign-in, the same shortcut opens the collected topics.
		home.findViewById(R.id.left_menu_collected_topic).performClick();
		assertEquals(MyCollectedTopicActivity.class.getName(), startedScreen());
		home.findViewById(R.id.left_menu_partaked_topic).performClick();
		Intent replied = shadowOf(home).getNextStartedActivity();
		// The replied-topics shortcut is checked by its extra, with default false so that a
		// missing flag fails.
		assertTrue(replied.getBooleanExtra("INTENT_KEY_MY_PARTAKED_TOPIC", false));
	}
}
