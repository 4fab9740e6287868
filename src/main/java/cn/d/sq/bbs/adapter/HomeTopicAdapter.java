/*
 * Binds home-feed topics into list rows, showing forum and topic titles, bonus and best flags, the
 * author with a round avatar, counts, post time, and either the content text or one or two
 * pictures. Items come from BaseListAdapter, backed by the IListLoader passed in. Avatar URLs are
 * not part of a topic, so getView looks them up per member in mAvatarUrls. On a miss it shows a
 * default avatar and queues a member-info request through FrmApp; the callback posts an Avatar to
 * mHandler, which caches the URL and displays it only if the icon is still tagged with that
 * member. Clicks open the forum's topic list or the member's space page in WebActivity.
 */
package cn.d.sq.bbs.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.activity.TopicListActivity;
import cn.d.sq.bbs.activity.WebActivity;
import cn.d.sq.bbs.data.UriHelper;
import cn.d.sq.bbs.data.request.BaseJsonRequest;
import cn.d.sq.bbs.data.to.MemberInfoTO;
import cn.d.sq.bbs.data.to.TopicTO;
import cn.d.sq.bbs.util.BitmapUtils;
import cn.d.sq.bbs.util.TimeUtils;

import com.dorrevik.android.base.adapter.BaseListAdapter;
import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.android.base.data.model.IListLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import java.util.HashMap;

public class HomeTopicAdapter extends BaseListAdapter<TopicTO> {
	
    private LayoutInflater mInflater;
    private Context mContext;
        
    /***无图长内容主题***/
    private static final int TOPIC_STATE_NONE = 0;
    /***单图主题***/
    private static final int TOPIC_STATE_SINGLE = 1;
    /***双图主题***/
    private static final int TOPIC_STATE_DOUBLE = 2;
    
    private static final String TAG = HomeTopicAdapter.class.getSimpleName();
    /**
     * Template for a member's space page; the literal words memberId, appId and accessToken inside
     * it are replaced in the avatar click handler.
     */
    private static final String URL = "https://members.example/space/memberId?oa_appid=appId&oa_at=accessToken&djca=2";

