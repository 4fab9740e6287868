/*
 * Lists the user's favourite topics from a BaseListLoader, showing forum name, title and post date
 * on each row. It uses the same one-at-a-time long-press delete button as the forum list. A row
 * tap opens the topic, a tap on its header opens the topic's forum, and a delete tap sends a
 * remove request to the server. The topic leaves the loader and the list refreshes only when the
 * server answers with code 200. Any message in the reply, success or failure, is shown as a toast.
 */
package cn.d.sq.bbs.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.activity.TopicActivity;
import cn.d.sq.bbs.activity.TopicListActivity;
import cn.d.sq.bbs.data.UriHelper;
import cn.d.sq.bbs.data.request.BaseJsonRequest;
import cn.d.sq.bbs.data.to.SimpleMessageTO;
import cn.d.sq.bbs.data.to.TopicTO;
import cn.d.sq.bbs.model.BaseListLoader;
import cn.d.sq.bbs.util.LoginUtil;

import com.dorrevik.android.base.adapter.BaseListAdapter;
import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.android.base.exception.AppSrvException;

import java.net.URLDecoder;
import java.util.HashMap;

public class CollectedTopicAdapter extends BaseListAdapter<TopicTO> {
	private static final String TAG = CollectedTopicAdapter.class
			.getSimpleName();
	private int lastVisiblity = View.GONE;

	
	private LayoutInflater mInflater;
	private Context   mContext;
	private ListView mListView;
	/**
	 * The same loader given to the superclass, kept here for the item count and for removal.
	 */
	private BaseListLoader<TopicTO> listloader;
	/**
	 * Maps each position to whether its delete button shows; getView unboxes it, so each position
	 * must have an entry, filled up to the loader's count.
	 */
	private HashMap<Integer,Boolean> mSelection;
	private ImageView curDeleteBtn;
	private float x = 0;
	private float ux = x;

	class ViewHolder {
		TextView  forumName;
		TextView  topicTitle;
		TextView  time;
		ImageView deleteBtn;
		View      titleLayout;
	}

	public CollectedTopicAdapter(Context context,ListView listview, BaseListLoader<TopicTO> listloader) {
		super(listloader);
		mContext = context;
		mListView=listview;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listloader = listloader;
		 mSelection = new HashMap<Integer,Boolean>();
          for(int i=0;i<listloader.getCount();i++){
          	mSelection.put(i, false);
          }
	}
	
	
	/**
	 * Besides clearing every flag, a refresh hides and forgets the visible delete button, since
	 * after a removal its row view may show a different topic.
	 */
	public void notifyDataSetChanged(){
		super.notifyDataSetChanged();
      	
		for(int i=0;i<listloader.getCount();i++){
      		mSelection.put(i, false);
      	}
        
		if(curDeleteBtn != null){
			curDeleteBtn.setVisibility(View.GONE);
			curDeleteBtn = null;
		}
      	
		Log.d(TAG, "listloader.getCount() = " + listloader.getCount());
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final TopicTO to = getItem(position);
		
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_item_my_collected_topic, parent,
					false);
			holder.forumName = (TextView) convertView
					.findViewById(R.id.item_my_collected_topic_forum_name);
			holder.topicTitle = (TextView) convertView
					.findViewById(R.id.item_my_collected_topic_title);
			holder.time = (TextView) convertView
					.findViewById(R.id.item_my_collected_topic_time);
			holder.deleteBtn = (ImageView) convertView
					.findViewById(R.id.item_my_collected_topic_name_del);
			holder.titleLayout = convertView.findViewById(R.id.item_my_collected_topic_up);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Set on each bind because the convertView may be recycled from a row whose button was
		// showing.
		if (mSelection.get(position)) {
			holder.deleteBtn.setVisibility(View.VISIBLE);
		} else {
			holder.deleteBtn.setVisibility(View.GONE);
		}

		final ViewHolder capturedHolder = holder;
	    convertView.setOnClickListener(new View.OnClickListener(){
	      public void onClick(View v) {
	        Intent startIntent = new Intent(mContext, TopicActivity.class);
	        // The topic is looked up again by position at click time, while the header listener
	        // below uses the topic captured at bind time.
	        startIntent.putExtra("forumId", getItem(position).forumId);
	        startIntent.putExtra("topicId", getItem(position).topicId);
	        mContext.startActivity(startIntent);
	        if (curDeleteBtn != null
    				&& curDeleteBtn.getVisibility() == View.VISIBLE) {
    			curDeleteBtn.setVisibility(View.GONE);
    			for(int i=0;i<mListLoader.getCount();i++){
    	      		mSelection.put(i, false);
    	      	}	
    	      	mSelection.put(position, false);
    		}
	      }
	    });
	    
