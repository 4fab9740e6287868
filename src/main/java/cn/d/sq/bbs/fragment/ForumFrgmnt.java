/*
 * Builds the forum home list from four sources: recently browsed forums and all forums read from
 * local SQLite tables, and two server lists fetched through UriHelper requests. The first show()
 * sets up the pull-to-refresh list and starts a refresh, and each pull calls loadData to send all
 * four requests. Each reply sets its own hasGot flag, and refreshListView rebuilds rows only once
 * all four flags are true. invalite turns the browsed, excel and hot lists into two-forum rows in
 * that order. onResume and handleDataChange can reload just the browsed list without waiting on
 * the other three.
 */
package cn.d.sq.bbs.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.d.sq.bbs.Constants;
import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.adapter.HomeForumAdapter;
import cn.d.sq.bbs.data.UriHelper;
import cn.d.sq.bbs.data.parser.AllForumCursorParser;
import cn.d.sq.bbs.data.parser.BrowsedForumCursorParser;
import cn.d.sq.bbs.data.request.BaseJsonRequest;
import cn.d.sq.bbs.data.to.ForumTO;
import cn.d.sq.bbs.data.to.HomeForumTO;
import cn.d.sq.bbs.db.Columns;
import cn.d.sq.bbs.db.DBHelper;
import cn.d.sq.bbs.util.LoginUtil;
import cn.d.sq.bbs.util.ToastFactory;

