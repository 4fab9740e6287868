package com.emilsjolander.components.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Stand-in for the StickyListHeaders library's list view (old package name, not served): a
 * ListView that shows the adapter's header view above the first row of each header id. Header
 * and footer views, item positions and item clicks are the plain ListView's.
 */
public class StickyListHeadersListView extends ListView {

	public interface OnHeaderClickListener {
		void onHeaderClick(StickyListHeadersListView list, View header, int itemPosition, long headerId);
	}

	private OnHeaderClickListener mOnHeaderClickListener;

	public StickyListHeadersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** With no listener a click on a header goes to its row, as any click on the row. */
	public void setOnHeaderClickListener(OnHeaderClickListener listener) {
		mOnHeaderClickListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter instanceof StickyListHeadersAdapter
				? new HeaderAdapter((StickyListHeadersAdapter) adapter) : adapter);
	}

	/** A row: the header when the row starts its group, then the adapter's item view. */
	private static class Row extends LinearLayout {
		View header;
		View item;

		Row(Context context) {
			super(context);
			setOrientation(VERTICAL);
		}

		void show(View shownHeader, View newItem) {
			removeAllViews();
			if (shownHeader != null) {
				addView(shownHeader);
			}
			addView(newItem);
			item = newItem;
		}
	}

	/** Passes everything to the app's adapter but wraps each item view in a {@link Row}. */
	private class HeaderAdapter implements ListAdapter {
		private final StickyListHeadersAdapter mAdapter;

		HeaderAdapter(StickyListHeadersAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Each header scrolls with its row here. The library also pins the current group's
			// header at the top of the list, which this stub never does.
			Row row = convertView instanceof Row ? (Row) convertView : new Row(getContext());
			View item = mAdapter.getView(position, row.item, parent);
			View header = null;
			final long headerId = mAdapter.getHeaderId(position);
			if (position == 0 || headerId != mAdapter.getHeaderId(position - 1)) {
				header = row.header = mAdapter.getHeaderView(position, row.header, parent);
				if (mOnHeaderClickListener != null) {
					header.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mOnHeaderClickListener.onHeaderClick(StickyListHeadersListView.this, v, position, headerId);
						}
					});
				}
			}
			row.show(header, item);
			return row;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mAdapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return mAdapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mAdapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mAdapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return mAdapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return mAdapter.isEmpty();
		}
	}
}