	    // A long press first hides any other visible button, then flags only this position and
	    // shows its button.
	    convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (curDeleteBtn != null
						&& curDeleteBtn.getVisibility() == View.VISIBLE) {
					curDeleteBtn.setVisibility(View.GONE);
	    			for(int i=0;i<mListLoader.getCount();i++){
	    	      		mSelection.put(i, false);
	    	      	}	
	    	      	mSelection.put(position, false);
				}
				if (capturedHolder.deleteBtn != null) {
					capturedHolder.deleteBtn.setVisibility(View.VISIBLE);
					curDeleteBtn = capturedHolder.deleteBtn;
					for(int i=0;i<mListLoader.getCount();i++){
			      		mSelection.put(i, false);
			      	}	
			      	mSelection.put(position, true);
				}
				return true;
			}
		});
	    
		holder.forumName.setText(to.forumTitle);
		holder.time.setText(to.postDate);
		holder.topicTitle.setText(to.title);
		
		holder.deleteBtn.setOnClickListener(new OnDeleteListener(holder,
				position));
		
		holder.titleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mContext, TopicListActivity.class);
	    		intent.putExtra("forumId", to.forumId);
	    		intent.putExtra("forumName", to.forumTitle);
				// No icon is known for a topic's forum, so an empty string is passed; unlike the
				// forum list, no topic or reply counts are sent.
				intent.putExtra("forumIcon", "");
	    		mContext.startActivity(intent);
	    		if (curDeleteBtn != null
	    				&& curDeleteBtn.getVisibility() == View.VISIBLE) {
	    			curDeleteBtn.setVisibility(View.GONE);
	    			for(int i=0;i<mListLoader.getCount();i++){
	    	      		mSelection.put(i, false);
	    	      	}	
	    	      	mSelection.put(position, false);
	    		}
			}
		});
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
			// The button is hidden before the request is sent and is not shown again if the delete
			// fails.
			if (holder.deleteBtn != null) {
				holder.deleteBtn.setVisibility(View.GONE);
			}

			TopicTO item = getItem(position);
			delFavTopic(item,position);
		}
	}
	
	private void delFavTopic(final TopicTO to,final int position){
		DataCallback<SimpleMessageTO> callback = new DataCallback<SimpleMessageTO>() {

			@Override
			public void onSuccess(SimpleMessageTO result) {
				String msg = result.getMsg();
				// A non-200 code leaves the list as it is but still shows the server's message.
				if(result.getCode() == 200){
					// Removes the topic itself: the list may have changed since its row was bound.
					listloader.remove(to);
					notifyDataSetChanged();
					 
				}
				if(!TextUtils.isEmpty(msg)){
					Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			public void onFailure(Throwable e) {
				// Server errors carry their own message, and other throwables use getMessage.
				// Either text is URL-decoded before display, so "+" or "%20" in it shows as a
				// space.
				if (e instanceof AppSrvException) {
					String msg = ((AppSrvException) e).getmAppSrvMessage();
					int statusCode = ((AppSrvException) e).getmAppSrvStatusCode();
					if(!TextUtils.isEmpty(msg)){
						Toast.makeText(mContext, URLDecoder.decode(msg), Toast.LENGTH_SHORT).show();
					}
				} else {
					String msg = e.getMessage();
					if(!TextUtils.isEmpty(msg)){
						Toast.makeText(mContext, URLDecoder.decode(msg), Toast.LENGTH_SHORT).show();
					}
				}
				// Every failure, whatever its type, is also passed to LoginUtil.checkExpired with
				// the context.
				LoginUtil.checkExpired(mContext, e);
			}
		};

		// The request is built from the topic's forumId and topicId, has caching switched off, and
		// is queued through the shared FrmApp instance.
		BaseJsonRequest<SimpleMessageTO> request = UriHelper.getDelTopicRequest(to.forumId, to.topicId, callback);
		request.setShouldCache(false);
		FrmApp.get().addRequest(request);
	}
}
