package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The {@link PullToRefreshListView2} that the pull-disabled screens declare: they start every
 * load with setRefreshing(boolean), which PullToRefreshListView2 already hands to the listener.
 */
public class PullToRefreshListView2Fixed extends PullToRefreshListView2 {

	public PullToRefreshListView2Fixed(Context context, AttributeSet attrs) {
		// Adds nothing: setRefreshing already reaches the listener through PullToRefreshListView2.
		super(context, attrs);
	}
}
