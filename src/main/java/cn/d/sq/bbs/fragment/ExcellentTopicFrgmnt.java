/*
 * Shows a pull-to-refresh list of topics that a CompositeLoader merges from three remote feeds:
 * the global, excellent and bonus topic URIs from UriHelper. onCreateView only inflates the
 * layout; the list, header, footer and listeners are built on the first show(), which therefore
 * must come after onCreateView. A pull, or the first show() when online, leads to loadFirstPage,
 * which replaces the adapter and loader, and scrolling near the end asks the loader for the next
 * page. mStatusChangedListener turns loader status into footer state, ends the refresh animation
 * and switches the error views and pull mode.
 */
package cn.d.sq.bbs.fragment;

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
import com.dorrevik.android.base.data.model.CompositeLoader;
import com.dorrevik.android.base.data.model.ListLoader;
import com.dorrevik.android.base.data.model.StatusChangedListener;
import com.dorrevik.android.base.exception.AppSrvException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class ExcellentTopicFrgmnt extends BaseFrgmnt {

    private static final String TAG = ExcellentTopicFrgmnt.class.getSimpleName();
    private View mLayout;
    private Context mContext;
    private PullToRefreshListView mPullRefreshListView;
    private ListView mListView;
    private View mErrorEmptyView;
    private HomeTopicAdapter mAdapter;
    private View mFooterView;
    private TextView mFooterHasNoMore;
    private View mFooterLoading;
    /**
     * Guards show() so that views and listeners are set up once and later calls do nothing.
     */
    private boolean hasInitialized = false;
    /**
     * Replaced on every loadFirstPage. The scroll and retry listeners read this field when they
     * fire, so they act on the current loader.
     */
    private CompositeLoader<TopicTO> mCompositeLoader;
    private View mHeaderView;
    private TextView mFooterRetry;
    private View mErrorLoadingView;
    private View mRefreshBtn;


    public ExcellentTopicFrgmnt(SlidingCenterFrgmnt centerFragment) {
        super(centerFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = inflater.getContext();
        // Inflating with a null parent means the layout_ attributes on the layout's root are not
        // applied.
        mLayout = inflater.inflate(R.layout.fragment_excellent_topic, null);
        return mLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void initViews(){
        mPullRefreshListView = (PullToRefreshListView) mLayout.findViewById(R.id.excellent_topic_list);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(mContext,
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // With items already shown and no network, the list is kept: after 800 ms a toast
                // appears and the refresh is ended. An absent or empty loader goes to
                // loadFirstPage even offline, and that failure then reports through the status
                // listener.
                if(mCompositeLoader != null
                    && mCompositeLoader.getCount() != 0
                    && !CommonUtil.isNetworkAvailable(mContext)){
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ToastFactory.showToast(mContext, getString(R.string.toast_no_aviliable_network));
                            if(mPullRefreshListView.isRefreshing()){
                                mPullRefreshListView.onRefreshComplete();
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }, 800);
                }else {
                    loadFirstPage();
                }
            }
        });
        mListView = mPullRefreshListView.getRefreshableView();
        // Header and footer are added here, before loadFirstPage calls setAdapter, because older
        // ListView versions reject adding them once an adapter is set.
        initHeaderView();
        initFooterView();
        // Touches go to BaseFrgmnt.onTouch, which never consumes them.
        mListView.setOnTouchListener(this);

        // PauseOnScrollListener pauses image loading while scrolling and flinging, and forwards
        // each scroll event to the listener wrapped below.
        PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), true, true,
        new AbsListView.OnScrollListener() {
            private boolean mLastItemVisible;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                                 final int totalItemCount) {
                // True once the visible range reaches the second-to-last row, where the counts
                // include header and footer rows. Example: with 22 rows, first visible 12 and 9
                // visible gives 21 >= 21, so the footer shows and the next page is requested.
                // Every scroll event in that range calls startLoadNextPage again unless a refresh
                // is running.
                mLastItemVisible = (totalItemCount > 0)
                        && (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
                if (mLastItemVisible && !mPullRefreshListView.isRefreshing()) {
                    mFooterView.setVisibility(View.VISIBLE);
                    mCompositeLoader.startLoadNextPage();
                }
            }
        });
        mListView.setOnScrollListener(listener);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Example: the first topic sits at list position 2 and maps to adapter index 0.
                Intent startIntent = new Intent(mContext, TopicActivity.class);
                // two header rows precede the adapter items
                startIntent.putExtra("forumId", mAdapter.getItem(position - 2).forumId);
                startIntent.putExtra("topicId", mAdapter.getItem(position - 2).topicId);
                startActivity(startIntent);
            }
        });
        mErrorEmptyView = mLayout.findViewById(R.id.empty_excel_tiopic_no_network);
        mErrorLoadingView = mLayout.findViewById(R.id.error_loading_excel);
        mRefreshBtn = mLayout.findViewById(R.id.excel_topic_refresh_btn);
        mRefreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the loading view before reloading. The NO_MORE, FAIL and NONE statuses
                // hide it again; LOADING leaves it up.
                setErrorLoading(true);
                loadFirstPage();
            }
        });
    }

    private void setErrorLoading(boolean show){
        if(show){
            mErrorLoadingView.setVisibility(View.VISIBLE);
        }else {
            mErrorLoadingView.setVisibility(View.GONE);
        }
    }

    private void initHeaderView(){
        mHeaderView = LayoutInflater.from(mContext).inflate(R.layout.list_header, null);
        // Passing false makes the header row unselectable, so taps on it never reach the item
        // click listener.
        mListView.addHeaderView(mHeaderView, null, false);

    }

    private void initFooterView() {
        mFooterView = LayoutInflater.from(mContext)
                .inflate(R.layout.list_footer, null);
        // Stays hidden until a scroll to the end shows it.
        mFooterView.setVisibility(View.GONE);
        mListView.addFooterView(mFooterView);
        mFooterLoading = mFooterView.findViewById(R.id.list_footer_loading);
        mFooterHasNoMore = (TextView) mFooterView.findViewById(R.id.list_footer_has_no_more);
        mFooterRetry = (TextView) mFooterView.findViewById(R.id.list_footer_retry);
        // A null listener still marks these views clickable, so a tap on the footer is taken by
        // the footer view itself. It does not reach the item click listener, whose position - 2
        // lookup expects a topic row.
        mFooterView.setOnClickListener(null);
        mFooterLoading.setOnClickListener(null);
        mFooterRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCompositeLoader.retryLoadItems();
            }
        });
    }

    private void loadFirstPage() {
        // Hides the footer and releases the previous adapter and loader before new ones replace
        // them, so a reload starts over from the first page.
        mFooterView.setVisibility(View.GONE);
        if(mAdapter != null){
            mAdapter.onDestroy();
        }
        if(mCompositeLoader != null){
            mCompositeLoader.onDestory();
        }
        ListLoader<TopicTO> globalListLoader =
                new BaseListLoader<TopicTO>(FrmApp.get().getRequestQueue(), UriHelper.getGlobalTopic(), false);
        ListLoader<TopicTO> excelListLoader =
                new BaseListLoader<TopicTO>(FrmApp.get().getRequestQueue(), UriHelper.getExcelTopic(), false);
        ListLoader<TopicTO> bonusListLoader =
                new BaseListLoader<TopicTO>(FrmApp.get().getRequestQueue(), UriHelper.getBonusTopic(), false);
        List<ListLoader<TopicTO>> mLoaders = new ArrayList<ListLoader<TopicTO>>();
        mLoaders.add(globalListLoader);
        mLoaders.add(excelListLoader);
        mLoaders.add(bonusListLoader);
        mCompositeLoader = new CompositeLoader<TopicTO>(mLoaders);
        // Both listeners are attached before startLoadItems, so the status and error events of
        // this load reach them.
        mCompositeLoader.addStatusChangeListener(mStatusChangedListener);
        mCompositeLoader.addChangedListener(new ChangedListener() {
            @Override
            public void onError(Throwable throwable) {
                // For server exceptions the message is URL-decoded with the platform default
                // charset before the toast. Every error, of any type, is then passed to
                // LoginUtil.checkExpired.
                if(throwable instanceof AppSrvException){
                    String msg = ((AppSrvException)throwable).getmAppSrvMessage();
                    ToastFactory.showToast(mContext, URLDecoder.decode(msg));
                }
                LoginUtil.checkExpired(mContext, throwable);
            }

            @Override
            public void onChanged() {

            }
        });
        mAdapter = new HomeTopicAdapter(mContext, mCompositeLoader);
        mListView.setAdapter(mAdapter);
        mCompositeLoader.startLoadItems();
    }

    /**
     * Drives the footer: LOADING shows its spinner, NO_MORE its no-more text, FAIL its retry text,
     * and NONE hides the whole footer. Each status except LOADING also hides the loading view, and
     * NO_MORE, FAIL and NONE end a running refresh.
     */
    private StatusChangedListener mStatusChangedListener = new StatusChangedListener() {

        @Override
        public void onChanged(BaseModel<?, ?> model,
                              com.dorrevik.android.base.data.model.StatusChangedListener.Status status) {
            switch (status) {
            case LOADING:
                mFooterLoading.setVisibility(View.VISIBLE);
                mFooterHasNoMore.setVisibility(View.GONE);
                mFooterRetry.setVisibility(View.GONE);
                break;
            case NO_MORE:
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
                setErrorLoading(false);
                mFooterLoading.setVisibility(View.GONE);
                mFooterHasNoMore.setVisibility(View.GONE);
                mFooterRetry.setVisibility(View.VISIBLE);
                if(mPullRefreshListView.isRefreshing()){
                    mPullRefreshListView.onRefreshComplete();
                }
                // Offline, only a toast is shown and the pull mode stays as it was. Online, the
                // no-network view is cleared and pull-down is enabled again.
                if(!CommonUtil.isNetworkAvailable(mContext)){
                    ToastFactory.showToast(mContext, getString(R.string.toast_no_aviliable_network));
                }else {
                    hasNetwork();
                }
                break;
            case NONE:
                setErrorLoading(false);
                if(mPullRefreshListView.isRefreshing()){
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

    private void hasNoNetwork(){
        mErrorEmptyView.setVisibility(View.VISIBLE);
        // Pull stays disabled until a later status calls hasNetwork.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    private void hasNetwork(){
        mErrorEmptyView.setVisibility(View.GONE);
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
    }

    @Override
    public void show() {
        // Only the first call builds the views. Offline, it shows the no-network view and disables
        // pulling. Online, setRefreshing(true) starts the header animation, and the
        // pull-to-refresh library then calls the OnRefreshListener, which loads the first page
        // because no loader exists yet.
        if(!hasInitialized){
            initViews();
            hasInitialized = true;
            if(!CommonUtil.isNetworkAvailable(mContext)){
                hasNoNetwork();
            }else {
                mPullRefreshListView.setRefreshing(true);
            }

        }
    }
}
