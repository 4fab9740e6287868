/*
 * Shows the signed-in user's own topics as a paged list, either the topics they posted or the ones
 * they replied to, chosen by two boolean intent extras that pick the request URI and the
 * empty-screen texts. onCreate wires the title, list, footer and empty views, then loadData builds
 * a TopicGroupListLoader over the URI and a MyPostedAndPartakedTopicAdapter that reads from it.
 * The loader's status callbacks switch the footer between loading, retry and no-more, and choose
 * which empty view the list shows. Reaching the last row asks the loader for the next page.
 * Tapping the empty screen's action button leaves the screen and flags a reload for onResume.
 */
package cn.d.sq.bbs.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.d.sq.bbs.Constants;
import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.adapter.MyPostedAndPartakedTopicAdapter;
import cn.d.sq.bbs.data.UriHelper;
import cn.d.sq.bbs.data.to.TopicTO;
import cn.d.sq.bbs.model.TopicGroupListLoader;
import cn.d.sq.bbs.util.CommonUtil;
import cn.d.sq.bbs.util.LoginUtil;
import cn.d.sq.bbs.util.ToastFactory;

import com.dorrevik.android.base.data.model.BaseModel;
import com.dorrevik.android.base.data.model.ChangedListener;
import com.dorrevik.android.base.data.model.StatusChangedListener;
import com.dorrevik.android.base.exception.AppSrvException;
import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView2Fixed;

import java.net.URLDecoder;

/**
 * “我的发帖”、“我的回帖”
 */
public class MyPostedAndPartakedTopicActivity extends BaseActivity {
	
	private Context mContext;
	private static final String TAG = MyPostedAndPartakedTopicActivity.class.getSimpleName();
	private ImageView mBackIv;
	private TextView mTitleTv;
	private PullToRefreshListView2Fixed mPullToRefreshListView2;
    private StickyListHeadersListView mListView;
    private View mFooterView;
    private View mFooterLoading;
    private TextView mFooterHasNoMore;
	private TextView mFooterRetry;
    private View mErrorEmptyView;
    
	private Uri mUri;
    private TopicGroupListLoader<TopicTO>  mListLoader;
    private MyPostedAndPartakedTopicAdapter mAdapter;
    private View mEmptyView;
    private View mEmptyBtn;
    private View mRefreshBtn;
    private TextView mHintTextViewTop;
    private TextView mHintTextViewMiddle;
    private TextView mHintTextViewDown;
    private ImageView mHintImageViewBg;
	
