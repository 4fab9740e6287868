/*
 * Builds one horizontal row holding a post title with post-type tag views on either side. reDraw
 * splits the PostType list by isLeft into a left and a right PostTypeView and estimates their
 * width from each type's tag. It then measures the title with the TextView's own paint. When the
 * tags and the title reach the allowed width, everything goes into a RelativeLayout that confines
 * the title between the two tag views and ellipsizes it; otherwise the three views are added side
 * by side in order.
 */
package cn.d.sq.bbs.widget;

import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.data.type.PostType;

import java.util.ArrayList;
import java.util.List;

/**
 * 根據type模板，創建左右两个或者一个的帖子分区
 */
public class DynamicLayout extends LinearLayout {

	private static final String TAG = DynamicLayout.class.getSimpleName();
	/**
	 * View ids given to the two tag views in the crowded layout, so the title can be placed right
	 * of one and left of the other.
	 */
	public static final int ID_LEFT = 28330000;
	public static final int ID_RIGHT = 28330001;

	public DynamicLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
	}

	public void reDraw(List<PostType> mFillData, String title, boolean isDetail) {
		removeAllViews();
		List<PostType> mLeftFillData = new ArrayList<PostType>();
		List<PostType> mRightFillData = new ArrayList<PostType>();
		// Estimated tag width in pixels: 40 scaled units for each type with tag 0, 25 for each
		// with tag 1, and nothing for other tags; one type of each gives 65 units.
		int tagWidth = 0;
		if (mFillData != null) {
			for (int i = 0; i < mFillData.size(); i++) {
				PostType type = mFillData.get(i);
				if (type.getTag() == 0) {
					tagWidth += FrmApp.get().getIntForScalX(40);
				} else if (type.getTag() == 1) {
					tagWidth += FrmApp.get().getIntForScalX(25);
				}
				if (type.isLeft()) {
					mLeftFillData.add(type);
				} else {
					mRightFillData.add(type);
				}
			}
		}
		// Each side gets its own PostTypeView, even when its list is empty.
		final PostTypeView leftView = appendLeftView(mLeftFillData);
		final PostTypeView rightView = appendLeftView(mRightFillData);
		TextView tv = new TextView(getContext());
		tv.setTextSize(FrmApp.get().getTextSize(21));
		tv.setTextColor(getResources().getColor(R.color.font_black));
		tv.setText(title);
		tv.setLines(1);
		tv.setSingleLine(true);
		// Same as TruncateAt.END: a title too long for its space ends with an ellipsis.
		tv.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
		TextPaint paint = tv.getPaint();
		// Width in pixels of the whole title on one line, at the text size set above.
		float length = paint.measureText(tv.getText().toString());
		int width;
		// Room allowed for tags and title: the screen width less 60 scaled units on a detail page,
		// or less 50 otherwise.
		if (isDetail) {
			width = FrmApp.get().getScreenWidth() - FrmApp.get().getIntForScalX(60);
		} else {
			width = FrmApp.get().getScreenWidth() - FrmApp.get().getIntForScalX(50);
		}
		// With units unscaled, a 1080-pixel screen outside a detail page allows 1030. Two tag-0
		// types (80) and a 960-pixel title give 1040, so this branch is taken.
		if(tagWidth + length >= width ){
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			RelativeLayout rl = new RelativeLayout(getContext());
			rl.setLayoutParams(lp);
			if(leftView != null){
				RelativeLayout.LayoutParams leftLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				leftLp.addRule(RelativeLayout.CENTER_VERTICAL);
				leftLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				leftView.setLayoutParams(leftLp);
				leftView.setId(ID_LEFT);
				rl.addView(leftView);
			}
			if(rightView != null){
				RelativeLayout.LayoutParams rightLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				rightLp.addRule(RelativeLayout.CENTER_VERTICAL);
				rightLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				// On a detail page the right tags keep 10 scaled units from the edge.
				if(isDetail){
					rightLp.setMargins(0, 0, FrmApp.get().getIntForScalX(10), 0);
				}
				rightView.setLayoutParams(rightLp);
				rightView.setId(ID_RIGHT);
				rl.addView(rightView);
			}
			// Filling the width between ID_LEFT and ID_RIGHT bounds the title, so its single line
			// ends with an ellipsis where the right tags begin.
			RelativeLayout.LayoutParams tvLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			tvLp.addRule(RelativeLayout.CENTER_VERTICAL);
			tvLp.addRule(RelativeLayout.RIGHT_OF ,ID_LEFT);
			tvLp.addRule(RelativeLayout.LEFT_OF,ID_RIGHT);
			tv.setLayoutParams(tvLp);
			rl.addView(tv);
			this.addView(rl);
		}else {
			// There is enough room here, so the tags and the title sit in order at their natural
			// widths in this horizontal layout.
			if(leftView != null)
				this.addView(leftView);
			this.addView(tv);
			if(rightView != null)
				this.addView(rightView);
		}
	}
	private PostTypeView appendLeftView(List<PostType> mLeftFillData) {
		final PostTypeView leftView = new PostTypeView(getContext());
		leftView.reDraw(mLeftFillData);
		return leftView;
	}
	private PostTypeView appendRightView(List<PostType> mRightFillData) {
		final PostTypeView rightView = new PostTypeView(getContext());
		rightView.reDraw(mRightFillData);
		return rightView;
	}

}
