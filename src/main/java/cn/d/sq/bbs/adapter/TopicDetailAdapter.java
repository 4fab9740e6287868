/*
 * Binds reply floors of a topic. Each row shows the author, floor number, time and HTML body,
 * followed by any quoted floors rendered inside it. When the loader holds no items, getCount still
 * reports one row and sets mIsNull so that getView hides that row completely. Font size and line
 * spacing from the setters are applied to both reply and quote bodies. HTML is rendered through
 * refreshContent, which adds clickable links, an image getter bounded to half the screen, and a
 * throttled handler for airplane links. Row and body taps go to the OnReplyClickListener, and
 * avatar taps open WebActivity on the member page.
 */
package cn.d.sq.bbs.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.activity.TopicActivity;
import cn.d.sq.bbs.activity.WebActivity;
import cn.d.sq.bbs.data.bitmap.HTMLImageGetter;
import cn.d.sq.bbs.data.to.ReplyTopicTO;
import cn.d.sq.bbs.util.BitmapUtils;
import cn.d.sq.bbs.util.CommonUtil;
import cn.d.sq.bbs.util.TimeUtils;

import com.dorrevik.android.base.adapter.BaseListAdapter;
import com.dorrevik.android.base.data.model.IListLoader;

import java.util.List;

/**
 * 帖子回复列表的adapter
 */
public class TopicDetailAdapter extends BaseListAdapter<ReplyTopicTO> {

	/**
	 * Same placeholder template as the topic list; memberId, appId and accessToken are replaced
	 * when an avatar is tapped.
	 */
	private static final String URL = "https://i.d.cn/space/memberId?oa_appid=appId&oa_at=accessToken";
	
	/**
	 * 上下文object
	 */
	private Activity mContext;

	/**
	 * Written by getCount and read by getView, so it reflects the item count from the most recent
	 * getCount call.
	 */
	private boolean mIsNull = false;
	
	private OnReplyClickListener mOnReplyClickListener;

	/**
	 * Zero for either field means the layout's own text size or spacing is kept; non-zero values
	 * are applied to the reply body and to every quote body.
	 */
	private int mFontSize;
	private float mRowHeight;
	
	/**
	 * Receives taps on a reply or its quotes, and taps on airplane links inside rendered HTML.
	 */
	public interface OnReplyClickListener{
		/**
		 * 带引用的条目点击响应
		 * @param id 点击条目的位置
		 * @param quotedId 引用楼id
		 * @param floorId 楼层id
		 */
		void onItemClick(int id, long quotedId, long floorId);
		
		/**
		 * 飞机链接点击响应
		 * @param url
		 */
		void onAirplaneClick(String url);
	}
	
