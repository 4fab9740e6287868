/*
 * Draws a one-month calendar as a seven-column grid of seven weekday header cells followed by 42
 * day cells. The day cells start on the Sunday of the week that holds the first of the month, so
 * days from the neighbouring months fill both ends. redraw must run first: it records the given
 * calendar's date as today, fills the date list through initDate and inflates the header, the
 * arrows and the grid. mCalendar is shared, moving state: initDate reads the shown month from it
 * and leaves it inside the following month, and nextMonth and previousMonth both build on that.
 * Taps on day cells are reported through OnCellClickListener.
 */
package cn.d.sq.bbs.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.util.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 自定义的日历控件
 */
public class CalendarView extends LinearLayout implements GestureDetector.OnGestureListener {
	/**
	 * Year, 1-based month and day of the Calendar passed to redraw; getView draws a day cell that
	 * matches them in red.
	 */
	private int mTodayDate;
	private int mTodayMonth;
	private int mTodayYear;

	/**
	 * The 42 consecutive dates shown by the grid; index i belongs to adapter position i + 7.
	 */
	private ArrayList<Date> mDateArr = null;
	/**
	 * Shared cursor: after initDate it points 42 days past the first grid cell, which always lands
	 * in the month after the one shown.
	 */
	private Calendar mCalendar;
	/**
	 * Year and 1-based month now on screen, read by initDate before it moves mCalendar.
	 */
	private int mYearDate;
	private int mMonthDate;
	private TextView mCurrentDate;
	private DayAdapter mAdapter;
	/**
	 * Side length in pixels of a square day cell, set in initLayout.
	 */
	private int mWidth;
	private OnCellClickListener mOnCellClickListener;
	/**
	 * Fling limits for onFling, in pixels and in pixels per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 60;
	private static final int SWIPE_THRESHOLD_VELOCITY = 180;
	/**
	 * Selected day string; only the part after its fifth character is compared with each cell's
	 * month and day, and it must not be null while cells are drawn.
	 */
	private String mCheckDay;
	private Context mContext;

	/**
	 * Header labels from Sunday to Saturday; this initializer runs after the LinearLayout
	 * constructor, so getResources() is already usable here.
	 */
	private String[] mWeekDays = {getResources().getString(R.string.sunday), getResources().getString(R.string.monday), getResources().getString(R.string.tuesday), getResources().getString(R.string.wednesday), getResources().getString(R.string.thursday)
	, getResources().getString(R.string.friday), getResources().getString(R.string.saturday)};

	public CalendarView(Context context) {
		super(context);
		mContext = context;
	}

	
	
	/**
	 * cal is kept as mCalendar and moved by every month change, so the caller's Calendar object
	 * does not keep the date it was passed with.
	 */
	public void redraw(Calendar cal, String checkday) {
		mCheckDay = checkday;
		mCalendar = cal;
		mDateArr = new ArrayList<Date>();

		LinearLayout.LayoutParams calendarLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		calendarLp.gravity = Gravity.CENTER;
		setLayoutParams(calendarLp);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);
		setPadding(FrmApp.get().getIntForScalX(15), 0,
				FrmApp.get().getIntForScalX(15), 0);

