/*
 * Shows one forum topic: a header with the topic body, author, poll and edit record, above a
 * paged, pull-to-refresh list of replies that TopicReplyListLoader loads into TopicDetailAdapter.
 * onCreate takes the forum and topic ids from the intent extras, or from a link Uri when there is
 * one, restores font size and row height from settings, builds the views and requests the topic
 * detail. The detail callback stores mCurrTopicTo, which many click handlers later read. Actions
 * that need a signed-in user put a REQ_CODE_FOR_PICKER_TOPIC_* code in a Bundle passed to
 * tryLogin, and onLoginResult replays the action named by that code. A broadcast receiver clears
 * this topic's caches and reloads when another screen reports a change to the same forum and
 * topic.
 */
package cn.d.sq.bbs.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.d.oauth.lib.Tokens;
import cn.d.sq.bbs.Constants;
import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.adapter.TopicDetailAdapter;
import cn.d.sq.bbs.data.UriHelper;
import cn.d.sq.bbs.data.bitmap.HTMLImageGetter;
import cn.d.sq.bbs.data.request.BaseJsonRequest;
import cn.d.sq.bbs.data.to.SimpleMessageTO;
import cn.d.sq.bbs.data.to.TopicPollOptionsTO;
import cn.d.sq.bbs.data.to.TopicPollTO;
import cn.d.sq.bbs.data.to.TopicTO;
import cn.d.sq.bbs.data.type.FontType;
import cn.d.sq.bbs.data.type.RowHeightType;
import cn.d.sq.bbs.model.TopicReplyListLoader;
import cn.d.sq.bbs.util.BitmapUtils;
import cn.d.sq.bbs.util.CommonUtil;
import cn.d.sq.bbs.util.LoginUtil;
import cn.d.sq.bbs.util.PopupWindowUtil;
import cn.d.sq.bbs.util.TextUtil;
import cn.d.sq.bbs.util.ToastFactory;
import cn.d.sq.bbs.widget.DropTextView;
import cn.d.sq.bbs.widget.MultipleCheckBox;
import cn.d.sq.bbs.widget.TopicSettingPopupWindow;

import com.dorrevik.android.base.bitmap.HTMLImageTagHandler;
import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.android.base.data.model.BaseModel;
import com.dorrevik.android.base.data.model.StatusChangedListener;
import com.dorrevik.android.base.exception.AppSrvException;
import com.dorrevik.android.base.util.Settings;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Header widgets are filled by refreshHeadLayout after each detail response, while the reply list
 * below is rebuilt by loadFirstPage whenever the filter changes. Because the detail and the reply
 * list come from separate requests, either may arrive first, so header handlers check mCurrTopicTo
 * before using it.
 */
public class TopicActivity extends BaseActivity {

	private static final String TAG = TopicActivity.class.getSimpleName();

	/**
	 * Reply-order codes with the values 2 and 1. refreshData passes the literal 2 to loadFirstPage
	 * for the descending view and 1 for every other filter.
	 */
	private static final int ORDER_BY_POSITIVE = 2;
	private static final int ORDER_BY_REVERSE = 1;

	private RelativeLayout mHeadLayout;
	private TextView mHeadSpecialInfo;
	private LinearLayout mHeadRootLayout, mHeadForumLayout;
	private TextView mHeadForum, mHeadViewed, mHeadReply, mHeadName, mHeadNickName, mHeadPublishedTime;
	private ImageView mHeadIcon, mHeadEdit, mHeadDelete;
	private DropTextView mTitleContent;
	private TextView mHeadContent;
	private LinearLayout mSignlePollLayout, mMultiplePollLayout;
	private MultipleCheckBox mMultiplePollContent;

	private RadioGroup mSignlePollRadioGroup;
	
	private LinearLayout mBottomReplyLayout;
	private ImageView mBottomPrevious, mBottomNext, mBottomMore;
	
	// delete popup
	private PopupWindowUtil mDelPopup;
	
	private PullToRefreshListView mReplyPullLv;
	private ListView mReplyLv;
	private View mFooterView, mFooterLoading;
	private TextView mFooterHasNoMore, mFooterRetry;
	private LinearLayout mFooterEmpty;
	private TextView mFooterEmptyInfo;
	private ImageView mFooterEmptyImg;
	
	/**
	 * The loader and adapter are always replaced together by loadFirstPage, which destroys the old
	 * pair first. Listeners such as the footer retry button read these fields at click time, so
	 * they always reach the current pair.
	 */
	private TopicReplyListLoader mListLoader;
	private TopicDetailAdapter mAdapter;
	
	/**
	 * Compared with "JUMP_TOPIC_LIST" when the forum tag is tapped: when it matches, finishing is
	 * enough to return to the topic list, and no new list screen is opened.
	 */
	private String mJumpSource;
	
	/**
	 * Default to 0 when an extra is missing. They become -1 when a link Uri is present but its
	 * text matches neither known host or lacks the id field.
	 */
	private long mForumId, mTopicId;
    
	/**
	 * Null until the first successful detail response, then replaced by each later success. Poll
	 * vote counts are adjusted in place on this object after a vote.
	 */
	private TopicTO mCurrTopicTo;
	
	/**
	 * Bundle key under which the pending action's request code travels through tryLogin to
	 * onLoginResult.
	 */
	private static final String REQ_CODE_FOR_PICKER_TOPIC_KEY = "REQ_CODE_FOR_PICKER_TOPIC_KEY";
	
	/**
	 * Each code names the action to replay once login succeeds; onLoginResult switches on these
	 * values, and any other value, including the -1 default, replays nothing.
	 */
	private static final int REQ_CODE_FOR_PICKER_TOPIC_COLLECT = 110;
	private static final int REQ_CODE_FOR_PICKER_TOPIC_REPLY = 111;
	private static final int REQ_CODE_FOR_PICKER_TOPIC_REPLY_FLOOR = 112;
	private static final int REQ_CODE_FOR_PICKER_TOPIC_LOGIN_SCAN = 113;
	private static final int REQ_CODE_FOR_PICKER_TOPIC_REPLY_SCAN = 114;
	private static final int REQ_CODE_FOR_PICKER_TOPIC_SIGNLE_POLL = 115;
	private static final int REQ_CODE_FOR_PICKER_TOPIC_SIGNLE_POLL_RESULT = 116;
	private static final int REQ_CODE_FOR_PICKER_TOPIC_MULTIPLE_POLL = 117;
	private static final int REQ_CODE_FOR_PICKER_TOPIC_MULTIPLE_POLL_RESULT = 118;
	private static final int REQ_CODE_FOR_PICKER_TOPIC_EDIT = 119;
	private static final int REQ_CODE_FOR_PICKER_TOPIC_DEL = 120;
	
	private TopicSettingPopupWindow mSettingPopup;    
    /**
     * A value of 0 means the layout's own line spacing and text size stay in place, because every
     * place that applies these values skips zero.
     */
    private float mGloabRowHeight;
	private int mGloabFontSize;
	
	private ImageView mTitleCollect;
	private PopupWindowUtil mItemPopup;
	
	private TextView mEditInfoDetail, mOperateDetail;
	private ImageView mEditInfoArrow, mOperateArrow;
	
	/**
	 * Stored as the list's first visible position minus one, which takes the header view into
	 * account. It is used for the previous-page button and for finding the tapped row's child
	 * view.
	 */
	private int mFirstVisibleItem;
	private int mVisibleItemCount;
	
	//是否允许查看投票结果
	private boolean isShowPollResult = true;
	
	//判断投票操作 在没有登陆的条件下进行此操作 在登陆成功后 刷新数据
	private boolean mPollBeforeUnLogin = false;
	
	//是否投过票
    private boolean mHasPoll = false;
    /**
     * Set only while a single-choice poll with at least one option is drawn. requestTopicPoll uses
     * a non-empty list to decide that the vote is a single-choice vote.
     */
    private List<TopicPollOptionsTO> mSignlePollOptionList;
    /**
     * Label of the checked radio button. signlePoll maps this label back to an option id by
     * comparing names.
     */
    private String mSignlePollOptionStr;
    
	/**
	 * mIsCollecting blocks a second collect or uncollect request while one is still in flight.
	 * mHasCollected is flipped by collect() as soon as a request is sent, and each request's
	 * failure handler sets it back to the state it had before.
	 */
	private boolean mIsCollecting = false;
    private boolean mHasCollected = false;
    
	/**
	 * 
	 * 回复帖子 显示楼层等操作入口
	 */
	
