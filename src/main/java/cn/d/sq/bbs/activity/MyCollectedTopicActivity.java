/*
 * Loads a paged list of TopicTO items from the UriHelper.getFavTopic address and shows it through
 * a CollectedTopicAdapter, asking for the next page whenever the last row becomes visible.
 * onCreate binds the title bar, empty views and list, then adds a footer, then calls loadData.
 * loadData discards any previous adapter and loader and builds a fresh pair. The loader's status
 * callbacks then switch the footer between loading, no-more and retry rows, and choose which empty
 * view the list falls back to. Opening HomeActivity from the empty view sets a flag, so the next
 * onResume runs loadData once.
 */
package cn.d.sq.bbs.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.adapter.CollectedTopicAdapter;
import cn.d.sq.bbs.data.UriHelper;
import cn.d.sq.bbs.data.to.TopicTO;
import cn.d.sq.bbs.model.BaseListLoader;
import cn.d.sq.bbs.util.CommonUtil;
import cn.d.sq.bbs.util.LoginUtil;
import cn.d.sq.bbs.util.ToastFactory;

import com.dorrevik.android.base.data.model.BaseModel;
import com.dorrevik.android.base.data.model.ChangedListener;
import com.dorrevik.android.base.data.model.StatusChangedListener;
import com.dorrevik.android.base.exception.AppSrvException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListViewFixed;

import java.net.URLDecoder;

public class MyCollectedTopicActivity extends BaseActivity {
	
	private static final String TAG = MyCollectedTopicActivity.class.getSimpleName();
	
	private Context mContext;
	private View mEmptyView;
	private View mErrorEmptyView;
	private CollectedTopicAdapter mAdapter;
	private PullToRefreshListViewFixed mPullToRefreshListView;
	private ListView mListView;
	private ImageView mBackIv;
	private TextView mTitleTv;
	private View mEmptyBtn;
	private View mRefreshBtn;
	/**
	 * Set only when the user leaves for HomeActivity from the empty view; onResume reads it,
	 * reloads once, and clears it.
	 */
	private boolean needToRefresh = false;
	
	private View mFooterView;
	private View mFooterLoading;
	private TextView mFooterHasNoMore;
	private TextView mFooterRetry;
	private BaseListLoader<TopicTO> mListLoader;
	
