package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.reflect.Field;

/**
 * A {@link PullToRefreshListView} whose {@link #setRefreshing(boolean)} calls the
 * OnRefreshListener, as a finger pull does: the screens start their first load that way.
 */
public class PullToRefreshListViewFixed extends PullToRefreshListView {

	public PullToRefreshListViewFixed(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onRefreshing(boolean doScroll) {
		// super first, so getState() already holds the state setRefreshing asked for.
		super.onRefreshing(doScroll);
		if (getState() == State.MANUAL_REFRESHING) {
			callRefreshListener(this);
		}
	}

	/**
	 * Calls the listener set with setOnRefreshListener(OnRefreshListener), which the library keeps
	 * to itself and calls only when a pull is let go.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void callRefreshListener(PullToRefreshBase view) {
		try {
			// Found by name at run time; if the library renames the field this throws
			// IllegalStateException at the first setRefreshing.
			Field field = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
			field.setAccessible(true);
			OnRefreshListener listener = (OnRefreshListener) field.get(view);
			if (listener != null) {
				listener.onRefresh(view);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
