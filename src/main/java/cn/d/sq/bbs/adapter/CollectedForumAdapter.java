/*
 * Lists the user's favourite forums from a list passed in. Each row shows a name and icon, and a
 * long press reveals a delete button on one row at a time. mSelection records by position which
 * row has its button shown, so getView can restore that state on recycled views. curDeleteBtn
 * points at the button now visible, so the next click or long press can hide it. Tapping a row
 * opens that forum's topic list, and tapping its delete button cancels the forum as a favourite
 * through DbUtils.
 */
package cn.d.sq.bbs.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.d.sq.bbs.R;
import cn.d.sq.bbs.activity.TopicListActivity;
import cn.d.sq.bbs.data.to.ForumTO;
import cn.d.sq.bbs.util.BitmapUtils;
import cn.d.sq.bbs.util.DbUtils;

import java.util.HashMap;
import java.util.List;

public class CollectedForumAdapter extends BaseAdapter {
	private static final String TAG = CollectedForumAdapter.class
			.getSimpleName();
	private int lastVisiblity = View.GONE;

	private LayoutInflater mInflater;
	private Context   mContext;
	private ListView  listview;
	private List<ForumTO> mItems;
	/**
	 * Maps each position to whether its delete button shows; getView unboxes the value directly,
	 * so every position needs an entry, which the constructor and notifyDataSetChanged fill.
	 */
	private HashMap<Integer,Boolean> mSelection;
	/**
	 * The one delete button left visible by the last long press, or null; it is a row view, so
	 * after recycling it may belong to another row.
	 */
	private ImageView curDeleteBtn;
	private float x = 0;
	private float ux = x;

	class ViewHolder {
		TextView forumName;
		ImageView forumIcon;
		ImageView deleteBtn;
	}

	public CollectedForumAdapter(Context context,ListView listview, List<ForumTO> list) {
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listview=listview;
		mItems = list;
		mSelection = new HashMap<Integer,Boolean>();
		for(int i=0;i<mItems.size();i++){
			mSelection.put(i, false);
		}
	}
	
	/**
	 * Every refresh clears all flags in the selection map, but curDeleteBtn is left as it is.
	 */
	public void notifyDataSetChanged(){
		super.notifyDataSetChanged();
      	for(int i=0;i<mItems.size();i++){
      		mSelection.put(i, false);
      	}	
	}

	public void setSelected(int position) {
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final ForumTO to = mItems.get(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_item_my_collected_forum, parent,
					false);
			holder.forumName = (TextView) convertView
					.findViewById(R.id.item_my_collected_forum_name);
			holder.forumIcon = (ImageView) convertView
					.findViewById(R.id.item_my_collected_forum_icon);
			holder.deleteBtn = (ImageView) convertView
					.findViewById(R.id.item_my_collected_forum_name_del);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Re-applied on every bind because a recycled convertView still carries the visibility
		// from its previous row.
		if (mSelection.get(position)) {
			holder.deleteBtn.setVisibility(View.VISIBLE);
		} else {
			holder.deleteBtn.setVisibility(View.GONE);
		}

		final ViewHolder capturedHolder = holder;
		//注册一个项目单击事件
	    convertView.setOnClickListener(new View.OnClickListener(){
	      public void onClick(View v) {
	    	ForumTO to = mItems.get(position);
	    	if (to != null) {
	    		Intent intent = new Intent(mContext, TopicListActivity.class);
	    		intent.putExtra("forumId", to.forumId);
	    		intent.putExtra("forumName", to.forumName);
				intent.putExtra("forumIcon", to.forumIcon);
				intent.putExtra("topicCount", to.topicCount);
				intent.putExtra("replyCount", to.replyCount);
	    		mContext.startActivity(intent);
	    		// Opening a forum also dismisses any delete button still shown and clears all
	    		// flags.
	    		if (curDeleteBtn != null
	    				&& curDeleteBtn.getVisibility() == View.VISIBLE) {
	    			curDeleteBtn.setVisibility(View.GONE);
	    			for(int i=0;i<mItems.size();i++){
	    	      		mSelection.put(i, false);
	    	      	}	
	    	      	mSelection.put(position, false);
	    		}
			}
	      }
	    });
	    
	    //注册一个项目长按事件
	    convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				//当前如果有显示删除按钮的话，先去掉
				if (curDeleteBtn != null
						&& curDeleteBtn.getVisibility() == View.VISIBLE) {
					curDeleteBtn.setVisibility(View.GONE);
	    			for(int i=0;i<mItems.size();i++){
	    	      		mSelection.put(i, false);
	    	      	}	
	    	      	mSelection.put(position, false);
				}
				//显示删除按钮
				if (capturedHolder.deleteBtn != null) {
					capturedHolder.deleteBtn.setVisibility(View.VISIBLE);
					curDeleteBtn = capturedHolder.deleteBtn;
					// All flags are reset before marking this position, so at most one row is
					// flagged even if the earlier button was scrolled away.
					for(int i=0;i<mItems.size();i++){
			      		mSelection.put(i, false);
			      	}	
			      	mSelection.put(position, true);
				}
				return true;
			}
		});
	    
		holder.forumName.setText(to.getForumName());
		BitmapUtils.bind(holder.forumIcon,to.forumIcon, R.drawable.default_forum_icon);
		holder.deleteBtn.setOnClickListener(new OnDeleteListener(holder,
				position));
		return convertView;
	}
	

	class OnDeleteListener implements View.OnClickListener {
		private ViewHolder holder;
		private int position;

		public OnDeleteListener(ViewHolder holder, int position) {
			this.holder = holder;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			if (holder.deleteBtn != null) {
				holder.deleteBtn.setVisibility(View.GONE);
			}

			// Only the stored favourite is cancelled; mItems is not changed here, so the row stays
			// listed until the list changes and the adapter refreshes.
			ForumTO t = (ForumTO) getItem(position);
			DbUtils.cancelFavoriteForum(mContext, t.forumId, true);
		}
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
