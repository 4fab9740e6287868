/*
 * Loads TopicTO items and, after every data callback, regroups the valid ones by how recent their
 * postDate is. The five groups are today, this week, this month, this year and older, and they are
 * written back into mValidItems in that order. Each item's headerId gets its group constant, then
 * listeners are notified. Request building and the caching flag work as in the other list loaders.
 * The five group lists and the two static calendars are scratch space that sort() and
 * getDataState() refill on every pass.
 */
package cn.d.sq.bbs.model;

import android.annotation.SuppressLint;
import android.net.Uri;

import cn.d.sq.bbs.Constants;
import cn.d.sq.bbs.data.request.BaseJsonRequest;
import cn.d.sq.bbs.data.to.TopicTO;

import com.dorrevik.android.base.data.Filter;
import com.dorrevik.android.base.data.Request;
import com.dorrevik.android.base.data.RequestQueue;
import com.dorrevik.android.base.data.model.ValidListLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 首页数据加载器
 */
public class TopicGroupListLoader<D> extends ValidListLoader<TopicTO> implements Constants {

	/**
	 * Copied onto each request in makeRequest; the constructor with filters leaves it true.
	 */
	private boolean shouldCache = true;

	public TopicGroupListLoader(RequestQueue queue, Uri resouceUri) {
		super(queue, resouceUri, false);
	}

	public TopicGroupListLoader(RequestQueue queue, Uri resouceUri,
			boolean shouldCache) {
		super(queue, resouceUri, false);
		this.shouldCache = shouldCache;
	}

	public TopicGroupListLoader(RequestQueue queue, Uri resouceUri,
			boolean autoNextPage, Set<Filter<TopicTO>> filters) {
		super(queue, resouceUri, autoNextPage, filters);
	}

	public TopicGroupListLoader(RequestQueue queue, Uri resouceUri,
			boolean autoNextPage, boolean shouldCache) {
		super(queue, resouceUri, autoNextPage);
		this.shouldCache = shouldCache;
	}

	@Override
	public Request<List<TopicTO>, byte[]> makeRequest(String resouceUri) {
		BaseJsonRequest<List<TopicTO>> request = new BaseJsonRequest<List<TopicTO>>(
				Uri.parse(resouceUri), this);
		request.setShouldCache(shouldCache);
		return request;
	}

	public void remove(int index) {
		this.mValidItems.remove(index);
	}

	@Override
	public void onDataBack(List<TopicTO> data, Throwable error) {
		super.onDataBack(data, error);
		// Runs after the parent has stored the new data, so the regrouping covers the merged
		// mValidItems and not just this page.
		sort();
	}

	/**
	 * Must match the server's postDate text exactly, for example "yyyy-MM-dd HH:mm:ss" with a
	 * space between date and time.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	/**
	 * Instance-level buffers that are cleared and refilled on every sort() call, never handed out.
	 */
	private ArrayList<TopicTO> mTodayList = new ArrayList<TopicTO>();
	private ArrayList<TopicTO> mWeekList = new ArrayList<TopicTO>();
	private ArrayList<TopicTO> mMonthList = new ArrayList<TopicTO>();
	private ArrayList<TopicTO> mYearList = new ArrayList<TopicTO>();
	private ArrayList<TopicTO> mOneYearAgoList = new ArrayList<TopicTO>();
	/**
	 * Static, so both calendars are shared by every instance of this loader; getDataState()
	 * overwrites their time on each call.
	 */
	private static final Calendar now_c = Calendar.getInstance(Locale.CHINA);
	private static final Calendar other_c = Calendar.getInstance(Locale.CHINA);

	@SuppressLint("SimpleDateFormat")
	private void sort() {
		mTodayList.clear();
		mWeekList.clear();
		mMonthList.clear();
		mYearList.clear();
		mOneYearAgoList.clear();
		// Size is taken before the loop; mValidItems is not changed until the loop ends, so the
		// bound stays correct.
		int size = mValidItems.size();
		TopicTO to = null;
		int dataState = 0;
		for (int i = 0; i < size; i++) {
			to = mValidItems.get(i);
			// Items that fail isValid() go into no group, so the rebuild below drops them from
			// mValidItems.
			if (to.isValid()) {
				dataState = getDataState(to.postDate);
				// Stores the group constant on the item, so a list header can be chosen from
				// headerId alone.
				to.headerId = dataState;
				if (dataState == GROUP_TODAY) {
					mTodayList.add(to);
				} else if (dataState == GROUP_WEEK) {
					mWeekList.add(to);
				} else if (dataState == GROUP_MONTH) {
					mMonthList.add(to);
				} else if (dataState == GROUP_YEAR) {
					mYearList.add(to);
				} else {
					mOneYearAgoList.add(to);
				}
			}
		}
		// Rebuilds the list in group order; within a group, items keep the order they had in
		// mValidItems.
		mValidItems.clear();
		mValidItems.addAll(mTodayList);
		mValidItems.addAll(mWeekList);
		mValidItems.addAll(mMonthList);
		mValidItems.addAll(mYearList);
		mValidItems.addAll(mOneYearAgoList);
		// Fires once after the whole rebuild, so listeners never see the half-cleared list.
		notifyDataChanged();
	}

	/**
	 * Returns one of the GROUP_ constants by comparing calendar fields of postDate against the
	 * current time. If postDate cannot be parsed it returns 0, which sort() files under whichever
	 * group constant equals 0, or with the oldest posts if none does.
	 */
	private int getDataState(String postDate) {
		int dataState = 0;
		try {
			Date date = formatter.parse(postDate);
			Date now = new Date(System.currentTimeMillis());
			now_c.setTime(now);
			other_c.setTime(date);
			boolean sameYear = now_c.get(Calendar.YEAR) == other_c
					.get(Calendar.YEAR);
			boolean sameMonth = now_c.get(Calendar.MONTH) == other_c
					.get(Calendar.MONTH);
			boolean sameWeek = now_c.get(Calendar.WEEK_OF_YEAR) == other_c
					.get(Calendar.WEEK_OF_YEAR);
			boolean sameDay = now_c.get(Calendar.DAY_OF_YEAR) == other_c
					.get(Calendar.DAY_OF_YEAR);
			// Each test narrows the one before it. A post in the current year and month but with a
			// different WEEK_OF_YEAR gets GROUP_MONTH. A post from the last days of the previous
			// month that falls in the current week fails sameMonth and gets GROUP_YEAR.
			if (sameYear && sameMonth && sameWeek && sameDay) {
				dataState = GROUP_TODAY;
			} else if (sameYear && sameMonth && sameWeek) {
				dataState = GROUP_WEEK;
			} else if (sameYear && sameMonth) {
				dataState = GROUP_MONTH;
			} else if (sameYear) {
				dataState = GROUP_YEAR;
			} else {
				dataState = GROUP_ONE_YEAR_AGO;
			}
		} catch (ParseException e) {
			// The exception is only printed; dataState keeps its initial 0.
			e.printStackTrace();
		}
		return dataState;
	}
}