import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.android.base.data.extra.SQLiteRequest;
import com.dorrevik.android.base.exception.AppSrvException;
import com.dorrevik.android.base.util.UriUtils;
import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView2;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class ForumFrgmnt extends BaseFrgmnt {

    private static final String TAG = ForumFrgmnt.class.getSimpleName();

    /**
     * Section tags written into each row's categoryId, so every row of one section carries the
     * same value.
     */
    private static final int CATEGORY_ID_BROWSED = 1001;
    private static final int CATEGORY_ID_EXCEL = 1002;
    private static final int CATEGORY_ID_HOT = 1003;

    private Context mContext;
    private View mLayout;
    private PullToRefreshListView2 mPullRefreshListView2;
    private StickyListHeadersListView mListView;
    private HomeForumAdapter mAdapter;

    /**
     * Backing list shared with mAdapter; invalite clears and refills this same instance, so it
     * must not be swapped for another after initViews.
     */
    private ArrayList<HomeForumTO> mItems = new ArrayList<HomeForumTO>();

    private List<ForumTO> mLatestBrowsedForums = new ArrayList<ForumTO>();

    private ArrayList<ForumTO> mExcelForums = new ArrayList<ForumTO>();

    private ArrayList<ForumTO> mHotForums = new ArrayList<ForumTO>();

    private ArrayList<ForumTO> mAllForums = new ArrayList<ForumTO>();

    /**
     * Completion flags for the four loads; each is cleared when its request is sent and set on
     * success or failure, so one failed source never blocks the rebuild.
     */
    private boolean hasGotBrowsedForums = false;
    private boolean hasGotExcelForums = false;
    private boolean hasGotHotForums = false;
    private boolean hasGotAllForums = false;


    /**
     * Tells show() whether views exist yet; initViews must run exactly once, before any use of
     * mPullRefreshListView2.
     */
    private boolean hasInitialized = false;

    private SlidingCenterFrgmnt mCenterFrgmnt;

    /**
     * Keeps the center fragment so handleDataChange can read and reset its change flags.
     */
    public ForumFrgmnt(SlidingCenterFrgmnt fragmnt) {
        super(fragmnt);
        this.mCenterFrgmnt = fragmnt;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = inflater.getContext();
        // Inflated with no parent; child views are only looked up later in initViews, on the first
        // show().
        mLayout = inflater.inflate(R.layout.fragment_forum, null);
        return mLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Full-refresh path for browsed forums: reads the current user's browsed_forum rows newest
     * first, keeps at most MAX_VISITED_FORUM_CNT of them, then joins the four-way wait in
     * refreshListView.
     */
    private void getBrowsedForum() {
        hasGotBrowsedForums = false;
        DataCallback<List<ForumTO>> callback = new DataCallback<List<ForumTO>>() {
            @Override
            public void onSuccess(List<ForumTO> result) {
                hasGotBrowsedForums = true;
                mLatestBrowsedForums.clear();
                final int size = result.size();
                if (size <= Constants.MAX_VISITED_FORUM_CNT) {
                    // The field is replaced by the result itself or, when longer than the cap, by
                    // its first MAX_VISITED_FORUM_CNT entries, rather than filled by copying.
                    mLatestBrowsedForums = result;
                } else {
                    mLatestBrowsedForums = result.subList(0, Constants.MAX_VISITED_FORUM_CNT);
                }
                refreshListView();
            }

            @Override
            public void onFailure(Throwable e) {
                e.printStackTrace();
                // Failure still counts as done so the other three sources can finish the refresh;
                // the previous browsed list is left in place.
                hasGotBrowsedForums = true;
                refreshListView();
            }
        };
        //SQLiteRequest
        Uri dbUri = UriUtils.build(
                "db", DBHelper.class.getName(), "browsed_forum");
        SQLiteRequest<List<ForumTO>> request = new SQLiteRequest<List<ForumTO>>(dbUri,
                callback, Columns.BrowsedForumColumns.DEF_BROWSED_FORUM_COLUMNS,
                "USER_ID = ?",
                new String[]{FrmApp.get().getUserIdStr()},
                null,
                null,
                "BROWSED_TIME DESC",
                BrowsedForumCursorParser.class);
        FrmApp.get().addRequest(request);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Browsed forums may change while the fragment is hidden, so each resume reloads just that
        // list.
        refreshBrowsedFroums();
    }

    /**
     * Light reload of browsed forums only: copies up to MAX_VISITED_FORUM_CNT results into the
     * list and rebuilds rows directly, skipping the flags and the pull-to-refresh state.
     */
    private void refreshBrowsedFroums() {
        DataCallback<List<ForumTO>> callback = new DataCallback<List<ForumTO>>() {
            @Override
            public void onSuccess(List<ForumTO> result) {
                mLatestBrowsedForums.clear();
                final int size = result.size();
                if (size >= Constants.MAX_VISITED_FORUM_CNT) {
                    for (int i = 0; i < Constants.MAX_VISITED_FORUM_CNT; i++) {
                        mLatestBrowsedForums.add(result.get(i));
                    }
                } else {
                    for (int i = 0; i < size; i++) {
                        mLatestBrowsedForums.add(result.get(i));
                    }
                }
                // May run before initViews when onResume comes first; invalite guards against the
                // adapter being null then.
                invalite();
            }

            @Override
            public void onFailure(Throwable e) {
                e.printStackTrace();
            }
        };
        Uri dbUri = UriUtils.build(
                "db", DBHelper.class.getName(), "browsed_forum");
        SQLiteRequest<List<ForumTO>> request = new SQLiteRequest<List<ForumTO>>(dbUri,
                callback, Columns.BrowsedForumColumns.DEF_BROWSED_FORUM_COLUMNS,
                "USER_ID= ?",
                new String[]{FrmApp.get().getUserIdStr()},
                null, null, "BROWSED_TIME DESC",
                BrowsedForumCursorParser.class);
        FrmApp.get().addRequest(request);
    }

    private void getExcelForum() {
        hasGotExcelForums = false;
        // Server list of excel forums; request built with the arguments 1 and 16.
        DataCallback<ArrayList<ForumTO>> callback = new DataCallback<ArrayList<ForumTO>>() {

            @Override
            public void onSuccess(ArrayList<ForumTO> result) {
                hasGotExcelForums = true;
                mExcelForums.clear();
                mExcelForums.addAll(result);
                refreshListView();
            }

            @Override
            public void onFailure(Throwable e) {
                hasGotExcelForums = true;
                // Only server-side AppSrvException errors produce a toast, showing their message
                // after URL decoding; other errors show nothing.
                if (e instanceof AppSrvException) {
                    AppSrvException ase = (AppSrvException) e;
                    String msg = ase.getmAppSrvMessage();
                    ToastFactory.showToast(mContext, URLDecoder.decode(msg));
                    e.printStackTrace();
                }
                refreshListView();
                // Called on every failure, after the rows are rebuilt, so an expired login can be
                // handled by LoginUtil.
                LoginUtil.checkExpired(mContext, e);
            }
        };
        BaseJsonRequest<ArrayList<ForumTO>> request = UriHelper.getExcelForumRequest(
                1, 16, callback);
        FrmApp.get().addRequest(request);
    }

    private void getHotForum() {
        hasGotHotForums = false;
        DataCallback<ArrayList<ForumTO>> callback = new DataCallback<ArrayList<ForumTO>>() {

            @Override
            public void onSuccess(ArrayList<ForumTO> result) {
                hasGotHotForums = true;
                mHotForums.clear();
                mHotForums.addAll(result);
                refreshListView();
            }

            @Override
            public void onFailure(Throwable e) {
                hasGotHotForums = true;
                if (e instanceof AppSrvException) {
                    e.printStackTrace();
                }
                refreshListView();
            }
        };
        BaseJsonRequest<ArrayList<ForumTO>> request = UriHelper.getHotForumRequest(
                1, 16, callback);
        FrmApp.get().addRequest(request);
    }

    /**
     * Reads all_forum rows for the current user with no ordering; mAllForums is not turned into
     * rows by invalite, but its flag still gates refreshListView.
     */
    private void getAllForum() {
        hasGotAllForums = false;
        DataCallback<List<ForumTO>> callback = new DataCallback<List<ForumTO>>() {

            @Override
            public void onSuccess(List<ForumTO> result) {
                hasGotAllForums = true;
                mAllForums.clear();
                mAllForums.addAll(result);
                refreshListView();
            }

            @Override
            public void onFailure(Throwable e) {
                hasGotAllForums = true;
                if (e instanceof AppSrvException) {
                    e.printStackTrace();
                }
                refreshListView();
            }
        };
        Uri dbUri = UriUtils.build(
                "db", DBHelper.class.getName(), "all_forum");
        SQLiteRequest<List<ForumTO>> request = new SQLiteRequest<List<ForumTO>>(dbUri,
                callback, Columns.AllForumColumns.DEF_ALL_FORUM_COLUMNS,
                "USER_ID = ?",
                new String[]{FrmApp.get().getUserIdStr()},
                null, null,
                null,
                AllForumCursorParser.class);
        FrmApp.get().addRequest(request);
    }

    private void initViews() {
        mPullRefreshListView2 = (PullToRefreshListView2) mLayout.findViewById(R.id.forum_list);
        // Every pull stamps the current date and time as the last-updated label, then sends all
        // four requests.
        mPullRefreshListView2.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StickyListHeadersListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<StickyListHeadersListView> refreshView) {
                String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                loadData();
            }
        });

        mPullRefreshListView2.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
            }
        });

        mListView = mPullRefreshListView2.getRefreshableView();
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_header, null);
        // The header and footer views are added before setAdapter.
        mListView.addHeaderView(view);

        View footer = LayoutInflater.from(mContext).inflate(R.layout.list_footer_category, null);
        mListView.addFooterView(footer);
        mItems = new ArrayList<HomeForumTO>();
        // The adapter keeps this list; invalite fills it and then calls notifyDataSetChanged.
        mAdapter = new HomeForumAdapter(mContext, mItems);
        mListView.setAdapter(mAdapter);
        mListView.setOnHeaderClickListener(null);
        // The fragment itself is the touch listener, so it must implement View.OnTouchListener.
        mListView.setOnTouchListener(this);
    }

    /**
     * Sends four independent requests; their replies can come back in any order, and
     * refreshListView waits for all of them.
     */
    private void loadData() {
        getBrowsedForum();
        getExcelForum();
        getHotForum();
        getAllForum();
    }

    /**
     * Rebuilds every row from scratch: each section's forums are paired left and right, in
     * browsed, excel, hot order, so adding to mItems would duplicate rows.
     */
    private void invalite() {
        mItems.clear();
        // Recently browsed forums, two per row
        final int size_browsed = mLatestBrowsedForums.size();
        if (size_browsed != 0) {
            // An even count pairs items fully: 4 forums give i = 0, 2, so rows (0,1) and (2,3).
            if (size_browsed % 2 == 0) {
                for (int i = 0; i < size_browsed; i += 2) {
                    HomeForumTO to = new HomeForumTO();
                    to.categoryId = CATEGORY_ID_BROWSED;
                    to.title = "最近浏览";
                    to.leftForum = mLatestBrowsedForums.get(i);
                    to.rightForum = mLatestBrowsedForums.get(i + 1);
                    mItems.add(to);
                }
            } else {
                // An odd count runs one step further: 5 forums give i = 0, 2, 4, and at i = 4,
                // which equals size_browsed - 1, the row has only a left forum and rightForum
                // stays unset.
                for (int i = 0; i < size_browsed + 1; i += 2) {
                    HomeForumTO to = new HomeForumTO();
                    to.categoryId = CATEGORY_ID_BROWSED;
                    to.title = "最近浏览";
                    to.leftForum = mLatestBrowsedForums.get(i);
                    if (i != size_browsed - 1) {
                        to.rightForum = mLatestBrowsedForums.get(i + 1);
                    }
                    mItems.add(to);
                }
            }
        }

        //精品网游添加
        final int size_excel = mExcelForums.size();
        if (size_excel != 0) {
            if (size_excel % 2 == 0) {
                for (int i = 0; i < size_excel; i += 2) {
                    HomeForumTO to = new HomeForumTO();
                    to.categoryId = CATEGORY_ID_EXCEL;
                    to.title = "精品网游";
                    to.leftForum = mExcelForums.get(i);
                    to.rightForum = mExcelForums.get(i + 1);
                    mItems.add(to);
                }
            } else {
                // Same odd-count pairing as the browsed section: the last row holds only its left
                // forum.
                for (int i = 0; i < size_excel + 1; i += 2) {
                    HomeForumTO to = new HomeForumTO();
                    to.categoryId = CATEGORY_ID_EXCEL;
                    to.title = "精品网游";
                    to.leftForum = mExcelForums.get(i);
                    if (i != size_excel - 1) {
                        to.rightForum = mExcelForums.get(i + 1);
                    }
                    mItems.add(to);
                }
            }
        }
        //精品网游添加结束

        //热门网游添加
        final int size_hot = mHotForums.size();
        if (size_hot != 0) {
            if (size_hot % 2 == 0) {
                for (int i = 0; i < size_hot; i += 2) {
                    HomeForumTO to = new HomeForumTO();
                    to.categoryId = CATEGORY_ID_HOT;
                    to.title = "热门网游";
                    to.leftForum = mHotForums.get(i);
                    to.rightForum = mHotForums.get(i + 1);
                    mItems.add(to);
                }
            } else {
                // Same odd-count pairing: the last row holds only its left forum.
                for (int i = 0; i < size_hot + 1; i += 2) {
                    HomeForumTO to = new HomeForumTO();
                    to.categoryId = CATEGORY_ID_HOT;
                    to.title = "热门网游";
                    to.leftForum = mHotForums.get(i);
                    if (i != size_hot - 1) {
                        to.rightForum = mHotForums.get(i + 1);
                    }
                    mItems.add(to);
                }
            }
        }
        //热门网游结束
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Completes only when all four flags are true, ending the pull-to-refresh spinner and
     * rebuilding rows once for the whole batch.
     */
    private void refreshListView() {
        if (hasGotAllForums && hasGotBrowsedForums && hasGotExcelForums && hasGotHotForums) {
            mPullRefreshListView2.onRefreshComplete();
            invalite();
        }
    }

    @Override
    public void show() {
        if (hasInitialized) {
            // 以后刷新所有论坛信息
            handleDataChange();
        } else {
            // 首次刷新所有论坛信息
            initViews();
            // Shows the list as refreshing on first display; the data loads through loadData in
            // the refresh listener set by initViews.
            mPullRefreshListView2.setRefreshing(true);
            hasInitialized = true;
        }
    }

    /**
     * Checks the center fragment's flags in priority order: a user switch forces a full refresh,
     * otherwise a browsed-list change reloads only browsed forums. Each flag is reset after being
     * handled so the same change is not handled twice. If both are set, only the user switch is
     * handled, and the browsed flag waits for the next call.
     */
    public void handleDataChange() {
        if (mCenterFrgmnt.ismSwitchUserForumFrgmnt()) {
            mPullRefreshListView2.setRefreshing(true);
            mCenterFrgmnt.setmSwitchUserForumFrgmnt(false);
        } else if (mCenterFrgmnt.isBrowsedSelfChange()) {
            refreshBrowsedFroums();
            mCenterFrgmnt.setBrowsedSelfChange(false);
        }
    }

}
