/*
 * Header bar for the main screen's topic list: it inflates a row holding an icon, a prefix label
 * and an option label. A tap anywhere on the bar is forwarded to the listener set through
 * setOnClickOpenListener, callers refresh all three parts with reSetData, and getText reads the
 * option label back.
 */
package cn.d.sq.bbs.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;

/**
 * @Use 主界面主题列表顶部
 */
public class TopicListMenu extends LinearLayout
{
	private ImageView mIcon;
	private TextView mPrefix;
	private TextView mOption;
	/** 点击事件 */
	private OnClickOpenListener mOnClickOpenListener;

	public TopicListMenu(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The inflated row is added as a child of this bar, so the icon and both labels are looked
		// up inside that row rather than on this view.
		LinearLayout optionLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.topic_list_menu, null);
		addView(optionLayout);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		setLayoutParams(params);
		setGravity(Gravity.CENTER);
		setBackgroundResource(R.drawable.topic_list_menu_bg);

		mIcon = (ImageView) optionLayout.findViewById(R.id.topic_list_menu_icon);
		mPrefix = (TextView) optionLayout.findViewById(R.id.topic_list_menu_prefix);
		// Both labels get the same app-scaled text size derived from 19.
		mPrefix.setTextSize(FrmApp.get().getTextSize(19));
		mOption = (TextView) optionLayout.findViewById(R.id.topic_list_menu_option);
		mOption.setTextSize(FrmApp.get().getTextSize(19));

		// The listener is attached to the bar itself, so a tap on the icon or either label reaches
		// it too.
		setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				mOnClickOpenListener.onClick();
			}
		});
	}

	/**
	 * 		重新设置数据 
	 */
	public void reSetData(Drawable drawable, String type, String hint)
	{
		mIcon.setImageDrawable(drawable);
		mPrefix.setText(type);
		// An empty or null hint leaves the option label as it was, while the icon and prefix are
		// replaced on every call.
		if (!TextUtils.isEmpty(hint))
		{
			mOption.setText(hint);
		}
	}

	/**
	 * 		设置点击事件
	 */
	public void setOnClickOpenListener(OnClickOpenListener onClickOpenListener)
	{
		mOnClickOpenListener = onClickOpenListener;
	}

	/**
	 * 		点击事件
	 */
	public interface OnClickOpenListener
	{
		public void onClick();
	}

	public String getText()
	{
		return mOption.getText().toString();
	}
}
