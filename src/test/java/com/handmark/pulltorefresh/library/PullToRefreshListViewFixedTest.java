/*
 * Checks that a PullToRefreshListViewFixed with pulling disabled still loads its first page when
 * setRefreshing(true) is called from code. The refresh listener starts the BaseListLoader, and a
 * status listener ends the refresh once the loader reports anything but LOADING. The test idles
 * the main looper until refreshing stops and then counts the adapter's rows.
 */
package com.handmark.pulltorefresh.library;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.data.UriHelper;
import cn.d.sq.bbs.data.to.TopicTO;
import cn.d.sq.bbs.model.BaseListLoader;

import com.dorrevik.android.base.adapter.BaseListAdapter;
import com.dorrevik.android.base.data.model.BaseModel;
import com.dorrevik.android.base.data.model.StatusChangedListener;
import stubs.forum.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewFixedTest {

	/** The pull-disabled topic lists start their first load with setRefreshing(true) alone. */
	@Test
	public void setRefreshingLoadsTheFirstPage() throws Exception {
		ForumServer.start().reset();
		final BaseListLoader<TopicTO> loader = new BaseListLoader<TopicTO>(FrmApp.get().getRequestQueue(),
				UriHelper.getTopicList(101, "all", -1, 3), false);
		final PullToRefreshListViewFixed list = new PullToRefreshListViewFixed(FrmApp.get(), null);
		// With pulling disabled the user cannot start a refresh, so setRefreshing is the only way
		// a load begins.
		list.setMode(PullToRefreshBase.Mode.DISABLED);
		BaseListAdapter<TopicTO> adapter = new BaseListAdapter<TopicTO>(loader) {
			public View getView(int position, View convertView, ViewGroup parent) {
				// Returns a real view because the ListView lays out the rows it is given.
				return new View(parent.getContext());
			}
		};
		list.getRefreshableView().setAdapter(adapter);
		loader.addStatusChangedListener(new StatusChangedListener() {
			public void onChanged(BaseModel<?, ?> model, Status status) {
				// Any status other than LOADING means the load has ended. The isRefreshing check
				// keeps onRefreshComplete from running when no refresh is in progress.
				if (status != Status.LOADING && list.isRefreshing()) {
					list.onRefreshComplete();
				}
			}
		});
		list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loader.startLoadItems();
			}
		});

		// The test relies on this call reaching the refresh listener, which is what starts the
		// load.
		list.setRefreshing(true);
		// Up to 1000 rounds of idling and 10 ms sleeps, ending once the status listener has
		// completed the refresh.
		for (int i = 0; list.isRefreshing() && i < 1000; i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(10);
		}

		assertFalse(list.isRefreshing());
		assertEquals(3, adapter.getCount()); // topics 1001..1003 of forum 101
	}
}
