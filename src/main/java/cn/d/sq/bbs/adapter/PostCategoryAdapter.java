/*
 * Supplies CustomGrid with one option view per ClassTypeTO, labelled with its description, and
 * colours the option matching the current selection differently. setFillData provides the list and
 * the selected description before the grid asks for views, and clicks are forwarded by index to
 * the listener set through setOnItemClickListener.
 */
package cn.d.sq.bbs.adapter;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.data.to.ClassTypeTO;
import cn.d.sq.bbs.widget.CustomGrid;

import java.util.List;

public class PostCategoryAdapter implements CustomGrid.CustomAdapter{
	private List<ClassTypeTO> mFillData;
	private String mCurrItem; //当前选择的分类
	public void setFillData(List<ClassTypeTO> mFillData, String mCurrItem) {
		this.mFillData = mFillData;
		this.mCurrItem = mCurrItem;
	}

	@Override
	public int getCount() {
		// A null list counts as 0, so the grid builds no options before setFillData.
		return mFillData == null ? 0 : mFillData.size();
	}

	@Override
	public View getView(final int index) {
		// A fresh view is inflated on each call with the application context and no parent, so the
		// root's layout_ attributes from the XML are not applied.
		RelativeLayout option = (RelativeLayout) LayoutInflater.from(FrmApp.get()).
				inflate(R.layout.topic_list_menu_option, null);
		
		TextView optionDes = (TextView) option.findViewById(R.id.topic_list_menu_option_des);
		optionDes.setText(mFillData.get(index).getDesc());
		optionDes.setGravity(Gravity.CENTER);
        // Selection is matched by description text, so every entry whose description equals
        // mCurrItem gets the selected colour.
        if (mFillData.get(index).getDesc().equals(mCurrItem)) {
			optionDes.setTextColor(FrmApp.get().getResources().getColor(R.color.font_dark_gray1));
		} else {
			optionDes.setTextColor(FrmApp.get().getResources().getColor(R.color.font_light_black3));
		}
        
		option.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index is captured per option; setOnItemClickListener must have been called
				// before any click arrives.
				mOnItemClickListener.onItemClick(index);
			}
		});

		return option;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}

	private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }


}
