/*
 * Runs the home screen's middle panel: a title bar, a four-page ViewPager with a tab indicator,
 * and buttons that open the left or right sliding menu or start a post. onCreateView inflates the
 * layout, and onActivityCreated then calls initViews, which builds the page fragments, the adapter
 * and the menu listeners; onResume and the public page methods depend on that having run. Two
 * content observers only raise flags. The flags are consumed later: on resume for the forum page,
 * and when a sliding menu closes for the interest page, and that page then refreshes its data.
 */
package cn.d.sq.bbs.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.d.sq.bbs.Constants;
import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.activity.HomeActivity;
import cn.d.sq.bbs.activity.PostActivity;
import cn.d.sq.bbs.data.UriHelper;
import cn.d.sq.bbs.util.CommonUtil;
import cn.d.sq.bbs.util.ToastFactory;

import com.dorrevik.android.base.util.Settings;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

@SuppressLint("ValidFragment")
public class SlidingCenterFrgmnt extends Fragment {
    private static final String TAG = SlidingCenterFrgmnt.class.getSimpleName();
    private Context mContext;
    private View mLayout;
    private ImageView mPostBtn;
    private ImageView mPersonalCenterBtn;
    private ImageView mCategoryBtn;
    private ViewPager mPager;
    private PageIndicator mIndicator;
    private FragmentPagerAdapter mAdapter;
    private ExcellentTopicFrgmnt mExcellentTopicFrgmnt;
    private ForumFrgmnt mForumFrgmnt;
    private LatestEventFrgmnt mLatestEventFrgmnt;
    private LatestTopicFrgmnt mLatestTopicFrgmnt;
    /**
     * Page fragments in pager order; the indices match TITLE and the INDEX_PAGE constants, so
     * index 3 is ForumFrgmnt.
     */
    private BaseFrgmnt[] mFragments;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    private SlidingMenu mSlidingMenu;

    /**
     * Pager positions checked in onResume and in the menu close listener; they stay correct only
     * while the order of mFragments stays the same.
     */
    private static final int INDEX_PAGE_MY_INTEREST = 0;
    private static final int INDEX_PAGE_FORUM = 3;
    
    private boolean mSwitchUserForumFrgmnt;
    
    
    //标记用户是否切换，用于标记“热聊版块”fragment
    public boolean ismSwitchUserForumFrgmnt() {
        return mSwitchUserForumFrgmnt;
    }
    public void setmSwitchUserForumFrgmnt(boolean mSwitchUserForumFrgmnt) {
        this.mSwitchUserForumFrgmnt = mSwitchUserForumFrgmnt;
    }
    private static final String[] TITLE = { "我感兴趣", "精选热帖", "游戏活动", "热聊版块" };
    
    private HomeActivity mActivity;
    private RelativeLayout mTitleRl;
    /**
     * mIsTitleShowing is where the bar rests, and mIsAnimating blocks a new show or hide during a
     * 200 ms slide, so an overlapping call is dropped rather than queued.
     */
    private boolean mIsTitleShowing = true;
    private static final int ANIMATION_DURATION = 200;
    private boolean mIsAnimating = false;
    /**
     * Set by the observers and cleared once the matching page refreshes, so several table changes
     * in between lead to a single refresh.
     */
    private boolean mInstalledAndCollectedSelfChange;
    private boolean mBrowsedSelfChange;
    /**
     * The Handler uses the looper of the thread that builds the fragment. The callback only
     * records that the installed or all-forum table changed, and the refresh waits until a menu
     * closes.
     */
    private ContentObserver mInstalledAndCollectedContentObserver = new ContentObserver(new Handler()) {
        public void onChange(boolean selfChange) {
            mInstalledAndCollectedSelfChange = true;
        }
    };
    
    private ContentObserver mBrowsedContentObserver = new ContentObserver(new Handler()) {
        public void onChange(boolean selfChange) {
            mBrowsedSelfChange = true;
        }
    };