	TopicDetailAdapter.OnReplyClickListener mOnReplyClickListener = new TopicDetailAdapter.OnReplyClickListener() {
		
	    // Set when a link inside a reply is tapped, so the item click that follows is ignored once
	    // and no reply popup opens.
	    boolean isAirplaneClick = false;
	    
		@Override
		public void onAirplaneClick(String url) {
		    isAirplaneClick = true;
		    
		    if (!TextUtils.isEmpty(url)) {
		        // Opens this activity again for the linked topic. Each id is -1 when the link
		        // matches neither known host.
		        long startForumId = getForumIdFromURL(url);
	            long startTopicId = getTopicIdFromURL(url);
	            Intent startIntent = new Intent(TopicActivity.this, TopicActivity.class);
	            startIntent.putExtra("forumId", startForumId);
	            startIntent.putExtra("topicId", startTopicId);
	            startActivity(startIntent);
		    }		    
		}
		
		// Toggles the reply popup over the tapped row. The first tap after a link tap only clears
		// isAirplaneClick.
		@Override
		public void onItemClick(int position, final long quotedId, final long floorId) {
		    
		    if(isAirplaneClick) {
		        isAirplaneClick = false;
		    } else {
	            // Checks run in a fixed order: no detail yet, archived, locked, reply-locked. The
	            // first check that fails shows its toast and stops, so the popup is never shown
	            // for a topic that cannot take replies.
	            if (mCurrTopicTo == null) {
	                return;
	            }
	            
	            if(mCurrTopicTo.isArichive()) {
	                Toast.makeText(TopicActivity.this , getString(R.string.toast_arichive_topic_no_reply), Toast.LENGTH_SHORT).show();
	                return;
	            }
	            
	            if(mCurrTopicTo.isLocked) {
	                Toast.makeText(TopicActivity.this , getString(R.string.toast_locked_topic_no_reply), Toast.LENGTH_SHORT).show();
	                return;
	            }
	            if(mCurrTopicTo.isReplyLocked) {
	                Toast.makeText(TopicActivity.this , getString(R.string.toast_locked_reply_topic_no_reply), Toast.LENGTH_SHORT).show();
	                return;
	            }
	            
	            // judge popup
	            if (mItemPopup != null && mItemPopup.isShow()) {
	                mItemPopup.dismissPopupWindow() ;
	                return;
	            }
	    
	            // The popup content and a freshly inflated copy of the activity layout are handed
	            // to PopupWindowUtil, together with the computed screen location.
	            LinearLayout showView = (LinearLayout) LayoutInflater.from(TopicActivity.this).inflate(
	                    R.layout.topic_detail_relpy_popup, null);
	    
	            RelativeLayout parentView = (RelativeLayout) LayoutInflater.from(TopicActivity.this).inflate(
	                    R.layout.activity_topic_detail, null);
	    
	            // locate position
	            int[] location = new int[2];
	            // Converts the adapter position into an index among the visible child views, using
	            // the offset stored by onScroll. For example, firstVisibleItem 5 gives
	            // mFirstVisibleItem 4, and position 6 then maps to child 6 - 4 + 1 = 3.
	            mReplyLv.getChildAt(position - mFirstVisibleItem + 1).getLocationOnScreen(location);
	            // Moves the popup down by a quarter of the gap between the row height and the
	            // popup height. For example, a 400 px row and a 200 px popup move it down 50 px.
	            location[1] += (mReplyLv.getChildAt(position - mFirstVisibleItem + 1).getHeight() - showView.getHeight()) / 4;
	            // Keeps the popup at least 80 scaled vertical units from the top of the screen.
	            if (location[1] < FrmApp.get().getIntForScalY(80)) {
	                location[1] = FrmApp.get().getIntForScalY(80);
	            }
	            // Centres a popup 190 scaled units wide horizontally. For example, a screen width
	            // of 1080 with a scaled width of 285 gives x = (1080 - 285) / 2 = 397.
	            location[0] = (FrmApp.get().getScreenWidth() - FrmApp.get().getIntForScalX(190)) / 2;
	    
	            mItemPopup = new PopupWindowUtil(TopicActivity.this, showView, parentView, location, false);
	    
	            // show content
	            mItemPopup.showPopupWindow();
	    
	            TextView tv = (TextView) showView.findViewById(R.id.topic_detail_reply_popup_window);
	            tv.setOnClickListener(new View.OnClickListener() {
	    
	                @Override
	                public void onClick(View v) {
	    
	                    // for hide
	                    mItemPopup.dismissPopupWindow();
	    
	                    // The checks are repeated because mCurrTopicTo may have been replaced by a
	                    // newer detail response between the moment the popup appeared and the tap.
	                    if(mCurrTopicTo.isArichive()) {
	                        Toast.makeText(TopicActivity.this , getString(R.string.toast_arichive_topic_no_reply), Toast.LENGTH_SHORT).show();
	                        return;
	                    }
	                    
	                    if(mCurrTopicTo.isLocked) {
	                        Toast.makeText(TopicActivity.this , getString(R.string.toast_locked_topic_no_reply), Toast.LENGTH_SHORT).show();
	                        return;
	                    }
	                    if(mCurrTopicTo.isReplyLocked) {
	                        Toast.makeText(TopicActivity.this , getString(R.string.toast_locked_reply_topic_no_reply), Toast.LENGTH_SHORT).show();
	                        return;
	                    }
	                    
	                    // When the user is not logged in, quotedId and floorId travel in the login
	                    // Bundle, and the REPLY_FLOOR case in onLoginResult opens the reply editor
	                    // with those same values.
	                    if (!FrmApp.get().isLogined()) {
	                        Bundle args = new Bundle();
	                        args.putInt(REQ_CODE_FOR_PICKER_TOPIC_KEY , REQ_CODE_FOR_PICKER_TOPIC_REPLY_FLOOR);
	                        args.putLong("quotedId", quotedId);
	                        args.putLong("floorId", floorId);
	                        tryLogin(args);
	                    } else {
	                    	Toast.makeText(TopicActivity.this , getString(R.string.floor_number , String.valueOf(floorId)) , Toast.LENGTH_SHORT).show();
	                    	Intent startIntent = new Intent(TopicActivity.this , PostActivity.class);
	                    	startIntent.putExtra("mark_multiple_page_tag", Constants.PAGE_REPLY);
	                    	startIntent.putExtra("forumId", mForumId);
	            			startIntent.putExtra("topicId", mTopicId);
	            			startIntent.putExtra("quotedId", quotedId);
	            			startActivity(startIntent);
	                    }
	                }
	            });
		    }		    
		}
	};
	
