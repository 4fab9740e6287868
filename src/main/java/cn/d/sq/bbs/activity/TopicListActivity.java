/*
 * Shows one forum's topics as a paged, pull-to-refresh list, with a header holding the forum's
 * details and three menus that narrow the list by category, sort order and stage. The forum id
 * comes from intent extras or a forum link, and the current filter values in mCid, mOrderBy and
 * mStage are turned into the topic-list URI each time loadFirstPage builds a fresh BaseListLoader
 * and TopicAdatper. Loader status changes drive the footer, which shows loading, no more, retry,
 * empty or no-network states. Category names are read from the local database and from the server,
 * and the server copy is written back to the database. Login-gated actions (posting, collecting)
 * resume in onLoginResult, keyed by a request code carried in the login options bundle.
 */
package cn.d.sq.bbs.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.d.oauth.lib.Tokens;
import cn.d.sq.bbs.Constants;
import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.adapter.TopicAdatper;
import cn.d.sq.bbs.data.UriHelper;
import cn.d.sq.bbs.data.parser.ClassTypeCursorParser;
import cn.d.sq.bbs.data.request.BaseJsonRequest;
import cn.d.sq.bbs.data.to.ClassTypeTO;
import cn.d.sq.bbs.data.to.ForumDetailTO;
import cn.d.sq.bbs.data.to.ForumManagerTO;
import cn.d.sq.bbs.data.to.TopicTO;
import cn.d.sq.bbs.data.type.OrderbyType;
import cn.d.sq.bbs.data.type.StageType;
import cn.d.sq.bbs.db.Columns;
import cn.d.sq.bbs.db.DBHelper;
import cn.d.sq.bbs.model.BaseListLoader;
import cn.d.sq.bbs.util.BitmapUtils;
import cn.d.sq.bbs.util.CommonUtil;
import cn.d.sq.bbs.util.DbUtils;
import cn.d.sq.bbs.util.LoginUtil;
import cn.d.sq.bbs.util.PermUtil;
import cn.d.sq.bbs.util.ToastFactory;
import cn.d.sq.bbs.widget.CustomGrid;
import cn.d.sq.bbs.widget.TopicListMenu;

