/*
 * Binds topic summaries to rows of a forum topic list, reusing each row's looked-up child views
 * through a ViewHolder kept in the view's tag. For each row, getView builds a fresh list of
 * PostType badges for the title and picks the best/bonus tag image. It then chooses one of three
 * display states from the picture count in getTopicState. A topic that must be logged into or
 * replied to before viewing is forced back to the text-only state, with a notice in place of its
 * content. Tapping the avatar opens WebActivity on a member page URL built from the template plus
 * the app id and access token held by FrmApp.
 */
package cn.d.sq.bbs.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.activity.WebActivity;
import cn.d.sq.bbs.data.to.TopicTO;
import cn.d.sq.bbs.data.type.PostType;
import cn.d.sq.bbs.util.BitmapUtils;
import cn.d.sq.bbs.util.TimeUtils;
import cn.d.sq.bbs.widget.DynamicLayout;

import com.dorrevik.android.base.adapter.BaseListAdapter;
import com.dorrevik.android.base.data.model.IListLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 主题帖列表的adapter
 */
public class TopicAdatper extends BaseListAdapter<TopicTO> {
	/**
	 * Display states returned by getTopicState: no images (text content and its date shown), one
	 * image, or two images side by side.
	 */
	private static final int TOPIC_STATE_NONE = 0;
	private static final int TOPIC_STATE_SINGLE = 1;
	private static final int TOPIC_STATE_DOUBLE = 2;
	/**
	 * Template whose literal words memberId, appId and accessToken are swapped for real values
	 * with String.replace when an avatar is tapped.
	 */
	private static final String URL = "https://i.d.cn/space/memberId?oa_appid=appId&oa_at=accessToken";
	// 打印用TAG
	@SuppressWarnings("unused")
	private static final String TAG = TopicAdatper.class.getSimpleName();
	// 上下文
	private Activity mContext;
	// Inflater
	private LayoutInflater mInflater;

