/*
 * Tests SearchResultActivity, which filters forums from the local all_forum table as the search
 * box changes and searches topics on the stub server when the search button is tapped. Setup and
 * teardown reuse HomeActivityTest's. The cases filter by initial letters and by part of a name,
 * refuse a blank query, and open a topic row while the header and footer rows open nothing. They
 * also check that a favourites load arriving later keeps the filter, and that a failed next page
 * shows a retry footer which then loads the rest.
 */
package cn.d.sq.bbs.activity;

import static cn.d.sq.bbs.activity.HomeActivityTest.texts;
import static cn.d.sq.bbs.activity.HomeActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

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
import cn.d.sq.bbs.core.FrmMgr;
import cn.d.sq.bbs.core.FrmMgrTest;
import stubs.forum.ForumServer;
import stubs.signin.AccountPicker;

/** Searching forums (the local table, by pinyin or name) and topics (the server) (J34). */
@RunWith(RobolectricTestRunner.class)
public class SearchResultActivityTest {

	@Before
	public void setUp() throws Exception {
		// A throwaway HomeActivityTest runs its fixture; since the object is dropped at once, only
		// effects kept outside that instance carry over.
		new HomeActivityTest().setUp();
	}

	@After
	public void tearDown() throws Exception {
		new HomeActivityTest().tearDown();
	}

	@Test
	public void filtersForumsAsYouTypeAndSearchesTopics() throws Exception {
		FrmMgr.getInstance(FrmApp.get()).refreshAllForums();
		// Waits until the forum table has at least one row before the screen reads it.
		waitFor(() -> FrmMgrTest.rows("select FORUM_ID from all_forum").length() > 0);
		SearchResultActivity search = Robolectric.buildActivity(SearchResultActivity.class, new Intent()).setup().get();
		View forums = search.findViewById(R.id.search_result_forum_lv);
		// Five rows is the whole forum table, unfiltered.
		waitFor(() -> names(forums).size() == 5);
		EditText box = (EditText) search.findViewById(R.id.search_result_title_forum);

		// Letters match one forum by its initials.
		type(box, "MH");
		assertEquals(Arrays.asList("梦幻西游"), names(forums));
		type(box, "乐园");
		assertEquals(Arrays.asList("灌水乐园"), names(forums));
		// No forum matches, so the list is empty and the empty footer is shown.
		type(box, "qq");
		assertTrue(names(forums).isEmpty());
		assertTrue(search.findViewById(R.id.refresh_list_footer_empty_info).isShown());

		// an empty box is refused
		type(box, "  ");
		// A box holding only spaces counts as empty and is refused with a toast.
		search.findViewById(R.id.search_result_title_search).performClick();
		assertEquals("亲，来点内容撒", ShadowToast.getTextOfLatestToast());

		type(box, "首领");
		search.findViewById(R.id.search_result_title_search).performClick();
		// The search runs first, then the topic tab is shown.
		search.findViewById(R.id.search_result_topic).performClick();
		// The pull-to-refresh view wraps a plain ListView, found under android.R.id.list.
		ListView topics = (ListView) search.findViewById(R.id.search_result_topic_lv).findViewById(android.R.id.list);
		waitFor(() -> texts(topics, R.id.search_result_topic_item_title).contains("这个副本怎么打？"));
		assertEquals(Arrays.asList("这个副本怎么打？"), texts(topics, R.id.search_result_topic_item_title));
		// Position 0 is the refresh header, so the single result sits at 1.
		topics.performItemClick(null, 1, 0);
		Intent topic = shadowOf(search).getNextStartedActivity();
		assertEquals(1002, topic.getLongExtra("topicId", 0));
		// the refresh header and the footer open nothing
		topics.performItemClick(null, 0, 0);
		// With one result the footer sits at position 2.
		topics.performItemClick(null, 2, 0);
		assertEquals(null, shadowOf(search).getNextStartedActivity());
	}

	@Test
	public void searchTextThatHidesAFavouriteForumShowsTheMatches() throws Exception {
		AccountPicker.install(FrmApp.get());
		Steps.signIn();
		FrmMgr.getInstance(FrmApp.get()).refreshAllForums();
		Steps.forumsSynced();
		TopicListActivityMemberTest.open(101, "剑侠世界").findViewById(R.id.topic_list_title_collect).performClick();
		// Waits until forum 101 is the only favourite; the comparison is on the exact text "101".
		waitFor(() -> FrmMgrTest.rows("select FORUM_ID from all_forum where IS_FAV=1").equals("101"));
		// the favourites are read after the whole list, which "MH" has already filtered
		SearchResultActivity search = Robolectric.buildActivity(SearchResultActivity.class,
				new Intent().putExtra("searchContent", "MH")).setup().get();
		View forums = search.findViewById(R.id.search_result_forum_lv);
		waitFor(() -> !names(forums).isEmpty());
		// Idling lets the favourites load finish, and the list must still show only the forum
		// matching "MH".
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("梦幻西游"), names(forums));
	}

	@Test
	public void nextPageOfTopicsThatFailsOffersARetry() throws Exception {
		for (int i = 0; i < 11; i++) { // one more than a page
			// Each topic gets a distinct title numbered by i.
			TopicActivityTest.postTopic("第" + i + "帖");
		}
		SearchResultActivity search = Robolectric.buildActivity(SearchResultActivity.class,
				new Intent().putExtra("searchContent", "topic")).setup().get();
		search.findViewById(R.id.search_result_topic).performClick();
		PullToRefreshListView pull = (PullToRefreshListView) search.findViewById(R.id.search_result_topic_lv);
		ListView topics = pull.getRefreshableView();
		// The first page holds ten topics, one short of the total.
		waitFor(() -> found(topics) == 10);
		ForumServer.outOfReach();
		// The retry control lives in the list footer and is looked up before the failure.
		View retry = topics.findViewById(R.id.refresh_list_footer_retry);
		try {
			// scrolled to the end
			pull.onScroll(topics, 0, topics.getCount(), topics.getCount());
			pull.onScrollStateChanged(topics, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			waitFor(() -> retry.getVisibility() == View.VISIBLE);
		} finally {
			ForumServer.start();
		}
		assertEquals(View.VISIBLE, retry.getVisibility());
		// While retry is shown, the empty footer stays hidden.
		assertEquals(View.GONE, topics.findViewById(R.id.refresh_list_footer_empty).getVisibility());
		retry.performClick();
		// Retrying with the server back loads the eleventh topic.
		waitFor(() -> found(topics) == 11);
		// A successful page hides retry again.
		assertEquals(View.GONE, retry.getVisibility());
	}

	/** The topics the list holds, without its header and footers. */
	private static int found(ListView topics) {
		// ListView wraps its adapter in a HeaderViewListAdapter once headers or footers are added,
		// so the wrapped adapter's count leaves those rows out.
		return ((HeaderViewListAdapter) topics.getAdapter()).getWrappedAdapter().getCount();
	}

	private static void type(EditText box, String text) {
		box.setText(text);
		// Running the main looper applies the filtering the text change started before anything is
		// asserted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> names(View forums) {
		return texts(forums, R.id.item_search_result_forum_name);
	}
}
