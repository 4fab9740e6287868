/*
 * Popup for reading settings, shown just above an anchor view, with a brightness slider and two
 * radio groups for font size and row height. Each radio change is saved to the "bbs.settings"
 * preferences as a "checkedId#value" string and passed at once to the OnSettingListener. Building
 * the popup restores the saved radio choices from those strings.
 */
package cn.d.sq.bbs.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.data.type.FontType;
import cn.d.sq.bbs.data.type.RowHeightType;

import com.dorrevik.android.base.util.Settings;

public class TopicSettingPopupWindow
{
	private Activity mActivity;
	private PopupWindow mPopupWindow;
	/**
	 * Screen position of the anchor, read once in the constructor; show() places the popup from
	 * these stored values.
	 */
	private int[] mLocation = new int[2];
	private View mDesView;
	private OnSettingListener mOnSettingListener;

	public TopicSettingPopupWindow(Activity activity, View desView)
	{
		mActivity = activity;
		mDesView = desView;
		LinearLayout morePopLayout = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.topic_detail_more_popup, null);
		// Full width and a fixed height scaled from 238; the last argument makes the popup
		// focusable.
		mPopupWindow = new PopupWindow(morePopLayout, LayoutParams.MATCH_PARENT, FrmApp.get().getIntForScalY(238), true);
		desView.getLocationOnScreen(mLocation);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPopupWindow.setAnimationStyle(R.style.fast_menu_popup_style);
		initView(morePopLayout);
	}

	private int mBrightnessLightness = 20;
	private int mCurrFontCheckedId;
	private int mCurrRowHeightCheckedId;

	private void initView(final LinearLayout morePopLayout)
	{
		SeekBar brightnessBar = (SeekBar) morePopLayout.findViewById(R.id.topic_detail_more_popup_brightness_seek);
		RadioGroup fontGroup = (RadioGroup) morePopLayout.findViewById(R.id.topic_detail_more_popup_font_group);
		RadioGroup rowHeightGroup = (RadioGroup) morePopLayout.findViewById(R.id.topic_detail_more_popup_row_height_group);
		Settings setting = new Settings(mActivity, "bbs.settings");
		// Saved values look like "7#16", which splits into {"7", "16"} with the radio id at index
		// 0; with nothing saved, "" splits into one empty element, so the length checks below skip
		// the restore.
		String[] spFontSize = setting.getString("SETTINGS_KEY_FONT_SIZE", "").split("#");
		String[] spRowHeight = setting.getString("SETTINGS_KEY_ROW_HEIGHT", "").split("#");

		if (spFontSize.length > 1)
		{
			// check() runs before the change listeners are attached further down, so restoring a
			// choice neither rewrites the preference nor calls mOnSettingListener.
			fontGroup.check(Integer.parseInt(spFontSize[0]));
		}
		if (spRowHeight.length > 1)
		{
			rowHeightGroup.check(Integer.parseInt(spRowHeight[0]));
		}

		brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
			}
		});

		fontGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				mCurrFontCheckedId = checkedId;
				// The size comes from the checked button's label text; if no button with that id
				// is in the layout, 0 is saved and passed on.
				RadioButton fontBtn = (RadioButton) morePopLayout.findViewById(mCurrFontCheckedId);
				int fontSize = 0;
				if (fontBtn != null)
				{
					fontSize = FontType.getSizeByDes(fontBtn.getText().toString());
				}
				Settings setting = new Settings(mActivity, "bbs.settings");
				// Saved as "checkedId#size", the form the constructor splits on '#' when
				// restoring.
				setting.setString("SETTINGS_KEY_FONT_SIZE", mCurrFontCheckedId + "#" + fontSize);
				mOnSettingListener.onFontCheckedChange(fontSize);
			}
		});

		rowHeightGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				mCurrRowHeightCheckedId = checkedId;
				RadioButton rowHeightBtn = (RadioButton) morePopLayout.findViewById(mCurrRowHeightCheckedId);
				float rowHeightSize = 0;
				if (rowHeightBtn != null)
				{
					rowHeightSize = RowHeightType.getHeightByDes(rowHeightBtn.getText().toString());
				}
				Settings setting = new Settings(mActivity, "bbs.settings");
				// A float such as 1.5 is saved as "id#1.5"; only the id part is read back on
				// restore.
				setting.setString("SETTINGS_KEY_ROW_HEIGHT", mCurrRowHeightCheckedId + "#" + rowHeightSize);
				mOnSettingListener.onRowHeightCheckedChange(rowHeightSize);
			}
		});
	}

	/**
	 * 		设置回调接口 
	 */
	public void setOnSettingListener(OnSettingListener onSettingListener)
	{
		mOnSettingListener = onSettingListener;
	}

	/**
	 * 		展示弹窗 
	 */
	public void show()
	{
		if (mPopupWindow != null)
		{
			// y is the anchor's top minus the popup height, so the popup's bottom edge meets the
			// anchor's top: an anchor at y 1000 with 238 scaled to 300 puts the popup at y 700.
			mPopupWindow.showAtLocation(mDesView, Gravity.NO_GRAVITY, mLocation[0], mLocation[1] - FrmApp.get().getIntForScalY(238));
		}
	}

	/**
	 * 		关闭弹窗 
	 */
	public void dismiss()
	{
		if (mPopupWindow != null && mPopupWindow.isShowing())
		{
			mPopupWindow.dismiss();
		}
	}

	/**
	 * 		是否在展示 
	 */
	public boolean isShow()
	{
		if (mPopupWindow != null && mPopupWindow.isShowing())
		{
			return true;
		}
		return false;
	}

	/**
	 * 		点击事件 
	 */
	public interface OnSettingListener
	{
		public void onFontCheckedChange(int fontSize);

		public void onRowHeightCheckedChange(float rowHeightSize);

	}
}
