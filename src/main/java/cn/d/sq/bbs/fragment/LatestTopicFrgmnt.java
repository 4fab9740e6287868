/*
 * Shows a pull-to-refresh list of the newest topics, filtered by a forum choice stored in the
 * "bbs.settings" preferences. The first show() builds the views and then either shows the
 * no-network page or starts a refresh. Each refresh runs init(), which reads the filter flags. It
 * either loads all topics at once or first queries the local database for installed and/or
 * favourite forums, gathering them in mForums, and then loads. loadFirstPage() replaces the list
 * loader and adapter and starts the load. mStatusChangedListener then drives the footer, error,
 * empty and no-network views, and scrolling near the bottom asks the same loader for the next
 * page.
 */
package cn.d.sq.bbs.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import cn.d.sq.bbs.activity.HomeActivity;
import cn.d.sq.bbs.activity.SettingsActivity;
import cn.d.sq.bbs.activity.TopicActivity;
import cn.d.sq.bbs.adapter.HomeTopicAdapter;
import cn.d.sq.bbs.data.UriHelper;
import cn.d.sq.bbs.data.parser.AllForumCursorParser;
import cn.d.sq.bbs.data.parser.InstalledForumCursorParser;
import cn.d.sq.bbs.data.to.ForumTO;
import cn.d.sq.bbs.data.to.TopicTO;
import cn.d.sq.bbs.db.Columns;
import cn.d.sq.bbs.db.DBHelper;
import cn.d.sq.bbs.model.BaseListLoader;
import cn.d.sq.bbs.util.CommonUtil;
import cn.d.sq.bbs.util.LoginUtil;
import cn.d.sq.bbs.util.ToastFactory;

import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.android.base.data.extra.SQLiteRequest;
import com.dorrevik.android.base.data.model.BaseModel;
import com.dorrevik.android.base.data.model.ChangedListener;
import com.dorrevik.android.base.data.model.StatusChangedListener;
import com.dorrevik.android.base.exception.AppSrvException;
import com.dorrevik.android.base.util.Settings;
import com.dorrevik.android.base.util.UriUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListViewFixed;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The constructor takes an argument, which lint flags as an invalid fragment constructor; this
 * annotation turns that check off.
 */
@SuppressLint("ValidFragment")
public class LatestTopicFrgmnt extends BaseFrgmnt {

    private final static String TAG = LatestTopicFrgmnt.class.getSimpleName();

    private Context mContext;
    /**
     * Join flags for the two asynchronous forum queries: a query's callbacks set its flag true,
     * and whichever finish callback sees both set starts the load.
     */
    private boolean hasGotInstalledForums = false;
    private boolean hasGotCollectedForums = false;
    /**
     * Forums returned by the installed and favourite queries; init() clears it before each refresh
     * so results do not pile up across refreshes.
     */
    private ArrayList<ForumTO> mForums = new ArrayList<ForumTO>();
    /**
     * Comma-joined forum ids with a trailing comma, e.g. "3,7," for forums 3 and 7; it is reset to
     * empty in init() and stays empty when all topics are wanted.
     */
    private String mForumsIds = "";
    /**
     * Makes show() build the views only once; later calls only react to a changed forum selection.
     */
    private boolean hasInitialized = false;

    /**
     * A new loader is built by every loadFirstPage() call, and the old one is torn down first.
     */
    private BaseListLoader<TopicTO> mListLoader;
    private ListView mListView;
    private PullToRefreshListViewFixed mPullRefreshListView;
    private HomeTopicAdapter mAdapter;
    private View mFooterView;
    private View mFooterLoading;
    private TextView mFooterHasNoMore;
    private TextView mFooterRetry;


    private View mLayout;
    // 帖子列表头
    private View mHeaderView;
    // 因为没有网络而显示的页面
    private View mErrorEmptyView;
    // 数据错误而显示的页面
    private View mErrorLoadingView;
    // 刷新时提示无数据
    private View mDataEmptyView;
    // 跳转到板块列表的按钮
    private View mGotoForumListBtn;
    // 跳转到设置页面的按钮
    private View mGotoSettingBtn;
    // 刷新
    private View mRefreshBtn;