	/**
	 * adapter构造方法
	 * @param context 上下文参数
	 */
	public TopicDetailAdapter(Activity context, IListLoader loader) {
		super(loader);
		mContext = context;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ReplyTopicTO to = getItem(position);
		ViewHolder vh = null;
		// The holder cached in the tag lets recycled rows skip view lookup; quote views are not
		// cached and are rebuilt on every bind.
		if(convertView == null) {
		    vh = new ViewHolder();   
		    convertView = LayoutInflater.from(mContext).inflate(R.layout.topic_detail_item, null);
		    vh.layout = (RelativeLayout) convertView.findViewById(R.id.topic_detail_item_layout);
		    vh.icon = (ImageView) convertView.findViewById(R.id.topic_detail_item_icon);
		    vh.nickName = (TextView) convertView.findViewById(R.id.topic_detail_item_nick_name);
		    vh.levelNum = (TextView) convertView.findViewById(R.id.topic_detail_item_level_num);
		    vh.publishedTime = (TextView) convertView.findViewById(R.id.topic_detail_item_published_time);
		    vh.content = (TextView) convertView.findViewById(R.id.topic_detail_item_content);
		    vh.contentLayout = (LinearLayout) convertView.findViewById(R.id.topic_detail_item_content_layout);
		    convertView.setTag(vh);
		}else{
			vh = (ViewHolder) convertView.getTag();
		}
		
		// The single placeholder row reported by getCount for an empty list is hidden entirely,
		// including the row view itself.
		if(mIsNull) {
			vh.layout.setVisibility(View.GONE);
			vh.content.setVisibility(View.GONE);
			vh.contentLayout.setVisibility(View.GONE);
			convertView.setVisibility(View.GONE);
		}else {
			vh.layout.setVisibility(View.VISIBLE);
			vh.content.setVisibility(View.VISIBLE);
			vh.contentLayout.setVisibility(View.VISIBLE);
			// The default avatar is set first so that a recycled row shows it until, or instead
			// of, the network image.
			vh.icon.setImageResource(R.drawable.img_default_avatar);
			if(BitmapUtils.isLoadFormNet()) {
				BitmapUtils.bindAvatar(vh.icon, R.drawable.img_default_avatar, to.getMemberId());
			}
			vh.nickName.setText(to.getMemberInfo());
			vh.levelNum.setText(mContext.getString(R.string.floor_id, to.getFloorId()));
			vh.publishedTime.setText(TimeUtils.getTimeDesc(to.getPostDate()));
			if (mFontSize != 0) {
				vh.content.setTextSize(mFontSize);
			}
			if (mRowHeight != 0) {
				vh.content.setLineSpacing(mRowHeight, 1);
			}
		
			// Shared by the row, its body and every quote body, so a tap anywhere reports this
			// position together with the reply's quoted id and floor id.
			View.OnClickListener mOnClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mOnReplyClickListener.onItemClick(position, to.getQuotedId(), to.getFloorId());
				}
			};
			// A removed reply shows the removal string and hides its quote area, even if quotes
			// exist.
			if(to.getStatus() == 0) {//此楼已被删除
				refreshContent(vh.content, mContext.getString(R.string.topic_reply_has_been_removed));
				vh.contentLayout.setVisibility(View.GONE);
			}else {
				refreshContent(vh.content, to.getReplyContent());
				List<ReplyTopicTO> qutoList = to.getQuoteReplies();
				if (qutoList != null && qutoList.size() > 0) {
					vh.contentLayout.setVisibility(View.VISIBLE);
					// Cleared before re-adding so that quotes from a previous bind of a recycled
					// row do not pile up.
					vh.contentLayout.removeAllViews();
					for (int i = 0; i < qutoList.size(); i++) {
						final ReplyTopicTO qutoTo = qutoList.get(i);
						LinearLayout quoteLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.topic_detail_item_quote, null);
						TextView floor = (TextView) quoteLayout.findViewById(R.id.topic_detail_item_quote_floor);
						TextView content = (TextView) quoteLayout.findViewById(R.id.topic_detail_item_quote_content);
						View line = quoteLayout.findViewById(R.id.topic_detail_item_quote_line);
						floor.setText(mContext.getString(R.string.floor_id, qutoTo.getFloorId()));
						// The divider is hidden on the first quote, so lines appear only between
						// quotes; three quotes give two lines.
						if(i == 0) {
							line.setVisibility(View.GONE);
						}
						if (mFontSize != 0) {
							content.setTextSize(mFontSize);
						}
						if (mRowHeight != 0) {
							content.setLineSpacing(mRowHeight, 1);
						}
						if(qutoTo.getStatus() == 0) {//此楼已被删除
							refreshContent(content, mContext.getString(R.string.topic_reply_has_been_removed));
						}else {
							refreshContent(content, qutoTo.getReplyContent());
						}
						content.setOnClickListener(mOnClickListener);
						vh.contentLayout.addView(quoteLayout);
					}
				}else {
					vh.contentLayout.setVisibility(View.GONE);
				}
			}
			
			convertView.setOnClickListener(mOnClickListener);
			vh.content.setOnClickListener(mOnClickListener);
			vh.contentLayout.setOnClickListener(mOnClickListener);
			vh.icon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(mContext, WebActivity.class);
					intent.putExtra("title", to.getMemberInfo());
					String url = URL.replace("memberId", "" + to.getMemberId()).replace("appId", "" + FrmApp.get().getAppId()).replace("accessToken", FrmApp.get().getAuthAccessToken());
					url += "&djca=2";
					intent.putExtra("url", url);
					mContext.startActivity(intent);
				}
			});
			// Made visible again because this view may have been hidden while it served as the
			// empty placeholder.
			convertView.setVisibility(View.VISIBLE);
		}

		return convertView;
	}
	
	static class ViewHolder {
		RelativeLayout layout;
		ImageView icon;
		TextView nickName;
		TextView levelNum;
		TextView publishedTime;
		TextView content;
		LinearLayout contentLayout;
	}

	@Override
	public int getCount() {
		// An empty loader still reports one row so that getView runs and hides it. For example, 0
		// items returns 1 with mIsNull true, while 5 items returns 5 with mIsNull false.
		int adjustedCount = super.getCount();
		if(adjustedCount == 0) {
			mIsNull = true;
			adjustedCount = 1;
		}else {
			mIsNull = false;
		}
		return adjustedCount;
	}
	
	/**
	 * 设置字体大小
	 * 
	 * @param fontSize
	 *            字体大小
	 */
	public void setFontSize(int fontSize) {
		mFontSize = fontSize;
	}

	/**
	 * 设置字体行距
	 * 
	 * @param rowHeight
	 *            行距
	 */
	public void setRowHeight(float rowHeight) {
		mRowHeight = rowHeight;
	}
	
	/**
	 * Makes HTML links inside the text view tappable, then renders the markup with an image getter
	 * and an airplane-link handler.
	 */
	private void refreshContent(TextView tv, String htmlText) {
		tv.setClickable(true);
 		tv.setMovementMethod(LinkMovementMethod.getInstance());
		TopicActivity.AirplaneTopicOnClick airplanURLOnClick = new TopicActivity.AirplaneTopicOnClick(){

			long planTime = 0 ;
			@Override
			public void onClick(String url) {
				// Taps less than 1500 ms after the previous tap only show a toast and restart the
				// window. With taps at 0, 1000 and 2000 ms, only the first reaches the listener,
				// because each blocked tap resets planTime. A new handler with planTime 0 is
				// created on every call, so the window is per render.
				if(System.currentTimeMillis() - planTime < 1500) {
					Toast.makeText(mContext, mContext.getString(R.string.topic_airplane), Toast.LENGTH_SHORT).show();
					planTime = System.currentTimeMillis();
					return;
				}
				planTime = System.currentTimeMillis();
				mOnReplyClickListener.onAirplaneClick(url);
			}
		};
		// Inline images are bounded to half the screen. On a 1080 by 1920 screen that gives width
		// 540 and height 960, which are passed in height, width order.
		int width = (int) (FrmApp.get().getScreenWidth() * 0.5);
		int height = (int) (FrmApp.get().getScreenHeight() * 0.5);
		HTMLImageGetter imageGetters = new HTMLImageGetter(mContext, tv,
				height, width, R.drawable.default_img);
		// The row height is passed along as well, so the rendering can take the line spacing into
		// account.
		CommonUtil.fromHtml(mContext, htmlText, tv, null, airplanURLOnClick, imageGetters, mRowHeight);
	}

	/**
	 * 设置条目点击监听
	 * @param onReplyClickListener
	 */
	public void setOnReplyClickListener(
			OnReplyClickListener onReplyClickListener) {
		mOnReplyClickListener = onReplyClickListener;
	}
}
