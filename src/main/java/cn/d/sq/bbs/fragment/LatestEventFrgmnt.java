/*
 * Shows the latest activity topics in a pull-to-refresh list, loaded page by page through a
 * BaseListLoader. Views are built lazily on the first show() call rather than in onCreateView, so
 * show() relies on mLayout and mContext already being set. A pull-down and the refresh button both
 * go through loadFirstPage, which discards the current adapter and loader and builds new ones.
 * Scrolling near the end asks the loader for the next page. mStatusChangedListener maps loader
 * states onto the footer, the error views and the refresh indicator.
 */
package cn.d.sq.bbs.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.activity.TopicActivity;
import cn.d.sq.bbs.adapter.HomeTopicAdapter;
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
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.net.URLDecoder;

@SuppressLint("ValidFragment")
public class LatestEventFrgmnt extends BaseFrgmnt {
    @SuppressWarnings("unused")
    private static final String TAG = LatestEventFrgmnt.class.getSimpleName();

    // ///////////////////////////////////////////////////////////////////////////
    // UI elements.
    // ///////////////////////////////////////////////////////////////////////////
    private View mLayout;
    /**
     * Outer pull-to-refresh widget; mListView is the ListView it wraps, which holds the header and
     * footer rows.
     */
    private PullToRefreshListView mPullRefreshListView;
    private ListView mListView;
    private Context mContext;
    private View mHeaderView;
    private View mFooterView;
    /**
     * Footer children: exactly one of loading, has-no-more and retry is shown for LOADING, NO_MORE
     * and FAIL.
     */
    private View mFooterLoading;
    private TextView mFooterHasNoMore;
    private TextView mFooterRetry;
    private View mErrorEmptyView;
    private View mErrorLoadingView;
    private View mRefreshBtn;

    // ///////////////////////////////////////////////////////////////////////////
    // Adapter data.
    // ///////////////////////////////////////////////////////////////////////////
    private HomeTopicAdapter mAdapter;
    /**
     * Null until the first loadFirstPage, then replaced on every first-page load, so listeners
     * must read it through this field.
     */
    private BaseListLoader<TopicTO> mListLoader;
    /**
     * Makes show() build the views and start loading only once.
     */
    private boolean hasInitialized = false;

