/*
 * Builds a poll result screen from the TopicPollTO passed in the "poll" extra. The header shows
 * the member count and deadline, and one TextView per option gives its votes and whole-number
 * share. A list below is filled by a loader that fetches the poll's voting members. The loader is
 * created before the adapter that reads from it, and loading starts only once that adapter is
 * attached to the list; onDestroy releases the adapter before the loader.
 */
package cn.d.sq.bbs.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.adapter.ViewResultAdatper;
import cn.d.sq.bbs.data.UriHelper;
import cn.d.sq.bbs.data.to.TopicPollOptionsTO;
import cn.d.sq.bbs.data.to.TopicPollTO;
import cn.d.sq.bbs.data.to.TopicTO;
import cn.d.sq.bbs.model.BaseListLoader;

/**
 * A poll's result: the votes and share of each option, and the members who voted. The poll comes
 * in the "poll" extra.
 */
public class ViewResultActivity extends BaseActivity {

	private BaseListLoader<TopicTO> mListLoader;
	private ViewResultAdatper mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_result);
		// The poll is used below with no null check, so this screen must always be started with
		// the extra.
		TopicPollTO poll = getIntent().getParcelableExtra("poll");
		View titleLayout = findViewById(R.id.view_result_title_layout);
		((TextView) titleLayout.findViewById(R.id.title_content)).setText("投票结果");
		titleLayout.findViewById(R.id.title_back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		((TextView) findViewById(R.id.view_result_info)).setText(poll.getPollMemberCnt() + "人参与投票  "
				+ getString(R.string.voting_deadline, poll.getExpiredDate()));
		LinearLayout options = (LinearLayout) findViewById(R.id.view_result_options);
		long total = poll.getTotalPollCnt();
		for (TopicPollOptionsTO option : poll.getOptions()) {
			TextView tv = new TextView(this);
			tv.setPadding(0, 4, 0, 4);
			tv.setText(option.getName() + "  " + option.getPollCnt() + "票  "
					+ (total > 0 ? option.getPollCnt() * 100 / total : 0) + "%");
			options.addView(tv);
		}

		mListLoader = new BaseListLoader<TopicTO>(FrmApp.get().getRequestQueue(),
				UriHelper.getListPollMemberUri(poll.getId()), false);
		mAdapter = new ViewResultAdatper(this, mListLoader);
		((ListView) findViewById(R.id.view_result_list)).setAdapter(mAdapter);
		// Loading starts only after the adapter has been built around this loader and set on the
		// list.
		mListLoader.startLoadItems();
	}

	@Override
	protected void onDestroy() {
		// The adapter is released before the loader it reads from.
		mAdapter.onDestroy();
		mListLoader.onDestory();
		super.onDestroy();
	}

	@Override
	protected void doActivityResult(int requestCode, int resultCode, Intent data, Bundle opts) {
	}
}
