/*
 * Drives the home screen in Robolectric against ForumServer to check the forum tab. It switches
 * the pager to that tab, waits for the forum list to fill and checks the group headers. It then
 * opens a forum, lets its topic list load, returns home and checks that a browsed group now leads
 * the list. The helpers waitFor, texts and views come from HomeActivityTest, as does the teardown.
 */
package cn.d.sq.bbs.fragment;

import static cn.d.sq.bbs.activity.HomeActivityTest.texts;
import static cn.d.sq.bbs.activity.HomeActivityTest.waitFor;
import static cn.d.sq.bbs.activity.HomeActivityTest.views;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.d.sq.bbs.R;
import cn.d.sq.bbs.activity.HomeActivity;
import cn.d.sq.bbs.activity.HomeActivityTest;
import cn.d.sq.bbs.activity.TopicListActivity;
import stubs.forum.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class ForumFrgmntTest {

	@After
	public void tearDown() throws Exception {
		// Delegates to HomeActivityTest's teardown so the two classes clean up the same way.
		new HomeActivityTest().tearDown();
	}

	/** The forum tab loads as it is first shown, one header above each group's rows; a forum opened from it is listed as browsed. */
	@Test
	public void forumTabShowsOneHeaderPerForumGroupAndTheForumsBrowsed() throws Exception {
		// Resets the forum server so the groups and topics checked below come from its starting
		// data.
		ForumServer.start().reset();
		ActivityController<HomeActivity> started = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = started.get();
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(3);
		View forums = home.findViewById(R.id.forum_list);
		// The list only loads once its tab is shown, so this polls until three forum names appear
		// instead of asserting at once.
		waitFor(() -> texts(forums, R.id.item_home_forum_name_left).size() == 3);

		// 精品网游: 剑侠世界 and 梦幻西游 in one row; 热门网游: all three of group 8373 in two rows
		assertEquals(3, texts(forums, R.id.item_home_forum_name_left).size());
		assertEquals(Arrays.asList("精品网游", "热门网游"), texts(forums, R.id.list_title));

		// Clicks the left half of the first row, whose name is 剑侠世界. The TopicListActivity it
		// starts is rebuilt from the shadow's next started intent.
		views(forums, R.id.item_home_forum_part_left).get(0).performClick();
		ActivityController<TopicListActivity> forum = Robolectric.buildActivity(TopicListActivity.class,
				shadowOf(home).getNextStartedActivity());
		// Home is paused before the topic list is set up and resumed after it is destroyed, which
		// is the lifecycle order of a real switch between activities.
		started.pause();
		forum.setup();
		// Waits until the forum's topic appears in its list before closing it.
		waitFor(() -> texts(forum.get().findViewById(R.id.topic_list_lv), 0).contains("这个副本怎么打？"));
		forum.pause().stop().destroy();
		started.resume();
		// After the return a third header is added in front of the two groups, and its row holds
		// the forum just opened.
		waitFor(() -> texts(forums, R.id.list_title).contains("最近浏览"));
		assertEquals(Arrays.asList("最近浏览", "精品网游", "热门网游"), texts(forums, R.id.list_title));
		assertEquals("剑侠世界", texts(forums, R.id.item_home_forum_name_left).get(0));
	}
}
