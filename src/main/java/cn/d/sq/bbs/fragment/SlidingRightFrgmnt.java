/*
 * Builds the right-hand menu in onActivityCreated: views and adapter first, then a content
 * observer on the all-forums change Uri, then a first load from the database. Each load, whether
 * it is the first or comes from a change, refills mForums in place, sorts it and refreshes the
 * adapter that holds the same list. The list click handler reads that list by position. The search
 * box and the search button both open the search screen with the trimmed text. The observer is
 * unregistered in onDestroy.
 */
package cn.d.sq.bbs.fragment;

import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cn.d.sq.bbs.R;
import cn.d.sq.bbs.activity.HomeActivity;
import cn.d.sq.bbs.activity.SearchResultActivity;
import cn.d.sq.bbs.activity.TopicListActivity;
import cn.d.sq.bbs.adapter.RightForumAdapter;
import cn.d.sq.bbs.data.UriHelper;
import cn.d.sq.bbs.data.to.ForumTO;
import cn.d.sq.bbs.util.DbUtils;

import com.dorrevik.android.base.data.DataCallback;
import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The home screen's right menu: a search box that opens SearchResultActivity, and every forum
 * grouped by the first letter of its pinyin; it reloads when the forums or their stars change.
 */
public class SlidingRightFrgmnt extends Fragment {
    private View mLayout;
    private EditText mSearchEdit;
    private StickyListHeadersListView mListView;
    private RightForumAdapter mAdapter;
    /**
     * This one list instance is shared with the adapter. It is cleared and refilled but never
     * replaced, so the adapter keeps seeing the current forums.
     */
    private ArrayList<ForumTO> mForums = new ArrayList<ForumTO>();

    /**
     * new Handler() binds to the looper of the thread that constructs the fragment, so onChange
     * and the reload it starts run on that thread.
     */
    private ContentObserver mAllForumContentObserver = new ContentObserver(new Handler()) {
        public void onChange(boolean selfChange) {
            loadForums();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout params are not applied; the view is kept
        // for initViews.
        mLayout = inflater.inflate(R.layout.fragment_sliding_right, null);
        return mLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        // Registered after initViews because loadForums, which runs on every change, uses
        // mAdapter. With false, only this exact Uri triggers it, not Uris below it.
        getActivity().getContentResolver().registerContentObserver(UriHelper.URI_CHANGE_TABLE_ALL_FORUM, false,
                mAllForumContentObserver);
        loadForums();
    }

    @Override
    public void onDestroy() {
        getActivity().getContentResolver().unregisterContentObserver(mAllForumContentObserver);
        super.onDestroy();
    }

    private void initViews() {
        mSearchEdit = (EditText) mLayout.findViewById(R.id.sliding_right_search_edit);
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action starts a search, whatever its action id, and returning true
                // consumes it.
                search();
                return true;
            }
        });
        mLayout.findViewById(R.id.sliding_right_search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        mAdapter = new RightForumAdapter(getActivity(), mForums);
        // A star tapped while logged out asks for a login first.
        mAdapter.setLoginListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).tryLogin();
            }
        });
        // This first refresh runs while mForums is still empty, before any load has finished.
        mAdapter.refresh();
        mListView = (StickyListHeadersListView) mLayout.findViewById(R.id.sliding_right_list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads mForums at the clicked position, the same list the adapter was built on.
                ForumTO to = mForums.get(position);
                Intent intent = new Intent(getActivity(), TopicListActivity.class);
                intent.putExtra("forumId", to.forumId);
                intent.putExtra("forumName", to.forumName);
                intent.putExtra("forumIcon", to.forumIcon);
                startActivity(intent);
            }
        });
    }

    private void search() {
        Intent intent = new Intent(getActivity(), SearchResultActivity.class);
        // The text is trimmed, but an empty query still opens the search screen.
        intent.putExtra("searchContent", mSearchEdit.getText().toString().trim());
        startActivity(intent);
    }

    /**
     * The current user's forums, sorted by py3; the group rows (PARENT_ID -1) are left out.
     */
    private void loadForums() {
        DataCallback<List<ForumTO>> callback = new DataCallback<List<ForumTO>>() {
            @Override
            public void onSuccess(List<ForumTO> result) {
                // Clearing and refilling the same instance keeps the adapter's reference valid.
                // The sort uses ForumTO's own ordering.
                mForums.clear();
                mForums.addAll(result);
                Collections.sort(mForums);
                mAdapter.refresh();
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Throwable error) {
            }
        };
        DbUtils.requestForums(callback);
    }
}