    /**
     * The center fragment is kept to reach the hosting activity's sliding menu and the "selection
     * changed" flag checked in show().
     */
    public LatestTopicFrgmnt(SlidingCenterFrgmnt fragmnt) {
        super(fragmnt);
        this.mCenterFrgmnt = fragmnt;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // This context is used for every inflation, toast, settings read and network check later
        // on, so onCreateView must run before show().
        mContext = inflater.getContext();
        mLayout = inflater.inflate(R.layout.fragment_latest_topic, null);
        return mLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first show() call does the one-time setup, so views exist only after the activity is
        // created.
        show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Every view lookup goes through mLayout, so this needs onCreateView to have run; show() calls
     * it once, before any loader exists.
     */
    private void initViews() {
        mPullRefreshListView = (PullToRefreshListViewFixed) mLayout.findViewById(R.id.lastest_topic_list);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // Refreshes reload when nothing has been loaded yet or the network is up. Offline
                // with topics already shown (e.g. 20 items), the list is kept, and after 800 ms a
                // toast appears and the spinner is stopped.
                if (mListLoader == null || mListLoader.getCount() == 0 || CommonUtil.isNetworkAvailable(mContext)) {
                    init();
                } else {
                    // The Handler is created on the UI thread inside the refresh callback, so the
                    // runnable also runs there and may touch the views.
                    new Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    ToastFactory.showToast(mContext, getString(R.string.toast_no_aviliable_network));
                                    if (mPullRefreshListView.isRefreshing()) {
                                        mPullRefreshListView.onRefreshComplete();
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                            }, 800);
                }
            }
        });
        mListView = mPullRefreshListView.getRefreshableView();
        initHeaderView();
        initFooterView();
        mListView.setOnTouchListener(this);

        // 滚动和快速滑动时暂停加载图片
        PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(),
                true, true, new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // 判断是否滚动到底部
                boolean mLastItemVisible = false;
                // Treats the list as at its end when the visible range reaches the second-to-last
                // row. For example, with 22 rows, first visible 15 and 6 visible: 15 + 6 = 21 ≥
                // 21, so the next page is requested.
                if (totalItemCount > 0
                        && (firstVisibleItem + visibleItemCount >= totalItemCount - 1)) {
                    mLastItemVisible = true;
                }
                if (mLastItemVisible) {
                    // The next-page request is sent on every scroll callback while the end is
                    // visible, but never while a pull-to-refresh is running.
                    if (!mPullRefreshListView.isRefreshing()) {
                        mFooterView.setVisibility(View.VISIBLE);
                        mListLoader.startLoadNextPage();
                    }
                }
            }

        });
        mListView.setOnScrollListener(listener);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Intent startIntent = new Intent(mContext, TopicActivity.class);

                // Click positions count the rows placed before the topics, one of which is
                // mHeaderView. Subtracting 2 maps the first topic row to adapter item 0.
                startIntent.putExtra("forumId", mAdapter.getItem(position - 2).forumId);
                startIntent.putExtra("topicId", mAdapter.getItem(position - 2).topicId);
                startActivity(startIntent);
            }
        });
        // 初始化**没有网络时显示的页面**及相关控件
        mErrorEmptyView = mLayout.findViewById(R.id.empty_latest_tiopic_no_network);
        mErrorLoadingView = mLayout.findViewById(R.id.error_loading_latest);
        mRefreshBtn = mLayout.findViewById(R.id.latest_topic_refresh_btn);
        mRefreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error-loading view stays up during the reload and is hidden again by the
                // loader's error callback or any non-LOADING status.
                setErrorLoading(true);
                loadFirstPage();
            }
        });
        // 初始化**当前无数据显示的页面**及相关控件
        mDataEmptyView = mLayout.findViewById(R.id.empty_latest_tiopic_no_data);
        // 获取跳转到板块列表的按钮
        mGotoForumListBtn = mLayout.findViewById(R.id.latest_topic_go_to_forum_list);
        mGotoForumListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes the center fragment is hosted by HomeActivity; it switches the sliding
                // menu to the right side and opens it.
                HomeActivity homeActivity = ((HomeActivity) mCenterFrgmnt.getActivity());
                homeActivity.getSlidingMenu().setMode(SlidingMenu.RIGHT);
                homeActivity.getSlidingMenu().showMenu();
            }
        });
        // 获取跳转到设置页面的按钮
        mGotoSettingBtn = mLayout.findViewById(R.id.latest_topic_go_to_settings);
        mGotoSettingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
            }
        });

    }

    private void initHeaderView() {
        mHeaderView = LayoutInflater.from(mContext).inflate(R.layout.list_header, null);
        // Passing false for isSelectable keeps the header from reacting to taps, so only topic
        // rows open TopicActivity.
        mListView.addHeaderView(mHeaderView, null, false);
    }

    private void setErrorLoading(boolean show) {
        if (show) {
            mErrorLoadingView.setVisibility(View.VISIBLE);
        } else {
            mErrorLoadingView.setVisibility(View.GONE);
        }
    }

    private void initFooterView() {
        mFooterView = LayoutInflater.from(mContext).inflate(R.layout.list_footer, null);
        // The footer starts hidden and is made visible only when scrolling reaches the end of the
        // list.
        mFooterView.setVisibility(View.GONE);
        mListView.addFooterView(mFooterView);
        mFooterLoading = mFooterView.findViewById(R.id.list_footer_loading);
        mFooterHasNoMore = (TextView) mFooterView.findViewById(R.id.list_footer_has_no_more);
        mFooterRetry = (TextView) mFooterView.findViewById(R.id.list_footer_retry);

        // Footer and spinner taps do nothing; only the retry text, shown after a failed page,
        // reacts.
        mFooterView.setOnClickListener(null);
        mFooterLoading.setOnClickListener(null);
        mFooterRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListLoader.retryLoadItems();
            }
        });
    }

    private void init() {
        Settings settings = new Settings(mContext, "bbs.settings");
        boolean mCollectedForumPostsTag = settings.getBoolean("SETTINGS_KEY_COLLECTION_FORUM_TOPIC", false);
        boolean mInstalledPostsTag = settings.getBoolean("SETTINGS_KEY_INSTALLED_TOPIC", false);
        boolean mAllNewPostsTag = settings.getBoolean("SETTINGS_KEY_ALL_TOPIC", false);

        // When neither the favourite nor the installed filter is on, the code falls back to "all
        // topics" and writes that choice back. For example, three false flags become all=true with
        // the others false.
        if (!mCollectedForumPostsTag && !mInstalledPostsTag) {
            mAllNewPostsTag = true;
            settings.setBoolean("SETTINGS_KEY_COLLECTION_FORUM_TOPIC", false);
            settings.setBoolean("SETTINGS_KEY_INSTALLED_TOPIC", false);
            settings.setBoolean("SETTINGS_KEY_ALL_TOPIC", true);
        }
        mForums.clear();
        mForumsIds = "";
        // The all-topics flag wins even if the other two are also set, so the forum queries run
        // only when it is off.
        if (mAllNewPostsTag) {
            loadFirstPage();
        } else if (mInstalledPostsTag && mCollectedForumPostsTag == false) {
            // The favourite query is not run here, so its flag is preset true; that lets
            // installedFinshed() load as soon as the installed query returns.
            hasGotCollectedForums = true;
            getInstalledForums();
        } else if (mInstalledPostsTag == false && mCollectedForumPostsTag == true) {
            hasGotInstalledForums = true;
            getCollectedForums();
        } else if (mInstalledPostsTag && mCollectedForumPostsTag) {
            // Both queries run at once; each resets its own flag, and only the later of the two
            // finish callbacks starts the load, so the page is loaded once.
            getInstalledForums();
            getCollectedForums();
        }

    }

    /**
     * Runs after the installed query ends and does nothing until the favourite query has also
     * ended. It joins every forum id with a trailing comma before loading.
     */
    private void installedFinshed() {
        if (hasGotCollectedForums) {
            StringBuilder sb = new StringBuilder();
            for (ForumTO item : mForums) {
                sb.append(item.forumId + ",");
            }
            mForumsIds = sb.toString();
            loadFirstPage();
        }
    }

    /**
     * Same join as installedFinshed(), but after loading it clears the installed flag; the
     * favourite flag stays set.
     */
    private void collectedFinished() {
        if (hasGotInstalledForums) {
            StringBuilder sb = new StringBuilder();
            for (ForumTO item : mForums) {
                sb.append(item.forumId + ",");
            }
            mForumsIds = sb.toString();
            loadFirstPage();
            hasGotInstalledForums = false;
        }
    }

    private void loadFirstPage() {
        // Hides the footer so a stale "no more" or retry row is not shown during the new first
        // page.
        mFooterView.setVisibility(View.GONE);
        // The old adapter and loader are released through their own teardown methods before new
        // ones are put in their place.
        if (mAdapter != null) {
            mAdapter.onDestroy();
        }
        if (mListLoader != null) {
            mListLoader.onDestory();
        }

        // The request URI is built from the current mForumsIds, so init() must finish filling it
        // before this runs.
        mListLoader = new BaseListLoader<TopicTO>(FrmApp.get().getRequestQueue(), UriHelper.getMyInterestLatestTopic(mForumsIds), false);
        mListLoader.addStatusChangedListener(mStatusChangedListener);
        mListLoader.addChangedListener(new ChangedListener() {
            @Override
            public void onError(Throwable e) {
                // Every loader error hides the error view and goes to the login-expiry check; only
                // server-side errors are URL-decoded and shown as a toast.
                setErrorLoading(false);
                if (e instanceof AppSrvException) {
                    String message = ((AppSrvException) e).getmAppSrvMessage();
                    ToastFactory.showToast(mContext, URLDecoder.decode(message));
                }
                LoginUtil.checkExpired(mContext, e);
            }

            @Override
            public void onChanged() {

                // After each data change, the empty-data page shows exactly when the loader holds
                // no topics.
                if (mListLoader.getCount() == 0) {
                    hasNoData();
                } else {
                    hasData();
                }

            }
        });
        // The adapter reads its rows from the loader, and it is attached before loading starts so
        // the first page reaches the list.
        mAdapter = new HomeTopicAdapter(mContext, mListLoader);
        mListView.setAdapter(mAdapter);
        mListLoader.startLoadItems();

    }

    private void getInstalledForums() {
        // Cleared first so the join cannot see a stale "done" from an earlier query.
        hasGotInstalledForums = false;
        DataCallback<List<ForumTO>> callback = new DataCallback<List<ForumTO>>() {

            @Override
            public void onSuccess(List<ForumTO> result) {
                hasGotInstalledForums = true;
                mForums.addAll(result);
                installedFinshed();
            }

            @Override
            public void onFailure(Throwable e) {
                e.printStackTrace();
                // A failed query still marks itself done, so the join always finishes; it just
                // adds no forums.
                hasGotInstalledForums = true;
                installedFinshed();
            }
        };
        // Reads every row of the installed_forum table through the DBHelper database and parses it
        // into forums.
        Uri dbUri = UriUtils.build("db", DBHelper.class.getName(), "installed_forum");
        SQLiteRequest<List<ForumTO>> request = new SQLiteRequest<List<ForumTO>>(dbUri, callback,
                Columns.InstalledForumColumns.DEF_INSTALLED_FORUM_COLUMNS,
                InstalledForumCursorParser.class);
        // The request goes onto the application's queue, so the callback arrives later and not
        // during this call.
        FrmApp.get().addRequest(request);
    }

    private void getCollectedForums() {
        hasGotCollectedForums = false;
        DataCallback<List<ForumTO>> callback = new DataCallback<List<ForumTO>>() {

            @Override
            public void onSuccess(List<ForumTO> result) {
                hasGotCollectedForums = true;
                mForums.addAll(result);
                collectedFinished();
            }

            @Override
            public void onFailure(Throwable e) {
                e.printStackTrace();
                hasGotCollectedForums = true;
                collectedFinished();
            }
        };
        // Reads the all_forum rows for the current user whose IS_FAV column equals "1".
        Uri dbUri = UriUtils.build("db", DBHelper.class.getName(), "all_forum");
        SQLiteRequest<List<ForumTO>> request = new SQLiteRequest<List<ForumTO>>(dbUri,
                callback,
                Columns.AllForumColumns.DEF_ALL_FORUM_COLUMNS,
                "USER_ID = ? and IS_FAV = ?",
                new String[]{FrmApp.get().getUserIdStr(), "1"},
                null,
                null,
                null,
                AllForumCursorParser.class);
        FrmApp.get().addRequest(request);
    }

    /**
     * The first call builds the views and then either shows the offline page or calls
     * setRefreshing(true), which fires the refresh listener and so runs init(). Later calls reload
     * only when the center fragment reports that the forum selection changed, and they clear that
     * report afterwards.
     */
    @Override
    public void show() {
        if (hasInitialized) {
            if (mCenterFrgmnt.isInstalledAndCollectedSelfChange()) {
                Settings accountSettings = new Settings(mContext, "bbs.settings");
                accountSettings.getBoolean("SETTINGS_KEY_COLLECTION_FORUM_TOPIC", false);
                handleDataChange();
                mCenterFrgmnt.setInstalledAndCollectedSelfChange(false);
            }
        } else {
            initViews();
            hasInitialized = true;
            if (!CommonUtil.isNetworkAvailable(mContext)) {
                hasNoNetwork();
            } else {
                mPullRefreshListView.setRefreshing(true);
            }
        }
    }

    /**
     * 当前网络不可用，显示网络不可用页面并禁用下拉刷新
     */
    private void hasNoNetwork() {
        mErrorEmptyView.setVisibility(View.VISIBLE);
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    /**
     * 当前有网络，隐藏网络不可用页面并启用下拉刷新
     */
    private void hasNetwork() {
        mErrorEmptyView.setVisibility(View.GONE);
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
    }

    /**
     * Triggers the same path as a manual pull: the refresh listener runs init() with the current
     * settings.
     */
    public void handleDataChange() {
        mPullRefreshListView.setRefreshing(true);
    }

    /**
     * Every status except LOADING hides the error-loading view and ends a running pull-to-refresh.
     * The footer's inner views switch between the spinner, "no more" and retry.
     */
    private StatusChangedListener mStatusChangedListener = new StatusChangedListener() {

        @Override
        public void onChanged(BaseModel<?, ?> model, Status status) {
            switch (status) {
                case LOADING:
                    mFooterLoading.setVisibility(View.VISIBLE);
                    mFooterHasNoMore.setVisibility(View.GONE);
                    mFooterRetry.setVisibility(View.GONE);
                    break;
                // On a failure, the network is checked again: offline shows a toast, and online
                // turns pull-to-refresh back on in case the offline page had turned it off.
                case FAIL:
                    setErrorLoading(false);
                    mFooterLoading.setVisibility(View.GONE);
                    mFooterHasNoMore.setVisibility(View.GONE);
                    mFooterRetry.setVisibility(View.VISIBLE);
                    if (mPullRefreshListView.isRefreshing()) {
                        mPullRefreshListView.onRefreshComplete();
                    }
                    // 加载失败时，检测网络是否可用
                    if (!CommonUtil.isNetworkAvailable(mContext)) {
                        ToastFactory.showToast(mContext, getString(R.string.toast_no_aviliable_network));
                    } else {
                        hasNetwork();
                    }
                    break;
                // NONE and DONE are handled the same way: the footer is hidden and pull-to-refresh
                // is turned back on.
                case NONE:
                    setErrorLoading(false);
                    if (mPullRefreshListView.isRefreshing()) {
                        mPullRefreshListView.onRefreshComplete();
                    }
                    mFooterView.setVisibility(View.GONE);
                    hasNetwork();
                    break;
                case DONE:
                    setErrorLoading(false);
                    if (mPullRefreshListView.isRefreshing()) {
                        mPullRefreshListView.onRefreshComplete();
                    }
                    mFooterView.setVisibility(View.GONE);
                    hasNetwork();
                    break;
                // A first page with no topics ends here as well, so the empty-data page is updated
                // as well as the footer text.
                case NO_MORE:
                    setErrorLoading(false);
                    if (mPullRefreshListView.isRefreshing()) {
                        mPullRefreshListView.onRefreshComplete();
                    }
                    mFooterLoading.setVisibility(View.GONE);
                    mFooterHasNoMore.setVisibility(View.VISIBLE);
                    mFooterRetry.setVisibility(View.GONE);
                    hasNetwork();
                    if (mListLoader.getCount() == 0) {
                        hasNoData();
                    } else {
                        hasData();
                    }
                    break;
            }
        }

    };
    /**
     * Assigned in the constructor and used by show() and the forum-list button; it must be set
     * before either runs.
     */
    private SlidingCenterFrgmnt mCenterFrgmnt;

    /**
     * 当前有数据，隐藏无数据时显示的页面
     */
    private void hasData() {
        mDataEmptyView.setVisibility(View.GONE);
    }

    /**
     * 当前无数据，显示无数据时居中显示的页面
     */
    private void hasNoData() {
        mDataEmptyView.setVisibility(View.VISIBLE);
    }
}
