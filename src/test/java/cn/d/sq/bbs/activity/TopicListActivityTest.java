/*
 * Drives the topic list screen against ForumServer. It waits for forum 101's three seed topics,
 * then changes class, order and filter through the menus and checks which titles remain and in
 * what order. It also checks the footer tap, the empty-filter message and the site button's
 * intent. A second test opens the screen from a view intent carrying a forum address instead of
 * extras. The tall screen qualifier lets every row lay out, so the texts read from the list
 * include all of them.
 */
package cn.d.sq.bbs.activity;

import static cn.d.sq.bbs.activity.HomeActivityTest.texts;
import static cn.d.sq.bbs.activity.HomeActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.d.sq.bbs.R;
import stubs.forum.ForumServer;

/** A forum's topic list (J13); a tall screen lays out every row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class TopicListActivityTest {

	/**
	 * These are the seed titles in their default order. titles() filters the shown texts against
	 * this list, so any other text in the rows is ignored.
	 */
	private static final List<String> FORUM_101 = Arrays.asList("新手入门攻略大全", "这个副本怎么打？", "你最喜欢哪个门派？");

	/** The titles of forum 101's seed topics that the list shows, in order. */
	private static List<String> titles(TopicListActivity list) {
		// Reads the texts under the list view and keeps only seed titles. retainAll keeps the
		// order in which they were shown, so order checks work on the result.
		List<String> shown = texts(list.findViewById(R.id.topic_list_lv), 0);
		shown.retainAll(FORUM_101);
		return shown;
	}

	/** Opens the menu and taps its option with that text. */
	private static void choose(TopicListActivity list, int menu, String option) {
		// The menu button opens the option grid. Each label sits two levels below the view that
		// takes the click, hence the two getParent() calls.
		list.findViewById(menu).performClick();
		View grid = list.findViewById(R.id.topic_list_option_grid);
		for (View cell : HomeActivityTest.views(grid, R.id.topic_list_menu_option_des)) {
			// Every cell whose text matches is clicked. An option text that matches nothing clicks
			// nothing and raises no error here.
			if (((TextView) cell).getText().toString().equals(option)) {
				((View) cell.getParent().getParent()).performClick();
			}
		}
	}

	@Test
	public void forumShowsItsDetailsAndTopicsByClassOrderAndFilter() throws Exception {
		ForumServer.start().reset();
		TopicListActivity list = Robolectric.buildActivity(TopicListActivity.class,
				new Intent().putExtra("forumId", 101L).putExtra("forumName", "剑侠世界")).setup().get();
		waitFor(() -> titles(list).size() == 3);
		assertEquals(FORUM_101, titles(list));
		assertEquals("3", ((TextView) list.findViewById(R.id.topic_list_num)).getText().toString());
		assertEquals("版主:member10002", ((TextView) list.findViewById(R.id.topic_list_version_axe_info)).getText().toString());
		// a tap on the footer row opens nothing
		ListView rows = Steps.list(list, R.id.topic_list_lv);
		// The first footer comes after all headers and data rows. For example, with 4 rows of
		// which 1 is a footer, this clicks position 3.
		rows.performItemClick(null, rows.getCount() - rows.getFooterViewsCount(), 0);
		assertEquals(null, shadowOf(list).getNextStartedActivity());

		choose(list, R.id.topic_list_sort, "求助");
		waitFor(() -> titles(list).size() == 1);
		assertEquals(Arrays.asList("这个副本怎么打？"), titles(list));

		choose(list, R.id.topic_list_sort, "全部");
		waitFor(() -> titles(list).size() == 3);
		choose(list, R.id.topic_list_sequence, "最新发表");
		// Waits for the new order, not just the count, since the count is already 3 before the
		// reordered list arrives.
		waitFor(() -> titles(list).size() == 3 && titles(list).indexOf("这个副本怎么打？") == 0);
		assertEquals(Arrays.asList("这个副本怎么打？", "你最喜欢哪个门派？", "新手入门攻略大全"), titles(list));

		// a filter that leaves nothing
		choose(list, R.id.topic_list_filter, "推荐");
		TextView empty = (TextView) list.findViewById(R.id.refresh_list_footer_empty_info);
		// isShown() is true only when the view and all its ancestors are visible, so this waits
		// until the empty footer actually appears.
		waitFor(() -> empty.isShown());
		assertEquals(list.getString(R.string.empty_filter_null), empty.getText().toString());
		assertTrue(titles(list).isEmpty());

		list.findViewById(R.id.topic_list_jumped).performClick();
		// The jump button starts an activity, and its "title" and "url" extras carry the forum's
		// site.
		Intent site = shadowOf(list).getNextStartedActivity();
		assertEquals("游戏官网", site.getStringExtra("title"));
		assertEquals("http://wap.forum.example/wap/101?fr=bbs&oa_appid=1001&oa_at=", site.getStringExtra("url"));
	}

	@Test
	public void forumAddressFromOutsideWithoutADotOrANumberOpensTheScreen() throws Exception {
		ForumServer.start().reset();
		// This address has no dot and ends in a number, and the list that loads is forum 101's.
		TopicListActivity list = Robolectric.buildActivity(TopicListActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://sq.forum.example/forum_list_101"))).setup().get();
		waitFor(() -> titles(list).size() == 3);
		assertEquals(FORUM_101, titles(list));
		// For an address with a dot and no number, the test checks only that the activity does not
		// finish.
		TopicListActivity other = Robolectric.buildActivity(TopicListActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://sq.forum.example/forum_list_new.html"))).setup().get();
		assertFalse(other.isFinishing());
	}
}
