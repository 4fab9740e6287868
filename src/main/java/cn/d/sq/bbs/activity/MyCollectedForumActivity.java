/*
 * Shows the current user's collected forums, read asynchronously from the local all_forum table,
 * and reloads them whenever the content observer hears of a change to that table. The load runs
 * once in onCreate, right after a server refresh is requested, and again on every notified change.
 * The observer is registered in onCreate and removed in onDestroy.
 */
package cn.d.sq.bbs.activity;

import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.adapter.CollectedForumAdapter;
import cn.d.sq.bbs.core.FrmMgr;
import cn.d.sq.bbs.data.UriHelper;
import cn.d.sq.bbs.data.parser.AllForumCursorParser;
import cn.d.sq.bbs.data.to.ForumTO;
import cn.d.sq.bbs.db.Columns;
import cn.d.sq.bbs.db.DBHelper;

import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.android.base.data.extra.SQLiteRequest;
import com.dorrevik.android.base.util.UriUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the forums the user has collected, from the local all_forum table; the list reloads when
 * that table changes, e.g. after a row's delete button un-collects its forum.
 */
public class MyCollectedForumActivity extends BaseActivity {

	private ListView mListView;
	private View mEmptyView;
	private List<ForumTO> mForums = new ArrayList<ForumTO>();
	private CollectedForumAdapter mAdapter;

	/**
	 * The Handler is made on the main thread while the activity is built, so onChange and the
	 * reload it starts run on that thread.
	 */
	private ContentObserver mObserver = new ContentObserver(new Handler()) {
		public void onChange(boolean selfChange) {
			loadData();
		}
	};

	OnClickListener mOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_back_button:
				finish();
				break;

			case R.id.collected_forum_launch_btn:
				// The home screen opens on its forum tab.
				Intent intent = new Intent(MyCollectedForumActivity.this, HomeActivity.class);
				// HomeActivity reads this flag and opens page 3, its forum tab.
				intent.putExtra("SETTINGS_KEY_CHECK_FORUM_TOPICS", true);
				startActivity(intent);
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_collected_forum);
		View titleLayout = findViewById(R.id.collected_forum_title_layout);
		titleLayout.findViewById(R.id.title_back_button).setOnClickListener(mOnClickListener);
		((TextView) titleLayout.findViewById(R.id.title_content)).setText("我收藏的版块");
		findViewById(R.id.collected_forum_launch_btn).setOnClickListener(mOnClickListener);
		mEmptyView = findViewById(R.id.empty_collected_forum);
		mListView = (ListView) findViewById(R.id.collected_forum_list);
		mAdapter = new CollectedForumAdapter(this, mListView, mForums);
		mListView.setAdapter(mAdapter);

		// Registered before the refresh starts so its change notice is not missed; false means
		// only this exact URI is watched.
		getContentResolver().registerContentObserver(UriHelper.URI_CHANGE_TABLE_ALL_FORUM, false, mObserver);
		// Brings the table up to date with the server; it notifies the change when done.
		FrmMgr.getInstance(getApplicationContext()).refreshCollectedForums();
		// Shows the rows already stored while the server refresh is still running.
		loadData();
	}

	private void loadData() {
		DataCallback<List<ForumTO>> callback = new DataCallback<List<ForumTO>>() {
			@Override
			public void onSuccess(List<ForumTO> result) {
				// The list is replaced in place because the adapter was built over this same List.
				mForums.clear();
				mForums.addAll(result);
				mAdapter.notifyDataSetChanged();
				// The empty view is attached only once a load answers, success or failure, so the
				// placeholder is not shown before the first result.
				mListView.setEmptyView(mEmptyView);
			}

			@Override
			public void onFailure(Throwable error) {
				mListView.setEmptyView(mEmptyView);
			}
		};
		Uri dbUri = UriUtils.build("db", DBHelper.class.getName(), "all_forum");
		// Selects the rows of the current user id whose IS_FAV is 1, parsed into ForumTO by
		// AllForumCursorParser.
		SQLiteRequest<List<ForumTO>> request = new SQLiteRequest<List<ForumTO>>(dbUri, callback,
				Columns.AllForumColumns.DEF_ALL_FORUM_COLUMNS, "USER_ID=? and IS_FAV=1",
				new String[] { FrmApp.get().getUserIdStr() }, null, null, null, AllForumCursorParser.class);
		request.setShouldCache(false);
		FrmApp.get().addRequest(request);
	}

	@Override
	protected void onDestroy() {
		// Removed here since it was registered in onCreate; otherwise table changes would keep
		// reaching this finished activity.
		getContentResolver().unregisterContentObserver(mObserver);
		super.onDestroy();
	}

	@Override
	protected void doActivityResult(int requestCode, int resultCode, Intent data, Bundle opts) {
	}
}
