/*
 * Searches forums and topics on one screen: forums are filtered locally from a database list,
 * topics are fetched in pages through a list loader. onCreate reads the "searchContent" extra,
 * binds the views, starts two SQLite queries (all of the user's forums, and the favourite ones),
 * then wires the listeners and runs the first topic search. Typing refilters mSearchTotal into
 * mSearching, which is the same list object the forum adapter shows. A topic search runs on the
 * keyboard action, the search icon or pull-to-refresh, and each one replaces the loader and
 * adapter. The loader's status changes drive the topic footer.
 */
package cn.d.sq.bbs.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.d.oauth.lib.Tokens;
import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.adapter.SearchResultForumAdapter;
import cn.d.sq.bbs.adapter.SearchResultTopicAdatper;
import cn.d.sq.bbs.data.UriHelper;
import cn.d.sq.bbs.data.parser.AllForumCursorParser;
import cn.d.sq.bbs.data.to.ForumTO;
import cn.d.sq.bbs.data.to.TopicTO;
import cn.d.sq.bbs.db.Columns;
import cn.d.sq.bbs.db.DBHelper;
import cn.d.sq.bbs.model.BaseListLoader;
import cn.d.sq.bbs.util.CommonUtil;
import cn.d.sq.bbs.util.ToastFactory;

import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.android.base.data.extra.SQLiteRequest;
import com.dorrevik.android.base.data.model.BaseModel;
import com.dorrevik.android.base.data.model.StatusChangedListener;
import com.dorrevik.android.base.util.UriUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索界面
 */
public class SearchResultActivity extends BaseActivity {
	private final static String TAG = SearchResultActivity.class
			.getSimpleName();
	/**
	 * Passed with the keyword to UriHelper.getTopicSearchUri for every topic search.
	 */
	private final static int OFFSET = 100;
	private Intent mGetIntent;
	private String mGetSearchContent;
	private ImageView mTitleBack, mTitleSearch, mTitleClear;
	private EditText mSearchContent;
	private RadioButton mSearchForum, mSearchTopic;
	private PullToRefreshListView mResultForumPullLv;
	private ListView mResultForumListView;
	private RelativeLayout mResultForumPullLvLayout;
	private View mForumFooterView;
	private SearchResultForumAdapter mForumAdapter;
	private PullToRefreshListView mResultTopicPullLv;
	private ListView mResultTopicLv;
	private RelativeLayout mResultTopicLvLayout;
	/**
	 * Trimmed and lower-cased text, set by the forum filter watcher; next-page loads and retries
	 * give it to the topic adapter, while loadFirstPage passes the trimmed text without
	 * lower-casing.
	 */
	private String mCurrentInputStr;
	/**
	 * Every forum from the database, filled once by initAllForum's callback and never filtered.
	 */
	private List<ForumTO> mSearchTotal = new ArrayList<ForumTO>();
	/**
	 * Filtered subset of mSearchTotal; the forum adapter and the forum click handler both read
	 * this same list.
	 */
	private List<ForumTO> mSearching = new ArrayList<ForumTO>();
	private List<ForumTO> mCollectedForums = new ArrayList<ForumTO>();
	private SearchResultTopicAdatper mTopicAdapter;
	/**
	 * Replaced by each loadFirstPage call after the old one is torn down.
	 */
	private BaseListLoader<TopicTO> mListLoader;