	/**
	 * 新建一个对象
	 * 
	 * @param context 上下文
	 */
	public TopicAdatper(Activity context, IListLoader loader) {
		super(loader);
		mContext = context;
		// Fetched once here so that getView does not look up the system service for every row.
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final TopicTO to = getItem(position);
		ViewHolder holder = null;
		// A view is inflated only when the list has no recycled one to offer; the holder stored in
		// its tag lets later binds skip every findViewById call.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_topic_list,
					parent, false);
			holder = new ViewHolder();
			holder.title = (DynamicLayout) convertView.findViewById(R.id.item_topic_list_title);
			holder.content = (TextView) convertView.findViewById(R.id.item_topic_list_content);
			holder.contentDate = (TextView) convertView.findViewById(R.id.item_topic_list_content_post_date);
			holder.imgLayout = (RelativeLayout) convertView.findViewById(R.id.item_topic_list_img_layout);
			holder.imgFirst = (ImageView) convertView.findViewById(R.id.item_topic_list_img_first);
			holder.imgSecond = (ImageView) convertView.findViewById(R.id.item_topic_list_img_second);
			holder.postDate = (TextView) convertView.findViewById(R.id.item_topic_list_post_date);
			holder.authorIcon = (ImageView) convertView.findViewById(R.id.item_topic_list_author_icon);
			holder.authorName = (TextView) convertView.findViewById(R.id.item_topic_list_author_name);
			holder.viewCount = (TextView) convertView.findViewById(R.id.item_topic_list_view_count);
			holder.replyCount = (TextView) convertView.findViewById(R.id.item_topic_list_reply_count);
			holder.tag = (ImageView) convertView.findViewById(R.id.item_topic_list_tag);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Rebuilt on every bind so that badges from whatever topic a recycled row showed before do
		// not carry over.
		List<PostType> list = new ArrayList<PostType>();
		if (to.isPoll) {
			list.add(PostType.VOTING);
		}
		// 置顶
		if (to.showPositionType == 1) {
			list.add(PostType.TOP);
		}
		if (to.isLocked) {
			list.add(PostType.LOCKED);
		}
		// 回复锁定帖
		if (to.isReplyLocked) {
			list.add(PostType.LOCKED_REPLY);
		}
		if (to.resourceType == 2) {
			// 文件帖
			list.add(PostType.FILE);
		}
		// The title layout redraws with the badges collected above in the order they were added:
		// poll, pinned, locked, reply-locked, file.
		holder.title.reDraw(list, to.title, true);
		// The best flag takes precedence over the bonus flag. When neither is set, the tag must be
		// hidden explicitly, because a recycled row may still show an earlier topic's tag.
		if (to.isExcel) {
			// 精华贴显示
			holder.tag.setVisibility(View.VISIBLE);
			holder.tag.setImageResource(R.drawable.img_topic_list_item_is_best);
		} else {
			if (to.isBouns) {
				// 悬赏贴显示
				holder.tag.setVisibility(View.VISIBLE);
				holder.tag.setImageResource(R.drawable.img_topic_list_item_is_bonus);
			} else {
				holder.tag.setVisibility(View.GONE);
			}
		}		
		// In both branches the icon ends up set, so a recycled row never keeps the previous
		// author's avatar.
		if(BitmapUtils.isLoadFormNet()) {
			// 联网显示图片
			BitmapUtils.bindAvatar(holder.authorIcon, R.drawable.img_default_avatar, to.memberId);
		} else {
			holder.authorIcon.setImageResource(R.drawable.img_default_avatar);
		}
		holder.authorName.setText(to.memberInfo);
		holder.viewCount.setText(String.valueOf(to.viewCnt));
		holder.replyCount.setText(String.valueOf(to.replyCnt));
		// Gating overrides the picture count. For example, a topic with two pictures that requires
		// a reply is shown as TOPIC_STATE_NONE, with the reply notice and no images.
		int state = getTopicState(to);
		// 发帖是否需要登录,且说明用户没有登录
		if((to.isShowNeedLogin() && !FrmApp.get().isLogined())
				// 发帖需要回复
				 || to.isShowNeedReply()) {
			state = TOPIC_STATE_NONE;
		}
		// Each case sets the visibility of the image block and of the text parts, since recycled
		// rows arrive in whatever state they were last left.
		switch (state) {
		case TOPIC_STATE_NONE:
			holder.imgLayout.setVisibility(View.GONE);
			if((to.isShowNeedLogin() && !FrmApp.get().isLogined())) {
				holder.content.setText("此帖要求登录可见");
			}else if (to.isShowNeedReply()) {
				holder.content.setText("此帖要求回复可见");
			} else {
				holder.content.setText(to.content);			
			}
			holder.contentDate.setText(TimeUtils.getTimeDesc(to.postDate));
			holder.content.setVisibility(View.VISIBLE);
			holder.contentDate.setVisibility(View.VISIBLE);
			break;
		case TOPIC_STATE_SINGLE:
			holder.imgLayout.setVisibility(View.VISIBLE);
			holder.imgFirst.setVisibility(View.VISIBLE);			
			holder.imgSecond.setVisibility(View.GONE);
			// Indexing pics[0] is safe here because this state is only returned when pics holds
			// exactly one element.
			BitmapUtils.bind(holder.imgFirst, to.pics[0], R.drawable.default_img_single);
			holder.postDate.setText(TimeUtils.getTimeDesc(to.postDate));
			holder.content.setVisibility(View.GONE);
			holder.contentDate.setVisibility(View.GONE);
			break;
		// Used for two or more pictures; only the first two are bound. For example, a topic with
		// five pictures shows pics[0] and pics[1].
		case TOPIC_STATE_DOUBLE:
			holder.imgLayout.setVisibility(View.VISIBLE);
			holder.imgFirst.setVisibility(View.VISIBLE);			
			holder.imgSecond.setVisibility(View.VISIBLE);
			BitmapUtils.bind(holder.imgFirst, to.pics[0], R.drawable.default_img_single);
			BitmapUtils.bind(holder.imgSecond, to.pics[1], R.drawable.default_img_single);
			holder.postDate.setText(TimeUtils.getTimeDesc(to.postDate));
			holder.content.setVisibility(View.GONE);
			holder.contentDate.setVisibility(View.GONE);
			break;
		}
		// A new listener is attached on every bind so that it captures this row's topic, not the
		// one a recycled view was first created for.
		holder.authorIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext, WebActivity.class);
				intent.putExtra("title", to.memberInfo);
				// For memberId 42 and appId 7, the path ends in 42 and the query reads
				// oa_appid=7&oa_at= followed by the current token; the extra djca parameter is
				// then appended.
				String url = URL.replace("memberId", "" + to.memberId).replace("appId", "" + FrmApp.get().getAppId()).replace("accessToken", FrmApp.get().getAuthAccessToken());
				url += "&djca=2";
				intent.putExtra("url", url);
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}
	
	/**
	 * Caches the child views of one inflated row; it is stored as the row's tag.
	 */
	static class ViewHolder{

		ImageView imgFirst;
		ImageView imgSecond;
		ImageView authorIcon;
		ImageView tag;
		RelativeLayout imgLayout;
		TextView content;
		TextView contentDate;
		TextView postDate;
		TextView authorName;
		TextView viewCount;
		TextView replyCount;
		DynamicLayout title;
	}
	
	// 获得主题帖状态
	private int getTopicState(TopicTO to) {
		// 无图
		int state = TOPIC_STATE_NONE;
		// Null or empty pics gives TOPIC_STATE_NONE, one picture gives TOPIC_STATE_SINGLE, and two
		// or more give TOPIC_STATE_DOUBLE.
		if (to.pics != null) {
			int length = to.pics.length;
			if (length == 0) {
				state = TOPIC_STATE_NONE;
			} else if (length == 1) {
				// 一张图
				state = TOPIC_STATE_SINGLE;
			} else if (length >= 2) {
				// 2张图
				state = TOPIC_STATE_DOUBLE;
			} else {
				state = -1;
			}
		}
		return state;
	}
}
