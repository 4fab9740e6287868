/*
 * Lays out the views from a CustomAdapter as rows of columnCount equal-width cells inside a
 * vertical LinearLayout. redraw clears the grid, stores the column count and the adapter, and
 * builds every row anew. Nothing is recycled, so the adapter's getView is asked for each cell on
 * each redraw. When the item count is not a multiple of the column count, the last row is filled
 * out with blank copies of item 0.
 */
package cn.d.sq.bbs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;

/**
 * 自定义网格控件
 */
public class CustomGrid extends LinearLayout {
	/**
	 * Cells per row; only redraw changes it.
	 */
	private int columnCount = 4;
	private CustomAdapter mAdapter;

	public CustomGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public synchronized void redraw(int columnCount, CustomAdapter adapter) {
		// 初始化所有配置项
		removeAllViews();
		this.columnCount = columnCount;
		this.mAdapter = adapter;
		LinearLayout.LayoutParams lyparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setLayoutParams(lyparams);

		init();
	}

	private void init() {
		removeAllViewsInLayout();
		LinearLayout row = null;
		int count = 0;
		// A new row starts every columnCount items; count tracks the number of rows, so
		// columnCount must be greater than zero.
		for (int i = 0; i < mAdapter.getCount(); i++) {
			// With 10 items and 4 columns, rows start at items 0, 4 and 8, which makes count 3.
			if (i % columnCount == 0) {
				row = initRow();
				count += 1;
			}
			initCheckBoxView(row, i, true);
		}
		// The last row is filled with blank cells so it has columnCount equal-weight cells, like
		// the other rows.
		if (columnCount * count > mAdapter.getCount()) {
			// Continuing that example, 4 * 3 - 10 = 2 blank cells are added to the third row.
			for (int i = 0; i < (columnCount * count) - mAdapter.getCount(); i++) {
				initCheckBoxView(row, 0, false);
			}
		}
	}

	private LinearLayout initRow() {
		LinearLayout.LayoutParams row_lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		row_lp.gravity = Gravity.CENTER_VERTICAL;
		LinearLayout list_item_row = new LinearLayout(getContext());
		list_item_row.setOrientation(LinearLayout.HORIZONTAL);
		list_item_row.setLayoutParams(row_lp);
		list_item_row.setBackgroundColor(getContext().getResources().getColor(R.color.bg_light_gray1));
		addView(list_item_row);
		return list_item_row;
	}

	/**
	 * Gets the view for position from the adapter and adds it to the row at weight 1 and a height
	 * of 50 scaled units, so the cells share the row's width equally. For a blank cell the view
	 * must be a RelativeLayout whose first child is a RelativeLayout whose first child is a
	 * TextView, and that text is cleared. getView must return a view with no parent on each call,
	 * as addView refuses a view that already has one.
	 */
	private void initCheckBoxView(LinearLayout list_item_row, int position, boolean isShow) {
		RelativeLayout rl = (RelativeLayout) mAdapter.getView(position);
		if (!isShow) {
			RelativeLayout tempRl = (RelativeLayout) rl.getChildAt(0);
			TextView tv = (TextView) tempRl.getChildAt(0);
			tv.setText("");
		}
		LinearLayout.LayoutParams cb_lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				FrmApp.get().getIntForScalY(50));
		cb_lp.weight = 1;
		cb_lp.gravity = Gravity.CENTER;
		rl.setLayoutParams(cb_lp);
		list_item_row.addView(rl);
	}

	public interface CustomAdapter {
		int getCount();
		View getView(int position);
	}
}
