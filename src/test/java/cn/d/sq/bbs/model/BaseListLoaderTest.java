/*
 * Tests BaseListLoader paging against ForumServer's topic list of forum 101, which the assertions
 * show holds three topics, 1001 to 1003. The page size is forced through the ps query parameter so
 * that the three topics span several pages. statuses() records every status the loader reports, in
 * order, and the tests poll that list with waitFor. The first test follows a BaseListAdapter
 * through two pages; the second flushes pages, reloads them, then refreshes.
 */
package cn.d.sq.bbs.model;

import static cn.d.sq.bbs.activity.HomeActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DataSetObserver;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.data.UriHelper;
import cn.d.sq.bbs.data.to.TopicTO;

import com.dorrevik.android.base.adapter.BaseListAdapter;
import com.dorrevik.android.base.data.model.BaseModel;
import com.dorrevik.android.base.data.model.StatusChangedListener;
import com.dorrevik.android.base.data.model.StatusChangedListener.Status;
import com.dorrevik.android.base.util.UriUtils;
import stubs.forum.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class BaseListLoaderTest {

	@Test
	public void pagesTopicsIntoTheAdapterUntilAShortPage() throws Exception {
		ForumServer.start().reset();
		// A page size of 2 over three topics gives a full first page and a short second page. The
		// short page is what ends paging with NO_MORE.
		Uri uri = UriUtils.replaceQueryParameter(UriHelper.getTopicList(101, "all", -1, 3), "ps", "2");
		BaseListLoader<TopicTO> loader = new BaseListLoader<TopicTO>(FrmApp.get().getRequestQueue(), uri, false);
		List<Status> statuses = statuses(loader);
		// getView is never called here: only the adapter's count, its items and its change
		// notifications are checked.
		BaseListAdapter<TopicTO> adapter = new BaseListAdapter<TopicTO>(loader) {
			public View getView(int position, View convertView, ViewGroup parent) {
				return null;
			}
		};
		// A one-element array lets the anonymous observer increment a counter that the test reads,
		// which a local int cannot allow.
		final int[] changes = new int[1];
		adapter.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				changes[0]++;
			}
		});

		loader.startLoadItems();
		waitFor(() -> statuses.contains(Status.DONE));
		assertEquals(2, adapter.getCount());
		loader.startLoadNextPage();
		waitFor(() -> statuses.contains(Status.NO_MORE));

		// Each page load reports LOADING and then its outcome: DONE for the full first page,
		// NO_MORE for the short second page.
		assertEquals(Arrays.asList(Status.LOADING, Status.DONE, Status.LOADING, Status.NO_MORE), statuses);
		// One data-set change per loaded page.
		assertEquals(2, changes[0]);
		assertFalse(loader.hasMore());
		HashSet<Long> ids = new HashSet<Long>();
		for (int i = 0; i < adapter.getCount(); i++) {
			ids.add(adapter.getItem(i).topicId);
		}
		// Compared as a set, so the check holds whatever order the server returns the topics in.
		assertEquals(new HashSet<Long>(Arrays.asList(1001L, 1002L, 1003L)), ids);
		// each position belongs to the page it came with
		assertEquals(uri.toString(), loader.getUriByPosition(1));
		// Position 2 lies on the second page, whose URI carries pn=2. The URI itself is the
		// failure message.
		assertTrue(loader.getUriByPosition(2), loader.getUriByPosition(2).endsWith("pn=2"));
	}

	/** A flushed item comes back from its own page, and a refresh pages again from the first page. */
	@Test
	public void reloadsAFlushedItemFromItsPageAndRefreshesFromTheFirstPage() throws Exception {
		ForumServer.start().reset();
		// A page size of 1 makes each topic its own page, so pages can be flushed one at a time.
		Uri uri = UriUtils.replaceQueryParameter(UriHelper.getTopicList(101, "all", -1, 3), "ps", "1");
		BaseListLoader<TopicTO> loader = new BaseListLoader<TopicTO>(FrmApp.get().getRequestQueue(), uri, false);
		List<Status> statuses = statuses(loader);
		loader.startLoadItems();
		// Each poll asks for the next page once the latest status is DONE, so pages keep loading
		// until the loader reports NO_MORE.
		waitFor(() -> {
			if (statuses.get(statuses.size() - 1) == Status.DONE) {
				loader.startLoadNextPage();
			}
			return statuses.contains(Status.NO_MORE);
		});
		assertEquals(3, loader.getCount());
		long first = loader.getItem(0).topicId;
		long second = loader.getItem(1).topicId;

		// With a window distance of 0, reading item 2 leaves the pages of items 0 and 1 outside
		// the window, so flushUnusedPages can drop them.
		loader.setWindowDistance(0);
		loader.getItem(2);
		loader.flushUnusedPages();
		// Until its page is fetched again, item 0 reads as null. The poll keeps reading it until
		// the same topic is back.
		waitFor(() -> loader.getItem(0) != null);
		assertEquals(first, loader.getItem(0).topicId);

		// After the refresh the count falls back to one before the next page is requested.
		loader.refresh();
		waitFor(() -> loader.getCount() == 1);
		loader.startLoadNextPage();
		waitFor(() -> loader.getCount() == 2);
		// The second page after a refresh holds the same topic as before the refresh.
		assertEquals(second, loader.getItem(1).topicId);
	}

	/** The statuses the loader reports from now on, in order. */
	private static List<Status> statuses(BaseListLoader<TopicTO> loader) {
		// The listener appends each status as it arrives. Callers must register before starting a
		// load, or its first LOADING is missed.
		final List<Status> statuses = new ArrayList<Status>();
		loader.addStatusChangedListener(new StatusChangedListener() {
			public void onChanged(BaseModel<?, ?> base, Status status) {
				statuses.add(status);
			}
		});
		return statuses;
	}
}
