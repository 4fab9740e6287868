/*
 * Shows topic search results that BaseListAdapter gets from an IListLoader, one row per TopicTO:
 * title, content, forum, member info and post date. The keyword given to setKeyword is highlighted
 * in the title and content.
 */
package cn.d.sq.bbs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.d.sq.bbs.R;
import cn.d.sq.bbs.data.to.TopicTO;
import cn.d.sq.bbs.util.TextUtil;

import com.dorrevik.android.base.adapter.BaseListAdapter;
import com.dorrevik.android.base.data.model.IListLoader;

public class SearchResultTopicAdatper extends BaseListAdapter<TopicTO> {
    private final static String TAG = SearchResultTopicAdatper.class.getSimpleName();
    private String mKeyword;
    private Context mContext;

    public SearchResultTopicAdatper(Context context,IListLoader listloader){
        super(listloader);
        this.mContext = context;
    }

    /**
     * Used only in getView, so rows already on screen keep their old highlighting until they are
     * bound again.
     */
    public void setKeyword(String keyword) {
        this.mKeyword = keyword;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TopicTO to = getItem(position);

        ViewHolder holder = new ViewHolder();
        if (convertView==null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.search_result_topic_item, null);

            holder.title = (TextView) convertView.findViewById(R.id.search_result_topic_item_title);
            holder.content = (TextView) convertView.findViewById(R.id.search_result_topic_item_content);
            holder.forum = (TextView) convertView.findViewById(R.id.search_result_topic_item_forum);
            holder.member = (TextView) convertView.findViewById(R.id.search_result_topic_item_member);
            holder.date = (TextView) convertView.findViewById(R.id.search_result_topic_item_date);

            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.title.setText(to.title);
        holder.content.setText(to.content);
        // The forum title is formatted into the search_forum string resource.
        holder.forum.setText(mContext.getString(R.string.search_forum, to.forumTitle));
        holder.member.setText(to.memberInfo);
        // Keeps only the text before the first space, so a value like "D T" shows as "D"; a value
        // with no space is shown whole.
        holder.date.setText(to.postDate.split(" ")[0]);

        // Title and content were just set as plain text. Here that text is read back and set again
        // through TextUtil with the keyword.
        TextUtil.setText(holder.title,holder.title.getText().toString(),mKeyword);
        TextUtil.setText(holder.content,holder.content.getText().toString(),mKeyword);
        return convertView;
    }

    class ViewHolder{
        TextView title;
        TextView content;
        TextView forum;
        TextView member;
        TextView date;
    }
}
