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
 * Lays out the adapter's views as a grid of horizontal rows, columnCount cells per row, padding
 * the last row with blank cells so every cell keeps the same width.
 */
public class ExpressionGrid extends LinearLayout{
    private int columnCount = 6;
    private ExpressionAdapter mAdapter;

    public ExpressionGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Clears the grid and rebuilds it from the adapter. columnCount is the cell count per row and
     * must be above zero, since init() takes the cell index modulo it.
     */
    public synchronized void redraw(int columnCount , ExpressionAdapter adapter){
        removeAllViews();
        this.columnCount = columnCount;
        this.mAdapter = adapter;
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER_VERTICAL);
        this.setLayoutParams(ll);
        init();
    }

    private void init() {
        removeAllViewsInLayout();
        int lineNum = 0;
        LinearLayout parent = null;
        for(int i=0; i<mAdapter.getCount(); i++){
            // A new row starts at every multiple of columnCount, e.g. with 6 columns at indexes 0,
            // 6, 12, so parent is never null when the first cell is added.
            if((i % (columnCount)) == 0){//add  row
                parent = initRow();
                lineNum++;
            }
            initExpressionView(parent, i, true);
        }

        // fill the last row with empty cells
        if(columnCount*lineNum > mAdapter.getCount()){
            for(int z=0; z<(columnCount*lineNum-mAdapter.getCount()); z++){
                initExpressionView(parent,0, false);
            }
        }

    }

    /**
     * add row in this main
     */
    private LinearLayout initRow() {
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.gravity = Gravity.CENTER_VERTICAL;
        LinearLayout parent = new LinearLayout(getContext());
        parent.setOrientation(LinearLayout.HORIZONTAL);
        parent.setLayoutParams(ll);
        parent.setBackgroundColor(getContext().getResources().getColor(R.color.bg_light_gray1));
        addView(parent);
        return parent;
    }

    private void initExpressionView(LinearLayout parent, int i, boolean visibility){
        // Needs the adapter to return a RelativeLayout whose first child is a RelativeLayout
        // holding a TextView first, or the casts below fail.
        RelativeLayout view = (RelativeLayout) mAdapter.getView(i);
        // Blank cells reuse the view at index 0 and only clear its text.
        if(visibility == false){ //清空文字，作为空白占位
            RelativeLayout rl = (RelativeLayout) view.getChildAt(0);
            TextView tv = (TextView) rl.getChildAt(0);
            tv.setText("");
        }
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                FrmApp.get().getIntForScalY(50));
        // Weight 1 on each cell splits the row evenly between the columns.
        ll.weight = 1;
        ll.gravity = Gravity.CENTER;
        view.setLayoutParams(ll);
        parent.addView(view);
    }

    public interface ExpressionAdapter {
        View getView(int position);
        int getCount();
    }
}