	private DisplayImageOptions options;
	private ImageLoader mImageLoader;
    /**
     * The app id and token are read once at construction, so space-page links use the values
     * current then.
     */
    private long mAppId ;
    private String mAccessToken;
	public HomeTopicAdapter(Context context, IListLoader itemLoader) {
		 super(itemLoader);
    	 mContext = context;
         mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	 mAppId = FrmApp.get().getAppId();
    	 mAccessToken = FrmApp.get().getAuthAccessToken();
         
         /**
          * 使用加载方式：当有默认图像时，使用 showStubImage(@DrawableRes int imageRes)
          * 在重新加载时，如果需要首先显示默认图像，设置resetViewBeforeLoading为true
          * 在没有URL或URL错误时，使用默认图像，需要使用 showImageForEmptyUri(@DrawableRes int imageRes)
          * 【which (@DrawableRes int imageRes)】在加载发生错误时使用 showImageOnFail(@DrawableRes int imageRes)
          * 在内存中 cacheInMemory
          * 在硬盘上 cacheOnDisc
          */
         
         options = new DisplayImageOptions.Builder()
         .showStubImage(R.drawable.default_left_avater)
         .resetViewBeforeLoading(true)
         .showImageForEmptyUri(R.drawable.default_left_avater)
         .showImageOnFail(R.drawable.default_left_avater)
         .cacheInMemory()
         .cacheOnDisc()
         .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
         .displayer(new BitmapDisplayer() {
			@Override
			public void display(Bitmap bitmap, ImageAware imageAware,
					LoadedFrom loadedFrom) {
				// Every loaded avatar passes through BitmapUtils.toRoundBitmap before it is set.
				// resetViewBeforeLoading shows the stub on a recycled icon until the new image
				// arrives, and IN_SAMPLE_INT decodes at an integer down-sampling factor.
				imageAware.setImageBitmap(BitmapUtils.toRoundBitmap(bitmap));
			}
        	 
         })
         .bitmapConfig(Bitmap.Config.RGB_565)
         .build();
         mImageLoader = ImageLoader.getInstance();
    }
	/**
	 * Maps a member id to an avatar URL. Only the handler writes it and getView reads it, both on
	 * the handler's thread; entries are never removed.
	 */
	HashMap<Long, String> mAvatarUrls = new HashMap<Long, String>();
	/**
	 * Holder of the row bound last. The handler writes each avatar into the icon of the row that
	 * asked, if that icon is still tagged with the same member.
	 */
	ViewHolder holder = null;
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final TopicTO topic = getItem(position);
		// A new row is inflated and its views cached only when there is no recycled view.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.list_item_home_topic_new, parent,false);
			holder = new ViewHolder();
			/**<!-- 版块标题 -->**/
			holder.titleRl =  (RelativeLayout) convertView.findViewById(R.id.item_topic_forum_title_rl);
			holder.forumName =  (TextView) convertView.findViewById(R.id.item_topic_forum_title);
			holder.topicTitle =  (TextView) convertView.findViewById(R.id.item_topic_topic_title);
			holder.isBest =  (ImageView) convertView.findViewById(R.id.item_topic_is_best);
			holder.isBonus =  (ImageView) convertView.findViewById(R.id.item_topic_is_bonus);
			/**<!-- 主题内容 -->**/
			holder.topicContent =  (TextView) convertView.findViewById(R.id.item_topic_topic_content_none_content);
			holder.postDateDouble =  (TextView) convertView.findViewById(R.id.tiem_topic_post_time_double);
			holder.picsGroup = convertView.findViewById(R.id.item_topic_topic_content_double_ll);
			holder.doublePicOne = (ImageView) convertView.findViewById(R.id.item_topic_topic_content_double_one_pic);
			holder.doublePicTwo = (ImageView) convertView.findViewById(R.id.item_topic_topic_content_double_two_pic);
			/**<!-- 作者信息和主题更新信息 -->**/
			holder.authorName =  (TextView) convertView.findViewById(R.id.item_topic_author_name);
			holder.authorIcon =  (ImageView) convertView.findViewById(R.id.item_topic_author_icon);
			holder.viewCount =  (TextView) convertView.findViewById(R.id.item_topic_view_count);
			holder.replyCount =  (TextView) convertView.findViewById(R.id.item_topic_reply_count);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		/**<!-- 版块标题 -->**/
		holder.forumName.setText(topic.forumTitle);
		holder.topicTitle.setText(topic.title);
		if(topic.isBouns){
			holder.isBonus.setVisibility(View.VISIBLE);
		}else{
			holder.isBonus.setVisibility(View.GONE);
		}
		if(topic.isExcel){
			holder.isBest.setVisibility(View.VISIBLE);
		}else{
			holder.isBest.setVisibility(View.GONE);
		}
		
		
		final ImageView authorIcon = holder.authorIcon;
		// topic.memberId autoboxes to a Long here. The handler compares with
		// Long.valueOf(...).equals, so for member 42 the tag Long 42 matches and the icon is
		// updated; any other tag leaves it alone.
		authorIcon.setTag(topic.memberId);
		// Rejects a null result, an empty avatar and a .bmp URL, matched case-insensitively so
		// "A.BMP" is dropped too. It hands the view update to mHandler instead of touching the
		// icon here. On failure nothing is cached, so the next bind of this member asks again.
		DataCallback<MemberInfoTO> callback = new DataCallback<MemberInfoTO>(){

			@Override
			public void onSuccess(MemberInfoTO result) {
					if(result!=null && !TextUtils.isEmpty(result.avatar) && !result.avatar.toLowerCase().endsWith(".bmp")){
						HomeTopicAdapter.Avatar avatar = new HomeTopicAdapter.Avatar();
						avatar.memberId = topic.memberId;
						avatar.url = result.avatar;
						avatar.icon = authorIcon;
						mHandler.obtainMessage(MSG_REFRESH_AVATAR, avatar).sendToTarget();
					}
			}

			@Override
			public void onFailure(Throwable e) {
			}

			} ;
		// Built on every bind but queued only on a cache miss below; rows for the same member
		// bound before the first reply each queue their own request.
		BaseJsonRequest<MemberInfoTO> request = UriHelper.getBaseInfoRequest(String.valueOf(topic.memberId), callback);
		String url = mAvatarUrls.get(topic.memberId);
		if(!TextUtils.isEmpty(url)){
			// Even with a cached URL, the avatar is loaded only when BitmapUtils.isLoadFormNet()
			// allows it; otherwise the default is shown.
			if(BitmapUtils.isLoadFormNet()){
				mImageLoader.displayImage(url, holder.authorIcon, options);
			}else{
				holder.authorIcon.setImageResource(R.drawable.default_left_avater);
			}
		}else{
			// The default avatar until the reply, so a reused row does not keep another member's.
			holder.authorIcon.setImageResource(R.drawable.default_left_avater);
			FrmApp.get().addRequest(request);
		}
		/**<!-- 作者信息和主题更新信息 -->**/
		holder.authorName.setText(topic.memberInfo.trim());
		// Concatenating with "" passes a String, because setText(int) would treat the count as a
		// resource id.
		holder.viewCount.setText(""+topic.viewCnt);
		holder.replyCount.setText(""+topic.replyCnt);
		holder.postDateDouble.setText(TimeUtils.getTimeDesc(topic.postDate));
		int topicState = getTopicState(topic);
		switch (topicState) {
			case TOPIC_STATE_NONE:
				// Topics without pictures show their text and hide the picture group that a
				// recycled row may have left visible.
				holder.topicContent.setText(topic.content);
				holder.picsGroup.setVisibility(View.GONE);
				break;
			case TOPIC_STATE_SINGLE:
				// Topics with pictures show no content text; a reused row may hold some.
				holder.topicContent.setText("");
				holder.picsGroup.setVisibility(View.VISIBLE);
				holder.doublePicOne.setVisibility(View.VISIBLE);
				holder.doublePicTwo.setVisibility(View.GONE);
				// With one picture only the first slot is shown, and the second is hidden in case
				// the row showed two before.
				BitmapUtils.bind(holder.doublePicOne, topic.pics[0],R.drawable.default_img_single);
				break;
			case TOPIC_STATE_DOUBLE:
				holder.topicContent.setText("");
				holder.picsGroup.setVisibility(View.VISIBLE);
				holder.doublePicOne.setVisibility(View.VISIBLE);
				holder.doublePicTwo.setVisibility(View.VISIBLE);
				// With two or more pictures only pics[0] and pics[1] are shown; a topic with 5
				// pictures still fills two slots.
				BitmapUtils.bind(holder.doublePicOne, topic.pics[0],R.drawable.default_img_single);
				BitmapUtils.bind(holder.doublePicTwo, topic.pics[1],R.drawable.default_img_single);
				break;
			default:
				break;
		}
		/**点击标题**/
		holder.titleRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
        		Intent intent = new Intent(mContext, TopicListActivity.class);
				intent.putExtra("forumId", topic.forumId);
				intent.putExtra("forumName", topic.forumTitle);
				intent.putExtra("forumIcon", "");
        		mContext.startActivity(intent);
            }
        });
		/**点击头像**/
		holder.authorIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				//跳转到用户空间页(成员id， 成员名)
				Intent intent = new Intent(mContext, WebActivity.class);
				intent.putExtra("title", topic.memberInfo);
				// Fills the template: for member 42 and app id 7, the word memberId becomes 42,
				// appId becomes 7 and accessToken becomes the token read at construction.
				String url = URL.replace("memberId",topic.memberId+"").replace("appId", mAppId+"").replace("accessToken", mAccessToken);
				intent.putExtra("url", url);
        		mContext.startActivity(intent);
        		
            }
        });
		
		return convertView;
	}
	
	class ViewHolder {
		//版块标题
        TextView forumName;
        TextView topicTitle;
        ImageView isBest;
        ImageView isBonus;
        RelativeLayout titleRl;
        
    	//主题图片。如果主题有2张或2张以上图片，只展示其中的两张
    	TextView topicContent;
    	View picsGroup;
    	ImageView doublePicOne;
    	ImageView doublePicTwo;
    	TextView postDateDouble;
    	
    	TextView authorName;
    	ImageView authorIcon;
    	TextView viewCount;
    	TextView replyCount;
    }
	/**
	 * Only asks the list to rebind visible rows; a rebind then finds any URLs the handler has
	 * cached since.
	 */
	public void loadAvatar(){
		this.notifyDataSetChanged();
	}
	
	/**
	 * Null or empty pics give NONE, one gives SINGLE, two or more give DOUBLE. A length is never
	 * negative, so the initial -1 is never returned.
	 */
	private int getTopicState(TopicTO topic){
		int state = -1;
		if(topic.pics == null){
			state = TOPIC_STATE_NONE;
		}else{
			int size = topic.pics.length;
			if(size == 0){
				state = TOPIC_STATE_NONE;
			}else if(size == 1){
				state = TOPIC_STATE_SINGLE;
			}else if(size >= 2){
				state = TOPIC_STATE_DOUBLE;
			}
		}
		return state;
	}
	/**
	 * Message payload: which member the reply is for, the avatar URL, and the icon that asked for
	 * it.
	 */
	public class Avatar{
		long memberId;
		String url;
		ImageView icon;
	}
	private static final int MSG_REFRESH_AVATAR = 1;
	/**
	 * Created without a Looper argument, so it is bound to the thread that builds the adapter, and
	 * handleMessage runs there.
	 */
	Handler mHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_REFRESH_AVATAR:
				Avatar avatar = (Avatar) msg.obj;
				long memberId = avatar.memberId;
				String picUrl = avatar.url;
				// The URL is cached even when the icon has since been rebound, so later binds of
				// this member take the cache path in getView.
				mAvatarUrls.put(memberId, picUrl);
				// A row bound for another member since it asked is left; this member's rows show
				// the cached url when they are bound.
				if (!Long.valueOf(memberId).equals(avatar.icon.getTag())) {
					break;
				}
				// Uses the same network check as getView, so a cache hit and a fresh reply show
				// the same thing.
				if(BitmapUtils.isLoadFormNet()){
					mImageLoader.displayImage(picUrl, avatar.icon, options);
				}else{
					avatar.icon.setImageResource(R.drawable.default_left_avater);
				}
				break;
			default:
				break;
			}
		}
		
	};
}
