/*
 * Checks the two list screens that MyPostedAndPartakedTopicActivity serves from the home left
 * menu: the signed-in member's posted topics and the topics the member replied to. The same
 * activity class and list id serve both; only the menu entry that opens them differs. The posted
 * list must hold exactly two titles in order, and tapping its footer must start nothing. The
 * replied list must hold one title.
 */
package cn.d.sq.bbs.activity;

import static cn.d.sq.bbs.activity.HomeActivityTest.waitFor;
import static cn.d.sq.bbs.activity.Steps.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.d.sq.bbs.R;

@RunWith(RobolectricTestRunner.class)
public class MyPostedAndPartakedTopicActivityTest {

	@Before
	public void setUp() {
		Steps.freshStart();
	}

	@Test
	public void listsMyPostedAndMyRepliedTopics() throws Exception {
		Steps.signIn();
		HomeActivity home = Steps.home();
		MyPostedAndPartakedTopicActivity posted = Steps.fromLeftMenu(home, R.id.left_menu_posted_topic,
				MyPostedAndPartakedTopicActivity.class);
		ListView list = Steps.list(posted, R.id.posted_topic_content);
		// Rows load in the background, so the test waits until both titles are there before
		// comparing.
		waitFor(() -> rows(list, R.id.stick_item_title).size() == 2);
		assertEquals(Arrays.asList("灌水专用帖", "这个副本怎么打？"), rows(list, R.id.stick_item_title));
		// getCount counts headers, topics and footers, so subtracting the footers gives the first
		// footer's position; with no header, two topics and one footer that is 3 - 1 = 2.
		list.performItemClick(null, list.getCount() - list.getFooterViewsCount(), 0); // the footer opens nothing
		assertEquals(null, shadowOf(posted).getNextStartedActivity());

		MyPostedAndPartakedTopicActivity replied = Steps.fromLeftMenu(home, R.id.left_menu_partaked_topic,
				MyPostedAndPartakedTopicActivity.class);
		ListView list2 = Steps.list(replied, R.id.posted_topic_content);
		// The second screen loads its own rows, so it needs its own wait before the assertion.
		waitFor(() -> !rows(list2, R.id.stick_item_title).isEmpty());
		assertEquals(Arrays.asList("新手入门攻略大全"), rows(list2, R.id.stick_item_title));
	}
}
