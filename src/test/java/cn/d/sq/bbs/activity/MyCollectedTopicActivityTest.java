/*
 * Tests the favourite-topics screen opened from the home left menu. In the first test a topic is
 * starred from its detail screen and listed, and deleting it empties the list; a second instance
 * of the screen must then show the empty view too. The second test adds three favourites directly
 * through the member/addFavTopic endpoint. It taps two deletes back to back, the second while the
 * first answer is still queued on the main thread, and checks that exactly the third topic
 * survives. Row positions are offset by the list's header count.
 */
package cn.d.sq.bbs.activity;

import static cn.d.sq.bbs.activity.HomeActivityTest.waitFor;
import static cn.d.sq.bbs.activity.Steps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.view.View;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.d.sq.bbs.R;

@RunWith(RobolectricTestRunner.class)
public class MyCollectedTopicActivityTest {

	@Before
	public void setUp() {
		Steps.freshStart();
	}

	@Test
	public void listsTheFavouriteTopicsAndDeletesOne() throws Exception {
		Steps.signIn();
		TopicActivity topic = TopicActivityMemberTest.open(101, 1001);
		topic.findViewById(R.id.topic_detail_title_collect).performClick();
		// The favourite is saved through the server, and the success toast is the signal that it
		// was stored.
		waitFor(() -> Steps.toasts().contains("收藏成功"));

		HomeActivity home = Steps.home();
		MyCollectedTopicActivity mine = Steps.fromLeftMenu(home, R.id.left_menu_collected_topic, MyCollectedTopicActivity.class);
		ListView list = Steps.list(mine, R.id.collected_topic_list);
		waitFor(() -> !rows(list, R.id.item_my_collected_topic_title).isEmpty());
		assertEquals(Arrays.asList("新手入门攻略大全"), rows(list, R.id.item_my_collected_topic_title));
		// Header rows come first in the adapter, so the first topic sits at getHeaderViewsCount,
		// not at 0.
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		row.performLongClick();
		row.findViewById(R.id.item_my_collected_topic_name_del).performClick();
		waitFor(() -> rows(list, R.id.item_my_collected_topic_title).isEmpty());

		// A second instance is opened so the empty state is checked on a fresh load, not only on
		// the adapter the delete just edited.
		MyCollectedTopicActivity again = Steps.fromLeftMenu(home, R.id.left_menu_collected_topic, MyCollectedTopicActivity.class);
		waitFor(() -> again.findViewById(R.id.empty_collected_topic).isShown());
		assertTrue(again.findViewById(R.id.empty_collected_topic).isShown());
	}

	@Test
	public void twoTopicsDeletedOneRightAfterTheOtherLeaveTheThird() throws Exception {
		Steps.signIn();
		// Ids 1001 to 1003 inclusive give three favourites, all in forum 101.
		for (long id = 1001; id <= 1003; id++) {
			TopicActivityTest.post("member/addFavTopic", "forumId=101&topicId=" + id);
		}
		MyCollectedTopicActivity mine = Steps.fromLeftMenu(Steps.home(), R.id.left_menu_collected_topic, MyCollectedTopicActivity.class);
		ListView list = Steps.list(mine, R.id.collected_topic_list);
		waitFor(() -> rows(list, R.id.item_my_collected_topic_title).size() == 3);
		// The titles are captured before any delete, so the expected survivor is whatever the
		// server listed third.
		List<String> titles = rows(list, R.id.item_my_collected_topic_title);
		// Both row views are built while all three topics are still listed, so the second one
		// still refers to the second topic after the first is removed.
		View first = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		View second = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
		first.performLongClick();
		first.findViewById(R.id.item_my_collected_topic_name_del).performClick();
		// the second delete is tapped once the first answer waits on the main thread
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			// Each pass sleeps 10 ms, and the loop stops early once the main looper has a task
			// waiting; with at most 500 passes the wait is capped at about 5 s.
			Thread.sleep(10);
		}
		second.performLongClick();
		second.findViewById(R.id.item_my_collected_topic_name_del).performClick();
		waitFor(() -> rows(list, R.id.item_my_collected_topic_title).size() == 1);
		// subList(2, 3) is just the third title, the one that neither delete touched.
		assertEquals(titles.subList(2, 3), rows(list, R.id.item_my_collected_topic_title));
	}
}