    /**
     * Set when the empty screen's action button opens another screen; onResume reloads once and
     * clears it.
     */
    private boolean needToRefresh = false;
	private boolean mShowPostedTopic = false;
	private boolean mShowPartakedTopic = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_posted_topic);
        
		mContext = this;
		
		// The posted flag is tested first, so if both extras are true the posted variant wins,
		// both for the URI and for the texts in initEmptyView.
		mShowPostedTopic = getIntent().getBooleanExtra("INTENT_KEY_MY_POST_TOPIC", false);
		mShowPartakedTopic = getIntent().getBooleanExtra("INTENT_KEY_MY_PARTAKED_TOPIC", false);
        if (mShowPostedTopic) {
            mUri = UriHelper.getPostedTopic();
        } else if (mShowPartakedTopic) {
            mUri = UriHelper.getPartakedTopic();
        }
        
        // The order matters: initFooterView adds the footer to mListView, which initViews finds,
        // and initEmptyView overwrites the title set in initViews. loadData runs last because it
        // touches the footer and the no-network view.
        initViews();
        initFooterView();
        initEmptyView();
        loadData();
        
    }

    private void initViews() {
    	RelativeLayout titleLayout = (RelativeLayout)findViewById(R.id.posted_topic_title_layout);
        mBackIv = (ImageView)titleLayout.findViewById(R.id.title_back_button);
        mBackIv.setOnClickListener(mOnClickListener);
        
        mEmptyView = findViewById(R.id.empty_posted_topic);
        mHintTextViewTop = (TextView) findViewById(R.id.posted_and_partaked_text_1);
        mHintTextViewMiddle = (TextView) findViewById(R.id.posted_and_partaked_text_2);
        mHintTextViewDown = (TextView) findViewById(R.id.posted_and_partaked_text_3);
        mHintImageViewBg = (ImageView) findViewById(R.id.posted_and_partaked_bg);
        mErrorEmptyView = findViewById(R.id.empty_posted_topic_no_network);
        mEmptyBtn = findViewById(R.id.posted_topic_launch_btn);
        mEmptyBtn.setOnClickListener(mOnClickListener);
        mRefreshBtn = findViewById(R.id.posted_topic_refresh_btn);
        mRefreshBtn.setOnClickListener(mOnClickListener);
        
        mTitleTv = (TextView)titleLayout.findViewById(R.id.title_content);
        // This generic title stays only when neither extra is true; otherwise initEmptyView
        // replaces it with the variant's own title.
        mTitleTv.setText(getString(R.string.left_menu_posted_topic));

        mPullToRefreshListView2 = (PullToRefreshListView2Fixed) findViewById(R.id.posted_topic_content);
        // With the pull gesture off, the refresh listener set in loadData is reached only through
        // setRefreshing(true) there, which starts the first page load.
        mPullToRefreshListView2.setMode(PullToRefreshBase.Mode.DISABLED);
        mListView = mPullToRefreshListView2.getRefreshableView();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                Intent startIntent = new Intent(mContext, TopicActivity.class);
                // Rows follow the list's header row and getItem is indexed from 0, so position is
                // shifted down by one; taps on the header or the footer open nothing.
                if (position >= 1 && (position - 1) < mAdapter.getCount()) {
                    startIntent.putExtra("forumId", ((TopicTO) mAdapter.getItem(position-1)).forumId);
                    startIntent.putExtra("topicId", ((TopicTO) mAdapter.getItem(position-1)).topicId);
                    startActivity(startIntent);
                }
				
            }
        });
        
    }
    
    private void initEmptyView() {
        if (mShowPostedTopic) {
        	mTitleTv.setText("我的发帖");
        	mHintTextViewTop.setText("长期潜水感觉如何");
        	mHintTextViewMiddle.setText("冒冒泡发发帖也别有乐趣");
        	mHintTextViewDown.setText("去发帖");
        	mHintImageViewBg.setBackgroundResource(R.drawable.bg_empty_my_posted_topic);
        	
        } else if (mShowPartakedTopic) {
        	mTitleTv.setText("我的回帖");
        	mHintTextViewTop.setText("三人行必有我师");
        	mHintTextViewMiddle.setText("拍拍砖吐吐槽畅所欲言");
        	mHintTextViewDown.setText("去“精选热帖”看看");
        	mHintImageViewBg.setBackgroundResource(R.drawable.bg_empty_my_partaked_topic);
        	
        }
        
    }
    
    private void initFooterView() {
        // Inflated without a parent and kept hidden; it becomes visible only when the last row
        // scrolls into view and a next page is requested.
        mFooterView = LayoutInflater.from(mContext).inflate(R.layout.list_footer, null);
        mFooterView.setVisibility(View.GONE);
        mListView.addFooterView(mFooterView);
        mFooterLoading = mFooterView.findViewById(R.id.list_footer_loading);
        mFooterHasNoMore = ((TextView) mFooterView.findViewById(R.id.list_footer_has_no_more));
		mFooterRetry = (TextView) mFooterView.findViewById(R.id.list_footer_retry);
        // Passing a null listener still marks these views clickable, so they take taps on the
        // footer's blank or loading area instead of leaving them to the list.
        mFooterView.setOnClickListener(null);
    	mFooterLoading.setOnClickListener(null);
		mFooterRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads mListLoader when tapped, so after loadData replaces the loader the retry
				// goes to the current one.
				mListLoader.retryLoadItems();
			}
		});
    }
    
    /**
     * Maps each loader status to exactly one visible footer child (loading, no more, or retry),
     * ends any running refresh, and sets the list's empty view, which appears only while the
     * adapter has no rows.
     */
    private StatusChangedListener mStatusChangedListener = new StatusChangedListener() {
		@Override
		public void onChanged(BaseModel<?, ?> loader, StatusChangedListener.Status status) {
			switch (status) {
			case LOADING:
				mFooterLoading.setVisibility(View.VISIBLE);
				mFooterHasNoMore.setVisibility(View.GONE);
				mFooterRetry.setVisibility(View.GONE);
				break;
			case FAIL:
				mFooterLoading.setVisibility(View.GONE);
				mFooterHasNoMore.setVisibility(View.GONE);
				mFooterRetry.setVisibility(View.VISIBLE);
				if (mPullToRefreshListView2.isRefreshing()) {
					mPullToRefreshListView2.onRefreshComplete();
				}
				
				// The no-network view is looked up again only when nothing has loaded and there is
				// no connection; either way it becomes the empty view after a failure.
				if (mListLoader.getCount() == 0 
						&& !CommonUtil.isNetworkAvailable(mContext)) {
					mErrorEmptyView = findViewById(R.id.empty_posted_topic_no_network);
				}
				mPullToRefreshListView2.setEmptyView(mErrorEmptyView);
				break;
			// The last page has arrived, so an empty result now shows the variant's hint texts and
			// action button instead of the no-network view.
			case NO_MORE:
				mFooterLoading.setVisibility(View.GONE);
				mFooterHasNoMore.setVisibility(View.VISIBLE);
				mFooterRetry.setVisibility(View.GONE);

				mPullToRefreshListView2.setEmptyView(mEmptyView);
				if (mPullToRefreshListView2.isRefreshing()) {
					mPullToRefreshListView2.onRefreshComplete();
				}
				mEmptyView = findViewById(R.id.empty_posted_topic);
				mPullToRefreshListView2.setEmptyView(mEmptyView);
				break;
			case NONE:
				// Unlike the other statuses, this hides the whole footer rather than switching its
				// children.
				mFooterView.setVisibility(View.GONE);
				mPullToRefreshListView2.setEmptyView(mEmptyView);
				if (mPullToRefreshListView2.isRefreshing()) {
					mPullToRefreshListView2.onRefreshComplete();
				}
				mEmptyView = findViewById(R.id.empty_posted_topic);
				mPullToRefreshListView2.setEmptyView(mEmptyView);
				break;
			default:
				break;
			}
		}

	};
	
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch(id){
			// Posted variant: opens the post screen. Replied variant: opens the home screen with
			// the flag that selects the featured-topics list. Both set needToRefresh so the list
			// reloads when this screen resumes.
			case R.id.posted_topic_launch_btn:
    		    if (mShowPostedTopic) {
                    Intent postIntent = new Intent(mContext, PostActivity.class);

                    // Opens the post screen for a new topic.
                    postIntent.putExtra("mark_multiple_page_tag", Constants.PAGE_POST);
                    startActivity(postIntent);
                    
                } else if (mShowPartakedTopic) {
                    Intent intent = new Intent(mContext, HomeActivity.class);
                    intent.putExtra("SETTINGS_KEY_CHECK_EXCELENT_TOPICS", true);
                    startActivity(intent);
                }
    		    needToRefresh = true;
				break;
			case R.id.posted_topic_refresh_btn:
			    // Builds a new loader and adapter from scratch, after the no-network screen was
			    // shown.
			    loadData();
			    break;
			case R.id.title_back_button:
				finish();
				break;
			}
			
		}
	};
	
	
	@Override 
	protected void onResume() {
		super.onResume();
		// Reloads only once after returning from the screen the action button opened, not on every
		// resume.
		if (needToRefresh) {
		    loadData();
		    needToRefresh = false;
		}
	}
	
	/**
	 * Rebuilds the whole list: the old adapter and loader are torn down first so that the old
	 * loader's listeners no longer drive this screen, then new ones are created for the same mUri.
	 * It is called from onCreate, the refresh button and onResume.
	 */
	private void loadData() {
	    if (mAdapter != null) {
	        mAdapter.onDestroy();
        }
	    if (mListLoader != null) {
	        mListLoader.onDestory();
        }
	    
		mListLoader = new TopicGroupListLoader<TopicTO>(FrmApp.get().getRequestQueue(), mUri, false, false);
        mListLoader.addStatusChangedListener(mStatusChangedListener);
		// Data updates reach the list through the adapter, so onChanged is empty here; only errors
		// are handled.
		mListLoader.addChangedListener(new ChangedListener() {
			
			@Override
			public void onChanged() {
				
			}

            @Override
            public void onError(Throwable ex) {
                String msg;
                // Server errors carry a URL-encoded message, which is decoded before the toast.
                // Other errors show a toast only when their message is non-empty.
                if (ex instanceof AppSrvException) {
                    msg = ((AppSrvException) ex).getmAppSrvMessage();
                    ToastFactory.showToast(mContext,
                    		URLDecoder.decode(msg));
                } else {
                    msg = ex.getMessage();
                    if (!TextUtils.isEmpty(msg)) {
                        ToastFactory.showToast(mContext, msg);
                    }
                }
				// Runs for every error, whether or not a toast was shown.
				LoginUtil.checkExpired(mContext, ex);
            }
            
        });
        
		mPullToRefreshListView2.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			
			@Override
			public void onLastItemVisible() {
				// Paging is skipped while a full reload is running, so no next-page request
				// overlaps a reload of the first page.
				if (!mPullToRefreshListView2.isRefreshing()) {
					mFooterView.setVisibility(View.VISIBLE);
                    mListLoader.startLoadNextPage();
                }
			}
		});
		 
		mPullToRefreshListView2.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StickyListHeadersListView>() {

			@Override
			public void onRefresh(
					PullToRefreshBase<StickyListHeadersListView> refreshView) {
				mListLoader.startLoadItems();
			}
		});
		
		// Built on the loader rather than a copied list, so rows come straight from the loader's
		// current items.
		mAdapter = new MyPostedAndPartakedTopicAdapter(mContext, mListLoader);

		mListView.setAdapter(mAdapter);
		// Resets the screen for the new load: footer hidden, refreshing state on (which triggers
		// startLoadItems), and the no-network view hidden until a FAIL status makes it the empty
		// view again.
		mFooterView.setVisibility(View.GONE);
		mPullToRefreshListView2.setRefreshing(true);
		mErrorEmptyView.setVisibility(View.GONE);
	}

    @Override
    protected void doActivityResult(int requestCode, int resultCode, Intent intent, Bundle opts) {
        
    }
    
}
