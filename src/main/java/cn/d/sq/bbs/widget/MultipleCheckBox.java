/*
 * Shows a poll's options as a vertical list of tappable rows, each a check icon followed by the
 * option's name, and records picked options in checkedList in the order they were picked. reDraw
 * stores the options, the vote limit and the expired flag in fields that every row's click handler
 * reads later, then builds one row per option. Each row's handler keeps its own checked flag,
 * swaps the icon, and adds or removes its option, undoing any pick that would go past the limit.
 * Callers read the result through getCheckedData, getCheckedStr or isSelectMore.
 */
package cn.d.sq.bbs.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.data.to.TopicPollOptionsTO;

import java.util.ArrayList;
import java.util.List;

public class MultipleCheckBox extends LinearLayout {
    /**
     * Picked options in pick order, shared by all rows' handlers and read by the getters.
     */
    private List<TopicPollOptionsTO> checkedList = new ArrayList<TopicPollOptionsTO>();
    private Context mContext;
    private List<TopicPollOptionsTO> mFillData;
    /**
     * Most options that may be picked at once; it is -1 until reDraw sets it.
     */
    private int     mAllowPollCnt = -1;
    private boolean mIsExpired = false;

    public MultipleCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(params);
        this.setOrientation(VERTICAL);
    }

    /**
     * Rebuilds only when there are options and at least one vote is allowed, with no option
     * checked. Otherwise the old rows and picks stay.
     */
    public void reDraw(List<TopicPollOptionsTO> optionsTo , int allowPollCnt , boolean isExpired) {
        // These fields are updated even when the rebuild below is skipped, so the handlers of
        // existing rows then use the new limit and expired flag.
        mFillData = optionsTo;
        mAllowPollCnt = allowPollCnt;
        mIsExpired = isExpired;
        if(optionsTo != null && mAllowPollCnt > 0){
            this.removeAllViews();
            checkedList.clear();
            for(int i = 0 ; i < optionsTo.size() ; i++) {
                initItem(i);
            }
        }

    }



    /**
     * Adds the row for option index: an icon that starts as the unchecked drawable, then the
     * option's name, with spacing scaled through FrmApp. The click handler captures index and this
     * icon, so it always acts on this option.
     */
    private void initItem(final int index){
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setMargins(0, FrmApp.get().getIntForScalY(15), 0, 0);

        LinearLayout rowLayout = new LinearLayout(getContext());
        rowLayout.setPadding(0, FrmApp.get().getIntForScalY(10), 0, FrmApp.get().getIntForScalY(10));
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        this.addView(rowLayout);

        final ImageView box = new ImageView(mContext);
        LinearLayout.LayoutParams boxLL = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        boxLL.gravity = Gravity.CENTER_VERTICAL;
        box.setLayoutParams(boxLL);
        box.setImageResource(R.drawable.uncheck);
        rowLayout.addView(box);

        LinearLayout.LayoutParams desLL = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        desLL.gravity = Gravity.CENTER_VERTICAL;
        desLL.setMargins(FrmApp.get().getIntForScalY(14), 0, 0, 0);
        TextView des = new TextView(mContext);
        des.setLayoutParams(desLL);
        des.setText(mFillData.get(index).getName());
        des.setGravity(Gravity.CENTER_VERTICAL);
        des.setTextSize(FrmApp.get().getTextSize(16));
        des.setTextColor(getResources().getColor(R.color.font_dark_gray));
        rowLayout.addView(des);

        //set click listener for item view
        rowLayout.setOnClickListener(new OnClickListener() {
            // Per-row state kept apart from checkedList; it starts false after each rebuild
            // because reDraw creates new handlers.
            boolean isChecked = false;
            @Override
            public void onClick(View v) {
                if(!mIsExpired){
                    isChecked = !isChecked;
                    // The on and off icons come from the current theme's dl_custom_theme
                    // attributes, not from the drawable set when the row was built. The array is
                    // recycled at the end of this branch.
                    TypedArray type = mContext.obtainStyledAttributes(R.styleable.dl_custom_theme);
                    box.setImageDrawable(isChecked?type.getDrawable(R.styleable.dl_custom_theme_dlCheckOn):type.getDrawable(R.styleable.dl_custom_theme_dlCheckOff));
                    if(isChecked){
                        checkedList.add(mFillData.get(index));
                    }else{
                        checkedList.remove(mFillData.get(index));
                    }
                    // Example: the limit is 2 and A and B are picked. Tapping C adds it, so the
                    // size becomes 3, which exceeds 2. A toast then shows the limit, the row's
                    // flag resets, C is removed, and its icon returns to unchecked, leaving the
                    // size at 2.
                    if(mAllowPollCnt < checkedList.size()){//more than allowed, undo the check
                        Toast.makeText(mContext, mContext.getString(R.string.allow_poll_cnt,mAllowPollCnt), Toast.LENGTH_SHORT).show();
                        isChecked = false;
                        checkedList.remove(mFillData.get(index));
                        box.setImageDrawable(type.getDrawable(R.styleable.dl_custom_theme_dlCheckOff));
                    }
                    type.recycle();
                }
            }
        });

    }


    /***
     * get checked data , please use this , if you want the data
     */
    public List<TopicPollOptionsTO> getCheckedData(){
        // Returns the live list, not a copy, so later taps change what the caller holds.
        return checkedList;
    }


    /**
     * Joins the picked ids with '#' and drops the trailing one. For example, ids 3 and 7 give
     * "3#7" and a single id 5 gives "5". With nothing picked the buffer is empty and null is
     * returned.
     */
    public String getCheckedStr(){
        if(checkedList == null)
            return null;
        StringBuffer buffer = new StringBuffer();
        for(int i = 0 ; i < checkedList.size() ; i++){
            buffer.append(checkedList.get(i).getId()).append("#");
        }

        return buffer.toString().length() > 1 ? buffer.toString().substring(0, buffer.toString().length() - 1) : null;
    }

    /**
     * Returns true and shows the limit toast when more options are picked than allowed. Row clicks
     * keep the count within a positive limit, so this only holds if the limit changed after
     * picking. For example, a reDraw with a limit of zero keeps the earlier picks.
     */
    public boolean isSelectMore(){
        boolean exceed = mAllowPollCnt < checkedList.size();
        if(exceed)
           Toast.makeText(mContext, mContext.getString(R.string.allow_poll_cnt,mAllowPollCnt), Toast.LENGTH_SHORT).show();
        return exceed;
    }

}