import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.android.base.data.extra.SQLiteExecRequest;
import com.dorrevik.android.base.data.extra.SQLiteRequest;
import com.dorrevik.android.base.data.model.BaseModel;
import com.dorrevik.android.base.data.model.StatusChangedListener;
import com.dorrevik.android.base.exception.AppSrvException;
import com.dorrevik.android.base.util.UriUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshListViewFixed;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TopicListActivity extends BaseActivity {
	private static final String TAG = TopicListActivity.class.getSimpleName();

	/**
	 * Whether the moderator line is expanded to several lines; flipped by the arrow next to it.
	 */
	private boolean mShowAll = false;

	private TextView mManagerTv;
	private ImageView mManagerMore, mIconIv;
	private TopicAdatper mAdapter;

	/**
	 * Stored under REQ_CODE_FOR_PICKER_TOPIC_LIST_KEY in the options passed to tryLogin, so
	 * onLoginResult knows whether to open the post screen or toggle the favorite once login
	 * succeeds.
	 */
	private static final int REQ_CODE_FOR_PICKER_TOPIC_LIST_POST = 0x6e;
	private static final int REQ_CODE_FOR_PICKER_TOPIC_LIST_COLLECT = 0x6f;
	private static final String REQ_CODE_FOR_PICKER_TOPIC_LIST_KEY = "REQ_CODE_FOR_PICKER_TOPIC_LIST_KEY";

	/**
	 * Replaced with a new instance on every first-page load; the adapter, both scroll listeners
	 * and the footer retry all read this field, so they always act on the current loader.
	 */
	private BaseListLoader<TopicTO> mListLoader;

	private PullToRefreshListViewFixed mPullToRefreshListView;
	private ListView mListView;

	private View mFooterView;
	private View mFooterLoading;
	private TextView mFooterHasNoMore, mFooterRetry;
	private LinearLayout mFooterEmpty;
	private ImageView mFooterEmptyImg;
	private TextView mFooterEmptyInfo;

	// 帖子列表的顶部栏
	private RelativeLayout mTitleLayout;
	private View mBackBtn, mPostBtn, mJumpOutBtn;
	private ImageView mCollectBtn;
	private TextView mTitleTv;

	// 论坛信息
	private LinearLayout mForumInfoLayout;
	private TextView mTopicCountTv, mRelpyCountTv;

	// 筛选菜单
	private TopicListMenu mCategoryMenu;
	private TopicListMenu mSortMenu;
	private TopicListMenu mFilterMenu;

	// 类别列表
	private List<ClassTypeTO> mClassTypeList = new ArrayList<ClassTypeTO>();
	// 菜单展开项
	private CustomGrid mMenuOption;

	/**
	 * Open state of the three menus. At most one is true at a time, and any touch on the header,
	 * scroll or list tap clears all three and hides mMenuOption.
	 */
	private boolean isOpenCategory = false;
	private boolean isOpenSort = false;
	private boolean isOpenFilter = false;

	private OptionCustomAdapter mOptionAdapter;

	private List<String> mCategoryMenuList;
	private List<String> mSortMenuList;
	private List<String> mFilterMenuList;

	private Context mContext;

	private String mForumName = "";
	private String mWapUrl;
	private long mForumId = 0;
	private String mForumIcon = "";
	private long mTopicCount = 0;
	private long mReplyCount = 0;

	/**
	 * Stage values for the topic-list request; mStage is later set from StageType by the filter
	 * menu's label, not from these constants directly.
	 */
	private static final String FILTER_ALL = "all";
	private static final String FILTER_BONUS = "bonus";
	private static final String FILTER_EXCEL = "excel";
	private static final String FILTER_RECOMMEND = "recommend";

	private String mStage = FILTER_ALL;

	/**
	 * -1 means no category filter; it is the value mCid gets when the category label matches no
	 * loaded class type, such as the leading "all" entry.
	 */
	private static final int CATEGORY_ALL = -1;
	private static final int CAGEGORY_GENERAL_DISCUSSION = 0;

	private long mCid = CATEGORY_ALL;

	/**
	 * mOrderBy starts at 1 and is later replaced by the id OrderbyType returns for the sort menu's
	 * label.
	 */
	private static final int SORT_LOCATION = 1;
	private static final int SORT_LATEST_REPLY = 2;
	private static final int SORT_LATEST_POST = 3;

	private int mOrderBy = SORT_LOCATION;

	/**
	 * The receiver and content observer registered here are both unregistered in onDestroy.
	 * initViews must run before initFooterView, which needs mListView, and both before initData,
	 * whose refresh leads to setAdapter.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_list);

		mContext = this;

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bbs.dorrevik.action.EXITRECEIVER");
		registerReceiver(mBroadcastReceiver, intentFilter);

		// 初始化
		mForumId = getIntent().getLongExtra("forumId", 0);
		mForumName = getIntent().getStringExtra("forumName");
		mForumIcon = getIntent().getStringExtra("forumIcon");
		mTopicCount = getIntent().getLongExtra("topicCount", 0);
		mReplyCount = getIntent().getLongExtra("replyCount", 0);

		// 外链跳转
		Uri uri = getIntent().getData();
		if (uri != null) {
			String url = uri.toString();
			try {
				if (!TextUtils.isEmpty(url)) {
					if (url.contains("bbs.forum.example")) {
						// The forum id is the fourth underscore-separated field, cut at its first
						// dot. A link ending in "a_b_c_123.html" gives the field "123.html" and so
						// the id 123.
						String[] array = url.split("_");
						if (array != null && array.length > 3) {

							if (array[3].contains(".")) {
								int position = array[3].indexOf(".");
								mForumId = Long.valueOf(array[3].substring(0, position));
							} else {
								mForumId = Long.valueOf(array[3]);
							}
						}
					}
					else if (url.contains("sq.forum.example")) {
						// Links of this host carry the id in the third underscore field instead;
						// for "a_b_77.html" the field is "77.html" and the id becomes 77. A field
						// without a dot is used whole.
						String[] array = url.split("_");
						if (array != null && array.length > 2) {
							int position = array[2].indexOf(".");
							mForumId = Long.valueOf(position != -1 ? array[2].substring(0, position) : array[2]);
						}
					}
				}
			} catch (NumberFormatException e) {
				// a field with no number in it leaves the forum id of the extras
			}
		}

		initViews();
		initFooterView();
		initData();

		// Watches the forum table so the collect icon follows favorite changes made here or
		// elsewhere; see mObserver.
		getContentResolver().registerContentObserver(UriHelper.URI_CHANGE_TABLE_ALL_FORUM, false, mObserver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		PermUtil.requestPerm(this, mForumId, null);
	}

	/**
	 * Reads the id and name from the launch extras rather than the current fields, so a forum
	 * opened only through a link, with no extras, is not recorded. The icon must also be known,
	 * which is why this runs after loadForumDetail has set mForumIcon.
	 */
	private void saveCurrentIntoBrowsedTable() {
		String forumName = getIntent().getStringExtra("forumName");
		long forumId = getIntent().getLongExtra("forumId", 0);

		if (forumId > 0 && !TextUtils.isEmpty(forumName) && !TextUtils.isEmpty(mForumIcon))
			DbUtils.logVisitForum(this, forumId, forumName, mForumIcon);
	}

	private void initViews() {
		mPullToRefreshListView = (PullToRefreshListViewFixed) findViewById(R.id.topic_list_lv);
		mListView = mPullToRefreshListView.getRefreshableView();

		mListView.setOnItemClickListener(mOnItemClickListener);

		mTitleLayout = (RelativeLayout) findViewById(R.id.topic_list_title_layout);
		mBackBtn = findViewById(R.id.topic_list_title_back);
		mTitleTv = (TextView) findViewById(R.id.topic_list_title_content);
		mPostBtn = findViewById(R.id.topic_list_title_edit);
		mCollectBtn = (ImageView) findViewById(R.id.topic_list_title_collect);

		if (mForumName != null) {
			mTitleTv.setText(mForumName);
		}

		mBackBtn.setOnClickListener(mOnClickListener);
		mPostBtn.setOnClickListener(mOnClickListener);
		mCollectBtn.setOnClickListener(mOnClickListener);

		// Initial collect icon from the local favorites store; loadForumDetail and mObserver
		// repaint it later.
		if (DbUtils.isFavoriteForum(this, mForumId))
			mCollectBtn.setImageResource(R.drawable.collected);
		else
			mCollectBtn.setImageResource(R.drawable.collect);

		mIconIv = (ImageView) findViewById(R.id.topic_list_version_axe_icon);

		BitmapUtils.bind(mIconIv, mForumIcon, R.drawable.default_forum_icon);

		mManagerTv = (TextView) findViewById(R.id.topic_list_version_axe_info);

		mManagerMore = (ImageView) findViewById(R.id.topic_list_version_axe_info_more);
		mManagerMore.setOnClickListener(mOnClickListener);

		mForumInfoLayout = (LinearLayout) findViewById(R.id.topic_list_info_layout);
		mTopicCountTv = (TextView) findViewById(R.id.topic_list_num);
		mRelpyCountTv = (TextView) findViewById(R.id.topic_list_replyed_num);

		// Counts passed in by the caller are shown at once; the info row stays hidden when both
		// are zero until the forum detail arrives.
		if (mTopicCount > 0) {
			mForumInfoLayout.setVisibility(View.VISIBLE);
			mTopicCountTv.setText(String.valueOf(mTopicCount));
		}

		if (mReplyCount > 0) {
			mForumInfoLayout.setVisibility(View.VISIBLE);
			mRelpyCountTv.setText(String.valueOf(mReplyCount));
		}
		mJumpOutBtn = findViewById(R.id.topic_list_jumped);
		mJumpOutBtn.setOnClickListener(mOnClickListener);

		mCategoryMenu = (TopicListMenu) findViewById(R.id.topic_list_sort);
		mSortMenu = (TopicListMenu) findViewById(R.id.topic_list_sequence);
		mFilterMenu = (TopicListMenu) findViewById(R.id.topic_list_filter);
		mMenuOption = (CustomGrid) findViewById(R.id.topic_list_option_grid);

		// Category, sort and filter use the theme's drawables at indexes 10, 9 and 6; the menu
		// listeners and option clicks below use the same indexes to restore the unselected look.
		TypedArray type = obtainStyledAttributes(R.styleable.dl_custom_theme);

		mCategoryMenu.reSetData(type.getDrawable(10), "分类:", "全部");
		mSortMenu.reSetData(type.getDrawable(9), "排序:", "默认");
		mFilterMenu.reSetData(type.getDrawable(6), "筛选:", "全部");

		mCategoryMenu.setOnClickOpenListener(mOnOpenCategoryListener);
		mSortMenu.setOnClickOpenListener(mOnOpenSortListener);
		mFilterMenu.setOnClickOpenListener(mOnOpenFilterListener);

		RelativeLayout info = (RelativeLayout) findViewById(R.id.topic_list_forum_info_layout);

		// Both touch handlers close any open menu and return false, so the touch still reaches the
		// views underneath.
		info.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				isOpenCategory = false;
				isOpenSort = false;
				isOpenFilter = false;
				mMenuOption.setVisibility(View.GONE);

				return false;
			}
		});

		mTitleLayout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				isOpenCategory = false;
				isOpenSort = false;
				isOpenFilter = false;
				mMenuOption.setVisibility(View.GONE);

				return false;
			}
		});

		// The refresh listener reloads categories, forum detail and the first page of topics. It
		// is entered both from a user pull and from setRefreshing(true) in initData and in the
		// option click.
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(TopicListActivity.this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL);

				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// When topics are already shown and the network is down, the list is kept: after
				// 800 ms a toast appears and the refresh spinner is stopped. With an empty list
				// the load proceeds, so the FAIL status can show the no-network footer.
				if (mListLoader != null && mListLoader.getCount() != 0) {
					if (!CommonUtil.isNetworkAvailable(mContext)) {
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								ToastFactory.showToast(mContext, getString(R.string.toast_no_aviliable_network));

								if (mPullToRefreshListView.isRefreshing()) {
									mPullToRefreshListView.onRefreshComplete();
									mAdapter.notifyDataSetChanged();
								}
							}
						}, 800);

						return;
					}
				}

				loadLocalCategory();
				loadServerCategory();
				loadForumDetail();
				loadFirstPage();
			}
		});

		// Shows the footer and asks the current loader for the next page whenever the list's last
		// row comes into view.
		mPullToRefreshListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				mFooterView.setVisibility(View.VISIBLE);
				mFooterEmpty.setVisibility(View.GONE);

				mListLoader.startLoadNextPage();
			}

		});

		mPullToRefreshListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (mMenuOption != null) {
					mMenuOption.setVisibility(View.GONE);

					isOpenCategory = false;
					isOpenSort = false;
					isOpenFilter = false;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		// Image loading pauses during flings but not during slow scrolls; the wrapped listener
		// also starts the next page when the list is near its end.
		PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), false, true,
				new OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView arg0, int arg1) {
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						// True when the last visible row is within one of the end. With 22 rows,
						// first visible 15 and 6 visible, 15 + 6 = 21 ≥ 21, so the next page is
						// requested unless a refresh is in progress.
						final boolean lastItemVisible = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount - 1);

						if (lastItemVisible && !mPullToRefreshListView.isRefreshing()) {
							mFooterView.setVisibility(View.VISIBLE);
							mListLoader.startLoadNextPage();
						}
					}
				});
		mListView.setOnScrollListener(listener);
	}

	/**
	 * The footer is created hidden; each status change in mStatusChangedListener chooses which of
	 * its parts is visible.
	 */
	private void initFooterView() {
		mFooterView = LayoutInflater.from(mContext).inflate(R.layout.refresh_list_footer, null);

		mFooterView.setVisibility(View.GONE);
		// Added before any adapter is set, since older platform versions reject addFooterView
		// after setAdapter.
		mListView.addFooterView(mFooterView);

		mFooterLoading = mFooterView.findViewById(R.id.refresh_list_footer_loading);
		mFooterHasNoMore = (TextView) mFooterView.findViewById(R.id.refresh_list_footer_has_no_more);
		mFooterRetry = (TextView) mFooterView.findViewById(R.id.refresh_list_footer_retry);

		mFooterView.setOnClickListener(null);

		mFooterLoading.setOnClickListener(null);
		mFooterRetry.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mListLoader.retryLoadItems();
			}
		});

		mFooterEmpty = (LinearLayout) mFooterView.findViewById(R.id.refresh_list_footer_empty);
		mFooterEmpty.setVisibility(View.GONE);
		mFooterEmptyImg = (ImageView) mFooterView.findViewById(R.id.refresh_list_footer_empty_img);
		mFooterEmptyInfo = (TextView) mFooterView.findViewById(R.id.refresh_list_footer_empty_info);
	}

	/**
	 * Maps loader status to footer state and ends the pull-to-refresh animation once a load
	 * settles in NO_MORE, FAIL or DONE.
	 */
	private StatusChangedListener mStatusChangedListener = new StatusChangedListener() {

		@Override
		public void onChanged(BaseModel<?, ?> loader, Status status) {
			// A FAIL seen while offline sets this flag, and the very next status change is then
			// ignored once, leaving the no-network footer in place.
			if (isNetworkUnavailable) {
				isNetworkUnavailable = false;
			} else {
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

					if (mPullToRefreshListView.isRefreshing()) {
						mPullToRefreshListView.onRefreshComplete();
					}

					// An empty result after filtering shows the empty-search picture and message;
					// otherwise the "no more" line closes the list.
					if (mListLoader.getCount() == 0) {
						mFooterEmpty.setVisibility(View.VISIBLE);
						mFooterHasNoMore.setVisibility(View.GONE);
						mFooterEmptyImg.setImageResource(R.drawable.empty_search);
						mFooterEmptyInfo.setText(getString(R.string.empty_filter_null));
					} else {
						mFooterEmpty.setVisibility(View.GONE);
						mFooterHasNoMore.setVisibility(View.VISIBLE);
					}

					break;
				case FAIL:
					mFooterLoading.setVisibility(View.GONE);
					mFooterHasNoMore.setVisibility(View.GONE);

					if (mPullToRefreshListView.isRefreshing()) {
						mPullToRefreshListView.onRefreshComplete();
					}

					mFooterView.setVisibility(View.VISIBLE);
					mFooterEmpty.setVisibility(View.VISIBLE);

					// Offline failure swaps in the no-network picture and text, but keeps that
					// empty area only when no topics are loaded, so an existing list is not
					// covered.
					if (!CommonUtil.isNetworkAvailable(TopicListActivity.this)) {
						isNetworkUnavailable = true;

						mFooterEmptyImg.setImageResource(R.drawable.bg_no_aviliable_network);
						mFooterEmptyInfo.setText(R.string.empty_no_net);

						if (mListLoader.getCount() == 0) {
							mFooterEmpty.setVisibility(View.VISIBLE);
						} else {
							mFooterEmpty.setVisibility(View.GONE);
						}
					}
					break;
				case DONE:
					if (mPullToRefreshListView.isRefreshing()) {
						mPullToRefreshListView.onRefreshComplete();
					}

					mFooterView.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
	};

	private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(TopicListActivity.this, TopicActivity.class);
			// Rows follow the refresh header; taps on the header or the footer open nothing.
			if (position >= 1 && (position - 1) < mAdapter.getCount()) {
				intent.putExtra("forumId", ((TopicTO) mAdapter.getItem(position - 1)).forumId);
				intent.putExtra("topicId", ((TopicTO) mAdapter.getItem(position - 1)).topicId);
				intent.putExtra("JUMP_SOURCE", "JUMP_TOPIC_LIST");
				startActivity(intent);
			}
		}
	};

	/**
	 * The loader made here has no status listener and is not attached to the list;
	 * setRefreshing(true) leads through the refresh listener to loadFirstPage, which replaces it.
	 */
	private void initData() {
		mListLoader = new BaseListLoader<TopicTO>(FrmApp.get().getRequestQueue(), UriHelper.getTopicList(mForumId,
				mStage, mCid, mOrderBy), false, false);

		loadLocalCategory();
		loadServerCategory();
		loadForumDetail();

		mPullToRefreshListView.setRefreshing(true);
	}

	/**
	 * Rebuilds the list from scratch for the current forum and filters. The old adapter and loader
	 * are torn down first so their callbacks stop before the replacements are attached.
	 */
	private void loadFirstPage() {
		mFooterView.setVisibility(View.GONE);

		if (mAdapter != null) {
			mAdapter.onDestroy();
		}

		if (mListLoader != null) {
			mListLoader.onDestory();
		}

		Uri uri = UriHelper.getTopicList(mForumId, mStage, mCid, mOrderBy);

		// Removing the cached response for this exact URI makes the new loader fetch fresh data
		// instead of replaying the cache.
		FrmApp.get().removeApiCache(uri.toString());
		mListLoader = new BaseListLoader<TopicTO>(FrmApp.get().getRequestQueue(), uri, false, false);
		// The listener must be attached before startLoadItems below, or the first LOADING and DONE
		// changes would not reach the footer.
		mListLoader.addStatusChangedListener(mStatusChangedListener);

		mAdapter = new TopicAdatper(this, mListLoader);
		mListView.setAdapter(mAdapter);

		mListView.setOnTouchListener(mOnTouchListener);

		mListLoader.startLoadItems();
	}

	/**
	 * One row per category, holding this forum's id, the category id and its description, written
	 * as a single batch through the request queue with "insert or replace".
	 */
	private void saveCategory(List<ClassTypeTO> list) {
		List<Object[]> argsRows = new ArrayList<Object[]>();
		for (ClassTypeTO item : list) {
			Object[] args = new Object[] { mForumId, item.id, item.desc };

			argsRows.add(args);
		}

		Uri uri = UriUtils.build("db", DBHelper.class.getName(), "forum_category");
		SQLiteExecRequest<List<Long>> request = new SQLiteExecRequest<List<Long>>(uri, null, SQLiteExecRequest.ExecOp.BATCH_INSERT,
				"insert or replace into forum_category (FORUM_ID,CATEGORY_ID,CATEGORY_NAME) values(?, ?, ?)", argsRows);
		FrmApp.get().addRequest(request);
	}

	/**
	 * The server's categories replace the in-memory list whenever the result is non-null, even if
	 * empty, and are then written to the database for the next local load.
	 */
	private void loadServerCategory() {
		DataCallback<List<ClassTypeTO>> callback = new DataCallback<List<ClassTypeTO>>() {
			@Override
			public void onSuccess(List<ClassTypeTO> result) {
				if (result != null) {
					mClassTypeList.clear();
					mClassTypeList.addAll(result);

					saveCategory(result);
				}
			};

			@Override
			public void onFailure(Throwable e) {
				// Server errors of this type carry a URL-encoded message, decoded before being
				// toasted; every failure is also passed to LoginUtil.checkExpired.
				if (e instanceof AppSrvException) {
					String msg = ((AppSrvException) e).getmAppSrvMessage();

					ToastFactory.showToast(mContext, URLDecoder.decode(msg));
				}

				LoginUtil.checkExpired(mContext, e);
			}
		};

		BaseJsonRequest<List<ClassTypeTO>> request = UriHelper.getClassTypeRequest(mContext, callback, mForumId);

		FrmApp.get().addRequest(request);
	}

	/**
	 * The local and server loads are queued together; since both overwrite mClassTypeList, it ends
	 * up holding whichever result arrived last. An empty local result leaves the list untouched.
	 */
	private void loadLocalCategory() {
		DataCallback<List<ClassTypeTO>> callback = new DataCallback<List<ClassTypeTO>>() {
			@Override
			public void onSuccess(List<ClassTypeTO> result) {
				if (result != null && result.size() > 0) {
					mClassTypeList.clear();
					mClassTypeList.addAll(result);
				}
			}

			@Override
			public void onFailure(Throwable e) {
			}
		};

		Uri dbUri = UriUtils.build("db", DBHelper.class.getName(), "forum_category");

		SQLiteRequest<List<ClassTypeTO>> request = new SQLiteRequest<List<ClassTypeTO>>(dbUri, callback,
				Columns.ForumCategoryColumns.DEF_FORUM_CATEGORY_COLUMNS, "FORUM_ID = ?",
				new String[] { String.valueOf(mForumId) }, null, null, null, ClassTypeCursorParser.class);

		FrmApp.get().addRequest(request);
	}

	/**
	 * Fills the header from the server's forum detail and records the visit. The request skips the
	 * cache so the counts, moderators and favorite state are current.
	 */
	private void loadForumDetail() {
		DataCallback<ForumDetailTO> callback = new DataCallback<ForumDetailTO>() {
			@Override
			public void onSuccess(ForumDetailTO result) {
				long topicCount = result.topicCount;
				long replyCount = result.replyCount;

				mForumInfoLayout.setVisibility(View.VISIBLE);
				mTopicCountTv.setText(String.valueOf(topicCount));
				mRelpyCountTv.setText(String.valueOf(replyCount));

				if (DbUtils.isFavoriteForum(TopicListActivity.this, mForumId))
					mCollectBtn.setImageResource(R.drawable.collected);
				else
					mCollectBtn.setImageResource(R.drawable.collect);

				// The icon must be set before saveCurrentIntoBrowsedTable, which records the visit
				// only when an icon is known.
				mForumIcon = result.icon;

				saveCurrentIntoBrowsedTable();

				mWapUrl = result.wapUrl;

				BitmapUtils.bind(mIconIv, mForumIcon, R.drawable.default_forum_icon);

				if (TextUtils.isEmpty(mWapUrl)) {
					mJumpOutBtn.setVisibility(View.GONE);
				} else {
					mJumpOutBtn.setVisibility(View.VISIBLE);
				}

				if (result.name != null) {
					mTitleTv.setText(result.name);
				}

				// A forum with no moderators hides the expand arrow; with some, handleForumManager
				// below may hide it again if the text fits.
				List<ForumManagerTO> forumManagerList = result.roles;

				if (forumManagerList.size() == 0) {
					mManagerMore.setVisibility(View.GONE);
				} else {
					mManagerMore.setVisibility(View.VISIBLE);
				}

				StringBuilder sb = new StringBuilder();

				// Groups moderators by role name and joins each role's members with commas. For
				// roles (Moderator, a), (Moderator, b), (Admin, c) this builds
				// "Moderator:a,b<br/>" and "Admin:c<br/>", with role order following HashMap
				// iteration rather than server order.
				Map<String, StringBuilder> tempMap = new HashMap<String, StringBuilder>();
				for (int i = 0; i < forumManagerList.size(); i++) {
					ForumManagerTO to = forumManagerList.get(i);

					if (tempMap.containsKey(to.getRoleName())) {
						StringBuilder builder = tempMap.get(to.roleName);
						builder.append(to.memberInfo).append(",");
					} else {
						StringBuilder builder = new StringBuilder();
						tempMap.put(to.roleName, builder);
						builder.append(to.memberInfo).append(",");
					}
				}

				Iterator<Map.Entry<String, StringBuilder>> iter = tempMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, StringBuilder> entry = iter.next();

					String key = entry.getKey();
					StringBuilder val = entry.getValue();

					// Every builder has at least one member plus a trailing comma, so removing the
					// last character drops just that comma.
					sb.append(key).append(":").append(val.toString().substring(0, val.toString().length() - 1)).append(
							"<br/>");
				}

				if (sb.toString().length() > 1) {
					mManagerTv.setText(Html.fromHtml(sb.toString().substring(0, sb.toString().length() - 1)));

					handleForumManager(mManagerTv, !TextUtils.isEmpty(mWapUrl));
				}
			}

			@Override
			public void onFailure(Throwable e) {
				saveCurrentIntoBrowsedTable();

				LoginUtil.checkExpired(mContext, e);
			}
		};

		BaseJsonRequest<ForumDetailTO> request = UriHelper.getForumDetailRequest(mForumId, callback);
		request.setShouldCache(false);

		FrmApp.get().addRequest(request);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Shows the expand arrow only when the moderator text is at least as wide as the space left
	 * beside it. On a 1080-wide screen with a scaled margin of 230, text measuring 900 meets the
	 * 850 limit and shows the arrow; the margin is 115 when the jump button is hidden.
	 */
	private void handleForumManager(TextView tv, boolean showWeb) {
		TextPaint paint = tv.getPaint();
		float titleLen = paint.measureText(tv.getText().toString());

		if (titleLen >= FrmApp.get().getScreenWidth()
				- (showWeb ? FrmApp.get().getIntForScalX(230) : FrmApp.get().getIntForScalX(115))) {
			mManagerMore.setVisibility(View.VISIBLE);
		} else {
			mManagerMore.setVisibility(View.GONE);
		}
	}

	/**
	 * Every header button first closes any open menu, then runs its own action.
	 */
	private OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.topic_list_title_back:
				isOpenCategory = false;
				isOpenSort = false;
				isOpenFilter = false;

				mMenuOption.setVisibility(View.GONE);

				TopicListActivity.this.onBackPressed();
				break;
			case R.id.topic_list_title_edit:
				isOpenCategory = false;
				isOpenSort = false;
				isOpenFilter = false;

				mMenuOption.setVisibility(View.GONE);

				// Posting needs both network and login; without login, tryLogin carries the post
				// request code so onLoginResult can open the post screen after login.
				if (!CommonUtil.isNetworkAvailable(TopicListActivity.this)) {
					Toast.makeText(TopicListActivity.this, getString(R.string.toast_no_aviliable_network),
							Toast.LENGTH_SHORT).show();
					break;
				}

				if (FrmApp.get().isLogined()) {
					Intent intent = new Intent(TopicListActivity.this, PostActivity.class);
					intent.putExtra("mark_multiple_page_tag", Constants.PAGE_POST);
					intent.putExtra("forumId", mForumId);
					intent.putExtra("forumName", mForumName);
					startActivity(intent);

					break;
				}

				Bundle options = new Bundle();
				options.putInt(REQ_CODE_FOR_PICKER_TOPIC_LIST_KEY, REQ_CODE_FOR_PICKER_TOPIC_LIST_POST);
				tryLogin(options);

				break;
			case R.id.topic_list_title_collect:
				isOpenCategory = false;
				isOpenSort = false;
				isOpenFilter = false;

				mMenuOption.setVisibility(View.GONE);

				if (!CommonUtil.isNetworkAvailable(TopicListActivity.this)) {
					Toast.makeText(TopicListActivity.this, getString(R.string.toast_no_aviliable_network),
							Toast.LENGTH_SHORT).show();
					break;
				}

				// The collect icon is not changed here; mObserver repaints it when the watched
				// forum table changes.
				if (FrmApp.get().isLogined()) {
					if (DbUtils.isFavoriteForum(TopicListActivity.this, mForumId))
						DbUtils.cancelFavoriteForum(TopicListActivity.this, mForumId, true);
					else
						DbUtils.addFavoriteForum(TopicListActivity.this, mForumId, true);

					break;
				}

				Bundle optionsCollect = new Bundle();
				optionsCollect.putInt(REQ_CODE_FOR_PICKER_TOPIC_LIST_KEY, REQ_CODE_FOR_PICKER_TOPIC_LIST_COLLECT);
				tryLogin(optionsCollect);

				break;
			case R.id.topic_list_version_axe_info_more:
				isOpenCategory = false;
				isOpenSort = false;
				isOpenFilter = false;

				mMenuOption.setVisibility(View.GONE);

				// Alternates the moderator text between one line and full height, with the arrow
				// pointing up while expanded.
				mShowAll = !mShowAll;

				if (mShowAll) {
					mManagerTv.setSingleLine(false);
					mManagerMore.setImageResource(R.drawable.up_arrows);
				} else {
					mManagerTv.setSingleLine(true);
					mManagerMore.setImageResource(R.drawable.down_arrows);
				}

				break;
			case R.id.topic_list_jumped:
				isOpenCategory = false;
				isOpenSort = false;
				isOpenFilter = false;

				mMenuOption.setVisibility(View.GONE);

				if (!TextUtils.isEmpty(mWapUrl)) {
					Intent intent = new Intent(TopicListActivity.this, WebActivity.class);

					// The app id and access token are added as query parameters, each placeholder
					// replaced with its value, before the web page is opened.
					String appendHead = "&oa_appid=appId&oa_at=accessToken";
					appendHead = appendHead.replace("appId", String.valueOf(FrmApp.get().getAppId())).replace(
							"accessToken", FrmApp.get().getAuthAccessToken());

					intent.putExtra("url", mWapUrl + appendHead);
					intent.putExtra("title", "游戏官网");
					startActivity(intent);
				}
				break;
			}
		}
	};

	/**
	 * The three menu listeners share one pattern: close the other two, toggle this one, and on
	 * open rebuild the option grid and highlight only this menu's button. On close only this
	 * menu's button is restored.
	 */
	private TopicListMenu.OnClickOpenListener mOnOpenCategoryListener = new TopicListMenu.OnClickOpenListener() {
		@Override
		public void onClick() {
			isOpenSort = false;
			isOpenFilter = false;

			isOpenCategory = !isOpenCategory;

			if (isOpenCategory) {
				// "All" is always option zero, followed by every loaded category description;
				// choosing it leaves mCid at CATEGORY_ALL.
				mCategoryMenuList = new ArrayList<String>();
				mCategoryMenuList.add("全部");

				for (ClassTypeTO item : mClassTypeList) {
					mCategoryMenuList.add(item.desc);
				}

				mOptionAdapter = new OptionCustomAdapter();
				mOptionAdapter.setFillData(mCategoryMenuList, R.id.topic_list_sort);

				mMenuOption.redraw(4, mOptionAdapter);

				mMenuOption.setVisibility(View.VISIBLE);

				TypedArray type = obtainStyledAttributes(R.styleable.dl_custom_theme);
				mCategoryMenu.reSetData(getResources().getDrawable(R.drawable.sort_click), "分类:", null);
				mSortMenu.reSetData(type.getDrawable(9), "排序:", null);
				mFilterMenu.reSetData(type.getDrawable(6), "筛选:", null);
			} else {
				mMenuOption.setVisibility(View.GONE);

				TypedArray type = obtainStyledAttributes(R.styleable.dl_custom_theme);
				mCategoryMenu.reSetData(type.getDrawable(10), "分类:", null);
			}
		}
	};

	private TopicListMenu.OnClickOpenListener mOnOpenSortListener = new TopicListMenu.OnClickOpenListener() {
		@Override
		public void onClick() {
			isOpenCategory = false;
			isOpenFilter = false;

			isOpenSort = !isOpenSort;

			if (isOpenSort) {
				mSortMenuList = OrderbyType.getValues();

				mOptionAdapter = new OptionCustomAdapter();
				mOptionAdapter.setFillData(mSortMenuList, R.id.topic_list_sequence);

				mMenuOption.redraw(4, mOptionAdapter);

				mMenuOption.setVisibility(View.VISIBLE);

				TypedArray type = obtainStyledAttributes(R.styleable.dl_custom_theme);
				mCategoryMenu.reSetData(type.getDrawable(10), "分类:", null);
				mSortMenu.reSetData(getResources().getDrawable(R.drawable.sequence_click), "排序:", null);
				mFilterMenu.reSetData(type.getDrawable(6), "筛选:", null);
			} else {
				mMenuOption.setVisibility(View.GONE);

				TypedArray type = obtainStyledAttributes(R.styleable.dl_custom_theme);
				mSortMenu.reSetData(type.getDrawable(9), "排序:", null);
			}
		}
	};

	private TopicListMenu.OnClickOpenListener mOnOpenFilterListener = new TopicListMenu.OnClickOpenListener() {
		@Override
		public void onClick() {
			isOpenCategory = false;
			isOpenSort = false;

			isOpenFilter = !isOpenFilter;

			if (isOpenFilter) {
				mFilterMenuList = StageType.getValues();

				mOptionAdapter = new OptionCustomAdapter();
				mOptionAdapter.setFillData(mFilterMenuList, R.id.topic_list_filter);

				mMenuOption.redraw(4, mOptionAdapter);

				mMenuOption.setVisibility(View.VISIBLE);

				TypedArray type = obtainStyledAttributes(R.styleable.dl_custom_theme);
				mCategoryMenu.reSetData(type.getDrawable(10), "分类:", null);
				mSortMenu.reSetData(type.getDrawable(9), "排序:", null);
				mFilterMenu.reSetData(getResources().getDrawable(R.drawable.filter_click), "筛选:", null);
			} else {
				mMenuOption.setVisibility(View.GONE);

				TypedArray type = obtainStyledAttributes(R.styleable.dl_custom_theme);
				mFilterMenu.reSetData(type.getDrawable(6), "筛选:", null);
			}
		}
	};

	/**
	 * Closes any open menu when a finger lifts from the topic list. It returns false so scrolling
	 * and item clicks still work.
	 */
	OnTouchListener mOnTouchListener = new OnTouchListener() {

		float mOrginY = 0;
		float mMotionY = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				mOrginY = event.getY();

				break;
			case MotionEvent.ACTION_MOVE:

				mMotionY = event.getY();

				break;
			case MotionEvent.ACTION_UP:

				mMenuOption.setVisibility(View.GONE);

				isOpenCategory = false;
				isOpenSort = false;
				isOpenFilter = false;

				break;
			}

			return false;
		}
	};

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
	 * Runs after a login attempt and completes the action that asked for it. With no options the
	 * code stays -1, and a bundle without the key gives 0; neither matches a case, so nothing
	 * happens.
	 */
	private void onLoginResult(Bundle opts) {
		if (FrmApp.get().isLogined()) {
			int requestPickerCode = -1;

			if (opts != null) {
				requestPickerCode = opts.getInt(REQ_CODE_FOR_PICKER_TOPIC_LIST_KEY);
			}

			switch (requestPickerCode) {
			case REQ_CODE_FOR_PICKER_TOPIC_LIST_POST:
				Intent post = new Intent(TopicListActivity.this, PostActivity.class);

				post.putExtra("mark_multiple_page_tag", Constants.PAGE_POST);
				post.putExtra("forumId", mForumId);
				post.putExtra("forumName", mForumName);
				startActivity(post);

				break;
			case REQ_CODE_FOR_PICKER_TOPIC_LIST_COLLECT:
				if (DbUtils.isFavoriteForum(TopicListActivity.this, mForumId))
					DbUtils.cancelFavoriteForum(TopicListActivity.this, mForumId, true);
				else
					DbUtils.addFavoriteForum(TopicListActivity.this, mForumId, true);

				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mBroadcastReceiver);

		getContentResolver().unregisterContentObserver(mObserver);

		super.onDestroy();
	}

	/**
	 * Set only by an offline FAIL in mStatusChangedListener, and cleared by the next status change
	 * that the listener skips.
	 */
	boolean isNetworkUnavailable = false;

	/**
	 * The Handler is created as the activity is built, so onChange runs on that thread and may
	 * touch mCollectBtn.
	 */
	ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			if (DbUtils.isFavoriteForum(mContext, mForumId))
				mCollectBtn.setImageResource(R.drawable.collected);
			else
				mCollectBtn.setImageResource(R.drawable.collect);
		}

	};

	/**
	 * Handles a refresh broadcast for this screen. For the same forum id it reloads the topics;
	 * for another id it switches this screen to that forum.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.bbs.dorrevik.action.EXITRECEIVER".equals(intent.getAction())) {
				String getData = intent.getStringExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA");
				String getForumId = intent.getStringExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA_FORUMID");
				String getForumName = intent.getStringExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA_FORUMNAME");

				if ("SETTINGS_KEY_NEED_REFRESH_TOPIC_LIST".equals(getData)
						&& String.valueOf(mForumId).equals(getForumId)) {
					loadFirstPage();
				} else if ("SETTINGS_KEY_NEED_REFRESH_TOPIC_LIST".equals(getData)
						&& !String.valueOf(mForumId).equals(getForumId)) {

					// The broadcast must carry a numeric forum id here, since Long.parseLong
					// throws for null or non-digits.
					mForumId = Long.parseLong(getForumId);
					mForumName = getForumName;

					if (getForumName != null) {
						mTitleTv.setText(getForumName);
					}

					// loadFirstPage rebuilds the list for the new forum, then initData reloads
					// categories and details and starts another refresh.
					loadFirstPage();
					initData();
				}
			}
		}
	};

	/**
	 * Feeds the option grid for whichever menu is open; mMenuTag tells getView which menu's
	 * current label to highlight and which menu a tap updates.
	 */
	class OptionCustomAdapter implements CustomGrid.CustomAdapter {
		private List<String> mFillData;
		private int mMenuTag;

		public void setFillData(List<String> fillData, int menuTag) {
			mFillData = fillData;
			mMenuTag = menuTag;
		}

		@Override
		public int getCount() {
			return mFillData == null ? 0 : mFillData.size();
		}

		@Override
		public View getView(final int index) {
			RelativeLayout layout = (RelativeLayout) LayoutInflater.from(TopicListActivity.this).inflate(
					R.layout.topic_list_menu_option, null);

			TextView option = (TextView) layout.findViewById(R.id.topic_list_menu_option_des);
			option.setText(mFillData.get(index));

			option.setGravity(Gravity.CENTER);

			String checked = "";

			switch (mMenuTag) {
			case R.id.topic_list_sort:
				checked = mCategoryMenu.getText();
				break;
			case R.id.topic_list_sequence:
				checked = mSortMenu.getText();
				break;
			case R.id.topic_list_filter:
				checked = mFilterMenu.getText();
				break;
			}

			// The option whose text equals the menu's current label is drawn in a different color,
			// marking the active choice.
			if (mFillData.get(index).equals(checked)) {
				option.setTextColor(getResources().getColor(R.color.font_dark_gray1));
			} else {
				option.setTextColor(getResources().getColor(R.color.font_light_black3));
			}

			layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					isOpenSort = false;
					isOpenFilter = false;
					isOpenCategory = false;

					mMenuOption.setVisibility(View.GONE);

					switch (mMenuTag) {
					case R.id.topic_list_sort:
						TypedArray type = obtainStyledAttributes(R.styleable.dl_custom_theme);
						mCategoryMenu.reSetData(type.getDrawable(10), "分类:",
								mFillData.get(index));
						break;
					case R.id.topic_list_sequence:
						TypedArray type1 = obtainStyledAttributes(R.styleable.dl_custom_theme);
						mSortMenu.reSetData(type1.getDrawable(9), "排序:",
								mFillData.get(index));
						break;
					case R.id.topic_list_filter:
						TypedArray type2 = obtainStyledAttributes(R.styleable.dl_custom_theme);
						mFilterMenu
								.reSetData(type2.getDrawable(6), "筛选:",
										mFillData.get(index));
						break;
					}

					// After a pick, all three filters are recomputed from all three menu labels,
					// not just the one changed. mCid falls back to -1, and if two categories share
					// the label, the later one wins.
					mCid = CATEGORY_ALL;

					for (ClassTypeTO type : mClassTypeList) {
						if (type.getDesc().equals(mCategoryMenu.getText())) {
							mCid = type.getId();
						}
					}

					mStage = StageType.getInstace(mFilterMenu.getText()).getId();

					mOrderBy = OrderbyType.getInstace(mSortMenu.getText()).getId();

					// Starting the refresh calls the refresh listener, whose loadFirstPage builds
					// the URI from the new mForumId, mStage, mCid and mOrderBy.
					mPullToRefreshListView.setRefreshing(true);
				}
			});

			return layout;
		}
	}
}
