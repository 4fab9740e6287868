/*
 * A single-line selector: tapping the row opens a drop-down list of strings, and the string tapped
 * becomes the row's text. reDraw builds the row from drop_text_view and creates the shared
 * RowAdapter. The first tap creates a PopupWindow holding a ListView on that adapter, and later
 * taps show it again. mInput carries the state these parts share: its text decides which list row
 * is drawn as selected, and its tag keeps the value last picked from the list. reDraw must run
 * before setDropBoxDataList, selectOption or getText.
 */
package cn.d.sq.bbs.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.d.sq.bbs.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;

/**
 * 自定义的选择控件
 */
public class DropTextView extends LinearLayout {
	private TextView mInput;
	private ImageView mBackIcon;
	private PopupWindow mPopup;
	private boolean isPopShow = false;
	private List<String> mFillData;
	private boolean mNoClick = false;
	private DropItemChangeListener mOnClickDropListener;
	private LinearLayout mInputLayout;
	RowAdapter mAdapter;
	/**
	 * Views of one list row: the two text views are alternative styles for the same string, with
	 * one shown at a time, and line is the divider under the row.
	 */
	static class ViewHolder {
		View line;
		TextView selected;
		TextView unselect;
	}

	public DropTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * onChanged fires when a list row is tapped; onDrop fires from selectOption with the value
	 * last picked from the list, if there is one.
	 */
	public interface DropItemChangeListener {
		public void onChanged(DropTextView field, String oldValue, String newValue);
		public void onDrop(DropTextView field, String value);
	}

