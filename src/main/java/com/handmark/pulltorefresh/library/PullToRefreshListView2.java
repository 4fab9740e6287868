package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;

/**
 * Pull-to-refresh over a {@link StickyListHeadersListView}. Like {@link PullToRefreshListView} the
 * list starts with one header row of its own, which the callers' item positions count, and like
 * {@link PullToRefreshListViewFixed} setRefreshing(boolean) calls the OnRefreshListener.
 */
public class PullToRefreshListView2 extends PullToRefreshAdapterViewBase<StickyListHeadersListView> {

	public PullToRefreshListView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected StickyListHeadersListView createRefreshableView(Context context, AttributeSet attrs) {
		StickyListHeadersListView lv = new StickyListHeadersListView(context, attrs);
		// An empty, unselectable header row, so item positions start at 1 as in
		// PullToRefreshListView.
		lv.addHeaderView(new FrameLayout(context), null, false);
		return lv;
	}

	@Override
	protected void onRefreshing(boolean doScroll) {
		super.onRefreshing(doScroll);
		// A pull ends in another state and reaches the listener through the library, so only
		// setRefreshing calls it here.
		if (getState() == State.MANUAL_REFRESHING) {
			PullToRefreshListViewFixed.callRefreshListener(this);
		}
	}
}