	/**
	 * Every end state (NONE, NO_MORE, FAIL) stops any refresh spinner, because loadData starts one
	 * with setRefreshing(true) and nothing else completes it.
	 */
	private StatusChangedListener mStatusChangedListener = new StatusChangedListener() {

        @Override
        public void onChanged(final BaseModel<?, ?> model, final Status status) {
            switch (status) {
                case NONE:
                    mFooterView.setVisibility(View.GONE);
                    if (mPullToRefreshListView.isRefreshing()) {
                        mPullToRefreshListView.onRefreshComplete();
                    }
                    // Points the list back at the ordinary empty view, replacing the error view
                    // that an earlier FAIL may have installed.
                    mEmptyView = findViewById(R.id.empty_collected_topic);
                    mListView.setEmptyView(mEmptyView);
                    break;

                case LOADING:
                    mFooterLoading.setVisibility(View.VISIBLE);
                    mFooterHasNoMore.setVisibility(View.GONE);
                    mFooterRetry.setVisibility(View.GONE);
                    break;

                case NO_MORE:
                    mFooterLoading.setVisibility(View.GONE);
                    mFooterHasNoMore.setVisibility(View.VISIBLE);
                    mFooterRetry.setVisibility(View.GONE);
                    if (mPullToRefreshListView.isRefreshing()) {
                        mPullToRefreshListView.onRefreshComplete();
                    }
                    mEmptyView = findViewById(R.id.empty_collected_topic);
                    mListView.setEmptyView(mEmptyView);
                    break;

                case FAIL:
                    mFooterLoading.setVisibility(View.GONE);
                    mFooterHasNoMore.setVisibility(View.GONE);
                    mFooterRetry.setVisibility(View.VISIBLE);
                    if (mPullToRefreshListView.isRefreshing()) {
                        mPullToRefreshListView.onRefreshComplete();
                    }
                    
                    // The offline view is picked only when no items are loaded and the network is
                    // down; either way the list's empty view becomes mErrorEmptyView.
                    if (mListLoader.getCount() == 0 &&
                    		!CommonUtil.isNetworkAvailable(mContext)) {
                    	mErrorEmptyView = findViewById(R.id.empty_collected_topic_no_network);
                    }
                    
                    mListView.setEmptyView(mErrorEmptyView);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Shared by the title back button, the empty view's launch button and the error view's refresh
     * button.
     */
    OnClickListener mOnClickListener = new OnClickListener() {
    	
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.title_back_button:
				MyCollectedTopicActivity.this.finish();
				break;
				
			case R.id.collected_topic_launch_btn:
				Intent intent = new Intent(MyCollectedTopicActivity.this, HomeActivity.class);
				intent.putExtra("SETTINGS_KEY_CHECK_EXCELENT_TOPICS", true);
				startActivity(intent);
				// HomeActivity is started with an extra set to true, and the flag makes onResume
				// rebuild this list on return.
				needToRefresh = true;
				break;
				
			case R.id.collected_topic_refresh_btn:
				// Refresh rebuilds the loader and adapter through loadData rather than retrying
				// the old loader.
				loadData();
				break;
				
			default:
				break;
			}
		}
	};
	
	/**
	 * The order matters: initViews sets mListView, which initFooterView needs, and loadData uses
	 * the footer views and mErrorEmptyView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_collected_topic);
		mContext = this;
		initViews();
		initFooterView();
		loadData();
	}
	
	private void initViews() {
		RelativeLayout titleLayout = (RelativeLayout)findViewById(R.id.collected_topic_title_layout);
		mBackIv = (ImageView)titleLayout.findViewById(R.id.title_back_button);
		mBackIv.setOnClickListener(mOnClickListener);
		mEmptyView = findViewById(R.id.empty_collected_topic);
		mEmptyBtn = findViewById(R.id.collected_topic_launch_btn);
		mEmptyBtn.setOnClickListener(mOnClickListener);
		mErrorEmptyView = findViewById(R.id.empty_collected_topic_no_network);
		mRefreshBtn = findViewById(R.id.collected_topic_refresh_btn);
		mRefreshBtn.setOnClickListener(mOnClickListener);
		mTitleTv = (TextView)titleLayout.findViewById(R.id.title_content);
		mTitleTv.setText(getString(R.string.left_menu_collected_topic));
		mPullToRefreshListView = (PullToRefreshListViewFixed)findViewById(R.id.collected_topic_list);
		// Pull gestures are off; loads start from loadData, from reaching the last item, or from
		// the footer's retry row.
		mPullToRefreshListView.setMode(Mode.DISABLED);
		mListView = mPullToRefreshListView.getRefreshableView();
		
	}
	
	private void initFooterView() {
		// The footer is inflated with no parent and hidden. It is shown when the last item comes
		// into view and hidden again by NONE or by loadData.
		mFooterView = LayoutInflater.from(mContext).inflate(R.layout.list_footer, null);
		mFooterView.setVisibility(View.GONE);
		mListView.addFooterView(mFooterView);
		
		mFooterLoading = mFooterView.findViewById(R.id.list_footer_loading);
		mFooterHasNoMore = (TextView) mFooterView.findViewById(R.id.list_footer_has_no_more);
        mFooterRetry = (TextView) mFooterView.findViewById(R.id.list_footer_retry);
        
        mFooterView.setOnClickListener(null);
        mFooterLoading.setOnClickListener(null);
        mFooterRetry.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads the field when clicked, so it retries whichever loader loadData most
				// recently created.
				mListLoader.retryLoadItems();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (needToRefresh == true) {
			loadData();
			needToRefresh = false;
		}
	}
	
	/**
	 * Called from onCreate, from the refresh button and from onResume. It releases the old adapter
	 * and loader first, then re-registers every listener, because each call creates a new loader.
	 */
	private void loadData() {
		
		if ( mAdapter != null ) {
			mAdapter.onDestroy();
		}

		if ( mListLoader != null ) {
			mListLoader.onDestory();
		}

		mListLoader = new BaseListLoader<TopicTO>(FrmApp.get().getRequestQueue(), UriHelper.getFavTopic(), false, false);
		mListLoader.addStatusChangedListener(mStatusChangedListener);
		// onChanged is empty; item changes reach the list through the adapter, which is given the
		// same loader.
		mListLoader.addChangedListener(new ChangedListener() {
            @Override
            public void onChanged() { }

            @Override
            public void onError(final Throwable throwable) {
            	
            	// Server errors show their message URL-decoded; other errors show a toast only
            	// when they have a non-empty message. Every error is then passed to
            	// LoginUtil.checkExpired.
            	if (throwable instanceof AppSrvException) {
            		String srvMsg = ((AppSrvException) throwable).getmAppSrvMessage();
            		ToastFactory.showToast(mContext, URLDecoder.decode(srvMsg));
            	} else {
            		String errorMsg = throwable.getMessage();
            		if (!TextUtils.isEmpty(errorMsg)) {
            			ToastFactory.showToast(mContext, errorMsg);
            		}
            	}
            	
                LoginUtil.checkExpired(mContext, throwable);
            }
        });
		
		mPullToRefreshListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // No next-page request is made while the first-page refresh is still running, so
                // the two loads do not overlap.
                if (!mPullToRefreshListView.isRefreshing()) {
                    mFooterView.setVisibility(View.VISIBLE);
                    mListLoader.startLoadNextPage();
                }
            }
        });
		// This listener is the only place here that calls startLoadItems, so the first page
		// depends on setRefreshing(true) below reaching it.
		mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
            	mListLoader.startLoadItems();
            }
        });

		mAdapter = new CollectedTopicAdapter(mContext, mListView, mListLoader);
        mListView.setAdapter(mAdapter);
        // The footer is hidden again in case a previous loader left it visible.
        mFooterView.setVisibility(View.GONE);
        mPullToRefreshListView.setRefreshing(true);
        
        // The error view stays hidden until a FAIL status makes it the list's empty view.
        mErrorEmptyView.setVisibility(View.GONE);
	}
	
	/**
	 * Adds nothing to the base behaviour; back closes the screen like the title back button.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Connectivity changes are left to BaseActivity; this screen does not reload on reconnect.
	 */
	@Override
	protected void handleConnectivityState(boolean isConnected) {
		super.handleConnectivityState(isConnected);
	}

	@Override
	protected void doActivityResult(int requestCode, int resultCode, Intent data, Bundle opts) {
		
	}
	
}