    /**
     * The menu is read once here, so the activity must have created its SlidingMenu before it
     * builds this fragment.
     */
    public SlidingCenterFrgmnt(HomeActivity activity) {
        mActivity = activity;
        mSlidingMenu = activity.getSlidingMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = inflater.getContext();
        mLayout = inflater.inflate(R.layout.fragment_sliding_center, null);
        return mLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first observer watches two URIs and the second watches one; false means changes to
        // descendant URIs are not reported.
        getActivity().getContentResolver().registerContentObserver(
                UriHelper.URI_CHANGE_TABLE_INSTALLED_FORUM, false, mInstalledAndCollectedContentObserver);
        getActivity().getContentResolver().registerContentObserver(UriHelper.URI_CHANGE_TABLE_ALL_FORUM, false,
                mInstalledAndCollectedContentObserver);
        getActivity().getContentResolver().registerContentObserver(UriHelper.URI_CHANGE_TABLE_BROWSED_FORUM,
                false, mBrowsedContentObserver);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The forum page refreshes only if it is current and the browsed table changed; otherwise
        // the flag stays set for a later resume.
        if (mPager.getCurrentItem() == INDEX_PAGE_FORUM) {
            if (mBrowsedSelfChange) {
                if (mForumFrgmnt != null) {
                    mForumFrgmnt.handleDataChange();
                }
                mBrowsedSelfChange = false;
            }
        }
        
        // A one-shot request stored in settings: when it is set, the left menu opens on resume and
        // the key is cleared so this happens only once.
        Settings settings = new Settings(mContext, "bbs.settings");
        if (settings.getBoolean("SETTINGS_KEY_NEED_SLIDE_TO_LEFT", false)) {
            mSlidingMenu.setMode(SlidingMenu.LEFT);
            mSlidingMenu.showMenu();
            settings.setBoolean("SETTINGS_KEY_NEED_SLIDE_TO_LEFT", false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Unregistering an observer removes all of its registrations, so the installed observer
        // leaves both of its URIs here.
        getActivity().getContentResolver().unregisterContentObserver(mInstalledAndCollectedContentObserver);
        getActivity().getContentResolver().unregisterContentObserver(mBrowsedContentObserver);
        super.onDestroy();
    }

    private void initViews() {
        mTitleRl = (RelativeLayout) mLayout.findViewById(R.id.title_layout);
        mPersonalCenterBtn = (ImageView) mLayout.findViewById(R.id.btn_personal_center);
        mPersonalCenterBtn.setOnClickListener(mOnClickListener);
        mPostBtn = (ImageView) mLayout.findViewById(R.id.btn_post);
        mPostBtn.setOnClickListener(mOnClickListener);
        mCategoryBtn = (ImageView) mLayout.findViewById(R.id.btn_category);
        mCategoryBtn.setOnClickListener(mOnClickListener);
        mLatestTopicFrgmnt = new LatestTopicFrgmnt(this);
        mExcellentTopicFrgmnt = new ExcellentTopicFrgmnt(this);
        mLatestEventFrgmnt = new LatestEventFrgmnt(this);
        mForumFrgmnt = new ForumFrgmnt(this);
        mFragments = new BaseFrgmnt[] { mLatestTopicFrgmnt, mExcellentTopicFrgmnt, mLatestEventFrgmnt, mForumFrgmnt };
        mAdapter = new HomeAdapter(mActivity.getSupportFragmentManager(), mFragments);
        mPager = (ViewPager) mLayout.findViewById(R.id.pager);
        // With a limit of 4 and only 4 pages, every page fragment stays alive, so handleDataChange
        // can reach a page that is off screen.
        mPager.setOffscreenPageLimit(4);
        mPager.setAdapter(mAdapter);
        mIndicator = (TabPageIndicator) mLayout.findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                showTitle();
                mFragments[position].show();
            }
        };
        // The indicator installs itself as the pager's listener and forwards events, so the
        // listener is set on the indicator.
        mIndicator.setOnPageChangeListener(mOnPageChangeListener);
        // 设置左右面板的弹出范围
        mSlidingMenu.addIgnoredView(mTitleRl);
        mSlidingMenu.addIgnoredView((TabPageIndicator) mIndicator);
        // 改变滑动范围
        mSlidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
        // TOUCHMODE_NONE stops swipes on the content from opening a menu, so menus open only
        // through the buttons and methods here, and each sets the side first.
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        // 左右面板的监听 -- 关闭时关闭掉软键盘
        mSlidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                // 关闭软键盘
                CommonUtil.hideSoftKeyboard(getActivity());
                // On page 0 the interest page refreshes only if a change was recorded, and then
                // the flag is cleared. On page 3 the forum page refreshes on every close, whether
                // or not a change was recorded.
                if (mPager.getCurrentItem() == INDEX_PAGE_MY_INTEREST) { // 我感兴趣
                    if (mInstalledAndCollectedSelfChange) {
                        // 当“我收藏”发生变化时，通知“我感兴趣”界面刷新
                        if (mLatestTopicFrgmnt != null) {
                            mLatestTopicFrgmnt.handleDataChange();
                        }
                        mInstalledAndCollectedSelfChange = false; 
                    }
                } else if (mPager.getCurrentItem() == INDEX_PAGE_FORUM) { // 热聊版块
                    // 更新版块Fragment的数据
                    if (mForumFrgmnt != null) {
                        mForumFrgmnt.handleDataChange();
                    }
                }
            }
        });
    }
    
    public void showTitle() {
        // Slides the bar down from one bar height above its place; for a height of 48 px it moves
        // from -48 to 0 over 200 ms.
        if (!mIsAnimating && !mIsTitleShowing) {
            mIsAnimating = true;
            int height = mTitleRl.getHeight();
            TranslateAnimation animation = new TranslateAnimation(0, 0, -height, 0);
            animation.setDuration(ANIMATION_DURATION);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mTitleRl.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mIsAnimating = false;
                    mIsTitleShowing = true;
                }
            });
            // hideTitle leaves the bar GONE, and an animation on a GONE view never runs.
            mTitleRl.setVisibility(View.VISIBLE);
            mTitleRl.startAnimation(animation);
        }
    }

    public void hideTitle() {
        // Mirrors showTitle, sliding from 0 to -height. At the end it sets GONE so the bar gives
        // up its layout space, and both flags change only then.
        if (!mIsAnimating && mIsTitleShowing) {
            mIsAnimating = true;
            int height = mTitleRl.getHeight();
            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -height);
            animation.setDuration(ANIMATION_DURATION);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mIsAnimating = false;
                    mIsTitleShowing = false;
                    mTitleRl.setVisibility(View.GONE);
                }
            });
            mTitleRl.startAnimation(animation);
        }
    }
    
    public boolean isInstalledAndCollectedSelfChange() {
        return mInstalledAndCollectedSelfChange;
    }

    public void setInstalledAndCollectedSelfChange(boolean flag) {
        mInstalledAndCollectedSelfChange = flag;
    }

    public boolean isBrowsedSelfChange() {
        return mBrowsedSelfChange;
    }

    public void setBrowsedSelfChange(boolean flag) {
        mBrowsedSelfChange = flag;
    }

    /**
     * Closes any open menu without animation before switching tabs. If the position changes, the
     * forwarded page listener shows the title and the page.
     */
    public void showPage(int index) {
        mSlidingMenu.showContent(false);
        if (mIndicator != null) {
            mIndicator.setCurrentItem(index);
        }
    }

    /**
     * Toggles the menu while the old mode is still set, then switches to the right side and shows
     * it, all without animation.
     */
    public void showRightMenu() {
        mSlidingMenu.toggle(false);
        mSlidingMenu.setMode(SlidingMenu.RIGHT);
        mSlidingMenu.showMenu(false);
    }

    // 中间界面 -- ViewPager + 多个Fragment 相应的adapter
    class HomeAdapter extends FragmentPagerAdapter {
        private BaseFrgmnt[] mFragments;

        public HomeAdapter(FragmentManager fm, BaseFrgmnt[] fragments) {
            super(fm);
            mFragments = fragments;
        }

        @Override
        public BaseFrgmnt getItem(int position) {
            return mFragments[position % mFragments.length];
        }

        @Override
        public int getCount() {
            return mFragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLE[position % TITLE.length];
        }
    }

    /**
     * The menu buttons set the side before showing, because the mode otherwise stays on whatever
     * was set last. Posting first needs a network and then a login, and without a login the
     * activity's tryLogin runs instead.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_personal_center:
                    // 打开左界面
                    mSlidingMenu.setMode(SlidingMenu.LEFT);
                    mSlidingMenu.showMenu();
                    break;
                case R.id.btn_category:
                    // 打开右界面
                    mSlidingMenu.setMode(SlidingMenu.RIGHT);
                    mSlidingMenu.showMenu();
                    break;
                case R.id.btn_post:
                    // 发帖
                    if (!CommonUtil.isNetworkAvailable(mContext)) {
                        ToastFactory.showToast(mContext, getString(R.string.toast_no_aviliable_network));
                        return;
                    }
                    if (FrmApp.get().isLogined()) {
                        Intent postIntent = new Intent(mContext, PostActivity.class);
                        postIntent.putExtra("mark_multiple_page_tag", Constants.PAGE_POST);
                        startActivity(postIntent);
                    } else {
                        ((HomeActivity) getActivity()).tryLogin();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    
}
