/*
 * Shows forums two per row in a list with sticky section headers, where each HomeForumTO row holds
 * one or two forums plus a category title and id. getView inflates a row or reuses a recycled one
 * through ViewHolder. It shows both halves or only the left one depending on the row's length(),
 * loads icons with the shared ImageLoader using options built once in the constructor, and wires
 * each half's click to goToTopicListActivity. getHeaderView and getHeaderId supply the header
 * title and the category id that the sticky list uses to group rows under one header.
 */
package cn.d.sq.bbs.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.d.sq.bbs.R;
import cn.d.sq.bbs.activity.TopicListActivity;
import cn.d.sq.bbs.data.to.ForumTO;
import cn.d.sq.bbs.data.to.HomeForumTO;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class HomeForumAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private static final String TAG = HomeForumAdapter.class.getSimpleName();
    private LayoutInflater mInflater;
    private Context mContext;
    ImageLoader imageLoader;
    DisplayImageOptions options;
    /**
     * The list passed to the constructor is kept by reference, so entries the caller adds or
     * removes show up once the adapter is notified.
     */
    private ArrayList<HomeForumTO> mItems;
    
    /**
     * Compared against HomeForumTO.length(); a row whose length is neither 1 nor 2 has none of its
     * views rebound in getView.
     */
    private static final int SIZE_ONE = 1;
    private static final int SIZE_TWO = 2;
    public HomeForumAdapter(Context context, ArrayList<HomeForumTO> items) {
        mContext = context;
        mItems = items;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        /**
         * 使用加载方式：当有默认图像时，使用 showStubImage(@DrawableRes int imageRes)
         * 在没有URL或URL错误时，使用默认图像，需要使用 showImageForEmptyUri(@DrawableRes int imageRes)
         * 【which (@DrawableRes int imageRes)】在加载发生错误时使用 showImageOnFail(@DrawableRes int imageRes)
         * 在内存中 cacheInMemory
         * 在硬盘上 cacheOnDisc
         */
    	
        options = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.default_home_forum_icon)
        .showImageForEmptyUri(R.drawable.default_home_forum_icon)
        .showImageOnFail(R.drawable.default_home_forum_icon)
        .cacheInMemory()
        .cacheOnDisc()
        .imageScaleType(ImageScaleType.EXACTLY)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
        // The shared loader singleton is used with the options above. The default forum icon shows
        // while loading, for an empty URI and on failure. EXACTLY scales the decode to the target
        // view size, and RGB_565 stores two bytes per pixel instead of four.
        imageLoader = ImageLoader.getInstance();	                
    }
    
    @Override
    public int getCount() {
        // Counts rows, not forums: a list of 3 rows holding 2, 2 and 1 forums gives 3.
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int id) {
        // The position itself serves as the id, so an id names a place in the list rather than a
        // particular row's data.
        return id;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	// A null list from the constructor yields no row view.
    	if(mItems==null){
    		return null;
    	}
        HomeForumTO homeForumTO = mItems.get(position);
        ViewHolder holder = new ViewHolder();
        // Views are looked up once per inflated row and kept in the tag, so a recycled row skips
        // findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_home_forum, parent, false);
            holder = new ViewHolder();
            holder.forum_title = (TextView) convertView.findViewById(R.id.item_home_forum_title);
            holder.left_ll = (LinearLayout) convertView.findViewById(R.id.item_home_forum_part_left);
            holder.icon_left = (ImageView) convertView.findViewById(R.id.item_home_forum_icon_left);
            holder.name_left = (TextView) convertView.findViewById(R.id.item_home_forum_name_left);

            holder.right_ll = (LinearLayout) convertView.findViewById(R.id.item_home_forum_part_right);
            holder.icon_right = (ImageView) convertView.findViewById(R.id.item_home_forum_icon_right);
            holder.name_right = (TextView) convertView.findViewById(R.id.item_home_forum_name_right);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        //adapter.notify等方法不一定会改变原来的convertView里已经放置好的数据，需要手动改变列表里item的值
        if (homeForumTO.length() == SIZE_TWO) {
            // Both halves are made visible again because a recycled row may have had its right
            // half hidden by the one-forum branch.
            holder.left_ll.setVisibility(View.VISIBLE);
            holder.right_ll.setVisibility(View.VISIBLE);
            final ForumTO left = homeForumTO.getLeftForum();
            final ForumTO right = homeForumTO.getRightForum();
            holder.name_left.setText(left.getForumName());
            holder.name_right.setText(right.getForumName());
            String leftImageUri = left.forumIcon;
            String rightImageUri = right.forumIcon;
            imageLoader.displayImage(leftImageUri, holder.icon_left, options);
            imageLoader.displayImage(rightImageUri, holder.icon_right, options);
            // Listeners are replaced on every bind, so a recycled row opens the forum it shows
            // now; left and right are final so the anonymous listeners can capture them.
            holder.left_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	//跳转到主题列表页
                	goToTopicListActivity(left);
                }
            });
            holder.right_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	//跳转到主题列表页
                	goToTopicListActivity(right);
                }
            });
            
        } else if (homeForumTO.length() == SIZE_ONE) {
            holder.left_ll.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the right half's space in the layout, where GONE would collapse it.
            holder.right_ll.setVisibility(View.INVISIBLE);
            final ForumTO left = homeForumTO.getLeftForum();
            holder.name_left.setText(left.getForumName());
            String leftImageUri = left.forumIcon;
            imageLoader.displayImage(leftImageUri, holder.icon_left, options);
            holder.left_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	//跳转到主题列表页
                	goToTopicListActivity(left);
                }
            });
        }
        return convertView;
    }
    
    /**
     * Opens TopicListActivity with the forum's id, name, icon and topic and reply counts as
     * extras. It starts from mContext, which therefore has to be a context allowed to start
     * activities without FLAG_ACTIVITY_NEW_TASK.
     */
    private void goToTopicListActivity(ForumTO forum){
		Intent intent = new Intent(mContext, TopicListActivity.class);
		intent.putExtra("forumId", forum.forumId);//版块Id
		intent.putExtra("forumName", forum.forumName);//版块名称
		intent.putExtra("forumIcon", forum.forumIcon);//版块头像
		intent.putExtra("topicCount", forum.topicCount);//主题数
		intent.putExtra("replyCount", forum.replyCount);//回复数
		mContext.startActivity(intent);
    }
    
    /**
     * One per inflated row; it holds the row's child views so binding reuses them.
     */
    class ViewHolder {
        TextView forum_title;
        LinearLayout left_ll;
        ImageView icon_left;
        TextView name_left;
        LinearLayout right_ll;
        ImageView icon_right;
        TextView name_right;
    }

    /**
     * Uses the same inflate-or-reuse pattern as getView; the title comes from the HomeForumTO at
     * this position.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.list_title, parent, false);
            holder.header_title = (TextView) convertView.findViewById(R.id.list_title);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        final HomeForumTO forumto = mItems.get(position);
        String title = forumto.getTitle();
        //set data
        holder.header_title.setText(title);
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        HomeForumTO forumto = mItems.get(position);
        // The sticky list puts neighbouring rows with equal ids under one header, so rows of one
        // category must be next to each other in mItems.
        return forumto.getCategoryId();
    }
    
    class HeaderViewHolder {
        TextView header_title;
    }
    
}