		// Read before initDate runs, because initDate moves cal to the first of the month and then
		// beyond it.
		mTodayYear = cal.get(Calendar.YEAR);
		mTodayMonth = cal.get(Calendar.MONTH) + 1;
		mTodayDate = cal.get(Calendar.DATE);
		initDate();
		initLayout();
	}

	/**
	 * 获取日期
	 * */
	private void initDate() {
		mYearDate = mCalendar.get(Calendar.YEAR);
		mMonthDate = mCalendar.get(Calendar.MONTH) + 1;
		mCalendar.set(Calendar.DATE, 1);

		// 将指定日期回滚至当前周的周首
		int weekDay = mCalendar.get(Calendar.DAY_OF_WEEK);
		// Rolls the first of the month back to the Sunday that starts its week, as the headers do
		// whatever the locale's first day, so the first grid cell may fall in the previous month.
		mCalendar.add(Calendar.DATE,
				Calendar.SUNDAY - weekDay);
		// If the first of the month falls on a Wednesday (DAY_OF_WEEK 4), the add above moves back
		// 3 days, so cells 0 to 2 hold the previous month's last three days; 42 cells make six
		// full weeks, the most any month can span.
		mDateArr.clear();
		for (int i = 0; i < 42; i++) {
			mDateArr.add(mCalendar.getTime());
			mCalendar.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	private void initLayout() {
		LinearLayout calendarView = (LinearLayout) LayoutInflater.from(mContext)
				.inflate(R.layout.calendar_layout, null);
		GridView dayView = (GridView) calendarView
				.findViewById(R.id.calendar_layout_day);
		// Keeps 100 scaled units of width free and splits the rest over seven columns; for
		// example, a 1080-pixel screen where that margin scales to 100 pixels gives (1080 - 100) /
		// 7 = 140.
		mWidth = ((FrmApp.get().getScreenWidth() - FrmApp.get().getIntForScalX(100)) / 7);
		mAdapter = new DayAdapter();
		dayView.setAdapter(mAdapter);

		mCurrentDate = (TextView) calendarView
				.findViewById(R.id.calendar_layout_date);
		mCurrentDate.setText(mYearDate + "年" + mMonthDate + "月");

		ImageView previousMonthBtn = (ImageView) calendarView
				.findViewById(R.id.calendar_layout_previous_month);
		previousMonthBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				previousMonth();
			}
		});

		ImageView nextMonthBtn = (ImageView) calendarView
				.findViewById(R.id.calendar_layout_next_month);
		nextMonthBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextMonth();
			}
		});

		addView(calendarView);
	}

	/**
	 * No calendar change is needed: the previous initDate left mCalendar inside the following
	 * month, so reading it again shows that month.
	 */
	private void nextMonth() {
		initDate();
		mCurrentDate.setText(mYearDate + "年" + mMonthDate + "月");
		mAdapter.notifyDataSetChanged();
	}

	private void previousMonth() {
		// Day 1 is set first so that a day such as 31 cannot spill past a shorter target month.
		// Month mMonthDate - 2 is the zero-based previous month, and for January the value -1 is
		// rolled by the lenient Calendar into December of the year before.
		mCalendar.set(Calendar.DATE, 1);
		mCalendar.set(Calendar.MONTH, mMonthDate - 1 - 1);
		mCalendar.set(Calendar.YEAR, mYearDate);
		initDate();
		mCurrentDate.setText(mYearDate + "年" + mMonthDate + "月");
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Consumes every touch that reaches this view, so the touch is not passed back up to the
	 * parent.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	public void setOnCellClickListener(OnCellClickListener onCellClickListener) {
		mOnCellClickListener = onCellClickListener;
	}

	/**
	 * Builds a square TextView of mWidth per side at the day text size; getView resets the size
	 * and colours on each bind, because a cell is reused for both headers and days.
	 */
	private TextView getCell() {
		LinearLayout.LayoutParams cell_param = new LinearLayout.LayoutParams(
				mWidth, mWidth);
		cell_param.weight = 1;
		TextView cell = new TextView(mContext);
		cell.setTextSize(FrmApp.get().getTextSize(30));
		cell.setGravity(Gravity.CENTER);
		cell.setLayoutParams(cell_param);
		return cell;
	}

	/**
	 * Receives the string built from a tapped day cell by way of TimeUtils.compareDate.
	 */
	public interface OnCellClickListener {
		void onItemClick(String datestr);
	}

	/**
	 * Stored in each grid item's tag so that a recycled item reuses its cell.
	 */
	class ViewHolder {
		TextView cell;
		LinearLayout layout;
	}

	class DayAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// 7 header cells plus 42 day cells, 49 positions in all.
			return mDateArr.size() + mWeekDays.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View view = null;
			if (convertView == null) {
				holder = new ViewHolder();
				LinearLayout ll = new LinearLayout(mContext);
				holder.layout = ll;
				view = ll;
				holder.cell = getCell();
				holder.layout.addView(holder.cell);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			// Headers take positions 0 to 6. The empty listener replaces any day listener a
			// recycled item may still carry, so tapping a header does nothing.
			if (position < mWeekDays.length) {
				holder.cell.setText(mWeekDays[position]);
				holder.cell.setTextSize(FrmApp.get().getTextSize(20));
				holder.cell.setTextColor(Color.BLACK);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				});
			} else {
				// Position 7 maps to the first grid date; getDate gives the day of the month.
				Date currDate = mDateArr.get(position - mWeekDays.length);
				holder.cell.setText(String.valueOf(currDate.getDate()));
				// 设置不是当月的字体灰色显示
				if((currDate.getMonth()+1) != mMonthDate){
					holder.cell.setTextColor(Color.GRAY);
				//当月为黑色
				}else{
					holder.cell.setTextColor(Color.BLACK);
				}
				holder.cell.setTextSize(FrmApp.get().getTextSize(30));
				// Red overrides the grey or black set above; the test compares the shown year with
				// today's year, together with the cell's month and day.
				if (mTodayYear == mYearDate
						&& (currDate.getMonth() + 1) == mTodayMonth
						&& mTodayDate == mDateArr.get(position
						- mWeekDays.length).getDate()) {
					holder.cell.setTextColor(Color.RED);
				}
				// Each branch sets a background, so a recycled cell loses the highlight of its
				// earlier date. After its first five characters, mCheckDay must equal the month
				// and the day as unpadded numbers joined by "-", such as "3-5".
				if (!TextUtils.isEmpty(mCheckDay.toString())) {
					if(mCheckDay.toString().length()>5 && mCheckDay.substring(5).equals((currDate.getMonth() + 1) + "-" + currDate.getDate()+"")){
						holder.cell.setBackgroundColor(getResources().getColor(R.color.bg_white));
					}else{
						holder.cell.setBackgroundColor(Color.TRANSPARENT);
					}
				}else{
					holder.cell.setBackgroundColor(Color.TRANSPARENT);
				}
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Date.getYear() counts from 1900, and its first digit is dropped before
						// "20" is prefixed, so 1xy becomes 20xy; mOnCellClickListener must be set
						// before any day is tapped, since it is called without a check.
						Date indate = mDateArr.get(position - mWeekDays.length);
						String nowyear = String.valueOf(indate.getYear());
						String datestr = TimeUtils.compareDate("20" + nowyear.substring(1, nowyear.length()) + "-" + (indate.getMonth() + 1) + "-" + indate.getDate());
						mOnCellClickListener.onItemClick(datestr);
					}
				});
			}
			return view;
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
							float distanceY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	/**
	 * A fling of more than 60 pixels at over 180 pixels per second changes the month. For example,
	 * moving from x 100 to x 200 at 300 px/s is a rightward swipe and shows the previous month,
	 * and the reverse shows the next; the result is false in every case.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						   float velocityY) {
		if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
				&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
			previousMonth();
		}
		if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
				&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
			nextMonth();
		}
		return false;
	}

}