    /**
     * Construct method.
     */
    public LatestEventFrgmnt(SlidingCenterFrgmnt fragment) {
        super(fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Kept for initViews, which runs later from show().
        mContext = inflater.getContext();

        mLayout = inflater.inflate(R.layout.fragment_latest_event, null);

        return mLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void initViews() {
        mPullRefreshListView = (PullToRefreshListView) mLayout.findViewById(R.id.lastest_event_list);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL);

                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Only when items are already listed and the network is down is the reload
                // skipped, so the current items stay. With an empty list a reload is attempted
                // even offline, and its failure is reported through the FAIL status.
                if (mListLoader != null && (mListLoader.getCount() != 0)) {
                    if (!CommonUtil.isNetworkAvailable(mContext)) {
                        Handler handler = new Handler();
                        // The toast and the end of the refresh come 800 ms after the pull, so the
                        // indicator is visible until then.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                ToastFactory.showToast(mContext,
                                        getString(R.string.toast_no_aviliable_network));
                                if (mPullRefreshListView.isRefreshing()) {
                                    mPullRefreshListView.onRefreshComplete();
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        }, 800);
                        return;
                    }
                }
                loadFirstPage();
            }
        });

        mListView = mPullRefreshListView.getRefreshableView();
        initHeaderView();
        initFooterView();
        mListView.setOnTouchListener(this);

        // Image loading pauses while scrolling and while flinging (both flags true), and scroll
        // events are forwarded to the inner listener.
        PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), true,
                true, new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem,
                            int visibleItemCount, int totalItemCount) {
                        boolean mLastItemVisible;
                        // totalItemCount includes header and footer rows. Example: total 22, first
                        // 17, visible 4 gives 21 >= 21, so the next page is requested. The check
                        // runs on every scroll callback, so it can fire repeatedly while the end
                        // stays in view.
                        mLastItemVisible = totalItemCount > 0
                                && firstVisibleItem + visibleItemCount >= totalItemCount - 1;
                        if (mLastItemVisible && !mPullRefreshListView.isRefreshing()) {
                            mFooterView.setVisibility(View.VISIBLE);
                            // Notify the BaseListLoader a new page need
                            // fetch up.
                            mListLoader.startLoadNextPage();
                        }
                    }
                });
        mListView.setOnScrollListener(listener);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(mContext, TopicActivity.class);
                // The list position counts the header rows ahead of the topics, so subtracting 2
                // maps position 2 to adapter item 0.
                intent.putExtra("forumId", mAdapter.getItem(position - 2).forumId);
                intent.putExtra("topicId", mAdapter.getItem(position - 2).topicId);
                startActivity(intent);
            }
        });

        mErrorEmptyView = mLayout.findViewById(R.id.empty_event_tiopic_no_network);
        mErrorLoadingView = mLayout.findViewById(R.id.error_loading_event);
        mRefreshBtn = mLayout.findViewById(R.id.event_topic_refresh_btn);
        mRefreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading overlay stays up until a NO_MORE, FAIL or NONE status hides it.
                setErrorLoading(true);
                loadFirstPage();
            }
        });
    }

    private void setErrorLoading(boolean show) {
        if (show) {
            mErrorLoadingView.setVisibility(View.VISIBLE);
        } else {
            mErrorLoadingView.setVisibility(View.GONE);
        }
    }

    private void initHeaderView() {
        mHeaderView = LayoutInflater.from(mContext).inflate(R.layout.list_header, null);
        // Passing false makes the header row unselectable.
        mListView.addHeaderView(mHeaderView, null, false);
    }

    private void initFooterView() {
        mFooterView = LayoutInflater.from(mContext).inflate(R.layout.list_footer, null);
        // Hidden until the scroll listener sees the end of the list.
        mFooterView.setVisibility(View.GONE);
        mListView.addFooterView(mFooterView);

        mFooterLoading = mFooterView.findViewById(R.id.list_footer_loading);
        mFooterHasNoMore = (TextView) mFooterView.findViewById(R.id.list_footer_has_no_more);
        mFooterRetry = (TextView) mFooterView.findViewById(R.id.list_footer_retry);

        // In Android a null click listener still marks these views clickable, so taps on them are
        // consumed here.
        mFooterView.setOnClickListener(null);
        mFooterLoading.setOnClickListener(null);
        mFooterRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the current loader to retry the load that failed.
                mListLoader.retryLoadItems();
            }
        });
    }

    private void loadFirstPage() {
        // The footer is hidden while a fresh first page loads. The old adapter and loader are
        // released before new ones are built.
        mFooterView.setVisibility(View.GONE);
        if (mAdapter != null) {
            mAdapter.onDestroy();
        }

        if (mListLoader != null) {
            mListLoader.onDestory();
        }

        mListLoader = new BaseListLoader<TopicTO>(FrmApp.get().getRequestQueue(),
                UriHelper.getActivityLatestTopic(), false);
        // Both listeners are registered before startLoadItems, so the first status changes reach
        // the UI.
        mListLoader.addStatusChangedListener(mStatusChangedListener);
        mListLoader.addChangedListener(new ChangedListener() {
            @Override
            public void onChanged() {
            }

            @Override
            public void onError(Throwable ex) {
                // Only AppSrvException carries a server message; it is URL-decoded before being
                // shown. Every error, whatever its type, is then passed to the expiry check.
                if (ex instanceof AppSrvException) {
                    String msg = ((AppSrvException) ex).getmAppSrvMessage();
                    ToastFactory.showToast(mContext, URLDecoder.decode(msg));
                }
                // check expired
                LoginUtil.checkExpired(mContext, ex);
            }
        });
        // The adapter reads its rows from the loader just created.
        mAdapter = new HomeTopicAdapter(mContext, mListLoader);
        mListView.setAdapter(mAdapter);
        mListLoader.startLoadItems();
    }

    /**
     * Shows the no-network view and disables pulling, so the refresh button becomes the way to
     * load.
     */
    private void hasNoNetwork() {
        mErrorEmptyView.setVisibility(View.VISIBLE);
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    /**
     * Hides the no-network view and turns pull-down refresh back on.
     */
    private void hasNetwork() {
        mErrorEmptyView.setVisibility(View.GONE);
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
    }

    @Override
    public void show() {
        // show() may be called many times; only the first call builds views. If the network is
        // down at that moment, no load starts and later calls don't retry, so recovery depends on
        // the refresh button.
        if (!hasInitialized) {
            initViews();
            hasInitialized = true;
            if (!CommonUtil.isNetworkAvailable(mContext)) {
                hasNoNetwork();
            } else {
                // Putting the widget into the refreshing state starts the first load through the
                // refresh listener.
                mPullRefreshListView.setRefreshing(true);
            }
        }
    }

    private StatusChangedListener mStatusChangedListener = new StatusChangedListener() {

        @Override
        public void onChanged(BaseModel<?, ?> model, Status status) {
            // Each branch decides the footer state and whether the pull indicator and overlay are
            // cleared.
            switch (status) {
                case LOADING:
                    // A page is in flight, so only the footer spinner is shown.
                    mFooterLoading.setVisibility(View.VISIBLE);
                    mFooterHasNoMore.setVisibility(View.GONE);
                    mFooterRetry.setVisibility(View.GONE);
                    break;

                case NO_MORE:
                    // The last page has arrived: the refresh ends, "has no more" is shown and
                    // pulling is re-enabled.
                    setErrorLoading(false);
                    if (mPullRefreshListView.isRefreshing()) {
                        mPullRefreshListView.onRefreshComplete();
                    }
                    mFooterLoading.setVisibility(View.GONE);
                    mFooterHasNoMore.setVisibility(View.VISIBLE);
                    mFooterRetry.setVisibility(View.GONE);
                    hasNetwork();
                    break;

                case FAIL:
                    // A failed load leaves the retry text visible. Pulling is re-enabled only if
                    // the network is back; otherwise a toast is shown and the pull mode is left as
                    // it was.
                    setErrorLoading(false);
                    mFooterLoading.setVisibility(View.GONE);
                    mFooterHasNoMore.setVisibility(View.GONE);
                    mFooterRetry.setVisibility(View.VISIBLE);
                    if (mPullRefreshListView.isRefreshing()) {
                        mPullRefreshListView.onRefreshComplete();
                    }
                    if (!CommonUtil.isNetworkAvailable(mContext)) {
                        ToastFactory.showToast(mContext,
                                getString(R.string.toast_no_aviliable_network));
                    } else {
                        hasNetwork();
                    }
                    break;

                case NONE:
                    // Unlike NO_MORE, this hides the whole footer rather than one child.
                    setErrorLoading(false);
                    if (mPullRefreshListView.isRefreshing()) {
                        mPullRefreshListView.onRefreshComplete();
                    }
                    mFooterView.setVisibility(View.GONE);
                    hasNetwork();
                    break;

                default:
                    break;
            }
        }
    };
}