	/** footer view widgets. */
	private View mFooterView, mFooterLoading;
	private TextView mFooterHasNoMore, mFooterRetry, mFooterEmptyInfo;
	private LinearLayout mFooterEmpty;
	private ImageView mFooterEmptyImg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result);
		mGetIntent = getIntent();
		mGetSearchContent = mGetIntent.getStringExtra("searchContent");
		// findView must run first, because every later step uses the views it binds.
		findView();
		// Both queries run asynchronously. Their callbacks use mForumAdapter, which
		// initNetWorkViews creates, so they must be delivered after onCreate returns.
		initAllForum();
		getCollectedForums();
		initNetWorkViews(mGetSearchContent);
	}

	/**
	 * 初始化搜索框以外的控件
	 */
	private void initNetWorkViews(String getSearchContent) {
		mTitleBack.setOnClickListener(mOnClickListener);
		mTitleSearch.setOnClickListener(mOnClickListener);
		mTitleClear.setOnClickListener(mOnClickListener);
		// The adapter wraps the mSearching object itself, so the filter clears and refills it in
		// place.
		mForumAdapter = new SearchResultForumAdapter(this, mSearching,
				getSearchContent);
		mResultForumListView = mResultForumPullLv.getRefreshableView();
		// Needs mForumAdapter and mResultForumListView to be set already, since it adds the footer
		// and then attaches the adapter.
		initForumFooterView();
		mResultForumListView.setOnItemClickListener(mOnForumItemClickListener);
		mSearchForum.setOnClickListener(mOnClickListener);
		mSearchTopic.setOnClickListener(mOnClickListener);
		// The forum tab starts selected, shown by 22 versus 18 text sizes; the click handler swaps
		// these.
		mSearchForum.setTextSize(FrmApp.get().getTextSize(22));
		mSearchTopic.setTextSize(FrmApp.get().getTextSize(18));
		initPullRefresh();
		initTextChangedListener();
		// Must come before loadFirstPage, which hides mFooterView.
		initFooterView();
		if (TextUtils.isEmpty(mGetSearchContent)) {
			mSearchContent.setHint(getString(R.string.sliding_right_search_hint));
		} else {
			// Both text watchers are registered by now, so setting the text runs the forum filter
			// and the 30-character limit.
			mSearchContent.setText(mGetSearchContent);
			mSearchContent.setSelection(mGetSearchContent.length());
		}
		mResultTopicPullLv.setRefreshing(true);
		// Runs even with empty text; the DONE and FAIL branches then show the "no search" empty
		// picture.
		loadFirstPage(mSearchContent.getText().toString().trim());
	}

	/**
	 * 下拉上拉加载
	 */
	private void initPullRefresh() {
		mResultTopicPullLv
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The label shows the current date and time, abbreviated and including the
						// year.
						String label = DateUtils.formatDateTime(
								SearchResultActivity.this,
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_SHOW_YEAR
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						// This branch is taken only when results are already shown and there is no
						// network. The list is kept, and after 800 ms a toast appears and the
						// refresh spinner closes. With zero results, or with a network, a fresh
						// search runs instead.
						if (mListLoader != null && mListLoader.getCount() != 0
								&& !CommonUtil
										.isNetworkAvailable(SearchResultActivity.this)) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									ToastFactory.showToast(
											SearchResultActivity.this,
											getString(R.string.toast_no_aviliable_network));
									if (mResultTopicPullLv.isRefreshing()) {
										mResultTopicPullLv.onRefreshComplete();
										mTopicAdapter.notifyDataSetChanged();
									}
								}
							}, 800);
						} else {
							loadFirstPage(mSearchContent.getText().toString()
									.trim());
						}
					}
				});
		mResultTopicPullLv
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						// Shows the footer so the LOADING spinner is visible while the next page
						// is fetched.
						mFooterView.setVisibility(View.VISIBLE);
						mListLoader.startLoadNextPage();
						// The keyword becomes the lower-cased mCurrentInputStr rather than the
						// trimmed text loadFirstPage used.
						mTopicAdapter.setKeyword(mCurrentInputStr);
					}
				});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * 初始化文本框变化事件
	 */
	private void initTextChangedListener() {
		mSearchContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// mSearching is created with the object and is never null here; clearing it
				// empties the adapter's list too.
				if (mSearching != null) {
					mSearching.clear();
				}
				mCurrentInputStr = mSearchContent.getText().toString().trim()
						.toLowerCase();
				// A forum matches when any of its four py fields starts with the query, or its
				// name contains it, all compared trimmed and lower-cased. For example, "bj"
				// matches a forum whose py1 is "BJxx". An empty query matches every forum, because
				// startsWith("") is true.
				for (int i = 0; i < mSearchTotal.size(); i++) {
					if (mSearchTotal.get(i).getPy1().toLowerCase()
							.startsWith(s.toString().trim().toLowerCase())
							|| mSearchTotal.get(i).getPy2().toLowerCase()
									.startsWith(s.toString().trim().toLowerCase())
							|| mSearchTotal.get(i).getPy3().toLowerCase()
									.startsWith(s.toString().trim().toLowerCase())
							|| mSearchTotal.get(i).getPy4().toLowerCase()
									.startsWith(s.toString().trim().toLowerCase())
							|| mSearchTotal.get(i).getForumName()
									.toLowerCase()
									.indexOf(s.toString().trim().toLowerCase()) != -1) {
						mSearching.add(mSearchTotal.get(i));
					}
				}
				// Passes the same list object back with the lower-cased query.
				mForumAdapter
						.setFillData(mSearching, mCurrentInputStr);
				mForumAdapter.notifyDataSetChanged();
				// Scrolls back to the top of the new result list.
				mResultForumListView.setSelection(0);
				// With no match, the forum footer appears as the "no forum" empty view set up in
				// initForumFooterView.
				if (mSearching.size() == 0) {
					mForumFooterView.setVisibility(View.VISIBLE);
				} else {
					mForumFooterView.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * 初始化所有论坛
	 */
	private void initAllForum() {
		DataCallback<List<ForumTO>> callback = new DataCallback<List<ForumTO>>() {
			@Override
			public void onSuccess(List<ForumTO> result) {
				mSearchTotal.clear();
				mSearchTotal.addAll(result);
				mSearching.addAll(result);
				// The two database queries may finish in either order; whichever lands second
				// marks the collected forums. Both branches rely on ForumTO.equals for
				// contains/indexOf; this one assumes a forum in mSearchTotal is also in mSearching,
				// which holds here because no filter has run on the new list yet.
				if (mCollectedForums.size() > 0) {
					for (ForumTO item : mCollectedForums) {
						if (mSearchTotal.contains(item)) {
							mSearchTotal.get(mSearchTotal.indexOf(item)).hasCollected = true;
							mSearching.get(mSearching.indexOf(item)).hasCollected = true;
						}
					}
				}
				// Re-setting the extra's text fires the watchers, so the filter reruns over the
				// loaded list. With no extra, only the hint is set, and mSearching keeps every
				// forum.
				mForumAdapter.notifyDataSetChanged();
				if (TextUtils.isEmpty(mGetSearchContent)) {
					mSearchContent
							.setHint(getString(R.string.sliding_right_search_hint));
				} else {
					mSearchContent.setText(mGetSearchContent);
					mSearchContent.setSelection(mGetSearchContent.length());
				}
			}

			// A failure is ignored, and the forum lists stay as they were.
			@Override
			public void onFailure(Throwable error) {

			}
		};
		// The same database URI is used by the favourites query in getCollectedForums.
		Uri dbUri = UriUtils.build("db", DBHelper.class.getName(), "all_forum");
		// Selects the current user's forums whose PARENT_ID is not -1, parsed by
		// AllForumCursorParser.
		SQLiteRequest<List<ForumTO>> request = new SQLiteRequest<List<ForumTO>>(
				dbUri,
				callback,
				Columns.AllForumColumns.DEF_ALL_FORUM_COLUMNS,
				"USER_ID = ? and PARENT_ID != -1",
				new String[] { FrmApp.get().getUserIdStr() }, null, null, null,
				AllForumCursorParser.class);
		FrmApp.get().addRequest(request);
		request.setShouldCache(false);
	}

	/**
	 * 拿到收藏的论坛
	 */
	private void getCollectedForums() {
		DataCallback<List<ForumTO>> callback = new DataCallback<List<ForumTO>>() {
			@Override
			public void onSuccess(List<ForumTO> result) {
				// The previous favourites are replaced; marking happens here only if the full list
				// has already arrived, otherwise initAllForum's callback does it.
				mCollectedForums.clear();
				mCollectedForums.addAll(result);
				if (mSearchTotal.size() > 0) {
					for (ForumTO item : mCollectedForums) {
						if (mSearchTotal.contains(item)) {
							mSearchTotal.get(mSearchTotal.indexOf(item)).hasCollected = true;
							// The search text may have filtered the forum out of mSearching.
							if (mSearching.contains(item)) {
								mSearching.get(mSearching.indexOf(item)).hasCollected = true;
							}
							// This runs once per matched favourite. Each run resets the text,
							// which reruns the filter over forums already marked.
							mForumAdapter.notifyDataSetChanged();
							if (TextUtils.isEmpty(mGetSearchContent)) {
								mSearchContent
										.setHint(getString(R.string.sliding_right_search_hint));
							} else {
								mSearchContent.setText(mGetSearchContent);
								mSearchContent.setSelection(mGetSearchContent
										.length());
							}
						}
					}
				}
			}

			@Override
			public void onFailure(Throwable error) {

			}
		};
		Uri dbUri = UriUtils.build("db", DBHelper.class.getName(), "all_forum");
		// IS_FAV 等于1表示收藏
		String selection = "USER_ID=? and IS_FAV=1 ";
		String[] selectArgs = { FrmApp.get().getUserIdStr() };
		SQLiteRequest<List<ForumTO>> request = new SQLiteRequest<List<ForumTO>>(
				dbUri, callback, Columns.AllForumColumns.DEF_ALL_FORUM_COLUMNS,
				selection, selectArgs, null, null, null,
				AllForumCursorParser.class);
		FrmApp.get().addRequest(request);
	}

	/**
	 * 加载首页数据
	 */
	private void loadFirstPage(String keyword) {
		// The footer stays hidden until the new loader reports a status.
		mFooterView.setVisibility(View.GONE);
		// The previous adapter and loader are torn down before their replacements are built, so
		// each search gets a fresh loader for its own keyword URI.
		if (mTopicAdapter != null) {
			mTopicAdapter.onDestroy();
		}
		if (mListLoader != null) {
			mListLoader.onDestory();
		}
		mListLoader = new BaseListLoader<TopicTO>(FrmApp.get()
				.getRequestQueue(), UriHelper.getTopicSearchUri(keyword,
				OFFSET), false, false);
		// The listener is attached before startLoadItems, so the first status change reaches the
		// footer.
		mListLoader.addStatusChangedListener(mStatusChangedListener);
		mTopicAdapter = new SearchResultTopicAdatper(this, mListLoader);
		mTopicAdapter.setKeyword(keyword);
		// The topic list's item click listener is reattached along with the new adapter.
		mResultTopicLv.setAdapter(mTopicAdapter);
		mResultTopicLv.setOnItemClickListener(mOnTopicItemClickListener);
		mListLoader.startLoadItems();
	}

	/**
	 * 初始化论坛footerview
	 */
	private void initForumFooterView() {
		// This footer only ever serves as the forum "no match" view, so its picture and text are
		// fixed once here.
		mForumFooterView = LayoutInflater.from(this).inflate(
				R.layout.refresh_list_footer, null);
		mForumFooterView.setVisibility(View.GONE);
		// The footer is added before setAdapter at the end of this method; older Android versions
		// reject addFooterView after an adapter is set.
		mResultForumListView.addFooterView(mForumFooterView);
		final View forumFooterLoading = mForumFooterView
				.findViewById(R.id.refresh_list_footer_loading);
		final TextView forumFooterHasNoMore = (TextView) mForumFooterView
				.findViewById(R.id.refresh_list_footer_has_no_more);
		final View forumFooterEmpty = mForumFooterView
				.findViewById(R.id.refresh_list_footer_empty);
		final ImageView forumFooterEmptyImg = (ImageView) mForumFooterView
				.findViewById(R.id.refresh_list_footer_empty_img);
		final TextView forumFooterEmptyInfo = (TextView) mForumFooterView
				.findViewById(R.id.refresh_list_footer_empty_info);
		forumFooterEmptyImg.setImageResource(R.drawable.empty_search);
		forumFooterEmptyInfo.setText(getString(R.string.no_search_forum));
		forumFooterLoading.setVisibility(View.GONE);
		forumFooterHasNoMore.setVisibility(View.GONE);
		forumFooterHasNoMore.setVisibility(View.GONE);
		forumFooterEmpty.setVisibility(View.VISIBLE);
		mResultForumListView.setAdapter(mForumAdapter);
	}

	/**
	 * 初始化footer view.
	 */
	private void initFooterView() {
		mFooterView = LayoutInflater.from(this).inflate(
				R.layout.refresh_list_footer, null);
		// Kept hidden until a status change or the last-item callback shows it.
		mFooterView.setVisibility(View.GONE);
		mResultTopicLv.addFooterView(mFooterView);
		mFooterLoading = mFooterView
				.findViewById(R.id.refresh_list_footer_loading);
		mFooterHasNoMore = (TextView) mFooterView
				.findViewById(R.id.refresh_list_footer_has_no_more);
		mFooterRetry = (TextView) mFooterView
				.findViewById(R.id.refresh_list_footer_retry);

		mFooterView.setOnClickListener(null);
		mFooterLoading.setOnClickListener(null);
		// Retry reloads through the current loader without building a new one, and restores the
		// lower-cased keyword.
		mFooterRetry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mListLoader.retryLoadItems();
				mTopicAdapter.setKeyword(mCurrentInputStr);
			}
		});
		mFooterEmpty = (LinearLayout) mFooterView
				.findViewById(R.id.refresh_list_footer_empty);
		// The empty block shows only for an empty result, in the NO_MORE and FAIL branches.
		mFooterEmpty.setVisibility(View.GONE);
		mFooterEmptyImg = (ImageView) mFooterView
				.findViewById(R.id.refresh_list_footer_empty_img);
		mFooterEmptyInfo = (TextView) mFooterView
				.findViewById(R.id.refresh_list_footer_empty_info);
	};

	/**
	 * 查找界面内所有控件
	 */
	private void findView() {
		mTitleBack = (ImageView) findViewById(R.id.search_result_title_back);
		mTitleSearch = (ImageView) findViewById(R.id.search_result_title_search);
		mTitleClear = (ImageView) findViewById(R.id.search_result_title_clear);
		mSearchContent = (EditText) findViewById(R.id.search_result_title_forum);
		// Matches the clear icon to the field's initial text; the watcher below keeps it in step
		// afterwards.
		if (!TextUtils.isEmpty(mSearchContent.getText().toString())) {
			mTitleClear.setVisibility(View.VISIBLE);
		} else {
			mTitleClear.setVisibility(View.GONE);
		}
		mSearchForum = (RadioButton) findViewById(R.id.search_result_forum);
		mSearchTopic = (RadioButton) findViewById(R.id.search_result_topic);
		mResultForumPullLv = (PullToRefreshListView) findViewById(R.id.search_result_forum_lv);
		mResultForumPullLvLayout = (
				RelativeLayout) findViewById(R.id.search_result_forum_lv_layout);
		mResultTopicPullLv = (PullToRefreshListView) findViewById(R.id.search_result_topic_lv);
		// The inner ListView carries the footer, the adapter and the item clicks.
		mResultTopicLv = mResultTopicPullLv.getRefreshableView();
		mResultTopicLvLayout = (
				RelativeLayout) findViewById(R.id.search_result_topic_lv_layout);
		// Any editor action with non-blank text starts a new topic search; blank text only gets a
		// short toast.
		mSearchContent
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (!TextUtils.isEmpty(mSearchContent.getText()
								.toString().trim())) {
							mResultTopicPullLv.setRefreshing(true);
							loadFirstPage(mSearchContent.getText().toString()
									.trim());
						} else {
							Toast.makeText(SearchResultActivity.this, "亲，来点内容撒",
									Toast.LENGTH_SHORT).show();
						}
						// Returning false leaves the keyboard's default handling in place.
						return false;
					}
				});
		mSearchContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Keeps the clear icon shown only while the field holds text.
				if (!TextUtils.isEmpty(mSearchContent.getText().toString())) {
					mTitleClear.setVisibility(View.VISIBLE);
				} else {
					mTitleClear.setVisibility(View.GONE);
				}
				if (!TextUtils.isEmpty(s.toString())) {
					// Longer input is cut to its first 30 characters, put back with the cursor at
					// the end, and a toast is shown. For example, pasting 35 characters deletes
					// indices 30 to 34. The setText call re-enters this watcher, but the length is
					// now 30, so nothing more is cut.
					if (s.toString().length() > 30) {
						s.delete(30, s.toString().length());
						mSearchContent.setText(s);
						mSearchContent.setSelection(30);
						Toast.makeText(SearchResultActivity.this,
								getString(R.string.toast_post_name_to_long),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.search_result_title_back:
				// The keyboard is hidden before finishing, using the field's window token.
				hideSoftInputFromWindow(mSearchContent.getWindowToken(), 0);
				finish();
				break;
			case R.id.search_result_title_clear:
				// Empty text triggers the watchers, so the filter shows every forum again and the
				// clear icon hides.
				mSearchContent.setText("");
				break;
			// Same check and search as the editor action, except the keyboard is hidden afterwards
			// in both cases.
			case R.id.search_result_title_search:
				if (!TextUtils.isEmpty(mSearchContent.getText().toString()
						.trim())) {
					mResultTopicPullLv.setRefreshing(true);
					loadFirstPage(mSearchContent.getText().toString()
							.trim());
				} else {
					Toast.makeText(SearchResultActivity.this, "亲，来点内容撒",
							Toast.LENGTH_SHORT).show();
				}
				hideSoftInputFromWindow(mSearchContent.getWindowToken(), 0);
				break;
			// The two tabs swap both the 22/18 text sizes and which result layout is visible.
			case R.id.search_result_forum:
				mSearchForum.setTextSize(FrmApp.get().getTextSize(22));
				mSearchTopic.setTextSize(FrmApp.get().getTextSize(18));
				mResultForumPullLvLayout.setVisibility(View.VISIBLE);
				mResultTopicLvLayout.setVisibility(View.GONE);
				break;
			case R.id.search_result_topic:
				mSearchForum.setTextSize(FrmApp.get().getTextSize(18));
				mSearchTopic.setTextSize(FrmApp.get().getTextSize(22));
				mResultForumPullLvLayout.setVisibility(View.GONE);
				mResultTopicLvLayout.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Maps the loader's status to the topic footer's spinner, "no more" text, retry text and empty
	 * picture. Every state except LOADING also closes a running pull-to-refresh.
	 */
	private StatusChangedListener mStatusChangedListener = new StatusChangedListener() {
		@Override
		public void onChanged(BaseModel<?, ?> model, Status status) {
			switch (status) {
			case LOADING:
				mFooterLoading.setVisibility(View.VISIBLE);
				mFooterHasNoMore.setVisibility(View.GONE);
				mFooterRetry.setVisibility(View.GONE);
				mFooterEmpty.setVisibility(View.GONE);

				break;

			// NO_MORE leaves the footer's own visibility alone. An empty result shows the
			// filter-null empty view; otherwise "no more" is shown.
			case NO_MORE:
				mFooterLoading.setVisibility(View.GONE);
				mFooterRetry.setVisibility(View.GONE);
				if (mResultTopicPullLv.isRefreshing()) {
					mResultTopicPullLv.onRefreshComplete();
				}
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
				if (mResultTopicPullLv.isRefreshing()) {
					mResultTopicPullLv.onRefreshComplete();
				}
				mFooterView.setVisibility(View.VISIBLE);
				// A further page that fails offers the retry text; an empty list shows the empty
				// picture.
				mFooterEmpty.setVisibility(mListLoader.getCount() == 0 ? View.VISIBLE : View.GONE);
				mFooterRetry.setVisibility(mListLoader.getCount() == 0 ? View.GONE : View.VISIBLE);
				// With no network, the no-network picture and text replace the empty view's
				// content whatever the count.
				if (!CommonUtil.isNetworkAvailable(SearchResultActivity.this)) {
					mFooterEmptyImg
							.setImageResource(R.drawable.bg_no_aviliable_network);
					mFooterEmptyInfo.setText(R.string.empty_no_net);
				} else {
					if (mListLoader.getCount() == 0) {
						if (TextUtils.isEmpty(mSearchContent.getText().toString())) {
							mFooterEmptyImg
									.setImageResource(R.drawable.empty_no_search);
							mFooterEmptyInfo.setText(getString(R.string.empty_no_search));
						} else {
							mFooterEmptyImg
									.setImageResource(R.drawable.empty_search);
							mFooterEmptyInfo.setText(getString(R.string.empty_search_null));
						}
					}
				}
				break;
			// DONE only fills the empty picture and text for a zero count; whether mFooterEmpty
			// shows is left as earlier states set it.
			case DONE:
				if (mResultTopicPullLv.isRefreshing()) {
					mResultTopicPullLv.onRefreshComplete();
				}
				if (mListLoader.getCount() == 0) {
					if (TextUtils.isEmpty(mSearchContent.getText().toString())) {
						mFooterEmptyImg
								.setImageResource(R.drawable.empty_no_search);
						mFooterEmptyInfo.setText(getString(R.string.empty_no_search));
					} else {
						mFooterEmptyImg
								.setImageResource(R.drawable.empty_search);
						mFooterEmptyInfo.setText(getString(R.string.empty_search_null));
					}
				}
				mFooterView.setVisibility(View.VISIBLE);
				break;
			}
		}
	};
	AdapterView.OnItemClickListener mOnForumItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Positions are shifted by one for the refresh header. Tapping the first forum gives
			// position 1 and reads mSearching.get(0); the header at 0 and the footer past the list
			// are ignored.
			if (position >= 1 && (position - 1) < mSearching.size()) {
				Intent intent = new Intent(SearchResultActivity.this,
						TopicListActivity.class);
				// TopicListActivity receives the forum's id, name and icon.
				intent.putExtra("forumId", mSearching.get(position - 1)
						.getForumId());
				intent.putExtra("forumName", mSearching.get(position - 1)
						.getForumName());
				intent.putExtra("forumIcon", mSearching.get(position - 1)
						.getForumIcon());
				startActivity(intent);
			}
		}
	};
	AdapterView.OnItemClickListener mOnTopicItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(SearchResultActivity.this,
					TopicActivity.class);
			// Topic rows are likewise shifted by one for the refresh header; as in the forum list,
			// taps on the header or the footer are dropped.
			if (position >= 1 && (position - 1) < mTopicAdapter.getCount()) {
				// TopicActivity receives the forum id and topic id of the tapped row.
				intent.putExtra("forumId", ((TopicTO) mTopicAdapter.getItem(position - 1)).forumId);
				intent.putExtra("topicId", ((TopicTO) mTopicAdapter.getItem(position - 1)).topicId);
				startActivity(intent);
			}
		}
	};
	/**
	 * Set through setOnLoginListener. Both the activity result and the token callback forward the
	 * options bundle to it, and neither checks it for null, so it must be set before a login is
	 * started.
	 */
	private OnLoginListener mOnLoginListener;

	/**
	 * Starts BaseActivity's login flow with the given options; its outcome comes back through
	 * mOnLoginListener.
	 */
	public void provideItemTryLogin(Bundle opts) {
		tryLogin(opts);
	}

	public void setOnLoginListener(OnLoginListener listener) {
		mOnLoginListener = listener;
	}

	public static interface OnLoginListener {
		void onLoginResult(Bundle opts);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The keyboard is hidden using the field's window token after the base teardown.
		hideSoftInputFromWindow(mSearchContent.getWindowToken(), 0);
	}

	@Override
	protected void doActivityResult(int requestCode, int resultCode,
			Intent data, Bundle opts) {
		mOnLoginListener.onLoginResult(opts);
	}

	@Override
	protected void onTokensAcquired(Tokens tokens, int errorCode,
			String errorInfo, Bundle opts) {
		super.onTokensAcquired(tokens, errorCode, errorInfo, opts);
		mOnLoginListener.onLoginResult(opts);
	}
}