	/**
	 * hintStr becomes the row's text, so a list item equal to it is drawn as selected. The tap
	 * handler is attached only if fillData is non-null at this call, so a later setDropBoxDataList
	 * does not make a row built with null data clickable.
	 */
	public void reDraw(String hintStr, List<String> fillData) {
		removeAllViews();
		mFillData = fillData;
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_VERTICAL);
		initTextView(hintStr);
	}

	private void initTextView(String hintStr) {

		LinearLayout.LayoutParams inputLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		mInputLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.drop_text_view, null);
		mInput = (TextView)mInputLayout.findViewById(R.id.drop_text);
		mInput.setText(hintStr);
		mInput.setLines(1);
		
		mBackIcon = (ImageView)mInputLayout.findViewById(R.id.drop_text_back_icon);
		mBackIcon.setVisibility(View.VISIBLE);
		mInputLayout.setLayoutParams(inputLp);
		addView(mInputLayout);
		if(mFillData != null && !mNoClick){
			mInputLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					initPop();
				}
			});
			
		}
		// The popup's list keeps the adapter it was given, so a later reDraw reuses it.
		if (mAdapter == null) {
			mAdapter = new RowAdapter();
		}
	}

	/**
	 * The popup is created on the first call only, and its width is taken from mInputLayout at
	 * that moment. The row must therefore be laid out by then, and later changes to its width are
	 * not followed.
	 */
	private void initPop() {

		if (mPopup == null) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			ListView ls = new ListView(getContext());
			ls.setDivider(null);
			ls.setBackgroundResource(R.drawable.img_topic_list_item_background_normal);
			ls.setLayoutParams(params);
			ls.setAdapter(mAdapter);

			// The last argument makes the popup focusable, so it takes input focus while it is
			// shown.
			mPopup = new PopupWindow(ls, mInputLayout.getWidth(), LayoutParams.WRAP_CONTENT, true);
			mPopup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bg_orange)));
			fixPopupWindow(mPopup);
			mPopup.showAsDropDown(mInputLayout);
			ls.setVerticalScrollBarEnabled(false);
			if (mFillData != null && mFillData.size() > 0) {
			}
			// Whenever the popup closes, by a pick or otherwise, the arrow turns back down.
			mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					mBackIcon.setImageResource(R.drawable.topic_down_arrow);
				}
			});
		}
		// Rows are refreshed before the popup is shown, so the selected style follows the current
		// text.
		if (isPopShow) {
			notifyDataSetChanged();
			mPopup.dismiss();
		} else {
			notifyDataSetChanged();
			mPopup.showAsDropDown(mInputLayout);
			mBackIcon.setImageResource(R.drawable.topic_up_arrow);
		}
	}
	
	/**
	 * Null-safe, so it can be called before reDraw has created the adapter.
	 */
	public void notifyDataSetChanged(){
		if (null != mAdapter){
			mAdapter.notifyDataSetChanged();
		}
	}
	class RowAdapter extends BaseAdapter {

		public int getCount() {
			// A null or empty list shows no rows.
			return mFillData == null ? 0 : mFillData.size();
		}

		@Override
		public Object getItem(int position) {
			return mFillData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();

				convertView = LayoutInflater.from(getContext()).inflate(R.layout.drop_text_view_item, null);
				holder.unselect = (TextView)convertView.findViewById(R.id.drop_text_item_option_unselect);
				holder.selected = (TextView)convertView.findViewById(R.id.drop_text_item_option_selected);
				holder.line = convertView.findViewById(R.id.drop_text_item_line);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final String textStr  = mFillData.get(position);
			// The divider is hidden under the last row only. It is set in both branches because a
			// recycled row may have held the last position before.
			if(position == mFillData.size() - 1){
				holder.line.setVisibility(View.GONE);
			}else{
				holder.line.setVisibility(View.VISIBLE);
			}
			// A new listener is made for each binding; it reads the picked string from the clicked
			// view's tag, which is set just below, rather than from textStr.
			final OnClickListener mOnClickListener = new OnClickListener(){

				@Override
				public void onClick(View v) {
					// mInput's tag holds the last item picked here (null before the first pick),
					// and is passed to onChanged as the old value.
					String old = (String) mInput.getTag();;
					String current = (String) v.getTag();
					mInput.setText(current);
					mInput.setTag(current);
					if (mOnClickDropListener != null){
						mOnClickDropListener.onChanged(DropTextView.this, old, current);
					}
					// mPopup exists here, because rows are only shown inside it.
					mPopup.dismiss();
				}
			};
			// One of the two text views is visible: the selected style when the string equals the
			// current text, which can apply to several rows if the list holds duplicates.
			if(textStr.equals(mInput.getText().toString())){
				holder.selected.setText(textStr);
				holder.selected.setOnClickListener(mOnClickListener);
				holder.selected.setTag(textStr);
				holder.selected.setVisibility(View.VISIBLE);
				holder.unselect.setVisibility(View.GONE);
			}else{
				holder.unselect.setText(textStr);
				holder.unselect.setOnClickListener(mOnClickListener);
				holder.unselect.setTag(textStr);
				holder.unselect.setVisibility(View.VISIBLE);
				holder.selected.setVisibility(View.GONE);
			}

			return convertView;
		}

	}

	/**
	 * 供外部调用
	 */
	public boolean selectOption(final String textStr) {
		boolean result;
		// The text is set to textStr only when the list contains it, and the result tells whether
		// it was. Before that, onDrop receives the value last picked from the list, if one exists
		// and a listener is set. Only the text changes, not the tag, so the next onChanged still
		// reports the last list pick as its old value; mFillData must not be null.
		if (mFillData.indexOf(textStr) > -1) {
			String lastChkBoxData = (String)mInput.getTag();
			if (lastChkBoxData != null && mOnClickDropListener != null){
				mOnClickDropListener.onDrop(this, lastChkBoxData);
			}
			mInput.setText(textStr);
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Swaps the list shown by the popup; this needs the adapter that reDraw creates.
	 */
	public void setDropBoxDataList(List<String> dropBoxList) {
		mFillData = dropBoxList;
		mAdapter.notifyDataSetChanged();
	}

	public int getCount() {
		return mFillData == null ? 0 : mFillData.size();
	}

	public void setOnClickDropListener(DropItemChangeListener cl) {
		this.mOnClickDropListener = cl;

	}

	public String getText() {
		return mInput.getText().toString();
	}
	
	/**
	 * Below Ice Cream Sandwich only, reflection replaces the popup's private scroll listener with
	 * a wrapper. The wrapper calls the original only while the anchor view, which the popup holds
	 * through a WeakReference, still exists. If a field is missing or cannot be read, the stack
	 * trace is printed and the popup stays as it was.
	 */
	private void fixPopupWindow(final PopupWindow pw) {
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        try {
	            final Field anchorField = PopupWindow.class.getDeclaredField("mAnchor");
	            anchorField.setAccessible(true);
	            Field scrollListenerField = PopupWindow.class.getDeclaredField("mOnScrollChangedListener");
	            scrollListenerField.setAccessible(true);
	            final ViewTreeObserver.OnScrollChangedListener originalListener = (ViewTreeObserver.OnScrollChangedListener) scrollListenerField.get(pw);
	            final ViewTreeObserver.OnScrollChangedListener newListener = new ViewTreeObserver.OnScrollChangedListener() {
	                public void onScrollChanged() {
	                    try {
	                        WeakReference<View> mAnchor = (WeakReference<View>) anchorField.get(pw);
	                        if (mAnchor == null || mAnchor.get() == null) {
	                            return;
	                        }
	                        originalListener.onScrollChanged();
	                    } catch (IllegalAccessException e) {
	                        e.printStackTrace();
	                    }
	                }
	            };
	            scrollListenerField.set(pw, newListener);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	}
}
