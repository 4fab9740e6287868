/*
 * Loads every forum once and keeps the full list in mForums. After each edit of the search box,
 * mMatched is rebuilt from it. The adapter shows only mMatched, so a tapped position maps straight
 * to its forum. A forumName extra prefills the box, and that text takes effect when the forums
 * arrive.
 */
package cn.d.sq.bbs.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.d.sq.bbs.R;
import cn.d.sq.bbs.data.to.ForumTO;
import cn.d.sq.bbs.util.DbUtils;
import cn.d.sq.bbs.util.TextUtil;

import com.dorrevik.android.base.data.DataCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the forum to post in: the forums whose pinyin starts with, or whose name contains, the
 * typed text. The pick goes back as "result_forum" (name) and "result_forum_id".
 */
public class SuggestActivity extends BaseActivity {

	private EditText mSearchEdit;
	private List<ForumTO> mForums = new ArrayList<ForumTO>();
	private List<ForumTO> mMatched = new ArrayList<ForumTO>();
	/**
	 * Holds the trimmed, lower-cased input, which each row also passes to TextUtil.setText along
	 * with the forum name.
	 */
	private String mInput = "";

	private BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return mMatched.size();
		}

		@Override
		public Object getItem(int position) {
			return mMatched.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(SuggestActivity.this).inflate(
						android.R.layout.simple_list_item_1, parent, false);
			}
			TextUtil.setText((TextView) convertView, mMatched.get(position).getForumName(), mInput);
			return convertView;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggest);
		View titleLayout = findViewById(R.id.suggest_title_layout);
		((TextView) titleLayout.findViewById(R.id.title_content)).setText("选择版块");
		titleLayout.findViewById(R.id.title_back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView listView = (ListView) findViewById(R.id.suggest_list);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// position indexes mMatched, the same list the adapter draws.
				data.putExtra("result_forum", mMatched.get(position).getForumName());
				data.putExtra("result_forum_id", mMatched.get(position).getForumId());
				setResult(RESULT_OK, data);
				finish();
			}
		});
		mSearchEdit = (EditText) findViewById(R.id.suggest_search_edit);
		mSearchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every change, including the programmatic prefill below.
				filter();
			}
		});
		// Put as the title's text, which may be a Spanned.
		CharSequence forumName = getIntent().getCharSequenceExtra("forumName");
		if (!TextUtils.isEmpty(forumName)) {
			// This already triggers filter, but mForums is still empty, so nothing is listed until
			// loadForums answers.
			mSearchEdit.setText(forumName.toString());
			// Puts the cursor after the prefilled text.
			mSearchEdit.setSelection(mSearchEdit.length());
		}
		loadForums();
	}

	/** The same match as the forum search of SearchResultActivity. */
	private void filter() {
		// Empty input matches everything, since every string starts with and contains ""; e.g. "
		// BJ " becomes "bj" and keeps a forum whose first pinyin field starts with bj or whose
		// name contains bj.
		mInput = mSearchEdit.getText().toString().trim().toLowerCase();
		mMatched.clear();
		for (ForumTO to : mForums) {
			if (to.getPy1().toLowerCase().startsWith(mInput) || to.getPy2().toLowerCase().startsWith(mInput)
					|| to.getPy3().toLowerCase().startsWith(mInput) || to.getPy4().toLowerCase().startsWith(mInput)
					|| to.getForumName().toLowerCase().indexOf(mInput) != -1) {
				mMatched.add(to);
			}
		}
		// The adapter reads mMatched directly, so it only needs the change notice.
		mAdapter.notifyDataSetChanged();
	}

	private void loadForums() {
		DataCallback<List<ForumTO>> callback = new DataCallback<List<ForumTO>>() {
			@Override
			public void onSuccess(List<ForumTO> result) {
				mForums.clear();
				mForums.addAll(result);
				// Filtering right after the load applies any text typed or prefilled before the
				// forums arrived.
				filter();
			}

			// On failure both lists stay empty, and so does the screen.
			@Override
			public void onFailure(Throwable error) {
			}
		};
		DbUtils.requestForums(callback);
	}

	@Override
	protected void doActivityResult(int requestCode, int resultCode, Intent data, Bundle opts) {
	}
}
