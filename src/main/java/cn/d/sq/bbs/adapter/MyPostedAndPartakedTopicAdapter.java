/*
 * Lists topics in rows under sticky headers that group them by each topic's headerId. Items come
 * from a TopicGroupListLoader through BaseListAdapter. getHeaderId returns headerId for grouping,
 * and getHeaderView maps it, through the GROUP_* values reached via Constants, to a label: today,
 * this week, this month, this year or over a year ago. Each row shows forum name, title and post
 * date, and a click on its title area opens that forum's topic list.
 */
package cn.d.sq.bbs.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.d.sq.bbs.Constants;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.activity.TopicListActivity;
import cn.d.sq.bbs.data.to.TopicTO;
import cn.d.sq.bbs.model.TopicGroupListLoader;

import com.dorrevik.android.base.adapter.BaseListAdapter;
import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;

/**
 * Implements Constants so the GROUP_* values can be used unqualified in getHeaderView.
 */
public class MyPostedAndPartakedTopicAdapter extends BaseListAdapter<TopicTO> implements StickyListHeadersAdapter, Constants {

    private static final String TAG = MyPostedAndPartakedTopicAdapter.class.getSimpleName();

    private LayoutInflater mInflater;
    private Context mContext;


    public MyPostedAndPartakedTopicAdapter(Context context, TopicGroupListLoader<TopicTO> itemLoader) {
        super(itemLoader);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	final TopicTO topic = getItem(position);
        ViewHolder holder = new ViewHolder();
        // Inflates and caches the row's views once; recycled rows take the holder from their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.list_item_my_posted_topic, parent,false);
            holder.forumName =  (TextView) convertView.findViewById(R.id.sticky_item_forum_name);
            holder.topicTitle =  (TextView) convertView.findViewById(R.id.stick_item_title);
            holder.postedTime = (TextView) convertView.findViewById(R.id.sticky_item_time);
            holder.titleLayout = convertView.findViewById(R.id.sticky_item_up);
            convertView.setTag(holder);
        } else{
        	holder = (ViewHolder) convertView.getTag();
        }
        holder.forumName.setText(topic.forumTitle);
        holder.topicTitle.setText(topic.title);
        // postDate is shown as stored, with no formatting.
        holder.postedTime.setText(topic.postDate);

		/**点击标题**/

        holder.titleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
        		Intent intent = new Intent(mContext, TopicListActivity.class);
				intent.putExtra("forumId", topic.forumId);
				intent.putExtra("forumName", topic.forumTitle);
				intent.putExtra("forumIcon", "");
        		mContext.startActivity(intent);
            }
        });
        return convertView;
    }

    

	class ViewHolder {
        //版块标题
        TextView forumName;
        TextView topicTitle;
        View titleLayout;
    	TextView postedTime;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.list_title_left, parent, false);
            holder.headerTitle = (TextView) convertView.findViewById(R.id.sticky_header_text);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        final TopicTO topicto = getItem(position);
        String title = "";
        long typeId = topicto.headerId;
		// A headerId matching none of the GROUP_* values leaves the header text empty.
		if (typeId == GROUP_TODAY) {
			title = "今天";
		} else if (typeId == GROUP_WEEK) {
			title = "本周";
		} else if (typeId == GROUP_MONTH) {
			title = "本月";
		} else if (typeId == GROUP_YEAR) {
			title = "本年";
		} else if (typeId == GROUP_ONE_YEAR_AGO) {
			title = "一年前";
		}
		holder.headerTitle.setText(title);
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
    	final TopicTO topicto = getItem(position);
        // The same id picks the header label, and the sticky list merges neighbouring equal ids,
        // so topics of one group must be next to each other.
        return topicto.headerId;
    }

    class HeaderViewHolder {
        TextView headerTitle;
    }
}