	/**
	 * Records the Y position of down and move events and closes the reply popup on any touch.
	 * Returning false leaves the event to the list, so scrolling and item clicks still work.
	 */
	View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		
		float mOrginY = 0.0f;
		float mMotionY = 0.0f;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: //按下
				mOrginY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE: //移动
				mMotionY = event.getY();
				break;
			default:
				break;
			}
			
			// close popup when fling
            if (mItemPopup != null && mItemPopup.isShow()) {
                mItemPopup.dismissPopupWindow();
            }
            
			return false;
		}
	};
	
	/**
	 * click Listener
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {

	    // Per-button timestamps used to ignore taps that come less than one second after the
	    // previous tap. An ignored tap also updates its timestamp, so taps at 0 s, 0.6 s and 1.2 s
	    // are ignored after the first, because each gap is 0.6 s.
	    boolean showEditInfoDetail = false;
	    boolean showOperateDetail = false;
	    long bottomReplyTime = 0;
	    long collectTime = 0;
	    long shareTime = 0;
	    long editTime = 0;
	    long deleteTime = 0;
	    
		@Override
		public void onClick(View view) {
		    // Every click first closes the reply popup, so the popup never stays on screen while
		    // another action runs.
		    if (mItemPopup != null && mItemPopup.isShow()) {
                mItemPopup.dismissPopupWindow() ;
            }
			
			switch (view.getId()) {
			case R.id.topic_detail_title_back:
				finish();
				break;
			
			case R.id.topic_detail_title_collect:
			    // Debounce comes first, then the network check, and collecting starts only after a
			    // detail has loaded. Without a login, the COLLECT code is saved so that collect()
			    // runs after login.
			    if(System.currentTimeMillis() - collectTime < 1000){
                    collectTime = System.currentTimeMillis();
                    return;
                } else {
                    collectTime = System.currentTimeMillis();
                }
			    if(!CommonUtil.isNetworkAvailable(TopicActivity.this)) {
			        Toast.makeText(TopicActivity.this, getString(R.string.toast_no_aviliable_network), Toast.LENGTH_SHORT).show();
                    return;
			    }
			    if(mCurrTopicTo != null) {
	                if (FrmApp.get().isLogined()) {
	                    collect();
	                } else {
	                    Bundle args = new Bundle();
	                    args.putInt(REQ_CODE_FOR_PICKER_TOPIC_KEY , REQ_CODE_FOR_PICKER_TOPIC_COLLECT);
	                    tryLogin(args);
	                }
			    }
                break;
                
			// Share is debounced only after the network and null checks pass, so taps rejected by
			// those checks do not update shareTime.
			case R.id.topic_detail_title_share: {
			    if(!CommonUtil.isNetworkAvailable(TopicActivity.this)) {
                    Toast.makeText(TopicActivity.this, getString(R.string.toast_no_aviliable_network), Toast.LENGTH_SHORT).show();
                    return;
                }
			    
			    if(mCurrTopicTo != null) {
			        if(System.currentTimeMillis() - shareTime < 1000) {
                        shareTime = System.currentTimeMillis();
                        return;
                    } else {
                        shareTime = System.currentTimeMillis();
                    }
	                
	                // The formatted shareContent string, built from the title and both ids, is the
	                // value share() puts in the intent.
	                share(mCurrTopicTo.getContent() , 
	                        getString(R.string.shareContent
	                        , mCurrTopicTo.getTitle()
	                        , String.valueOf(mForumId)
	                        , String.valueOf(mTopicId)));
			    }
			    
				break;
			}

			case R.id.topic_detail_forum_tag_layout:
				
				// When the screen was opened from a topic list, finishing returns to that list.
				// Otherwise a list for this forum is opened first. The activity finishes in both
				// cases.
				if (!"JUMP_TOPIC_LIST".equals(mJumpSource)) {
					Intent forumIntent = new Intent(TopicActivity.this, TopicListActivity.class);
					forumIntent.putExtra("forumId", mForumId);
					forumIntent.putExtra("forumName", mCurrTopicTo.getForumTitle());
					startActivity(forumIntent);
				}
				
				finish();
				break;

			// Same gate order as the reply popup (archived, locked, reply-locked) after the
			// debounce and the network check. A logged-out user goes through login with the REPLY
			// code.
			case R.id.topic_detail_bottom_reply:
			    if(System.currentTimeMillis() - bottomReplyTime < 1000){
			        bottomReplyTime = System.currentTimeMillis();
			        return;
			    } else {
			        bottomReplyTime = System.currentTimeMillis();
			    }
			    
			    if(!CommonUtil.isNetworkAvailable(TopicActivity.this)) {
                    Toast.makeText(TopicActivity.this, getString(R.string.toast_no_aviliable_network), Toast.LENGTH_SHORT).show();
                    return;
			    }
			    if(mCurrTopicTo != null) {
			        if(mCurrTopicTo.isArichive()) {
	                    Toast.makeText(TopicActivity.this , getString(R.string.toast_arichive_topic_no_reply), Toast.LENGTH_SHORT).show();
	                    return;
	                }
	                
	                if(mCurrTopicTo.isLocked) {
	                    Toast.makeText(TopicActivity.this , getString(R.string.toast_locked_topic_no_reply), Toast.LENGTH_SHORT).show();
	                    return;
	                }
	                if(mCurrTopicTo.isReplyLocked) {
	                    Toast.makeText(TopicActivity.this , getString(R.string.toast_locked_reply_topic_no_reply), Toast.LENGTH_SHORT).show();
	                    return;
	                }
	                
			    	if (FrmApp.get().isLogined()) {
			    		reply();
					} else {
						Bundle args = new Bundle();
			            args.putInt(REQ_CODE_FOR_PICKER_TOPIC_KEY, REQ_CODE_FOR_PICKER_TOPIC_REPLY);
						tryLogin(args);
					}
			    }
				break;

			case R.id.topic_detail_bottom_previous:
				
				// Scrolls back one screen, keeping one row of overlap. For example,
				// mFirstVisibleItem 10 with 6 visible rows selects 5. With mFirstVisibleItem 3 the
				// difference is negative, so the list jumps to 0.
				if (mFirstVisibleItem - mVisibleItemCount >= 0) {
					mReplyLv.setSelection(mFirstVisibleItem - mVisibleItemCount + 1);
				} else {
					mReplyLv.setSelection(0);
				}
				break;
				
			case R.id.topic_detail_bottom_next:
				// Selects the row after the last visible one, clamped to the last index. For
				// example, last visible 20 and count 21 give 21, which is clamped to 20.
				int endIndex = mReplyLv.getLastVisiblePosition() + 1;
                if (endIndex >= mReplyLv.getCount()) {
                    endIndex = mReplyLv.getCount() - 1;
                }
                mReplyLv.setSelection(endIndex);
                
				mReplyLv.setStackFromBottom(true);
				break;
				
			case R.id.topic_detail_bottom_more:
				
				bottomSettingMore();
				break;
			
				case R.id.topic_detail_delete_cancel:{
				    if(mDelPopup != null && mDelPopup.isShow()) {
	                    mDelPopup.dismissPopupWindow();
	                }
				    break;
				}

				case R.id.topic_detail_delete_ok:
				    
				    if(mDelPopup != null && mDelPopup.isShow()) {
                        mDelPopup.dismissPopupWindow();
                    }
				    requestTopicDel();
					break;
					
				// Branches on the header text that refreshHeadLayout writes for the reply gate or
				// the login gate. A logged-out user tapping the reply gate goes through login with
				// the REPLY_SCAN code and quotedId -1.
				case R.id.topic_detail_head_special_info:{
				    if(!CommonUtil.isNetworkAvailable(TopicActivity.this)) {
                        Toast.makeText(TopicActivity.this, getString(R.string.toast_no_aviliable_network), Toast.LENGTH_SHORT).show();
                        return;
                    }
				    
				    if(getString(R.string.show_need_reply).equals(mHeadSpecialInfo.getText().toString())) {
				        if (FrmApp.get().isLogined()) {
	                        reply();
	                    } else {
	                    	Bundle args = new Bundle();
				            args.putInt(REQ_CODE_FOR_PICKER_TOPIC_KEY, REQ_CODE_FOR_PICKER_TOPIC_REPLY_SCAN);
				            args.putLong("quotedId", -1);
	                        tryLogin(args);
	                    }
				    } else if(getString(R.string.show_need_login).equals(mHeadSpecialInfo.getText().toString())) {
				    	Bundle args = new Bundle();
			            args.putInt(REQ_CODE_FOR_PICKER_TOPIC_KEY, REQ_CODE_FOR_PICKER_TOPIC_LOGIN_SCAN);
                        tryLogin(args);
				    }
				    break;
				}
				
				 // Builds the author's member-space URL by replacing the placeholder words
				 // memberId, appId and accessToken in the template with the author id, the app id
				 // and the current access token, appends an extra query parameter, and opens it in
				 // WebActivity with the author info as the title.
				 case R.id.topic_detail_head_icon: {
                    final String URL = "http://member.forum.example/space/memberId?oa_appid=appId&oa_at=accessToken";
                    Intent intent = new Intent(TopicActivity.this, WebActivity.class);
                    intent.putExtra("title", mCurrTopicTo.memberInfo);
                    String url = URL.replace("memberId", "" + mCurrTopicTo.memberId).replace("appId", "" + FrmApp.get().getAppId()).replace("accessToken", FrmApp.get().getAuthAccessToken()).toString() + "&djca=2";
                    intent.putExtra("url", url);
                    startActivity(intent);
                    break;
                }

				// Each tap flips the matching flag. The flag sets the detail text's visibility and
				// the arrow direction, so both views stay in step.
				case R.id.topic_detail_head_edit_info_des_layout:
					
					showEditInfoDetail = !showEditInfoDetail;
					mEditInfoDetail.setVisibility(showEditInfoDetail ? View.VISIBLE : View.GONE);
					mEditInfoArrow.setImageResource(showEditInfoDetail ? R.drawable.up_arrows : R.drawable.down_arrows);
					break;

				case R.id.topic_detail_head_operate_record_des_layout:
					
					showOperateDetail = !showOperateDetail;
					mOperateDetail.setVisibility(showOperateDetail ? View.VISIBLE : View.GONE);
					mOperateArrow.setImageResource(showOperateDetail ? R.drawable.up_arrows : R.drawable.down_arrows);
					break;
					
				// Delete runs only when a logged-in user owns the topic. Otherwise the request
				// goes through tryLogin with the DEL code, and onLoginResult calls deleteTopic
				// only if the owner matches after login.
				case R.id.topic_detail_head_delete:{
				    if(System.currentTimeMillis() - deleteTime < 1000){
                        deleteTime = System.currentTimeMillis();
                        return;
                    } else {
                        deleteTime = System.currentTimeMillis();
                    }
				    
				    if(!CommonUtil.isNetworkAvailable(TopicActivity.this)) {
                        Toast.makeText(TopicActivity.this, getString(R.string.toast_no_aviliable_network), Toast.LENGTH_SHORT).show();
                        return;
				    }
				    
				    if (FrmApp.get().isLogined() && String.valueOf(mCurrTopicTo.getMemberId()).equals(FrmApp.get().getUserIdStr())) {
	                    deleteTopic();
	                }  else {
	                	Bundle args = new Bundle();
			            args.putInt(REQ_CODE_FOR_PICKER_TOPIC_KEY, REQ_CODE_FOR_PICKER_TOPIC_DEL);
	                    tryLogin(args);
	                }
				    break;
				}
					
				case R.id.topic_detail_head_edit:{
				    if(System.currentTimeMillis() - editTime < 1000){
                        editTime = System.currentTimeMillis();
                        return;
                    } else {
                        editTime = System.currentTimeMillis();
                    }
				    
				    if(!CommonUtil.isNetworkAvailable(TopicActivity.this)) {
                        Toast.makeText(TopicActivity.this, getString(R.string.toast_no_aviliable_network), Toast.LENGTH_SHORT).show();
                        return;
                    }
				    if (FrmApp.get().isLogined() && String.valueOf(mCurrTopicTo.getMemberId()).equals(FrmApp.get().getUserIdStr())) {
	                    editTopic();
	                }  else {
	                	Bundle args = new Bundle();
			            args.putInt(REQ_CODE_FOR_PICKER_TOPIC_KEY, REQ_CODE_FOR_PICKER_TOPIC_EDIT);
	                	tryLogin(args);
	                }
				    break;
				}
				
				// Expiry is checked before login, so an expired poll never sends the user to log
				// in.
				case R.id.topic_detail_multiple_poll_vote: {
				    if(!CommonUtil.isNetworkAvailable(TopicActivity.this)) {
                        Toast.makeText(TopicActivity.this, getString(R.string.toast_no_aviliable_network), Toast.LENGTH_SHORT).show();
                        return;
				    }
				    
				    if (mCurrTopicTo.getTopicPoll().isExpired()) {
                        Toast.makeText(TopicActivity.this , getString(R.string.toast_topic_expired) , Toast.LENGTH_SHORT).show();
                        return;
                    }
				    
				    if(!FrmApp.get().isLogined()) {
				    	Bundle args = new Bundle();
			            args.putInt(REQ_CODE_FOR_PICKER_TOPIC_KEY, REQ_CODE_FOR_PICKER_TOPIC_MULTIPLE_POLL);
                        tryLogin(args);
				    	break;
				    }else {
				    	multiplePoll();
					}
				    
					break;
				}
					
				// Viewing results needs a login. The poll-result cases in onLoginResult set
				// mPollBeforeUnLogin, so the results open from the next detail response.
				case R.id.topic_detail_multiple_poll_result:{
				    if(!FrmApp.get().isLogined()) {
				    	Bundle args = new Bundle();
			            args.putInt(REQ_CODE_FOR_PICKER_TOPIC_KEY, REQ_CODE_FOR_PICKER_TOPIC_MULTIPLE_POLL_RESULT);
                        tryLogin(args);
				    	break;
				    }else {
				    	multiplePollResult();
					}
					break;
				}
					
				case R.id.topic_detail_signle_poll_vote:{
				    if(!CommonUtil.isNetworkAvailable(TopicActivity.this)) {
                        Toast.makeText(TopicActivity.this, getString(R.string.toast_no_aviliable_network), Toast.LENGTH_SHORT).show();
                        return;
				    }
				    
				    if (mCurrTopicTo.getTopicPoll().isExpired()) {
                        Toast.makeText(TopicActivity.this , getString(R.string.toast_topic_expired) , Toast.LENGTH_SHORT).show();
                        return;
                    }
				    
				    if(!FrmApp.get().isLogined()) {
				    	Bundle args = new Bundle();
			            args.putInt(REQ_CODE_FOR_PICKER_TOPIC_KEY, REQ_CODE_FOR_PICKER_TOPIC_SIGNLE_POLL);
                        tryLogin(args);
				    	break;
				    }else {
				    	signlePoll();
					}
				    
					break;
				}
					
				case R.id.topic_detail_signle_poll_result:{
				    if(!FrmApp.get().isLogined()) {
				    	Bundle args = new Bundle();
			            args.putInt(REQ_CODE_FOR_PICKER_TOPIC_KEY, REQ_CODE_FOR_PICKER_TOPIC_SIGNLE_POLL_RESULT);
                        tryLogin(args);
				    	break;
				    }else {
				    	signlePollResult();
					}
					break;
				}

			default:
				break;
				
			}
		}
	};
	
	/**
	 * Drives the list footer from the reply loader's state and is attached to every loader that
	 * loadFirstPage creates. NO_MORE, FAIL and DONE each end a pull-to-refresh that is still
	 * running, so the refresh spinner never stays on after a load finishes.
	 */
	private StatusChangedListener mStatusChangedListener = new StatusChangedListener() {

		@Override
		public void onChanged(BaseModel<?, ?> loader, Status status) {
			switch (status) {
			case LOADING:
				mFooterLoading.setVisibility(View.VISIBLE);
				mFooterHasNoMore.setVisibility(View.GONE);
				mFooterRetry.setVisibility(View.GONE);
				mFooterEmpty.setVisibility(View.GONE);
				break;
				
			case NO_MORE:
				mFooterLoading.setVisibility(View.GONE);
				mFooterRetry.setVisibility(View.GONE);
				mFooterHasNoMore.setVisibility(View.VISIBLE);
				if (mReplyPullLv.isRefreshing()) {
					mReplyPullLv.onRefreshComplete();
				}
				break;
				
			// On failure the spinner, the no-more text and the retry text are hidden. The
			// no-network picture and text are set only when the device is offline.
			case FAIL:
				mFooterLoading.setVisibility(View.GONE);
				mFooterHasNoMore.setVisibility(View.GONE);
				mFooterRetry.setVisibility(View.GONE);
				
				// ask Footer & Refresh pull listView compatible
                if(mReplyPullLv.isRefreshing()) {
                    mReplyPullLv.onRefreshComplete(); 
                }
				mFooterView.setVisibility(View.VISIBLE);
		    	
		    	// judge connected status
		    	if(!CommonUtil.isNetworkAvailable(TopicActivity.this)) {
		    	    mFooterEmptyImg.setImageResource(R.drawable.bg_no_aviliable_network);
	                mFooterEmptyInfo.setText(R.string.empty_no_net);
	                ToastFactory.showToast(TopicActivity.this, getString(R.string.toast_no_aviliable_network));
	                // The empty block appears only when no replies have loaded at all. For
	                // example, a failure after 20 loaded replies hides it so that those replies
	                // stay readable.
	                if(mListLoader.getCount() == 0) {
	                    mFooterEmpty.setVisibility(View.VISIBLE);
	                } else {
	                    mFooterEmpty.setVisibility(View.GONE);
	                }
		        }
				break;
				
			case DONE:
                if(mReplyPullLv.isRefreshing()) {
                    mReplyPullLv.onRefreshComplete(); 
                }
                
                mFooterView.setVisibility(View.VISIBLE);
                
				break;
				
			default:
				break;
			}
		}
	};
	
	 /**
	  * Reacts only to the shared action, and only when both the forum id and the topic id in the
	  * intent equal this screen's ids as strings. A broadcast that carries only a forum id
	  * therefore never matches here.
	  */
	 private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.bbs.dorrevik.action.EXITRECEIVER".equals(intent.getAction())) {
                String getData = intent.getStringExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA");
                String getForumId = intent.getStringExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA_FORUMID");
                String getTopicId = intent.getStringExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA_TOPICID");
                
                if(String.valueOf(mForumId).equals(getForumId) && String.valueOf(mTopicId).equals(getTopicId)) { 
                    if ("SETTINGS_KEY_NEED_REMOVE_TOPIC_REPLY_CACHE".equals(getData)) {
                        // Clears the detail cache and, once the author is known, the reply cache,
                        // then reloads the reply list with the filter currently shown in the title
                        // drop-down.
                        removeCurrTopicDetailCache(mForumId, mTopicId);
                        if(mCurrTopicTo != null) {
                            removeCurrTopicReplyCache(mForumId, mTopicId, mCurrTopicTo.getMemberId());
                        }
                        
                        if(mTitleContent != null) {
                            refreshData(mTitleContent.getText());
                        }
                        
                        // A gated topic (needs login or reply) needs a fresh detail request to
                        // lift the gate once the caches are cleared; with no detail loaded yet
                        // there is no gate to lift.
                        if(mCurrTopicTo != null && (mCurrTopicTo.isShowNeedLogin() || mCurrTopicTo.isShowNeedReply())) {
                            requestTopicDetail(null); 
                        }
                        
                    } else if ("SETTINGS_KEY_NEED_REMOVE_TOPIC_DETAIL_CACHE".equals(getData)) {
                        removeCurrTopicDetailCache(mForumId, mTopicId);
                        requestTopicDetail(null);
                    }
                }
            }
        }
    };
	
	/**
	 * The receiver is registered before anything else and unregistered in onDestroy. The views
	 * must exist before requestTopicDetail, because its callback writes into them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_detail);
		
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bbs.dorrevik.action.EXITRECEIVER");
        registerReceiver(mBroadcastReceiver, intentFilter);
		
		Intent getIntent = getIntent();
		mForumId = getIntent.getLongExtra("forumId", 0L);
		mTopicId = getIntent.getLongExtra("topicId", 0L);
		mJumpSource = getIntent.getStringExtra("JUMP_SOURCE");
		
		Settings setting = new Settings(this, "bbs.settings");
        // Each setting is stored as text in which the value follows the first '#'. For example,
        // "large#18" splits into ["large", "18"] and gives 18. An empty string splits into one
        // element, so the default value is used.
        String[] spFontSize = setting.getString("SETTINGS_KEY_FONT_SIZE", "").split("#");
        String[] spRowHeight = setting.getString("SETTINGS_KEY_ROW_HEIGHT", "").split("#");
        
        if(spFontSize.length > 1) {
            mGloabFontSize = Integer.parseInt(spFontSize[1]);
        } else {
            mGloabFontSize = FontType.getDefaultFontSize();
        }
        
        if(spRowHeight.length > 1) {
            mGloabRowHeight = Float.parseFloat(spRowHeight[1]);
        } else {
            mGloabRowHeight = RowHeightType.getDefaultHeight();
        }
        
        // A link Uri, when present, overrides the ids taken from the extras.
        Uri data = getIntent().getData();
        initAircraftPostsId(data);
		initViews();
		requestTopicDetail(null);
		
	}
	
	/**
	 * Without a Uri the ids from the extras stay unchanged.
	 */
	private void initAircraftPostsId(Uri uri) {
        if(uri != null) {
            String url = uri.toString();
            
            mForumId = getForumIdFromURL(url);
            mTopicId = getTopicIdFromURL(url);
        }
    }
	
	/**
	 * Splits the link on '_' and takes the third field for the board host or the second field for
	 * the community host. For example, board-host fields [p, q, 12, 345.html] give 12. The board
	 * host is tested first, so a link containing both host names is read as a board link.
	 */
	public static long getForumIdFromURL(String url) {
        if (!TextUtils.isEmpty(url)) {
            String[] arrays = url.split("_");
            try {
                // The host is found with contains, so a host name appearing anywhere in the link
                // selects that branch.
                if (url.contains("board.forum.example")) {
                    return Long.valueOf(arrays[2]);
                } else if (url.contains("community.forum.example")) {
                    return Long.valueOf(arrays[1]);
                }
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                // too few '_' fields, or no number in the field: no forum id
            }
        }
        return -1L;
    }
	
	/**
	 * The topic id is field 3 on the board host and field 2 on the community host. Any suffix from
	 * the first '.' is dropped, so "345.html" gives 345. URLs that match neither host, or lack that
	 * field or its number, give -1.
	 */
	public static long getTopicIdFromURL(String url) {
        if (!TextUtils.isEmpty(url)) {
            // For example, community-host fields [p, 12, 345.html] give "345.html", and the text
            // before the '.' gives 345.
            String[] arrays = url.split("_");
            try {
                if (url.contains("board.forum.example")) {
                    // Fewer than four fields makes arrays[3] throw, and the catch below turns that
                    // into -1.
                    if (arrays != null && arrays.length > 0) {
                        if(arrays[3].contains(".")) {
                            int index = arrays[3].indexOf(".");
                            return Long.valueOf(arrays[3].substring(0 , index));
                        } else {
                            return Long.valueOf(arrays[3]);
                        }
                    }
                } else if (url.contains("community.forum.example")) {
                    String topicStr = arrays[2];
                    int index = topicStr.indexOf(".");
                    
                    return index != -1 ? Long.valueOf(topicStr.substring(0 , index)) : Long.valueOf(topicStr);
                }
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                // too few '_' fields, or no number in the field: no topic id
            }
        }
        return -1L;
    }
	
	/**
	 * will initial views
	 */
	private void initViews() {

		ImageView titleBack = (ImageView) findViewById(R.id.topic_detail_title_back);
        mTitleCollect = (ImageView) findViewById(R.id.topic_detail_title_collect);
		ImageView titleShare = (ImageView) findViewById(R.id.topic_detail_title_share);
		
		mBottomPrevious = (ImageView) findViewById(R.id.topic_detail_bottom_previous);
		mBottomNext = (ImageView) findViewById(R.id.topic_detail_bottom_next);
		
		// The list row views live inside the refreshable view. Scroll, touch, header and footer
		// setup all use mReplyLv, while refresh callbacks use mReplyPullLv.
		mReplyPullLv = (PullToRefreshListView) findViewById(R.id.topic_detail_lv);
        mReplyLv = mReplyPullLv.getRefreshableView();
        
		//setListener
		mReplyLv.setOnScrollListener(new AbsListView.OnScrollListener() {
					
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
					
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				// add loading_more view if need
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {

                    if (mFooterView != null) {
                        mFooterView.setVisibility(View.VISIBLE);
                    }
                    
                    // The count check stops paging from starting before the first page has
                    // arrived.
                    if(mListLoader != null && mListLoader.hasMore() && mListLoader.getCount() > 0) {
                        if(mFooterEmpty != null) {
                            mFooterEmpty.setVisibility(View.GONE);
                        }
                        
                        mListLoader.startLoadNextPage();
                    }
                }
                
                // The header view shifts positions by one, so the stored value matches the reply
                // rows.
                mFirstVisibleItem = firstVisibleItem - 1;
				mVisibleItemCount = visibleItemCount;
				
				// Dims the previous button at the top and the next button at the end when no more
				// pages exist. 50 out of 255 is the dimmed alpha.
				if(mFirstVisibleItem <= 0) {
				    mBottomPrevious.setAlpha(50);
				} else {
				    mBottomPrevious.setAlpha(255);
				}
				
				if(firstVisibleItem + visibleItemCount >= totalItemCount) {
				    if(mListLoader != null && !mListLoader.hasMore()) {
				        mBottomNext.setAlpha(50);
	                } else {
	                    mBottomNext.setAlpha(255);
	                }
				} else {
				    mBottomNext.setAlpha(255);
				}
			}
		});
		mReplyPullLv.setVerticalScrollBarEnabled(false);
		mReplyLv.setVerticalScrollBarEnabled(false);
		
		// The header and footer are added before loadFirstPage sets the adapter. ListView on older
		// platform versions accepts header and footer views only in that order.
		addHeadLayout(mReplyLv);
		
		addFooterView();		

		// Loads all replies in the default order. Dehydration mode is set after the loader exists,
		// because loadFirstPage replaces the loader.
		loadFirstPage(-1L , 1);
		
		mListLoader.setDehydrationMode(false);
        
        initPullRefresh();
		
		mReplyLv.setOnTouchListener(mOnTouchListener);

		mTitleContent = (DropTextView) findViewById(R.id.topic_detail_title_content);
		// "My reply" is offered only when the user is logged in. onLoginResult rebuilds this list
		// with that entry and keeps the current selection.
		List<String> supportedSeatList = new ArrayList<String>();
		supportedSeatList.add(getString(R.string.all));
		supportedSeatList.add(getString(R.string.just_look_landlord));
		supportedSeatList.add(getString(R.string.descending_view));
		if (FrmApp.get().isLogined()) {
			supportedSeatList.add(getString(R.string.my_reply));
		}
		mTitleContent.reDraw(getString(R.string.all) , supportedSeatList);
		mTitleContent.setOnClickDropListener(new DropTextView.DropItemChangeListener() {
			
			@Override
			public void onDrop(DropTextView dropBox, String dropItem) {
			}
			
			// The selected label is passed to refreshData, which compares it with the same string
			// resources to choose the owner filter and the order.
			@Override
			public void onChanged(DropTextView dropBox, String dropItem , String selectedItem) {
				Toast.makeText(TopicActivity.this, selectedItem, Toast.LENGTH_SHORT).show();
				refreshData(selectedItem);
			}
		});
		
		mBottomReplyLayout = (LinearLayout) findViewById(R.id.topic_detail_bottom_reply);
		mBottomMore = (ImageView) findViewById(R.id.topic_detail_bottom_more);
		
		titleBack.setOnClickListener(mOnClickListener);
        mTitleCollect.setOnClickListener(mOnClickListener);
		titleShare.setOnClickListener(mOnClickListener);
		mBottomReplyLayout.setOnClickListener(mOnClickListener);
		mBottomPrevious.setOnClickListener(mOnClickListener);
		mBottomNext.setOnClickListener(mOnClickListener);
		mBottomMore.setOnClickListener(mOnClickListener);
	}
	
	/**
	 * will initial head layout
	 * 
	 * @param listLayout
	 *            listView
	 */
	private void addHeadLayout(ListView listLayout) {

		// The header is added as the first list row, while the forum name, counts and title below
		// are looked up in the activity layout. Both stay hidden until refreshHeadLayout shows
		// them.
		mHeadLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.topic_detail_head, null);
		listLayout.addHeaderView(mHeadLayout);
		mHeadSpecialInfo = (TextView) mHeadLayout.findViewById(R.id.topic_detail_head_special_info);
		mHeadRootLayout = (LinearLayout) mHeadLayout.findViewById(R.id.topic_detail_head_rootLayout);
		mHeadSpecialInfo.setVisibility(View.GONE);
		mHeadRootLayout.setVisibility(View.GONE);
		mHeadSpecialInfo.setOnClickListener(mOnClickListener);
		mHeadForum = (TextView) findViewById(R.id.topic_detail_forum);
		LinearLayout forumTagLayout = (LinearLayout) findViewById(R.id.topic_detail_forum_tag_layout);
		forumTagLayout.setOnClickListener(mOnClickListener);
		mHeadForumLayout = (LinearLayout) findViewById(R.id.topic_detail_forum_layout);
		mHeadForumLayout.setVisibility(View.GONE);
		mHeadViewed = (TextView) findViewById(R.id.topic_detail_forum_viewed_num);
		mHeadReply = (TextView) findViewById(R.id.topic_detail_forum_reply_num);
		mHeadName = (TextView) findViewById(R.id.topic_detail_forum_name);
		mHeadIcon = (ImageView) mHeadLayout.findViewById(R.id.topic_detail_head_icon);
		mHeadIcon.setImageResource(R.drawable.img_default_avatar);
		mHeadNickName = (TextView) mHeadLayout.findViewById(R.id.topic_detail_head_nick_name);
		mHeadContent = (TextView) mHeadLayout.findViewById(R.id.topic_detail_head_content);
		// Saved settings are applied to the header body here. loadFirstPage applies the same
		// values to the adapter.
		if(mGloabFontSize != 0) {
		    mHeadContent.setTextSize(mGloabFontSize);
		}
		
		if(mGloabRowHeight != 0) {
            mHeadContent.setLineSpacing(mGloabRowHeight, 1);
        }
		
		mHeadIcon.setOnClickListener(mOnClickListener);
		mHeadPublishedTime = (TextView) mHeadLayout.findViewById(R.id.topic_detail_head_published_time);
		mHeadEdit = (ImageView) mHeadLayout.findViewById(R.id.topic_detail_head_edit);
		mHeadEdit.setOnClickListener(mOnClickListener);
		mHeadDelete = (ImageView) mHeadLayout.findViewById(R.id.topic_detail_head_delete);
        mHeadDelete.setOnClickListener(mOnClickListener);
		mSignlePollLayout = (LinearLayout) mHeadLayout.findViewById(R.id.topic_detail_head_signle_poll);
		mMultiplePollLayout = (LinearLayout) mHeadLayout.findViewById(R.id.topic_detail_head_multiple_poll);
		mSignlePollLayout.setVisibility(View.GONE);
		mMultiplePollLayout.setVisibility(View.GONE);
	}
	
	/**
	 * will refresh head layout
	 * @param to topicTo
	 */
	private void refreshHeadLayout(TopicTO to) {
	    // Chooses one of three states. The login gate applies when the topic needs a login and no
	    // one is logged in. The reply gate applies when the topic needs a reply and the viewer is
	    // either logged out or logged in but not the author. Otherwise the full header is shown,
	    // so the author of a reply-gated topic sees its content. The reply check reads
	    // mCurrTopicTo, which the detail callback sets to the same object before calling here.
	    if(to != null) {
	        if(to.isShowNeedLogin() && !FrmApp.get().isLogined()) {
	            mHeadSpecialInfo.setVisibility(View.VISIBLE);
	            mHeadRootLayout.setVisibility(View.GONE);
	            
	            TextUtil.setText(mHeadSpecialInfo , getString(R.string.show_need_login) , getString(R.string.click_login));
	        } else if(to.isShowNeedReply() && !FrmApp.get().getUserIdStr().equals(String.valueOf(mCurrTopicTo.getMemberId())) && FrmApp.get().isLogined() ||
	                !FrmApp.get().isLogined() && to.isShowNeedReply()) {
	            mHeadSpecialInfo.setVisibility(View.VISIBLE);
	            mHeadRootLayout.setVisibility(View.GONE);
	            
	            TextUtil.setText(mHeadSpecialInfo , getString(R.string.show_need_reply) , getString(R.string.click_reply));
	        } else {
	    		mHeadSpecialInfo.setVisibility(View.GONE);
	            mHeadRootLayout.setVisibility(View.VISIBLE);
	            mHeadForumLayout.setVisibility(View.VISIBLE);
	            
	            //content
	            mHeadForum.setText(to.getForumTitle());
	            // Counts and title go into the activity-level forum bar, which becomes visible
	            // only in this state.
	            mHeadViewed.setText(String.valueOf(to.getViewCnt()));
	            mHeadReply.setText(String.valueOf(to.getReplyCnt()));
	            mHeadName.setText(to.getTitle());
	            
	            //collect
	            
	            mTitleCollect.setImageResource(to.isFavTopic() ? R.drawable.collected : R.drawable.collect);
	            
	            //userInfoTO
	            if(to.getMemberId() != 0) {
	                // The avatar is fetched from the network only when BitmapUtils allows network
	                // loading. Otherwise, and when the member id is 0, the default avatar is
	                // shown.
	                if(BitmapUtils.isLoadFormNet()) {
	                    BitmapUtils.bindAvatar(mHeadIcon, R.drawable.img_default_avatar,
	                            to.getMemberId());
	                } else {
	                    mHeadIcon.setImageResource(R.drawable.img_default_avatar);
	                }
	            } else {
	                mHeadIcon.setImageResource(R.drawable.img_default_avatar);
	            }
	            
	            mHeadNickName.setText(to.getMemberInfo());
	            mHeadPublishedTime.setText(to.getPostDate());
	            
	            // Stored for the result buttons. A successful vote later sets it to true.
	            isShowPollResult = to.isShowPollResult();
	            
	            //poll
	            if (!to.isPoll()) {
	                // A topic without a poll hides both poll layouts. A poll topic shows exactly
	                // one of them, chosen by isMultiplex.
	                mSignlePollLayout.setVisibility(View.GONE);
	    			mMultiplePollLayout.setVisibility(View.GONE);
	            } else {
	    			TopicPollTO pollTo = to.getTopicPoll();
	    			if (pollTo.isMultiplex()) {
	    				mSignlePollLayout.setVisibility(View.GONE);
	    				mMultiplePollLayout.setVisibility(View.VISIBLE);
	    				refreshMultiplePollLayout(pollTo);
	    			}else {
	    				mSignlePollLayout.setVisibility(View.VISIBLE);
	    				mMultiplePollLayout.setVisibility(View.GONE);
	    				refreshSignlePollLayout(pollTo);
	    			}
	            }
	            
	            //hiden content
	            if (to.isHidenContent()) {
	            	// When the content is hidden the body view is removed from the layout.
	            	// Otherwise it is rendered again from the HTML.
	            	mHeadContent.destroyDrawingCache();
	            	mHeadContent.setVisibility(View.GONE);
                } else {
                    mHeadContent.setVisibility(View.VISIBLE);
                    refreshTopicContent(to.getContent());
                }
                
                //edit info
	            LinearLayout headEditInfoLayout = (LinearLayout) mHeadLayout.findViewById(R.id.topic_detail_head_edit_info_layout);
	            // An edit record with a bonus attraction or a bonus point fills the bonus layout.
	            // A missing bonus value counts as "0", and a '+' is added unless the value starts
	            // with '-'. For example, point "5" with an empty attraction shows "+5" and "+0",
	            // while point "-3" stays "-3".
	            if(!TextUtils.isEmpty(to.getEditInfo()) && 
	                    (!TextUtils.isEmpty(to.getBonusAttraction()) || !TextUtils.isEmpty(to.getBonusPoint()))) {
	                String tempBonusAttraction;
                    if(TextUtils.isEmpty(to.getBonusAttraction())) {
                        tempBonusAttraction = "0";
                    } else {
                        tempBonusAttraction = to.getBonusAttraction();
                    }
                    String tempBonusPoint;
                    if(TextUtils.isEmpty(to.getBonusPoint())) {
                        tempBonusPoint = "0";
                    } else {
                        tempBonusPoint = to.getBonusPoint();
                    }
	                
	                headEditInfoLayout.setVisibility(View.VISIBLE);
	                TextView editInfo = (TextView) mHeadLayout.findViewById(R.id.topic_detail_head_edit_info);
	                
	                editInfo.setText(getString(R.string.topic_detail_edit_info, 
	                        tempBonusPoint.startsWith("-") ? tempBonusPoint : "+" + tempBonusPoint,
	                        tempBonusAttraction.startsWith("-") ? tempBonusAttraction : "+" + tempBonusAttraction));
	                mEditInfoArrow = (ImageView) mHeadLayout.findViewById(R.id.topic_detail_head_edit_info_arrow);
	                LinearLayout editInfoDesLayout = (LinearLayout) mHeadLayout.findViewById(R.id.topic_detail_head_edit_info_des_layout);
	                editInfoDesLayout.setOnClickListener(mOnClickListener);
	                mEditInfoDetail = (TextView) mHeadLayout.findViewById(R.id.topic_detail_head_edit_info_detail);
	                mEditInfoDetail.setText(Html.fromHtml(to.getEditInfo()));
	            }
	            
                //operate record
                LinearLayout headOperateLayout = (LinearLayout) mHeadLayout.findViewById(R.id.topic_detail_head_operate_record_layout);
	            // An edit record with no bonus values at all fills the operate-record layout
	            // instead, so at most one of the two layouts is filled for a given topic.
	            if(!TextUtils.isEmpty(to.getEditInfo()) && 
	                    (TextUtils.isEmpty(to.getBonusAttraction()) && TextUtils.isEmpty(to.getBonusPoint()))) {
	                headOperateLayout.setVisibility(View.VISIBLE);
	                mOperateArrow = (ImageView) mHeadLayout.findViewById(R.id.topic_detail_head_operate_record_arrow);
	                LinearLayout operateDesLayout = (LinearLayout) mHeadLayout.findViewById(R.id.topic_detail_head_operate_record_des_layout);
	                operateDesLayout.setOnClickListener(mOnClickListener);
	                mOperateDetail = (TextView) mHeadLayout.findViewById(R.id.topic_detail_head_operate_record_detail);
	                mOperateDetail.setText(Html.fromHtml(to.getEditInfo()));
	            }
	            
	            //author
	            if(String.valueOf(to.getMemberId()).equals(FrmApp.get().getUserIdStr()) && !to.isArichive() && !to.isLocked) {
	            	// Owner controls show only for the author of a topic that is neither archived
	            	// nor locked. Edit becomes INVISIBLE rather than GONE when editing is not
	            	// allowed, so the delete icon keeps its place.
	            	mBottomReplyLayout.setVisibility(View.VISIBLE);
	            	mHeadDelete.setVisibility(View.VISIBLE);
	            	mHeadEdit.setVisibility(to.isEditable() ? View.VISIBLE : View.INVISIBLE);
	            } else {
	            	mHeadEdit.setVisibility(View.GONE);
                    mHeadDelete.setVisibility(View.GONE);
                }
	        }
	    }
	}
	
	/**
	 * load html img if no origin address then will use default img
	 */
	private void refreshTopicContent(String htmlText) {
	    
	    // An image tap opens the gallery only when the tapped URL is one of the topic's pictures,
	    // and its index in that list becomes the starting page.
	    HTMLImageTagHandler.HTMLImageOnClick onClick = new HTMLImageTagHandler.HTMLImageOnClick() {
            
            @Override
            public void click(View view, String url, int index) {
                
                if(mCurrTopicTo.getPictures().size() > 0 && mCurrTopicTo.getPictures().indexOf(url) > -1) {
                    Intent picIntent = new Intent(TopicActivity.this, GalleryActivity.class);
                    picIntent.putStringArrayListExtra("pics", mCurrTopicTo.getPictures());
                    picIntent.putExtra("forumId", mForumId);
                    picIntent.putExtra("topicId", mTopicId);
                    picIntent.putExtra("pic_index", mCurrTopicTo.getPictures().indexOf(url));
                    startActivity(picIntent);
                }
            }
        };
        
        // Topic links inside the body open a new topic screen. Taps within 1.5 s of the previous
        // tap show a toast instead, and they also reset the timer.
        AirplaneTopicOnClick airplanURLOnClick = new AirplaneTopicOnClick() {
            
            long planTime = 0;
            
            @Override
            public void onClick(String url) {
                
                if(System.currentTimeMillis() - planTime < 1500){
                    Toast.makeText(TopicActivity.this , getString(R.string.topic_airplane) , Toast.LENGTH_SHORT).show();
                    planTime = System.currentTimeMillis();
                    return;
                } else {
                    planTime = System.currentTimeMillis();
                }
                
                if (!TextUtils.isEmpty(url)) {
                    long startForumId = getForumIdFromURL(url);
                    long startTopicId = getTopicIdFromURL(url);
                    Intent startIntent = new Intent(TopicActivity.this, TopicActivity.class);
                    startIntent.putExtra("forumId", startForumId);
                    startIntent.putExtra("topicId", startTopicId);
                    startActivity(startIntent);
                }
            }
        };
	    
		// Inline images are limited to half the screen in each direction. For example, a 1080 x
		// 1920 screen gives 540 wide and 960 high. The getter takes height before width.
		int width = (int) (FrmApp.get().getScreenWidth() * 0.5);
		int height = (int) (FrmApp.get().getScreenHeight() * 0.5);

		HTMLImageGetter imageGetter = new HTMLImageGetter(this, mHeadContent, height, width, R.drawable.default_img);
		mHeadContent.setClickable(true);
		// LinkMovementMethod makes the link spans produced by fromHtml respond to taps.
		mHeadContent.setMovementMethod(LinkMovementMethod.getInstance());
		CommonUtil.fromHtml(getApplicationContext(), htmlText, mHeadContent, onClick, airplanURLOnClick, imageGetter,mGloabRowHeight);
	}

	/**
	 * will show signle poll
	 */
	private void refreshSignlePollLayout(TopicPollTO pollTo) {
		
		// Rebuilds the radio buttons from the poll options every time the header refreshes. An
		// expired poll gets a grey vote button and radios that cannot be clicked.
		TextView deadTime = (TextView) mSignlePollLayout.findViewById(R.id.topic_detail_signle_poll_deadtime);
		deadTime.setText(getString(R.string.voting_deadline,pollTo.getExpiredDate()));
		TextView voteBtn = (TextView) mSignlePollLayout.findViewById(R.id.topic_detail_signle_poll_vote);
		TextView resultBtn = (TextView) mSignlePollLayout.findViewById(R.id.topic_detail_signle_poll_result);
		mSignlePollRadioGroup = (RadioGroup) mSignlePollLayout.findViewById(R.id.topic_detail_signle_poll_item);

		if(pollTo.isExpired()) {
            voteBtn.setBackgroundColor(getResources().getColor(R.color.bg_gray));
        }
		
		voteBtn.setOnClickListener(mOnClickListener);
		resultBtn.setOnClickListener(mOnClickListener);
		List<TopicPollOptionsTO> optionsTo = pollTo.getOptions();
		if(optionsTo != null){
			mSignlePollRadioGroup.removeAllViews();
			for (int i = 0; i < pollTo.getOptions().size(); i++) {
			    // Assigned only inside the loop, so a poll with no options leaves the field
			    // unchanged.
			    mSignlePollOptionList = optionsTo;
				RadioButton radioBtn = (RadioButton) LayoutInflater.from(this).inflate(R.layout.topic_detail_signle_poll_layout_item, null);
				radioBtn.setText(optionsTo.get(i).getName());
				if(pollTo.isExpired()) {
				    radioBtn.setClickable(false);
				}
				mSignlePollRadioGroup.addView(radioBtn);
				
			}
			
			// No check listener is added for an expired poll, so mSignlePollOptionStr keeps its
			// earlier value.
			if(!pollTo.isExpired()) {
			    mSignlePollRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Stores the checked button's label. signlePoll later maps that label back
                        // to an option id.
                        RadioButton btn = (RadioButton) mSignlePollLayout.findViewById(mSignlePollRadioGroup.getCheckedRadioButtonId());
                        mSignlePollOptionStr = btn.getText().toString();
                    }
                });
			}
		}
	}
	
	/**
	 * will show multiple poll
	 */
	private void refreshMultiplePollLayout(TopicPollTO pollTo) {
		TextView pollTitle = (TextView) mMultiplePollLayout.findViewById(R.id.topic_detail_multiple_poll_title);
		TextView deadTime = (TextView) mMultiplePollLayout.findViewById(R.id.topic_detail_multiple_poll_deadtime);
		deadTime.setText(getString(R.string.voting_deadline,pollTo.getExpiredDate()));
		TextView voteBtn = (TextView) mMultiplePollLayout.findViewById(R.id.topic_detail_multiple_poll_vote);
		TextView resultBtn = (TextView) mMultiplePollLayout.findViewById(R.id.topic_detail_multiple_poll_result);
		mMultiplePollContent = (MultipleCheckBox) mMultiplePollLayout.findViewById(R.id.topic_detail_multiple_poll_item);
		// The allowed pick count drives both the title text and the check-box widget. The widget
		// also receives the expired flag.
		pollTitle.setText(getString(R.string.allow_poll_cnt_des,pollTo.getAllowPollCnt()));
		
		if(pollTo.isExpired()) {
            voteBtn.setBackgroundColor(getResources().getColor(R.color.bg_gray));
        }
		
		voteBtn.setOnClickListener(mOnClickListener);
		resultBtn.setOnClickListener(mOnClickListener);
		
		mMultiplePollContent.reDraw(pollTo.getOptions() , pollTo.getAllowPollCnt() , pollTo.isExpired());
	}

	/**
	 * will share topic
	 */
	private void share(String content , String title) {
		// Sends plain text through the system chooser. Both EXTRA_TEXT and EXTRA_TITLE carry the
		// formatted share string.
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, title);
		shareIntent.putExtra(Intent.EXTRA_TITLE, title);
		startActivity(shareIntent);
	}
	
	/**
	 * true means the topic is currently collected, so the request removes it; false adds it. The
	 * toast appears before the server answers.
	 */
	private void collect(boolean isCollected) {
	    if (mCurrTopicTo != null) {
            if (isCollected) {
                Toast.makeText(this, getString(R.string.toast_cancel_collect_topic), Toast.LENGTH_SHORT).show();
                requestTopicCancelCollected();
            } else {
                Toast.makeText(this, getString(R.string.toast_collect_topic), Toast.LENGTH_SHORT).show();
                requestTopicAddFav();
            }
        }
    }
	
	/**
	 * Opens the post editor in edit mode for this topic. Callers check ownership first.
	 */
	private void editTopic() {
		Toast.makeText(this , getString(R.string.toast_edit_topic) , Toast.LENGTH_SHORT).show();
		Intent editIntent = new Intent(TopicActivity.this , PostActivity.class);
		editIntent.putExtra("forumId", mForumId);
		editIntent.putExtra("topicId", mTopicId);
		editIntent.putExtra("mark_multiple_page_tag", Constants.PAGE_EDIT);
		startActivity(editIntent);
	}
	
	/**
	 * Shows the delete confirmation popup. Its OK and cancel buttons go through mOnClickListener,
	 * where OK calls requestTopicDel.
	 */
	private void deleteTopic() {
		RelativeLayout parentLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.activity_topic_detail, null);
		
		LinearLayout showView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.topic_detail_delete_popup, null);
		
		// judge popup
        mDelPopup = new PopupWindowUtil(this, showView, parentLayout, null, true);
 
        // show content
        mDelPopup.showPopupWindow();
		
		TextView delCancel = (TextView) showView.findViewById(R.id.topic_detail_delete_cancel);
		TextView delOk = (TextView) showView.findViewById(R.id.topic_detail_delete_ok);
		delCancel.setOnClickListener(mOnClickListener);
		delOk.setOnClickListener(mOnClickListener);
	}

	/**
	 * will set font size and line height
	 */
	private void bottomSettingMore() {

		// A new settings popup is created on each tap. Font and row-height changes apply at once
		// to the header body and to every reply row through the adapter, and zero values are
		// ignored.
		mSettingPopup = new TopicSettingPopupWindow(this , mBottomMore);
		
		mSettingPopup.setOnSettingListener(new TopicSettingPopupWindow.OnSettingListener() {
            
            @Override
            public void onRowHeightCheckedChange(float rowHeightSize) {
                mGloabRowHeight = rowHeightSize;
                if(mGloabRowHeight != 0) {
                    mHeadContent.setLineSpacing(mGloabRowHeight, 1);
                    mAdapter.setRowHeight(mGloabRowHeight);
                    mAdapter.notifyDataSetChanged();
                }
            }
            
            @Override
            public void onFontCheckedChange(int fontSize) {
                mGloabFontSize = fontSize;
                if(mGloabFontSize != 0) {
                    mHeadContent.setTextSize(mGloabFontSize);
                    mAdapter.setFontSize(mGloabFontSize);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
		mSettingPopup.show();
	}
	
	@Override
	public void onBackPressed() {
	    // Back closes the first open popup it finds, checking the settings, reply and delete
	    // popups in that order. The screen finishes only when none of them is open.
	    if(mSettingPopup != null && mSettingPopup.isShow()) {
	        mSettingPopup.dismiss();
	    } else if(mItemPopup != null && mItemPopup.isShow()) {
	        mItemPopup.dismissPopupWindow();
        } else if(mDelPopup != null && mDelPopup.isShow()) {
            mDelPopup.dismissPopupWindow();
        } else {
            super.onBackPressed();
	    }
	}
		
	/**
	 * 请求帖子内容详情
	 * @param runnable
	 */
	private void requestTopicDetail(final Runnable runnable){
	    
	    // Requests the topic detail. On success it stores the topic, syncs the collect icon and
	    // redraws the header. The optional runnable is posted after any success, even a null
	    // result, and is never run on failure.
	    DataCallback<TopicTO> callback = new DataCallback<TopicTO>() {
			
			@Override
			public void onSuccess(final TopicTO result) {
			    if(result != null) {
			        mCurrTopicTo = result;
			        mHasCollected = mCurrTopicTo.isFavTopic();
		            
		            mTitleCollect.setImageResource(mHasCollected ? R.drawable.collected : R.drawable.collect);
			        refreshHeadLayout(result);
			        
					// if is poll before un-log ,then goto check result
                    if(mPollBeforeUnLogin) {
                        // After a login started from a poll-result button, the results open here,
                        // once the fresh detail is in, when they may be shown or the viewer is the
                        // author. The flag is then cleared either way.
                        if (result.isShowPollResult() || FrmApp.get().getUserIdStr().equals(String.valueOf(mCurrTopicTo.getMemberId()))) {
                            Intent signleResultIntent = new Intent(TopicActivity.this , ViewResultActivity.class);
                            signleResultIntent.putExtra("poll", mCurrTopicTo.getTopicPoll());
                            startActivity(signleResultIntent);
                        }
                        
                        mPollBeforeUnLogin = false;
                    }
			        
			        // could be insure data update then hide empty view
                    if (mFooterEmpty != null) {
                        // The detail has arrived, so the footer's empty block is hidden even if an
                        // earlier reply load showed it.
                        mFooterEmpty.setVisibility(View.GONE);
                    }
			    }
				
				if(runnable != null) {
				    FrmApp.get().post(runnable);
				}
			}
			
			@Override
			public void onFailure(Throwable e) {
				handleError(e);
			}
		};
		
		// The request is built for the current ids and queued on the app-wide request queue. The
		// callback receives the parsed topic.
		BaseJsonRequest<TopicTO> request = UriHelper.getTopicDetailRequest(this, callback, mForumId, mTopicId);
		FrmApp.get().addRequest(request);
	}
	
	/**
	 * do poll topic
	 */
	private void requestTopicPoll(final String option) {
	    
	    // On success a fresh detail is requested, and the counts on the topic held now are also
	    // raised so the result screen shows the vote at once. The fresh response replaces that
	    // object when it arrives.
	    DataCallback<SimpleMessageTO> callback = new DataCallback<SimpleMessageTO>() {
			
			@Override
			public void onSuccess(SimpleMessageTO result) {
			    
			    removeCurrTopicDetailCache(mForumId , mTopicId);
		        requestTopicDetail(null);
		        
				isShowPollResult = true;
				removeCurrTopicDetailCache(mForumId, mTopicId);
	            Toast.makeText(TopicActivity.this, getString(R.string.toast_poll_success), Toast.LENGTH_SHORT).show();
				mHasPoll = true;
				// A drawn single-choice list means the option is a single option id. Otherwise the
				// option is several ids joined by '#'. For example, "3#7" raises the total by 2,
				// the voter count by 1, and options 3 and 7 by 1 each.
				if (mSignlePollOptionList != null && mSignlePollOptionList.size() > 0) {
				    TopicPollTO pollTo = mCurrTopicTo.getTopicPoll();
				    pollTo.setTotalPollCnt(pollTo.getTotalPollCnt() + 1);
				    pollTo.setPollMemberCnt(pollTo.getPollMemberCnt() + 1);
				    List<TopicPollOptionsTO> tempTo = pollTo.getOptions();
				    
				    for(int i = 0 ; i < tempTo.size() ; i ++) {
				        TopicPollOptionsTO to = tempTo.get(i);
				        if(to.getId() == Long.parseLong(option)) {
				            to.setPollCnt(to.getPollCnt() + 1);
				        }
				    }
                } else {
                    String[] tempOption = option.split("#");
                    List<String> tempList = Arrays.asList(tempOption);
                    
                    TopicPollTO pollTo = mCurrTopicTo.getTopicPoll();
                    pollTo.setTotalPollCnt(pollTo.getTotalPollCnt() + tempList.size());
                    pollTo.setPollMemberCnt(pollTo.getPollMemberCnt() + 1);
                    List<TopicPollOptionsTO> tempTo = pollTo.getOptions();
                    
                    for(int i = 0 ; i < tempTo.size() ; i ++) {
                        TopicPollOptionsTO to = tempTo.get(i);
                        if(tempList.contains(String.valueOf(to.getId()))) {
                            to.setPollCnt(to.getPollCnt() + 1);
                        }
                    }
                }
			}
			
			@Override
			public void onFailure(Throwable e) {
				handleError(e);
			}
		};
		
		BaseJsonRequest<SimpleMessageTO> request = UriHelper.getTopicPollRequest(this, callback, mForumId, mTopicId , option);
		// Vote, delete and collect requests are not cached, so each tap reaches the server.
		request.setShouldCache(false);
		FrmApp.get().addRequest(request);
	}
	
	private void requestTopicDel() {
	    DataCallback<SimpleMessageTO> callback = new DataCallback<SimpleMessageTO> () {

            @Override
            public void onSuccess(SimpleMessageTO result) {
                if(result != null) {
                    // Only code 200 counts as a successful delete. It clears this topic's caches
                    // and tells topic-list screens for this forum to refresh. That broadcast
                    // carries no topic id, so this activity's own receiver ignores it.
                    if(result.getCode() == 200) {
                        Toast.makeText(TopicActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
                        
                        removeCurrTopicDetailCache(mForumId, mTopicId);
                        if(mCurrTopicTo != null) {
                            removeCurrTopicReplyCache(mForumId, mTopicId, mCurrTopicTo.getMemberId());
                        }
                        
                        Intent refreshIntent = new Intent("com.bbs.dorrevik.action.EXITRECEIVER");
                        refreshIntent.putExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA", "SETTINGS_KEY_NEED_REFRESH_TOPIC_LIST");
                        refreshIntent.putExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA_FORUMID", String.valueOf(mForumId));
                        sendBroadcast(refreshIntent);
                        
                        // The topic no longer exists, so the screen closes after the broadcast.
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(Throwable e) {
                handleError(e);
            }
        };
        
        BaseJsonRequest<SimpleMessageTO> request = UriHelper.getTopicDelRequest(this, callback, mForumId, mTopicId);
        request.setShouldCache(false);
        FrmApp.get().addRequest(request);
	}
	
	private void requestTopicAddFav() {
	    
	    DataCallback<SimpleMessageTO> callback = new DataCallback<SimpleMessageTO>() {
            
            @Override
            public void onSuccess(SimpleMessageTO result) {
                // Both outcomes release the in-flight guard. A failure sets mHasCollected back to
                // false, the value it had before collect() flipped it.
                mIsCollecting = false;
                if(result != null) {
                    if(result.getCode() == 200) {
                        removeCurrTopicDetailCache(mForumId, mTopicId);
                        Toast.makeText(TopicActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
                        mTitleCollect.setImageResource(R.drawable.collected);
                    }
                }
            }
            
            @Override
            public void onFailure(Throwable e) {
                mIsCollecting = false;
                mHasCollected = false;
                handleError(e);
            }
        };
        
        BaseJsonRequest<SimpleMessageTO> request = UriHelper.getTopicAddFavRequest(this, callback, mForumId, mTopicId);
        request.setShouldCache(false);
        FrmApp.get().addRequest(request);
	}
	
	private void requestTopicCancelCollected() {
        
        DataCallback<SimpleMessageTO> callback = new DataCallback<SimpleMessageTO> () {

            @Override
            public void onSuccess(SimpleMessageTO result) {
                mIsCollecting = false;
                String msg = result.getMsg();
                
                // Only code 200 switches the icon back to not collected. A failure sets
                // mHasCollected back to true.
                if(result.getCode() == 200) {
                    mTitleCollect.setImageResource(R.drawable.collect);
                    
                    if(!TextUtils.isEmpty(msg)) {
                        Toast.makeText(TopicActivity.this, getString(R.string.toast_cancel_collected_success), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Throwable e) {
                mIsCollecting = false;
                mHasCollected = true;
                handleError(e);
            }
        };
        
        BaseJsonRequest<SimpleMessageTO> request = UriHelper.getDelTopicRequest(mForumId, mTopicId, callback);
        request.setShouldCache(false);
        FrmApp.get().addRequest(request);
    }
	
	private void handleError(Throwable e) {
        if (e instanceof AppSrvException) {
            try {
                // Server errors carry a URL-encoded message that is decoded as UTF-8. The toast is
                // posted through FrmApp, so it runs on the main thread even when this is called
                // from a network callback.
                final String toastInfo = URLDecoder.decode(((AppSrvException) e)
                        .getmAppSrvMessage(), "utf-8");
                FrmApp.get().post(new Runnable() {
                    
                    @Override
                    public void run() {
                        Toast.makeText(TopicActivity.this, toastInfo, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        } else {
            // Other errors show their message only when it is not empty.
            final String msg = e.getMessage();
            if (!TextUtils.isEmpty(msg)) {
                FrmApp.get().post(new Runnable() {
                    
                    @Override
                    public void run() {
                        Toast.makeText(TopicActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        
        // Runs for every error, so an expired login is handled whichever branch ran above.
        LoginUtil.checkExpired(this, e);
    }

	/**
	 * will load first page
	 * 
	 * @param ownerId id of the reply author to filter by, -1 for all replies
	 * @param orderType 1 for the default order, 2 for descending
	 */
	private void loadFirstPage(long ownerId , int orderType) {
		
		// The old adapter and loader are destroyed before a new loader is built for the given
		// owner filter and order. Callers set dehydration mode afterwards, because the new loader
		// starts without it.
		if(mAdapter != null) {
		    mAdapter.onDestroy();
		}
		
		if(mListLoader != null) {
            mListLoader.onDestory();
        }
		
		mListLoader = new TopicReplyListLoader(
				FrmApp.get().getRequestQueue(), 
				UriHelper.getReplyTopicListUri(mForumId, mTopicId, ownerId , orderType), 
				false,
				true);
		
		// The footer listener is attached to each new loader, so footer state always follows the
		// current one.
		mListLoader.addStatusChangedListener(mStatusChangedListener);
		
		mAdapter = new TopicDetailAdapter(TopicActivity.this, mListLoader);
		mAdapter.setOnReplyClickListener(mOnReplyClickListener);
		mReplyLv.setAdapter(mAdapter);
		mAdapter.setFontSize(mGloabFontSize);
		mAdapter.setRowHeight(mGloabRowHeight);
		
		// Font size and row height are set before the first page starts loading, so the first rows
		// are drawn with the saved settings.
		mListLoader.startLoadItems();
	}

	/**
	 * will add footer view
	 */
	private void addFooterView() {

		// The footer holds loading, no-more, retry and empty states. Retry reloads through
		// whichever loader mListLoader holds when it is tapped.
		mFooterView = LayoutInflater.from(this).inflate(R.layout.refresh_list_footer, null);
		mReplyLv.addFooterView(mFooterView);
		mFooterLoading = mFooterView.findViewById(R.id.refresh_list_footer_loading);
		mFooterHasNoMore = (TextView) mFooterView.findViewById(R.id.refresh_list_footer_has_no_more);
		mFooterRetry = (TextView) mFooterView.findViewById(R.id.refresh_list_footer_retry);
		mFooterView.setOnClickListener(null);
		mFooterLoading.setOnClickListener(null);
		mFooterRetry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mListLoader.retryLoadItems();
			}
		});
		// The empty block starts hidden and is preset to the no-network picture and text. The FAIL
		// status shows it only when nothing has loaded.
		mFooterEmpty = (LinearLayout) mFooterView.findViewById(R.id.refresh_list_footer_empty);
        mFooterEmpty.setVisibility(View.GONE);
        mFooterEmptyImg = (ImageView) mFooterView.findViewById(R.id.refresh_list_footer_empty_img);
        mFooterEmptyInfo = (TextView) mFooterView.findViewById(R.id.refresh_list_footer_empty_info);
        mFooterEmptyImg.setImageResource(R.drawable.bg_no_aviliable_network);
        mFooterEmptyInfo.setText(R.string.empty_no_net);
	}
	
	/**
	 * will pull refresh list view
	 */
	private void initPullRefresh() {
	    
	    // A pull clears the detail cache and, when the author is known, the reply cache, then
	    // updates the last-updated label with the current date and time.
	    mReplyPullLv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                
                removeCurrTopicDetailCache(mForumId, mTopicId);
                if(mCurrTopicTo != null) {
                    removeCurrTopicReplyCache(mForumId, mTopicId, mCurrTopicTo.getMemberId());
                }
                
                String label = DateUtils.formatDateTime(TopicActivity.this, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                
                // Offline, the spinner is ended after 800 ms with a toast. Online, the reply list
                // is reloaded with the current filter and the detail is requested again.
                if (!CommonUtil.isNetworkAvailable(TopicActivity.this)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ToastFactory.showToast(TopicActivity.this , getString(R.string.toast_no_aviliable_network));
                            if(mReplyPullLv.isRefreshing()) {
                                mReplyPullLv.onRefreshComplete(); 
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }, 800);
                } else {
                    refreshData(mTitleContent.getText());
                    requestTopicDetail(null);
                }
            }
        });
	    
	    // Reaching the last row shows the footer without the empty block and asks the loader for
	    // the next page.
	    mReplyPullLv.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            
            @Override
            public void onLastItemVisible() {
                
                mFooterView.setVisibility(View.VISIBLE);
                mFooterEmpty.setVisibility(View.GONE);
                mListLoader.startLoadNextPage();
            }
        });
	}
	
	private void refreshData(String refresh) {
		// Maps a filter label to loadFirstPage arguments. "Just look landlord" filters by the
		// author and needs a loaded detail, otherwise nothing happens. "Descending" uses (-1, 2).
		// "My reply" needs a login. The dehydration label turns that mode on. Any other label
		// loads all replies in order 1.
		if(getString(R.string.just_look_landlord).equals(refresh)) {
			if(mCurrTopicTo != null) {
				loadFirstPage(mCurrTopicTo.getMemberId(),1);
				mListLoader.setDehydrationMode(false);
			}
		} else if (getString(R.string.descending_view).equals(refresh)) {
			loadFirstPage(-1L, 2); 
			mListLoader.setDehydrationMode(false);
		} else if (getString(R.string.my_reply).equals(refresh)) {
			// Without a login, tryLogin gets an empty Bundle, so onLoginResult falls to its
			// default case and replays nothing.
			if (FrmApp.get().isLogined()) {
				loadFirstPage(Long.parseLong(FrmApp.get().getUserIdStr()),1);
				mListLoader.setDehydrationMode(false);
			} else {
					Bundle args = new Bundle();
					tryLogin(args);
			}
		} else if (getString(R.string.dehydration_mode).equals(refresh)) {
		    loadFirstPage(-1L, 1);
			mListLoader.setDehydrationMode(true);
		} else {
			loadFirstPage(-1L, 1);
			mListLoader.setDehydrationMode(false);
		}
	}
	
	@Override
	protected void onDestroy() {
	    if (mItemPopup != null && mItemPopup.isShow()) {
            mItemPopup.dismissPopupWindow() ;
        }
	    
	    // Matches the registerReceiver call in onCreate.
	    unregisterReceiver(mBroadcastReceiver);
        
		super.onDestroy();
	}
	
	/**
	 * Both login return paths funnel into onLoginResult with the Bundle that carries the saved
	 * request code.
	 */
	@Override
	protected void doActivityResult(int requestCode, int resultCode, Intent data, Bundle opts) {
	    onLoginResult(opts);
	}
	
	@Override
	protected void onTokensAcquired(Tokens tokens, int errCode, String errMsg, Bundle opts) {
	    super.onTokensAcquired(tokens, errCode, errMsg, opts);
        onLoginResult(opts);
	}
	
	/**
	 * Does nothing unless the login succeeded. The request code defaults to -1, which reaches the
	 * default case, when no Bundle is given.
	 */
	private void onLoginResult(Bundle opts) {
	    if (FrmApp.get().isLogined()) {
            int requestPickerCode = -1;
            if (opts != null) {
                requestPickerCode = opts.getInt(REQ_CODE_FOR_PICKER_TOPIC_KEY);
            }
            
            // upgrade title dropTextView
            String dropText = mTitleContent.getText();
            // The drop-down is rebuilt with "my reply" added while the current selection text is
            // kept.
            List<String> supportedSeatList = new ArrayList<String>();
            supportedSeatList.add(getString(R.string.all));
            supportedSeatList.add(getString(R.string.just_look_landlord));
            supportedSeatList.add(getString(R.string.descending_view));
            supportedSeatList.add(getString(R.string.my_reply));
            mTitleContent.reDraw(dropText , supportedSeatList);
            
            if(mCurrTopicTo != null) {
                // A login gate still on screen is lifted by clearing the cached detail and
                // requesting it again.
                if(mCurrTopicTo.isShowNeedLogin() && mHeadSpecialInfo.isShown()) {
                    removeCurrTopicDetailCache(mForumId, mTopicId);
                    requestTopicDetail(null);
                }
                
                // Owner controls are recomputed with the same rule as refreshHeadLayout, because
                // the logged-in user may now be the author.
                if(String.valueOf(mCurrTopicTo.getMemberId()).equals(FrmApp.get().getUserIdStr()) && !mCurrTopicTo.isArichive() && !mCurrTopicTo.isLocked) {
                    mBottomReplyLayout.setVisibility(View.VISIBLE);
                    mHeadDelete.setVisibility(View.VISIBLE);
                    mHeadEdit.setVisibility(mCurrTopicTo.isEditable() ? View.VISIBLE : View.INVISIBLE);
                } else {
                    mHeadEdit.setVisibility(View.GONE);
                    mHeadDelete.setVisibility(View.GONE);
                }
    	    }
            
            // Replays the action saved before login. Every code reaches this switch only through a
            // non-null opts, so reading extras from opts in the cases below is safe from a null
            // Bundle.
            switch (requestPickerCode) {
            case REQ_CODE_FOR_PICKER_TOPIC_COLLECT:
                collect();
                break;
            case REQ_CODE_FOR_PICKER_TOPIC_REPLY:
                reply();
                break;
                
            case REQ_CODE_FOR_PICKER_TOPIC_REPLY_FLOOR:{
                long quotedId = opts.getLong("quotedId");
                long floorId = opts.getLong("floorId");
            	Toast.makeText(this , getString(R.string.floor_number , floorId) , Toast.LENGTH_SHORT).show();
            	Intent startIntent = new Intent(this , PostActivity.class);
            	startIntent.putExtra("mark_multiple_page_tag", Constants.PAGE_REPLY);
            	startIntent.putExtra("forumId", mForumId);
    			startIntent.putExtra("topicId", mTopicId);
    			startIntent.putExtra("quotedId", quotedId);
    			startActivity(startIntent);
                break;
            }
            // Clears the cache and waits for the fresh detail. The reply editor opens only if the
            // topic still needs a reply once that detail arrives.
            case REQ_CODE_FOR_PICKER_TOPIC_REPLY_SCAN:
                removeCurrTopicDetailCache(mForumId, mTopicId);
                requestTopicDetail(new Runnable() {
                    
                    @Override
                    public void run() {
                        if(mCurrTopicTo != null && mCurrTopicTo.isShowNeedReply()) {
                            reply();
                        }
                    }
                });
                break;
            case REQ_CODE_FOR_PICKER_TOPIC_SIGNLE_POLL:
            	removeCurrTopicDetailCache(mForumId, mTopicId);
                signlePoll();
                break;
            // Setting mPollBeforeUnLogin first makes signlePollResult fetch a fresh detail, and
            // that detail's callback then opens the results.
            case REQ_CODE_FOR_PICKER_TOPIC_SIGNLE_POLL_RESULT:
            	mPollBeforeUnLogin = true;
            	removeCurrTopicDetailCache(mForumId, mTopicId);
            	signlePollResult();
                break;
            case REQ_CODE_FOR_PICKER_TOPIC_MULTIPLE_POLL:
                removeCurrTopicDetailCache(mForumId, mTopicId);
                multiplePoll();
                break;
            case REQ_CODE_FOR_PICKER_TOPIC_MULTIPLE_POLL_RESULT:
                mPollBeforeUnLogin = true;
            	removeCurrTopicDetailCache(mForumId, mTopicId);
            	multiplePollResult();
                break;
            // Edit and delete run only when the logged-in user turns out to be the author.
            case REQ_CODE_FOR_PICKER_TOPIC_EDIT:{
                if(String.valueOf(mCurrTopicTo.getMemberId()).equals(FrmApp.get().getUserIdStr())) {
                    editTopic();
                }
                break;
            }
            case REQ_CODE_FOR_PICKER_TOPIC_DEL:{
                if(String.valueOf(mCurrTopicTo.getMemberId()).equals(FrmApp.get().getUserIdStr())) {
                    deleteTopic();
                }
                break;
            }
            default:
                break;
            }
        }
	}
	
	/**
	 * Starts a collect or uncollect request unless one is still in flight, in which case a toast
	 * is shown instead. The detail cache is cleared in both cases, so the next detail request asks
	 * the server again.
	 */
	private void collect() {
	    if(!mIsCollecting) {
            collect(mHasCollected);
            // The request's failure turns the flag back.
            mHasCollected = !mHasCollected;
            mIsCollecting = true;
        } else {
            Toast.makeText(TopicActivity.this, getString(R.string.toast_is_collecting), Toast.LENGTH_SHORT).show();
        }
        
        removeCurrTopicDetailCache(mForumId, mTopicId);
	}
	
	private void reply() {
		Intent startIntent = new Intent(this , PostActivity.class);
		startIntent.putExtra("mark_multiple_page_tag", Constants.PAGE_REPLY);
		startIntent.putExtra("forumId", mForumId);
		startIntent.putExtra("topicId", mTopicId);
		// A quotedId of -1 sends a reply to the topic itself, while floor replies pass the tapped
		// row's quotedId.
		startIntent.putExtra("quotedId", -1L);
		startActivity(startIntent);
	}
	
	private void signlePoll() {
		// mHasPoll is set only by a successful vote in this screen, so a repeat vote is blocked
		// locally. When no option is checked, no request is sent.
		if(mHasPoll == true) {
            Toast.makeText(this , getString(R.string.toast_has_poll) , Toast.LENGTH_SHORT).show();
        } else {
        	for( int i = 0 ; i < mSignlePollOptionList.size() ; i++) {
        		if (!TextUtils.isEmpty(mSignlePollOptionStr) && mSignlePollOptionList.get(i).getName().equals(mSignlePollOptionStr)) {
        			requestTopicPoll(String.valueOf(mSignlePollOptionList.get(i).getId()));
        		}
        	}
        }
	}
	
	private void signlePollResult() {
    	// After a login the result is decided by a fresh detail, whose callback opens the results.
    	// Otherwise the results open when allowed or when the viewer is the author, and a toast
    	// shows when they are not allowed.
    	if (mPollBeforeUnLogin) {
    		removeCurrTopicDetailCache(mForumId, mTopicId);
            requestTopicDetail(null);
		} else {
			if(isShowPollResult || FrmApp.get().getUserIdStr().equals(String.valueOf(mCurrTopicTo.getMemberId()))) {
    			Intent signleResultIntent = new Intent(TopicActivity.this , ViewResultActivity.class);
                signleResultIntent.putExtra("poll", mCurrTopicTo.getTopicPoll());
                startActivity(signleResultIntent);
    		} else {
    			Toast.makeText(this , getString(R.string.toast_no_voting_no_allowed_view) , Toast.LENGTH_SHORT).show();
    		}
		}
	}
	
	private void multiplePoll() {
		String checkedStr = mMultiplePollContent.getCheckedStr();
		// Votes only when isSelectMore() is false. The checked ids arrive as one string that
		// requestTopicPoll splits on '#', and an empty selection shows a prompt instead.
		if(mMultiplePollContent.isSelectMore() == false) {
			if (mHasPoll == true) {
	            Toast.makeText(this , getString(R.string.toast_has_poll) , Toast.LENGTH_SHORT).show();
	        } else if(!TextUtils.isEmpty(checkedStr)){
                requestTopicPoll(checkedStr); 
            } else {
            	Toast.makeText(this , getString(R.string.toast_please_select_option), Toast.LENGTH_SHORT).show();
            }
		}
	}
	
	private void multiplePollResult() {
		// showPollResult
    	if (mPollBeforeUnLogin) {
    		// Same two routes as signlePollResult: a fresh detail after a login, otherwise results
    		// or a toast depending on isShowPollResult and authorship.
    		removeCurrTopicDetailCache(mForumId, mTopicId);
            requestTopicDetail(null);
    	} else { 
    		if(isShowPollResult || FrmApp.get().getUserIdStr().equals(String.valueOf(mCurrTopicTo.getMemberId()))) {
    			Intent multResultIntent = new Intent(TopicActivity.this , ViewResultActivity.class);
    			multResultIntent.putExtra("poll", mCurrTopicTo.getTopicPoll());
    			startActivity(multResultIntent);
    		} else {
    			Toast.makeText(this , getString(R.string.toast_no_voting_no_allowed_view) , Toast.LENGTH_SHORT).show();
    		}
    	}
	}
	
	/**
	 * Callback for topic links found inside the body HTML. refreshTopicContent passes an instance
	 * to CommonUtil.fromHtml, and it receives the tapped URL.
	 */
	public interface AirplaneTopicOnClick {
        public void onClick(String url);
    }
}
