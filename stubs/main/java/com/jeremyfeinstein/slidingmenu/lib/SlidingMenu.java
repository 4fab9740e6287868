package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib, not served): a frame
 * that holds an activity's content above a left menu and a right (secondary) menu. Showing a menu
 * slides the content aside so that the menu shows beside the edge of the content left in view;
 * a tap on that edge shows the content again. Menus open from code only (there is no drag
 * gesture, which is what {@link #TOUCHMODE_NONE} asks for) and without animation.
 */
public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	public static final int TOUCHMODE_NONE = 2;

	/** {@link #attachToActivity} style: the menu goes under the action bar, in the content frame. */
	public static final int SLIDING_CONTENT = 1;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private View mContent;
	private View mMenu;
	private View mSecondaryMenu;
	private View mShowing;
	private int mMode = LEFT;
	private final int mContentEdge;
	private OnOpenListener mOnOpenListener;
	private OnClosedListener mOnClosedListener;

	public SlidingMenu(Context context) {
		super(context);
		mContentEdge = (int) (60 * context.getResources().getDisplayMetrics().density);
	}

	/** The left menu, shown by {@link #showMenu()} in the LEFT and LEFT_RIGHT modes. */
	public void setMenu(int layoutResId) {
		mMenu = addMenu(layoutResId, Gravity.LEFT);
	}

	/** The right menu, shown by {@link #showMenu()} in the RIGHT mode. */
	public void setSecondaryMenu(int layoutResId) {
		mSecondaryMenu = addMenu(layoutResId, Gravity.RIGHT);
	}

	private View addMenu(int layoutResId, int gravity) {
		View menu = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, gravity);
		if (gravity == Gravity.LEFT) {
			lp.rightMargin = mContentEdge;
		} else {
			lp.leftMargin = mContentEdge;
		}
		menu.setVisibility(View.GONE);
		addView(menu, 0, lp);
		return menu;
	}

	/** Moves the activity's content view into this frame and puts the frame in its place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		mContent = contentParent.getChildAt(0);
		contentParent.removeView(mContent);
		addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		contentParent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** LEFT, RIGHT or LEFT_RIGHT: the side(s) that have a menu. */
	public void setMode(int mode) {
		mMode = mode;
	}

	public void showMenu() {
		showMenu(true);
	}

	public void showMenu(boolean animate) {
		// animate is ignored in this stub. The library slides the menu in over time when it is
		// true, but here it shows at once.
		show(mMode == RIGHT ? mSecondaryMenu : mMenu);
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animate) {
		show(null);
	}

	/** Shows the content when a menu is showing, else the menu. */
	public void toggle(boolean animate) {
		if (isMenuShowing()) {
			showContent(animate);
		} else {
			showMenu(animate);
		}
	}

	public boolean isMenuShowing() {
		return mShowing != null;
	}

	/** Called when the left menu opens. */
	public void setOnOpenListener(OnOpenListener listener) {
		mOnOpenListener = listener;
	}

	/** Called when a menu closes. */
	public void setOnClosedListener(OnClosedListener listener) {
		mOnClosedListener = listener;
	}

	/** Views that a drag would leave alone; this stand-in has no drag gesture. */
	public void addIgnoredView(View view) {
	}

	/** This stand-in has no drag gesture: every mode acts as {@link #TOUCHMODE_NONE}. */
	public void setTouchModeAbove(int touchMode) {
	}

	private void show(View menu) {
		View shown = mShowing;
		mShowing = menu;
		if (shown != null && shown != menu) {
			shown.setVisibility(View.GONE);
		}
		if (menu != null) {
			menu.setVisibility(View.VISIBLE);
		}
		placeContent();
		if (menu == mMenu && menu != shown && mOnOpenListener != null) {
			mOnOpenListener.onOpen();
		}
		if (menu == null && shown != null && mOnClosedListener != null) {
			mOnClosedListener.onClosed();
		}
	}

	/** Slides the content off by the width of the showing menu. */
	private void placeContent() {
		int offset = getWidth() - mContentEdge;
		if (mContent != null) {
			mContent.setTranslationX(mShowing == null ? 0 : mShowing == mMenu ? offset : -offset);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		placeContent();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (isMenuShowing() && ev.getAction() == MotionEvent.ACTION_DOWN
				&& ev.getX() >= mContent.getLeft() + mContent.getTranslationX()
				&& ev.getX() < mContent.getRight() + mContent.getTranslationX()) {
			showContent();
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
