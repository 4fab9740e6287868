/*
 * Lets the user write a new forum topic, a reply or an edit of an existing topic, and mMarkPage,
 * read from the launching intent, picks which of the three this page is. The body editor holds
 * text, emoticons and picked pictures or files as image spans, and each span that shows a local
 * Uri is also kept in mUbbSpanMap. Pressing OK checks the input, shows the sending dialog and
 * uploads every Uri whose text is still in the editor. Each upload callback points its spans at
 * the server url and removes its Uri, and once the map is empty tryPost converts the text and
 * sends the add, reply or edit request. An in-progress flag and its time are kept in the
 * "bbs.settings" store, and an exit broadcast carries it, so another open instance can close
 * itself and a page reopened within thirty minutes shows the sending dialog again. Unsent topic
 * drafts are saved when the page is destroyed and offered back on the first resume.
 */
package cn.d.sq.bbs.activity;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.d.oauth.lib.Tokens;
import cn.d.sq.bbs.Constants;
import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.adapter.ExpressionPagerAdapter;
import cn.d.sq.bbs.adapter.FaceAdapter;
import cn.d.sq.bbs.adapter.PostCategoryAdapter;
import cn.d.sq.bbs.data.UriHelper;
import cn.d.sq.bbs.data.request.BaseJsonRequest;
import cn.d.sq.bbs.data.to.ClassTypeTO;
import cn.d.sq.bbs.data.to.MemberForumPermTO;
import cn.d.sq.bbs.data.to.SimpleMessageTO;
import cn.d.sq.bbs.data.to.TopicPollOptionsTO;
import cn.d.sq.bbs.data.to.TopicPollTO;
import cn.d.sq.bbs.data.to.TopicTO;
import cn.d.sq.bbs.data.to.UploadInfoTO;
import cn.d.sq.bbs.data.type.PermType;
import cn.d.sq.bbs.ubb.AttachmentSpan;
import cn.d.sq.bbs.ubb.ExpressionSpan;
import cn.d.sq.bbs.ubb.PictureSpan;
import cn.d.sq.bbs.ubb.UbbConverter;
import cn.d.sq.bbs.ubb.UbbSpannable;
import cn.d.sq.bbs.util.CommonUtil;
import cn.d.sq.bbs.util.LoginUtil;
import cn.d.sq.bbs.util.PermUtil;
import cn.d.sq.bbs.util.PopupWindowUtil;
import cn.d.sq.bbs.util.SaveTopicUtil;
import cn.d.sq.bbs.util.SystemFunctionUtil;
import cn.d.sq.bbs.util.TimeUtils;
import cn.d.sq.bbs.util.UploadFileUtil;
import cn.d.sq.bbs.widget.CalendarView;
import cn.d.sq.bbs.widget.CustomGrid;
import cn.d.sq.bbs.widget.KeyboardListenRelativeLayout;
import cn.d.sq.bbs.widget.LoadingDialog;
import cn.d.sq.bbs.widget.NoFinishedEditDialog;
import cn.d.sq.bbs.widget.NoPostPermissionDialog;
import cn.d.sq.bbs.widget.ResizeLayout;
import cn.d.sq.bbs.widget.SendingPostDialog;

import com.dorrevik.android.base.data.AsyncCallback;
import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.android.base.exception.AppSrvException;
import com.dorrevik.android.base.util.Settings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All editor state sits in instance fields, and the anonymous listeners and network callbacks
 * below read and write those fields directly. PAGE_POST, PAGE_REPLY and PAGE_EDIT are used
 * unqualified, and initMarkPage accepts only values from PAGE_POST up to PAGE_EDIT.
 */
public class PostActivity extends BaseActivity implements Constants {

    private static final String TAG = PostActivity.class.getSimpleName();
    private TextView mTitleContent;
    private ScrollView mScrollLayout;
    /**
     * Set by the visible-range row and by a loaded topic in edit mode, and sent with the topic as
     * setShowNeedLogin. While true the range icon is theme drawable 1, otherwise theme drawable 2.
     */
    private boolean mLoginVisible = false;
    private ImageView mFace;
    private ImageView mAlbums;
    private ImageView mCamera;
    private ImageView mFile;
    private EditText mPostsName;
    private EditText mEditAreaEditText;
    /**
     * Keys are local file Uris and values are every span in the editor that shows that file, since
     * one picture can be inserted more than once. startUpload removes keys while it iterates the
     * key set, and a ConcurrentHashMap allows that without a ConcurrentModificationException.
     * Upload callbacks remove their key, and an empty map is the only state in which tryPost
     * sends.
     */
    private Map<Uri, List<UbbSpannable>> mUbbSpanMap = new ConcurrentHashMap<Uri, List<UbbSpannable>>();
    private RelativeLayout mFaceViewPagerLayout;
    private LinearLayout mCategoryLayout;
    private ImageView mCateGoryArrow;
    private TextView mCategoryTv;
    private CustomGrid mCategoryGv;
    private PostCategoryAdapter mCategoryAdapter;
    private LinearLayout mAddVotingBtn;
    private LinearLayout mAddVotingLayout;
    private EditText mAddVotingNum;
    private TextView mDeadLine;
    private LinearLayout mAddVotingItemContent;
    /**
     * One EditText per poll option, in display order. Its size is the option count that bounds the
     * allowed-votes field, sets the poll flag and is checked against mFromGoEditVotCnt.
     */
    private List<EditText> mVotingContent = new ArrayList<EditText>();
    private LinearLayout mAddVotingDes;
    private LinearLayout mRangeLayout;
    private TextView mRangeDes;
    private ImageView mRange;
    /**
     * The category list of the current forum. This same list object is handed to mCategoryAdapter,
     * so requestClassType clears and refills it in place rather than replacing it, and grid clicks
     * index into it by position.
     */
    private List<ClassTypeTO> mClassTypeList = new ArrayList<ClassTypeTO>();
    private boolean mCategoryOpen = false;
    /**
     * Stays 0 until a category cell is clicked or an edited topic loads its class id, and is sent
     * as the cid of the add or edit request.
     */
    private long mCurCategoryId = 0;
    /**
     * Stays -1 until initMarkPage runs in onCreate. After that it holds one of the three page
     * modes.
     */
    private int mMarkPage = -1;
    /**
     * Read from the intent with a default of -1 and passed unchanged to the reply request.
     */
    private long mQuotedId;
    private long mForumId = 0;
    private long mTopicId;
    private String mForumName;
    private boolean mIsPoll;
    private long mPollId;
    /**
     * While true, the title and option watchers cut text to 30 characters. initMarkPage clears it
     * in edit mode so that loaded text is not cut, and the title focus listener sets it again in
     * edit mode.
     */
    private boolean mLimitWordNum = true;
    private boolean mCurrShowKeyboard = false; // 当前键盘显示状态，false:未显示(或表情开启)
    private boolean mPostSuccess = false; // 如果是发帖过来的页面，点击后退的时候是否更新/editing缓存
    /**
     * Filled from the forum's cached permission, or later from the permission runnable. It decides
     * whether the add-poll button is shown.
     */
    private boolean mAddPollTopic = false;
    /**
     * Set when the page was opened by a share intent. It changes the skip label in the sending
     * dialog and stops the draft-restore dialog in onResume.
     */
    private boolean mFromPostSend = false;
    /**
     * Makes handleSendInfo run only on the first resume, because handleSendInfo sets it at its
     * start.
     */
    private boolean mFromPostSendHandle = false;
    /**
     * Number of poll options loaded for an edit. In edit mode a send is refused unless the current
     * option count still equals it.
     */
    private int mFromGoEditVotCnt = 0;
    private boolean mOnCreate = false; // 从编辑页面过来检查有无没编辑完成的帖子和回复
    /**
     * Tells which action the face button performs next. CURRENT_IS_FACE means it opens the
     * emoticon panel. CURRENT_IS_KEYBOARD means the panel is up and the button brings the keyboard
     * back, and the icon shows the keyboard in that case.
     */
    private int mCurrentFaceOrKey = CURRENT_IS_FACE;
    private boolean mIsUploading = false; // 表示是否正在上传文件并发表

    private static final int CURRENT_IS_FACE = 1101;
    private static final int CURRENT_IS_KEYBOARD = 1102;
    private boolean mBottomClickable = true; // 判断是否可以点击 表情，图片，文件
    private boolean mEditAreaEditTextHasFocus = false; // 判断editarea是否已经获取焦点
    private boolean mPostsNameHasFocus = false; // 判断标题是否已经获取焦点
    /**
     * One listener shared by every clickable view wired in findView. It dispatches on the view id.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        // Time of the last OK press. It is a field of the shared listener object, so it survives
        // between clicks.
        long postTime = 0;

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.post_topic_title_back:
                    finish();
                    break;
                case R.id.post_topic_title_forum:
                    Intent searchIntent = new Intent(PostActivity.this, SuggestActivity.class);
                    if (!getString(R.string.title_post_topic).equals(
                            mTitleContent.getText().toString())) {
                        searchIntent.putExtra("forumName", mTitleContent.getText());
                    }
                    startActivityForResult(searchIntent, REQUEST_FORUM);
                    break;
                case R.id.post_topic_title_ok:
                    // Debounce for the OK button. A press within 1500 ms of the previous one is
                    // ignored, and it also restarts the window, so steady taps one second apart
                    // never post. Since postTime starts at 0, the first press always passes. For
                    // example, presses at t, t+1000 and t+2000 post only once, at t.
                    if (System.currentTimeMillis() - postTime < 1500) {
                        postTime = System.currentTimeMillis();
                        break;
                    }
                    postTime = System.currentTimeMillis();
                    // mIsUploading is set by startUpload and by the add and edit requests, and is
                    // cleared by their callbacks, so a second send cannot start while one is in
                    // flight.
                    if (mIsUploading) {
                        Toast.makeText(PostActivity.this, getString(R.string.toast_is_posting),
                                Toast.LENGTH_SHORT).show();
                        break;
                    }
                    if (!CommonUtil.isNetworkAvailable(PostActivity.this)) {
                        Toast.makeText(PostActivity.this, getString(R.string.toast_no_net),
                                Toast.LENGTH_LONG).show();
                        break;
                    }
                    // Returns null when every check passes. Otherwise it returns the first failing
                    // message.
                    String errInfo = getCheckInfoBeforePost();
                    if (!TextUtils.isEmpty(errInfo)) {
                        Toast.makeText(PostActivity.this.getApplicationContext(), errInfo,
                                Toast.LENGTH_LONG).show();
                        break;
                    }
                    hideSoftInputFromWindow(mEditAreaEditText.getWindowToken(), 0);
                    // The skip flag is reset before sending. The add-success callback opens the
                    // new topic only while this flag is still false, and pressing skip in the
                    // sending dialog sets it to true.
                    Settings settings = new Settings(PostActivity.this, "bbs.settings");
                    settings.setBoolean("SETTINGS_KEY_HAS_SKIP_TOPIC_LIST", false);
                    postings();
                    break;
                case R.id.post_topic_category:
                    // Toggles the category grid. When there are no categories, the toast's break
                    // skips the visibility update and leaves mCategoryOpen true, so the next press
                    // sets it back to false without showing anything.
                    mCategoryOpen = !mCategoryOpen;
                    if (mCategoryOpen) {
                        if (mClassTypeList == null || mClassTypeList.size() == 0) {
                            Toast.makeText(PostActivity.this,
                                    getString(R.string.toast_please_select_forum),
                                    Toast.LENGTH_SHORT).show();
                            break;
                        }
                        mCategoryAdapter.setFillData(mClassTypeList, mCategoryTv.getText()
                                .toString());
                        mCategoryGv.redraw(4, mCategoryAdapter);
                    }
                    mCategoryGv.setVisibility(mCategoryOpen ? View.VISIBLE : View.GONE);
                    mCateGoryArrow
                            .setImageResource(mCategoryOpen ? R.drawable.up_arrows
                                    : R.drawable.down_arrows);
                    break;
                case R.id.post_topic_content:
                    mFaceViewPagerLayout.setVisibility(View.GONE);
                    break;
                case R.id.post_topic_add_voting_btn:
                    mAddVotingBtn.setVisibility(View.GONE);
                    mAddVotingLayout.setVisibility(View.VISIBLE);
                    mScrollLayout.fullScroll(ScrollView.FOCUS_DOWN);
                    break;
                case R.id.post_topic_add_voting_item:
                    addVotingItem(mAddVotingItemContent, null);
                    break;
                case R.id.post_topic_add_voting_items_cut:
                    // The vote count field takes digits only; an empty field counts as 0, as in
                    // its text watcher.
                    int cutNum = TextUtils.isEmpty(mAddVotingNum.getText()) ? 0
                            : Integer.parseInt(mAddVotingNum.getText().toString());
                    // With options present, the count drops by one but never below 1. For example
                    // "3" gives 2, "1" stays 1, and an empty field, which counts as 0, becomes 1.
                    // With no options the field is forced to "0". setText also runs the field's
                    // own watcher.
                    if (mVotingContent.size() > 0) {
                        mAddVotingNum.setText(String.valueOf(--cutNum < 1 ? 1 : cutNum));
                    } else {
                        mAddVotingNum.setText("0");
                    }
                    break;
                case R.id.post_topic_add_voting_items_add:
                    int addNum = TextUtils.isEmpty(mAddVotingNum.getText()) ? 0
                            : Integer.parseInt(mAddVotingNum.getText().toString());
                    // The increment is capped at the option count. With 3 options, "1" becomes 2,
                    // and "3" computes 4, is capped at 3 and shows the toast because 4 > 3. With
                    // no options, 1 < 0 is false, so the field becomes "0" and no toast is shown,
                    // because the size test fails.
                    mAddVotingNum.setText(String.valueOf(++addNum < mVotingContent.size() ? addNum
                            : mVotingContent.size()));
                    if (mVotingContent.size() > 0 && addNum > mVotingContent.size()) {
                        Toast.makeText(
                                PostActivity.this,
                                getString(R.string.post_topic_add_voting_items_add,
                                        mVotingContent.size()), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.post_topic_deadline:
                    // A fresh copy of the page layout is inflated only to serve as the popup's
                    // parent argument. The calendar below starts at today and marks the current
                    // deadline text.
                    RelativeLayout parentLayout = (RelativeLayout) LayoutInflater.from(
                            PostActivity.this).inflate(R.layout.activity_post_topic, null);
                    final CalendarView showView = new CalendarView(PostActivity.this);
                    showView.redraw(Calendar.getInstance(), mDeadLine.getText().toString());
                    mDatePop = new PopupWindowUtil(PostActivity.this, showView, parentLayout,
                            null, true);
                    mDatePop.showPopupWindow();
                    showView.setOnCellClickListener(new CalendarView.OnCellClickListener() {

                        @Override
                        public void onItemClick(String date) {
                            // An empty date from the calendar means the cell cannot be chosen, so
                            // the popup stays open and only a toast is shown.
                            if (!TextUtils.isEmpty(date)) {
                                mDatePop.dismissPopupWindow();
                                mDeadLine.setText(date);
                            } else {
                                Toast.makeText(PostActivity.this,
                                        getString(R.string.toast_choose_effective_date),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    break;
                case R.id.post_topic_visible_range_layout:
                    // In reply mode the visible-range row does nothing, and initMarkPage has
                    // already dimmed its icon.
                    if (mMarkPage == PAGE_REPLY)
                        break;
                    mLoginVisible = !mLoginVisible;
                    // Theme drawable 1 is the login-only icon and drawable 2 is the open icon,
                    // matching refreshTopicGoEdit.
                    TypedArray type1 = obtainStyledAttributes(R.styleable.dl_custom_theme);
                    mRange.setImageDrawable(mLoginVisible ? type1.getDrawable(1) : type1
                            .getDrawable(2));
                    break;
                case R.id.post_topic_face:
                    if (!mBottomClickable) {
                        break;
                    }
                    // Three states. If the keyboard is up, hide it and show the panel. If the
                    // button shows the face icon with no keyboard, show the panel. If the panel is
                    // up, bring the keyboard back and hide the panel. The last two also swap the
                    // icon and mCurrentFaceOrKey.
                    if (mCurrShowKeyboard) {
                        // 当前键盘显示
                        hideSoftInputFromWindow(mEditAreaEditText.getWindowToken(), 0);
                        mFaceViewPagerLayout.setVisibility(View.VISIBLE);
                        mFace.setImageResource(R.drawable.keyboard);
                        mCurrentFaceOrKey = CURRENT_IS_KEYBOARD;
                    } else if (mCurrentFaceOrKey == CURRENT_IS_FACE) {
                        // 当前表情显示
                        mFaceViewPagerLayout.setVisibility(View.VISIBLE);
                        mFace.setImageResource(R.drawable.keyboard);
                        mCurrentFaceOrKey = CURRENT_IS_KEYBOARD;
                    } else if (mCurrentFaceOrKey == CURRENT_IS_KEYBOARD) {
                        // 当前键盘显示
                        mFace.setImageResource(R.drawable.face);
                        mCurrentFaceOrKey = CURRENT_IS_FACE;
                        showSoftInputToView(mEditAreaEditText, 3);
                        mCurrShowKeyboard = true;
                        mFaceViewPagerLayout.setVisibility(View.GONE);
                    }
                    break;
                case R.id.post_topic_albums:
                    if (!mBottomClickable) {
                        break;
                    }
                    // Keyboard and panel are closed before the picker opens. The picked item
                    // returns through doActivityResult, and SystemFunctionUtil then calls the
                    // listener set in onCreate, which inserts the span.
                    hideSoftInputFromWindow(mEditAreaEditText.getWindowToken(), 0);
                    mFaceViewPagerLayout.setVisibility(View.GONE);
                    SystemFunctionUtil.callAlbums(PostActivity.this, REQUEST_ALBUMS);
                    break;
                case R.id.post_topic_camera:
                    if (!mBottomClickable) {
                        break;
                    }
                    hideSoftInputFromWindow(mEditAreaEditText.getWindowToken(), 0);
                    mFaceViewPagerLayout.setVisibility(View.GONE);
                    SystemFunctionUtil.callCamera(PostActivity.this, REQUEST_CAMERA);
                    break;
                case R.id.post_topic_file:
                    if (!mBottomClickable) {
                        break;
                    }
                    hideSoftInputFromWindow(mEditAreaEditText.getWindowToken(), 0);
                    mFaceViewPagerLayout.setVisibility(View.GONE);
                    SystemFunctionUtil.callFile(PostActivity.this, REQUEST_FILE);
                    break;
            }
        }
    };


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_topic);
        // Lets the first onResume after creation offer to restore an unsent draft. onResume clears
        // it at its end, so later resumes do not ask again.
        mOnCreate = true;
        // 分享之前没处理完的发帖注册一个广播接收者
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bbs.dorrevik.action.EXITRECEIVER");
        // Registered here and unregistered in onDestroy. It closes this page when another page
        // reports that its upload has ended.
        registerReceiver(mBroadcastReceiver, intentFilter);
        Intent getIntent = getIntent();
        // A forum id of 0 means no forum is chosen yet. The topic id is used by reply and edit,
        // and the forum name is shown in the title bar by findView.
        mForumId = getIntent.getLongExtra("forumId", 0);
        mTopicId = getIntent.getLongExtra("topicId", 0);
        mQuotedId = getIntent.getLongExtra("quotedId", -1);
        mForumName = getIntent.getStringExtra("forumName");
        findView();
        handleBrightness();
        if (mMarkPage == PAGE_EDIT || mMarkPage == PAGE_POST) {
            UploadFileUtil.requestFileUploadInfo(mForumId);// 发帖和编辑页面才需要文件上传信息
            UploadFileUtil.requestImageUploadInfo(mForumId);// 发帖和编辑页面需要图片上传信息
        }
        // initListener must run before checkPostPollPerm and initMarkPage, because it creates
        // mNoPostPermissionDialog, which checkPostNormalPerm may show. findView must run earlier
        // still, because every later step touches its views.
        initListener();
        checkPostPollPerm();
        initMarkPage(getIntent);
        // 只有回复取不到板块id
        if (0 != mForumId && mMarkPage != PAGE_REPLY)
            requestClassType();
        // Runs after the intent-driven setup, so saved state overrides the forum id, name and
        // texts that came from the intent. On a first launch the bundle is null and nothing
        // changes.
        restoreStateToView(savedInstanceState);
        // Picture, camera and file results reach the editor only through this listener, which
        // hands each finished span, its Uri and its source text to insertSpan.
        SystemFunctionUtil
                .setOnCompleteListener(new SystemFunctionUtil.OnCompleteListener() {

                    @Override
                    public void onComplete(ImageSpan span, Uri uri, String sourceCode) {
                        insertSpan(span, uri, sourceCode);
                    }
                });
        // The sending dialog created here is shown by initPostAnim and dismissed by the failure
        // callbacks.
        mSendingPostDialog = SendingPostDialog.getInstance(this);
    }

    /**
     * 判断上一次上传的发帖或者回复是否仍在进行（半小时之内），进行中则显示发帖提示弹框
     * 
     * @return 上一次上传仍在进行时返回true
     */
    private boolean isLastUploadRunning() {
        // The dialog test and the return test are exact opposites, so the dialog is shown exactly
        // when true is returned. For example, a flag written 10 minutes ago gives true. A flag
        // written 40 minutes ago, a timestamp at or after the current time, or a cleared flag
        // gives false. Edit mode reads no keys, so it always gets false.
        boolean stillRunning = true;
        // 判断上次发帖是否已经完成,是否超过半个小时
        Settings settings = new Settings(this, "bbs.settings");
        boolean isUploading = false;
        long lastTime = 0;
        if (mMarkPage == PAGE_REPLY) {
            isUploading = settings.getBoolean("SETTINGS_KEY_REPLY_UPLOADING", false);
            lastTime = settings.getLong("SETTINGS_KEY_REPLY_UPLOADING_TIME", 0);
        } else if (mMarkPage == PAGE_POST) {
            isUploading = settings.getBoolean("SETTINGS_KEY_POST_UPLOADING", false);
            lastTime = settings.getLong("SETTINGS_KEY_POST_UPLOADING_TIME", 0);
        }
        if (isUploading && System.currentTimeMillis() - lastTime < 30 * 60 * 1000
                && System.currentTimeMillis() - lastTime > 0) {
            initPostAnim(isUploading);
        }
        if (!isUploading || System.currentTimeMillis() - lastTime >= 30 * 60 * 1000
                || System.currentTimeMillis() - lastTime <= 0) {
            stillRunning = false;
        }
        return stillRunning;
    }

    private void initListener() {
        mNoPostPermissionDialog = NoPostPermissionDialog.getInstance(this);
        mNoPostPermissionDialog
                .setOnNoPostPermissionListener(new NoPostPermissionDialog.OnNoPostPermissionListener() {

                    @Override
                    public void onOk() {

                    }
                });
        // The root layout reports keyboard changes as codes: -2 when the keyboard hides and -3
        // when it shows.
        KeyboardListenRelativeLayout root = (KeyboardListenRelativeLayout) findViewById(R.id.root);
        root.setOnKeyboardStateChangedListener(new KeyboardListenRelativeLayout.IOnKeyboardStateChangedListener() {

            @Override
            public void onKeyboardStateChanged(int state) {
                switch (state) {
                    // When the keyboard hides while the emoticon panel is visible, the button must
                    // offer the keyboard. Otherwise it offers the emoticon panel again.
                    case -2: // 键盘隐藏
                        mCurrShowKeyboard = false;
                        if (mFaceViewPagerLayout.isShown()) {
                            mFace.setImageResource(R.drawable.keyboard);
                            mCurrentFaceOrKey = CURRENT_IS_KEYBOARD;
                        } else {
                            mFace.setImageResource(R.drawable.face);
                            mCurrentFaceOrKey = CURRENT_IS_FACE;
                        }
                        break;
                    case -3: // 键盘显示
                        mCurrShowKeyboard = true;
                        // mCurrShowKeyboard was just set to true, so this always picks the face
                        // icon and CURRENT_IS_FACE.
                        mFace.setImageResource(mCurrShowKeyboard ? R.drawable.face
                                : R.drawable.keyboard);
                        mCurrentFaceOrKey = mCurrShowKeyboard ? CURRENT_IS_FACE
                                : CURRENT_IS_KEYBOARD;
                    default:
                        break;
                }
            }
        });
        // When the layout resizes, for example when the keyboard opens, the scroll view jumps to
        // the bottom so the focused body stays visible. Reply mode is left alone.
        ResizeLayout resizeLayout = (ResizeLayout) findViewById(R.id.post_topic_scroll_layout);
        resizeLayout.setOnResizeListener(new ResizeLayout.OnResizeListener() {

            @Override
            public void OnResize(int w, int h, int oldw, int oldh) {
                if (mScrollLayout != null && mEditAreaEditTextHasFocus
                        && mMarkPage != PAGE_REPLY) {
                    mScrollLayout.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }
        });

    }

    /**
     * Uses the forum permission cached in settings when present. Otherwise it requests the
     * permission, and the runnable from getPermRunnable rechecks once the request completes. Until
     * then, the current mAddPollTopic value decides the button.
     */
    private void checkPostPollPerm() {
        // 检查发投票帖的权限
        if (mForumId > 0) {
            MemberForumPermTO pollPerm = PermType.getForumPermFromSetting(PostActivity.this,
                    mForumId);
            if (pollPerm != null) {
                mAddPollTopic = pollPerm.hasPerm(PermType.ADD_POLL_TOPIC);
            } else {
                PermUtil.requestPerm(this, mForumId, getPermRunnable(mForumId,
                        PermType.ADD_POLL_TOPIC));
            }
        }
        // With no forum chosen, the cached check is skipped and the button follows the last value
        // of mAddPollTopic, which starts false.
        mAddVotingBtn.setVisibility(mAddPollTopic ? View.VISIBLE : View.GONE);
    }

    /**
     * The permission is assumed to be granted unless a cached permission says otherwise, so a
     * forum with no cached permission is not blocked here. The permission runnable decides for it
     * later.
     */
    private void checkPostNormalPerm(long forumId) {
        boolean tempPostPerm = true;
        if (forumId > 0) {
            MemberForumPermTO forumPerm = PermType.getForumPermFromSetting(PostActivity.this,
                    forumId);
            if (forumPerm != null) {
                tempPostPerm = forumPerm.hasPerm(PermType.ADD_NORMAL_TOPIC);
            } else {
                PermUtil.requestPerm(this, forumId, getPermRunnable(forumId,
                        PermType.ADD_NORMAL_TOPIC));
            }
        }
        // A denial clears the forum choice, puts the placeholder title back in gray and shows the
        // no-permission dialog. The forum check in getCheckInfoBeforePost then blocks sending
        // until another forum is chosen.
        if (forumId > 0 && !tempPostPerm) {
            mForumId = 0;
            mTitleContent.setText(getString(R.string.title_post_topic));
            mTitleContent.setTextColor(getResources().getColor(R.color.font_gray));
            mNoPostPermissionDialog.show();
        }
    }

    /**
     * onCreate already called restoreStateToView with the same bundle, so the body is rebuilt a
     * second time here. The span map is cleared before each rebuild, so no span is tracked twice.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreStateToView(savedInstanceState);
    }

    private void restoreStateToView(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mForumName = savedInstanceState.getString("mForumName", null);
            if (!TextUtils.isEmpty(mForumName)) {
                mTitleContent.setText(mForumName);
                mTitleContent.setTextColor(getResources().getColor(R.color.font_black));
            }
            mForumId = savedInstanceState.getLong("mForumId", 0);
            CharSequence title = savedInstanceState.getCharSequence("mTitle", null);
            if (!TextUtils.isEmpty(title)) {
                mPostsName.setText(title);
            }
            CharSequence cat = savedInstanceState.getCharSequence("mCategory", null);
            if (!TextUtils.isEmpty(cat)) {
                mCategoryTv.setText(cat);
            }
            CharSequence body = savedInstanceState.getCharSequence("mEditArea", null);
            if (!TextUtils.isEmpty(body)) {
                // Cleared first because fromUbb is given this map to fill for the restored text,
                // and stale Uri entries would otherwise be uploaded.
                if (mUbbSpanMap.size() > 0)
                    mUbbSpanMap.clear();
                // The saved body was an Editable, and toString keeps only its characters, which
                // are the source strings insertSpan placed under each span. fromUbb builds a new
                // Spanned from them, using R.drawable.default_img as the image resource.
                Spanned spanned = UbbConverter.fromUbb(this, body.toString(), mEditAreaEditText,
                        R.drawable.default_img, mUbbSpanMap);
                mEditAreaEditText.setText(spanned);
                int selectionStart = savedInstanceState.getInt("mEditArea.selectionStart", 0);
                int selectionEnd = savedInstanceState.getInt("mEditArea.selectionEnd", 0);
                // Selection is restored only when its end lies strictly inside the new text and
                // the selection is not 0..0. For example, 5..5 in a 12-character body is applied,
                // while an end of 12 or 20 is skipped, because setSelection past the text length
                // throws.
                if (selectionEnd < spanned.length()) {
                    if (selectionStart > 0 || selectionEnd > 0)
                        mEditAreaEditText.setSelection(selectionStart, selectionEnd);
                }
            }
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveStateFromView(outState);
    }

    /**
     * Only non-empty values are written, and restoreStateToView skips empty or missing keys, so a
     * blank field keeps whatever the intent gave it. The selection is always written.
     * getSelectionStart gives -1 when there is no selection, and restore then skips it.
     */
    private void saveStateFromView(Bundle outState) {
        if (!TextUtils.isEmpty(mForumName)) {
            outState.putString("mForumName", mForumName);
        }
        if (mForumId > 0) {
            outState.putLong("mForumId", mForumId);
        }
        CharSequence title = mPostsName.getText();
        if (!TextUtils.isEmpty(title)) {
            outState.putCharSequence("mTitle", title);
        }
        CharSequence cat = mCategoryTv.getText();
        if (!TextUtils.isEmpty(cat)) {
            outState.putCharSequence("mCategory", cat);
        }
        CharSequence body = mEditAreaEditText.getText();
        if (!TextUtils.isEmpty(body)) {
            outState.putCharSequence("mEditArea", body);
        }
        int selectionStart = mEditAreaEditText.getSelectionStart();
        int selectionEnd = mEditAreaEditText.getSelectionEnd();
        outState.putInt("mEditArea.selectionStart", selectionStart);
        outState.putInt("mEditArea.selectionEnd", selectionEnd);
    }

    private void checkUnEditedTopic(final TopicTO to) {
        if (!TextUtils.isEmpty(to.getMemberInfo())) {
            // A saved draft stores its option texts joined with '#', as built in onDestroy. For
            // example "red#blue" restores two option rows, "red" and "blue".
            String[] votList = to.getMemberInfo().split("#");
            if (votList.length > 0) {
                mAddVotingBtn.setVisibility(View.GONE);
                mAddVotingLayout.setVisibility(View.VISIBLE);
                mScrollLayout.fullScroll(ScrollView.FOCUS_DOWN);
            }
            for (int i = 0; i < votList.length; i++) {
                addVotingItem(mAddVotingItemContent, votList[i]);
            }
        }
        mForumId = to.getForumId();
        // The forum title of a draft is used unless it is empty or equals the reply label.
        if (!TextUtils.isEmpty(to.getForumTitle())
                && !getString(R.string.title_reply).equals(to.getForumTitle())) {
            mTitleContent.setText(to.getForumTitle());
            mTitleContent.setTextColor(getResources().getColor(R.color.font_black));
        }
        mPostsName.setText(to.getTopicTitle());
        mUbbSpanMap.clear();
        mEditAreaEditText.setText(UbbConverter.fromUbb(this, to.getContent(), mEditAreaEditText,
                R.drawable.ic_launcher, mUbbSpanMap));

        // A saved category name means the draft had a forum, so the categories of that forum are
        // fetched again for the grid.
        if (!TextUtils.isEmpty(to.getClassDesc())) {
            mCategoryTv.setText(to.getClassDesc());
            requestClassType();
        }

        // Permissions are rechecked for the draft's forum. A forum where topics are now denied is
        // cleared again by checkPostNormalPerm.
        checkPostPollPerm();
        checkPostNormalPerm(mForumId);
    }

    private void findView() {
        // 标题栏取消、完成按钮和板块名称
        ImageView titleBackBtn = (ImageView) findViewById(R.id.post_topic_title_back);
        ImageView titleOkBtn = (ImageView) findViewById(R.id.post_topic_title_ok);
        mTitleContent = (TextView) findViewById(R.id.post_topic_title_forum);
        if (!TextUtils.isEmpty(mForumName)) {
            mTitleContent.setText(mForumName);
            mTitleContent.setTextColor(getResources().getColor(R.color.font_black));
        }
        mScrollLayout = (ScrollView) findViewById(R.id.post_topic_scroll);
        mPostsName = (EditText) findViewById(R.id.post_topic_name);
        mEditAreaEditText = (EditText) findViewById(R.id.post_topic_content);
        mFace = (ImageView) findViewById(R.id.post_topic_face);
        mAlbums = (ImageView) findViewById(R.id.post_topic_albums);
        mCamera = (ImageView) findViewById(R.id.post_topic_camera);
        mFile = (ImageView) findViewById(R.id.post_topic_file);
        ViewPager faceViewPager = (ViewPager) findViewById(R.id.post_topic_face_pager);
        mFaceViewPagerLayout = (RelativeLayout) findViewById(R.id.post_topic_face_layout);
        mCategoryLayout = (LinearLayout) findViewById(R.id.post_topic_category);
        mCategoryTv = (TextView) findViewById(R.id.post_topic_category_tv);
        mCateGoryArrow = (ImageView) findViewById(R.id.post_topic_category_arrow);
        mCategoryGv = (CustomGrid) findViewById(R.id.post_topic_category_grid);
        mCategoryLayout.setOnClickListener(mOnClickListener);
        mCategoryAdapter = new PostCategoryAdapter();
        // The adapter starts with the still-empty category list. requestClassType fills the same
        // list object later and redraws the grid.
        mCategoryAdapter.setFillData(mClassTypeList, mCategoryTv.getText().toString());
        mCategoryGv.redraw(4, mCategoryAdapter);
        mAddVotingBtn = (LinearLayout) findViewById(R.id.post_topic_add_voting_btn);
        mAddVotingLayout = (LinearLayout) findViewById(R.id.post_topic_add_voting_layout);
        mAddVotingDes = (LinearLayout) findViewById(R.id.post_topic_add_voting_des);
        ImageView addVotingItemCut = (ImageView) findViewById(R.id.post_topic_add_voting_items_cut);
        ImageView addVotingItemAdd = (ImageView) findViewById(R.id.post_topic_add_voting_items_add);
        mAddVotingNum = (EditText) findViewById(R.id.post_topic_add_voting_num);
        mDeadLine = (TextView) findViewById(R.id.post_topic_deadline);
        // The poll deadline starts as the current calendar text. fillTopicTo later keeps only the
        // part before the first space.
        mDeadLine.setText(TimeUtils.getCurrCalendar());
        LinearLayout addVotingItem = (LinearLayout) findViewById(R.id.post_topic_add_voting_item);
        mAddVotingItemContent = (LinearLayout) findViewById(R.id.post_topic_add_voting_items_content);
        mRangeLayout = (LinearLayout) findViewById(R.id.post_topic_visible_range_layout);
        mRange = (ImageView) findViewById(R.id.post_topic_visible_range);
        mRangeDes = (TextView) findViewById(R.id.post_topic_visible_range_tv);
        mTitleContent.setOnClickListener(mOnClickListener);
        titleBackBtn.setOnClickListener(mOnClickListener);
        titleOkBtn.setOnClickListener(mOnClickListener);
        mFace.setOnClickListener(mOnClickListener);
        mAlbums.setOnClickListener(mOnClickListener);
        mCamera.setOnClickListener(mOnClickListener);
        mEditAreaEditText.setOnClickListener(mOnClickListener);
        mFile.setOnClickListener(mOnClickListener);
        mAddVotingBtn.setOnClickListener(mOnClickListener);
        addVotingItemCut.setOnClickListener(mOnClickListener);
        addVotingItemAdd.setOnClickListener(mOnClickListener);
        mDeadLine.setOnClickListener(mOnClickListener);
        addVotingItem.setOnClickListener(mOnClickListener);
        mRangeLayout.setOnClickListener(mOnClickListener);
        mCategoryAdapter.setOnItemClickListener(new PostCategoryAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(int position) {
                mCategoryGv.setVisibility(View.GONE);
                // The clicked position indexes mClassTypeList, the same list the adapter was last
                // filled from.
                mCategoryTv.setText(mClassTypeList.get(position).getDesc());
                mCategoryOpen = false;
                mCurCategoryId = mClassTypeList.get(position).getId();
            }
        });
        List<View> viewList = new ArrayList<View>();
        // Page one shows emoticons 0..17, page two the rest.
        viewList.add(initPagerView(0, 18));
        // The second page runs from index 18 up to the size of EXP_CODE_NAMES, so the two pages
        // together cover every emoticon name once.
        viewList.add(initPagerView(18, ExpressionSpan.EXP_CODE_NAMES.size()));
        LinearLayout.LayoutParams pagerlayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, FrmApp.get().getScreenWidth() / 6 * 3);
        mFaceViewPagerLayout.setLayoutParams(pagerlayoutParams);
        faceViewPager.setAdapter(new ExpressionPagerAdapter(viewList));
        faceDot1 = (ImageView) findViewById(R.id.post_topic_face_layout_dot1);
        faceDot2 = (ImageView) findViewById(R.id.post_topic_face_layout_dot2);
        faceViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // One TypedArray serves every page change. Theme drawable 14 marks the current page's
            // dot, and the other dot gets the unselected image.
            TypedArray type = obtainStyledAttributes(R.styleable.dl_custom_theme);

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {
                switch (arg0) {
                    case 0:
                        faceDot1.setImageDrawable(type.getDrawable(14));
                        faceDot2.setImageResource(R.drawable.expression_dot_unselected);
                        break;
                    case 1:
                        faceDot1.setImageResource(R.drawable.expression_dot_unselected);
                        faceDot2.setImageDrawable(type.getDrawable(14));
                        break;
                    default:
                        faceDot1.setImageDrawable(type.getDrawable(14));
                        faceDot2.setImageResource(R.drawable.expression_dot_unselected);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        mEditAreaEditText.addTextChangedListener(new TextWatcher() {
            String lastEdit;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                lastEdit = String.valueOf(s);
                // Runs only for deletions or shrinking replacements (count > after). The first
                // ImageSpan in the removed range, if it is tracked for a Uri, is detached from the
                // text and its list, and the Uri key is dropped once its list is empty, so a
                // deleted picture is not uploaded. Only spans[0] is handled for each change, and
                // startUpload later drops any Uri whose string no longer appears in the text.
                if (count > after && s instanceof Spanned) {
                    ImageSpan[] spans = ((Spanned) s).getSpans(start, start + count,
                            ImageSpan.class);
                    if (spans != null && spans.length > 0) {
                        ImageSpan span = spans[0];
                        if (span instanceof UbbSpannable) {
                            Uri uri = ((UbbSpannable) span).getUri();
                            if (uri != null) {
                                List<UbbSpannable> ubbSpans = mUbbSpanMap.get(uri);
                                if (ubbSpans != null) {
                                    for (UbbSpannable ubbspan : ubbSpans) {
                                        // Spans are compared by identity, because the same Uri may
                                        // have several spans and only the deleted one must go.
                                        if (ubbspan == span) {
                                            ((Editable) s).removeSpan(span);
                                            ubbSpans.remove(ubbspan);
                                            if (ubbSpans.size() == 0)
                                                mUbbSpanMap.remove(uri);

                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                if (!lastEdit.equals(String.valueOf(arg0)))
                    ;
                debugResumeEditText(arg0);
            }
        });
        mEditAreaEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The bottom buttons work only while the body or the title has focus, and
                // handleBrightness dims them otherwise.
                mEditAreaEditTextHasFocus = hasFocus;
                mBottomClickable = mEditAreaEditTextHasFocus || mPostsNameHasFocus;
                handleBrightness();
            }
        });
        mPostsName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // In edit mode the 30-character limit turns back on only once the title gains
                // focus, so a longer loaded title stays whole until the user edits it.
                if (mMarkPage == PAGE_EDIT)
                    mLimitWordNum = true;
                mPostsNameHasFocus = hasFocus;
                mBottomClickable = mEditAreaEditTextHasFocus || mPostsNameHasFocus;
                handleBrightness();
                if (mFaceViewPagerLayout.isShown() && hasFocus) {
                    mFaceViewPagerLayout.setVisibility(View.GONE);
                }
            }
        });
        mPostsName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mLimitWordNum) {
                    if (!TextUtils.isEmpty(s.toString())) {
                        // A title longer than 30 characters is cut at 30 and the cursor is put at
                        // the end. For example, 35 characters lose characters 30 to 34. The
                        // setText inside re-enters this watcher, but the length is then 30, so
                        // nothing repeats.
                        if (s.toString().length() > 30) {
                            s.delete(30, s.toString().length());
                            mPostsName.setText(s);
                            mPostsName.setSelection(30);
                            Toast.makeText(PostActivity.this,
                                    getString(R.string.toast_post_name_to_long), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                }
            }
        });
        mAddVotingNum.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field counts as 0. Outside edit mode, a value above the option count is
                // replaced by the count. For example, typing "5" with 2 options shows the toast
                // and sets "2", and the watcher then sees 2 and stops.
                int num = 0;
                if (!TextUtils.isEmpty(mAddVotingNum.getText().toString())) {
                    num = Integer.parseInt(mAddVotingNum.getText().toString());
                }
                if (mVotingContent.size() < num && mMarkPage != PAGE_EDIT) {
                    Toast.makeText(
                            PostActivity.this,
                            getString(R.string.post_topic_allow_cnt,
                                    String.valueOf(mVotingContent.size())), Toast.LENGTH_SHORT)
                            .show();
                    mAddVotingNum.setText(String.valueOf(mVotingContent.size()));
                }
            }
        });

    }

    /**
     * Builds one emoticon page showing entries from startPosition up to endPosition. Grid
     * positions are relative to the page, so startPosition is added before indexing
     * EXP_CODE.values(). For example, the first cell of page two selects values()[18].
     */
    private View initPagerView(final int startPosition, final int endPosition) {
        LinearLayout faceGv = (LinearLayout) LayoutInflater.from(this).inflate(
                R.layout.face_gridview, null);
        GridView faceGvLayout = (GridView) faceGv.findViewById(R.id.face_gridview_layout);
        faceGvLayout.setAdapter(new FaceAdapter(this, startPosition, endPosition));
        faceGvLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ExpressionSpan.EXP_CODE expCode = ExpressionSpan.EXP_CODE.em01;
                // A position outside the grid falls back to em01. Emoticon spans are inserted with
                // a null Uri, so they never enter mUbbSpanMap and are never uploaded.
                if (position < parent.getCount()) {
                    expCode = ExpressionSpan.EXP_CODE.values()[startPosition + position];
                }
                ExpressionSpan expSpan = new ExpressionSpan(PostActivity.this, expCode);
                insertSpan(expSpan, null, expCode.getCode());
                mEditAreaEditText.requestFocus();
            }
        });
        LinearLayout.LayoutParams facegvlaoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, FrmApp.get().getScreenWidth() / 2
                        + FrmApp.get().getIntForScalX(10));
        faceGv.setLayoutParams(facegvlaoutParams);
        return faceGv;
    }

    /**
     * getIntent normally returns the launching intent, so the null branch only guards. A missing
     * tag, or one outside PAGE_POST..PAGE_EDIT, falls back to posting a topic.
     */
    private void initMarkPage(Intent intent) {
        if (intent == null) {
            mMarkPage = PAGE_POST;
        } else {
            mMarkPage = intent.getIntExtra("mark_multiple_page_tag", PAGE_POST);
            if (mMarkPage > PAGE_EDIT || mMarkPage < PAGE_POST)
                mMarkPage = PAGE_POST;
            if (mMarkPage == PAGE_EDIT) {
                // Edit mode turns off the length limit before the topic loads, so its title and
                // options are set without being cut. It then fetches the topic to edit.
                mLimitWordNum = false;
                requestTopicGoEdit();
            }
        }
        switch (mMarkPage) {
            case PAGE_POST:
                // 从发帖来的
                checkPostNormalPerm(mForumId);
                break;
            case PAGE_REPLY:
                // 从回复来的
                mRange.setAlpha(50);
                mRangeDes.setTextColor(getResources().getColor(R.color.font_dark_gray1));
                mTitleContent.setText(getString(R.string.title_reply));
                mTitleContent.setBackgroundColor(Color.TRANSPARENT);
                mTitleContent.setClickable(false);
                mTitleContent.setTextColor(getResources().getColor(R.color.font_white));
                mTitleContent.setGravity(Gravity.CENTER);
                mPostsName.setVisibility(View.GONE);
                mCategoryLayout.setVisibility(View.GONE);
                mAddVotingBtn.setVisibility(View.GONE);
                mFile.setVisibility(View.GONE);
                mAddVotingLayout.setVisibility(View.GONE);
                break;
            case PAGE_EDIT:
                // 从编辑来的
                checkPostNormalPerm(mForumId);
                mTitleContent.setClickable(false);
                // The loading dialog stays up until refreshTopicGoEdit or the failure callback
                // dismisses it. Back pressed meanwhile dismisses it and closes the page.
                mLoadingDialog = LoadingDialog.getInstance(this);
                mLoadingDialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * Both selection ends are -1 when the editor has no cursor. The span then goes at the end of
     * non-empty text, or at 0 when the text is empty.
     */
    private void insertSpan(ImageSpan span, Uri uri, String source) {
        int selectionStart = mEditAreaEditText.getSelectionStart();
        int selectionEnd = mEditAreaEditText.getSelectionEnd();
        Editable e = mEditAreaEditText.getText();
        if (selectionStart == -1 && selectionEnd == -1) {
            if (mEditAreaEditText != null && !TextUtils.isEmpty(mEditAreaEditText.getText())) {
                selectionStart = mEditAreaEditText.getText().length();
                selectionEnd = mEditAreaEditText.getText().length();
            } else {
                selectionStart = 0;
                selectionEnd = 0;
            }
        }
        e.replace(selectionStart, selectionEnd, source);
        // The source string replaces the selection, and the span covers exactly that string. For
        // example, with the cursor at 5 and a 12-character source, the span covers 5..17 and the
        // cursor moves to 17. Deleting any part of it then triggers the body watcher's span
        // tracking.
        int end = selectionStart + source.length();
        e.setSpan(span, selectionStart, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 支持表情文字混编
        mEditAreaEditText.setText(e);
        mEditAreaEditText.setSelection(end); // EditText.setSelection(int
                                             // start)其实是把那个插入点/光标移到指定位置而已
        if (uri != null && span instanceof UbbSpannable) {
            putUbbSpannable(uri, (UbbSpannable) span);
        }
    }

    private void debugResumeEditText(Editable e) {
        ImageSpan[] spans = e.getSpans(0, e.length(), ImageSpan.class);
    }

    /**
     * Creates the list for a Uri on its first span. A second insert of the same file appends to
     * the list, so the upload callback updates every copy.
     */
    private void putUbbSpannable(Uri uri, UbbSpannable ubbspan) {
        List<UbbSpannable> spanList = mUbbSpanMap.get(uri);
        if (spanList == null) {
            spanList = new ArrayList<UbbSpannable>();
            mUbbSpanMap.put(uri, spanList);
        }
        spanList.add(ubbspan);
    }

    /**
     * Nothing is shown or uploaded when the poll checks fail, since verifyVotePart has already
     * posted its toast. Otherwise the sending dialog opens without the posting line and the
     * uploads begin.
     */
    private void postings() {
        if (verifyVotePart()) {
            initPostAnim(false);
            startUpload();
        }
        if (mMarkPage == PAGE_REPLY) {
        }
    }

    /**
     * 检查投票选项
     */
    private boolean verifyVotePart() {
        // Applies only when poll rows exist. It fails when the allowed-vote count is empty or
        // below 1, or when any option is empty. Toasts go through FrmApp.post, and fillTopicTo
        // repeats the same checks later, once the uploads end.
        if (mVotingContent != null && mVotingContent.size() > 0) {
            if (TextUtils.isEmpty(mAddVotingNum.getText())
                    || Integer.parseInt(mAddVotingNum.getText().toString()) < 1) {
                FrmApp.get().post(new Runnable() {
                    public void run() {
                        Toast.makeText(PostActivity.this,
                                getString(R.string.toast_poll_at_least_1), Toast.LENGTH_SHORT)
                                .show();
                    }
                });
                return false;
            }
            List<TopicPollOptionsTO> optionsList = new ArrayList<TopicPollOptionsTO>();
            for (int i = 0; i < mVotingContent.size(); i++) {
                if (TextUtils.isEmpty(mVotingContent.get(i).getText())) {
                    FrmApp.get().post(new Runnable() {
                        public void run() {
                            Toast.makeText(PostActivity.this,
                                    getString(R.string.toast_poll_content_no_null),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    return false;
                }
                TopicPollOptionsTO optionTO = new TopicPollOptionsTO();
                optionTO.setName(mVotingContent.get(i).getText().toString());
                optionsList.add(optionTO);
            }
            // In edit mode the option count must equal the loaded count. For example, 3 options
            // loaded and 4 now is refused, with the empty-option message.
            if (optionsList.size() != mFromGoEditVotCnt && mMarkPage == PAGE_EDIT) {
                FrmApp.get().post(new Runnable() {
                    public void run() {
                        Toast.makeText(PostActivity.this, getString(R.string.toast_poll_content_no_null),
                                Toast.LENGTH_SHORT).show();
                    }
                });
                return false;
            }
        }
        return true;
    }

    /**
     * Called with false for a fresh send. It is called with true from isLastUploadRunning when a
     * recent upload is still marked as running, which adds the posting line in post mode. The skip
     * label depends on the page mode and on whether the page came from a share.
     */
    private void initPostAnim(boolean isUploading) {
        mSendingPostDialog.show();
        if (mMarkPage == PAGE_REPLY) {
            mSendingPostDialog.showSkip(getString(R.string.post_topic_sending_pop_skip_topic));
            mSendingPostDialog
                    .showInfoDes(getString(R.string.post_topic_sending_pop_info1_replying));
        } else if (mMarkPage == PAGE_POST) {
            mSendingPostDialog
                    .showSkip(getString(mFromPostSend ? R.string.post_topic_sending_pop_skip_topic
                            : R.string.post_topic_sending_pop_skip));
            if (isUploading)
                mSendingPostDialog
                        .showInfoDes(getString(R.string.post_topic_sending_pop_info1_posting));
        } else if (mMarkPage == PAGE_EDIT) {
            mSendingPostDialog.showSkip(getString(R.string.post_topic_sending_pop_skip_topic));
        }
        mSendingPostDialog.setOnSendingPostListener(new SendingPostDialog.OnSendingPostListener() {
            @Override
            public void onSkip() {
                mSendingPostDialog.dismiss();
                // 后退或者跳过直接到发帖列表，跳过需要刷新列表，后退不需要刷新列表
                // 回复不需要刷新列表
                if (mMarkPage == PAGE_POST) {
                    // Skipping in post mode sets the skip flag so the later add-success callback
                    // does not open the new topic. It also broadcasts a topic-list refresh
                    // carrying the forum and topic ids, then closes the page. Other modes just
                    // close.
                    Settings settings = new Settings(PostActivity.this, "bbs.settings");
                    settings.setBoolean("SETTINGS_KEY_HAS_SKIP_TOPIC_LIST", true);
                    Intent intent = new Intent("com.bbs.dorrevik.action.EXITRECEIVER");
                    intent.putExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA",
                            "SETTINGS_KEY_NEED_REFRESH_TOPIC_LIST");
                    intent.putExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA_FORUMID",
                            String.valueOf(mForumId));
                    intent.putExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA_FORUMNAME",
                            String.valueOf(mForumName));
                    intent.putExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA_TOPICID",
                            String.valueOf(mTopicId));
                    sendBroadcast(intent);
                }
                finish();
            }

            @Override
            public void onBackKey() {
                finish();
            }
        });
    }

    /**
     * Reached only through tryPost, once no Uri is left to upload. The editor text is converted by
     * UbbConverter.toUbb and sent by the request that fits the page mode.
     */
    private void post() {
        switch (mMarkPage) {
            case PAGE_POST:
                String content = UbbConverter.toUbb(mEditAreaEditText.getText());
                pagePosting(content);
                break;
            case PAGE_REPLY:
                String pageReply = UbbConverter.toUbb(mEditAreaEditText.getText());
                pageReply(pageReply);
                break;
            case PAGE_EDIT:
                String pageEdit = UbbConverter.toUbb(mEditAreaEditText.getText());
                pageEdit(pageEdit);
                break;
            default:
                break;
        }
    }

    protected void doActivityResult(int requestCode, int resultCode, Intent data, Bundle opts) {
        onLoginResult(opts);
        // Cancelled pickers change nothing, but the login result above is still handled.
        if (resultCode == RESULT_CANCELED)
            return;
        // data may be null, for example after a camera capture, so the Uri may be null and only
        // the album and file handlers receive it.
        Uri fileUri = (data == null) ? null : data.getData();
        switch (requestCode) {
            case REQUEST_ALBUMS:
                SystemFunctionUtil.doAlbumsActivityResult(this, fileUri, "[img]%s[/img]");
                break;
            case REQUEST_CAMERA:
                SystemFunctionUtil.doCameraActivityResult(this, "[img]%s[/img]");
                break;
            case REQUEST_FILE:
                SystemFunctionUtil.doFileActivityResult(this, fileUri);
                break;
            case REQUEST_FORUM:
                // A picked forum replaces the id and name and rechecks both permissions, which may
                // clear it again, then fetches its categories. The category text already shown is
                // kept.
                if (data != null) {
                    String resultForum = data.getStringExtra("result_forum");
                    mForumId = data.getLongExtra("result_forum_id", 0);
                    mForumName = resultForum;
                    mTitleContent.setText(resultForum);
                    mTitleContent.setTextColor(getResources().getColor(R.color.font_black));
                    checkPostPollPerm();
                    checkPostNormalPerm(mForumId);
                    requestClassType();
                }
        }
    }

    /**
     * Back closes the first open layer in this order: loading dialog (which also closes the page),
     * permission dialog, emoticon panel, date popup. While the sending dialog is shown, back does
     * nothing here. Only when none of these is open does the default back run.
     */
    public void onBackPressed() {
        if (mLoadingDialog != null && mLoadingDialog.isShow()) {
            mLoadingDialog.dismiss();
            finish(); // 直接finish()
        } else if (mNoPostPermissionDialog != null && mNoPostPermissionDialog.isShowing()) {
            mNoPostPermissionDialog.dismiss();
        } else if (mFaceViewPagerLayout.isShown()) {
            mFaceViewPagerLayout.setVisibility(View.GONE);
        } else if (mDatePop != null && mDatePop.isShow()) {
            // 只隐藏日历，不退出页面
            mDatePop.dismissPopupWindow();
        } else if (mSendingPostDialog != null && mSendingPostDialog.isShow()) {

        } else {
            super.onBackPressed();
        }
    }

    /**
     * @param contentStr edittext框的文本，不传递为null
     */
    private void addVotingItem(final LinearLayout parentLayout, String contentStr) {
        // At most 20 option rows. A further add only shows a toast.
        if (parentLayout.getChildCount() >= 20) {
            Toast.makeText(this, getString(R.string.toast_post_vote_num_to_long), Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        final RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this).inflate(
                R.layout.post_topic_voting_item, null);
        final TextView index = (TextView) layout.findViewById(R.id.post_topic_voting_item_index);
        final EditText content = (EditText) layout
                .findViewById(R.id.post_topic_voting_item_content);
        content.setHint(getString(R.string.post_up_to_30_char));
        content.requestFocus();
        if (!TextUtils.isEmpty(contentStr)) {
            content.setText(contentStr);
        } else {
            content.setText("");
        }
        final ImageView cut = (ImageView) layout.findViewById(R.id.post_topic_voting_item_cut);
        mVotingContent.add(content);
        // Rows are numbered from 1 using the child count before the new row is added. For example,
        // with 2 rows present the new row shows "3".
        index.setText(String.valueOf(parentLayout.getChildCount() + 1));
        // In edit mode rows cannot be deleted and the poll description is hidden, which keeps the
        // option count equal to mFromGoEditVotCnt unless rows are added.
        if (mMarkPage == PAGE_EDIT) {
            cut.setVisibility(View.GONE);
            mAddVotingDes.setVisibility(View.GONE);
        }
        cut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                parentLayout.removeView(layout);
                mVotingContent.remove(content);
                // 重新编号剩余的投票项
                RelativeLayout childLayout = null;
                LinearLayout contentLayout = null;
                TextView childIndex = null;
                // Renumbers the remaining rows after a removal. This expects each row's first
                // child to be a LinearLayout whose first child is the index TextView, as in
                // post_topic_voting_item.
                for (int i = 0; i < parentLayout.getChildCount(); i++) {
                    childLayout = (RelativeLayout) parentLayout.getChildAt(i);
                    contentLayout = (LinearLayout) childLayout.getChildAt(0);
                    childIndex = (TextView) contentLayout.getChildAt(0);
                    childIndex.setText(String.valueOf(i + 1));
                }
                // Removing the last row hides the poll section and shows the add-poll button
                // again.
                if (parentLayout.getChildCount() == 0) {
                    mAddVotingBtn.setVisibility(View.VISIBLE);
                    mAddVotingLayout.setVisibility(View.GONE);
                }
            }
        });
        content.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean isFocus) {
                if (isFocus) {
                    if (mFaceViewPagerLayout != null) {// 表情框开启的时候切换到投票子项编辑 表情框还开着 关闭面板
                        mFaceViewPagerLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
        content.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Option text follows the same 30-character cut as the title, with its own toast.
                if (mLimitWordNum) {
                    if (!TextUtils.isEmpty(s.toString())) {
                        if (s.toString().length() > 30) {
                            s.delete(30, s.toString().length());
                            content.setText(s);
                            content.setSelection(30);
                            Toast.makeText(PostActivity.this,
                                    getString(R.string.toast_post_vote_item_to_long),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
        parentLayout.addView(layout);
        parentLayout.invalidate();
        mScrollLayout.fullScroll(ScrollView.FOCUS_DOWN);
    }

    /**
     * Lengths are measured on the trimmed editor text, which includes the source strings under
     * pictures and emoticons. For example, "  hello  " trims to 5 characters and fails the
     * at-least-10 rule for topics.
     */
    private String getCheckInfoBeforePost() {
        String s = null;
        // A reply needs between 1 and 20000 trimmed characters, and the over-limit message
        // includes the actual length.
        if (mMarkPage == PAGE_REPLY) {
            if (mEditAreaEditText.getText().toString().trim().length() > 20000) {
                s = getString(R.string.toast_reply_content_no_more_than_20000,
                        String.valueOf(mEditAreaEditText.getText().toString().trim().length()));
            } else if (mEditAreaEditText.getText().toString().trim().length() == 0) {
                s = getString(R.string.toast_reply_content_no_null);
            }
        } else {
            // For a topic, the forum counts as unchosen while the title bar is empty or still
            // shows the placeholder. The title then needs at least 4 trimmed characters and the
            // body 10 to 20000.
            if (TextUtils.isEmpty(mTitleContent.getText().toString().trim())
                    || getString(R.string.title_post_topic).equals(
                            mTitleContent.getText().toString().trim())) {
                s = getString(R.string.toast_forum_no_null);
            } else if (TextUtils.isEmpty(mPostsName.getText().toString().trim())) {
                s = getString(R.string.toast_post_title_no_null);
            } else if (mPostsName.getText().toString().trim().length() < 4) {
                s = getString(R.string.toast_topic_title_at_least_4);
            } else if (TextUtils.isEmpty(mEditAreaEditText.getText().toString().trim())) {
                s = getString(R.string.toast_topic_content_no_null);
            } else if (mEditAreaEditText.getText().toString().trim().length() > 20000) {
                s = getString(R.string.toast_topic_content_no_more_than_20000, String.valueOf(
                        mEditAreaEditText.getText().toString().trim().length()));
            } else if (mEditAreaEditText.getText().toString().trim().length() < 10) {
                s = getString(R.string.toast_topic_content_at_least_10);
            } else if (mAddVotingItemContent != null && mAddVotingItemContent.getChildCount() == 1) {
                s = getString(R.string.toast_voting_item_at_least_2);
            }
        }
        return s;
    }

    // 收集一下输出的信息,供发主题或者修改主题之用
    private TopicTO fillTopicTo(String content) {
        // Returns null, after posting a toast, on the same poll failures that verifyVotePart
        // checks. The callers then dismiss the sending dialog.
        TopicTO to = new TopicTO();
        to.setForumId(mForumId);
        to.setTopicId(mTopicId);
        to.setTitle(mPostsName.getText().toString());
        to.setContent(content);
        to.setPoll(mVotingContent != null && mVotingContent.size() > 0);
        to.setShowNeedLogin(mLoginVisible);
        if (mVotingContent != null && mVotingContent.size() > 0) {
            if (TextUtils.isEmpty(mAddVotingNum.getText())
                    || Integer.parseInt(mAddVotingNum.getText().toString()) < 1) {
                FrmApp.get().post(new Runnable() {
                    public void run() {
                        Toast.makeText(PostActivity.this,
                                getString(R.string.toast_poll_at_least_1), Toast.LENGTH_SHORT)
                                .show();
                    }
                });
                return null;
            }
            TopicPollTO pollTo = new TopicPollTO();
            List<TopicPollOptionsTO> optionsList = new ArrayList<TopicPollOptionsTO>();
            for (int i = 0; i < mVotingContent.size(); i++) {
                if (TextUtils.isEmpty(mVotingContent.get(i).getText())) {
                    FrmApp.get().post(new Runnable() {
                        public void run() {
                            Toast.makeText(PostActivity.this,
                                    getString(R.string.toast_poll_content_no_null),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    return null;
                }
                TopicPollOptionsTO optionTO = new TopicPollOptionsTO();
                optionTO.setName(mVotingContent.get(i).getText().toString());
                optionsList.add(optionTO);
            }
            if (optionsList.size() != mFromGoEditVotCnt && mMarkPage == PAGE_EDIT) {
                FrmApp.get().post(new Runnable() {
                    public void run() {
                        Toast.makeText(PostActivity.this, getString(R.string.toast_poll_content_no_null),
                                Toast.LENGTH_SHORT).show();
                    }
                });
                return null;
            }
            pollTo.setId(mPollId);
            // Only the part before the first space of the deadline text is sent. For example, "X
            // Y" sends "X". The allowed count parses without error, because it was checked as
            // non-empty above.
            pollTo.setExpiredDate(mDeadLine.getText().toString().split(" ")[0]);
            pollTo.setAllowPollCnt(Integer.parseInt(mAddVotingNum.getText().toString()));
            pollTo.setOptions(optionsList);
            to.setTopicPoll(pollTo);
        }
        return to;
    }

    /**
     * mPicList and mFileList are built by the upload callbacks. Each is sent as its JSON text, or
     * as an empty string when nothing was uploaded.
     */
    private void pagePosting(String content) {
        TopicTO to = fillTopicTo(content);
        if (to == null) {
            mSendingPostDialog.dismiss();
            return;
        } else {
            requestTopicAdd(to, mCurCategoryId, mPicList == null ? "" : mPicList.toString(),
                    mFileList == null ? "" : mFileList.toString());
        }
    }

    private void pageEdit(String content) {
        TopicTO to = fillTopicTo(content);
        if (to == null) {
            mIsUploading = false;
            saveUploadState(mIsUploading);// 产生了异常就把上传状态置为false
            mSendingPostDialog.dismiss();
            return;
        } else {
            // to is never null here. The poll flag is true only when the topic carries a poll with
            // at least one option.
            if (to == null || to.getTopicPoll() == null || to.getTopicPoll().getOptions() == null
                    || to.getTopicPoll().getOptions().size() == 0) {
                to.setPoll(false);
            } else {
                to.setPoll(true);
            }

            requestTopicEdit(to, mCurCategoryId, String.valueOf(mPollId),
                    mPicList == null ? "" : mPicList.toString(),
                    mFileList == null ? "" : mFileList.toString());
        }
    }

    /**
     * pageReply sends only the text and the quoted id. Pictures still get uploaded first, and the
     * upload callbacks point their spans at the server url, but the picture and file lists are not
     * sent with a reply.
     */
    private void pageReply(String replyContent) {
        if (TextUtils.isEmpty(mEditAreaEditText.getText().toString())) {
            Toast.makeText(this, getString(R.string.toast_reply_content_no_null), Toast.LENGTH_SHORT)
                    .show();
        } else {
            // Both branches send the upload-completed broadcast carrying this page's hashCode, so
            // the receiver here ignores it while other pages close.
            final AsyncCallback<SimpleMessageTO> callback = new AsyncCallback<SimpleMessageTO>() {
                @Override
                public void onSuccess(SimpleMessageTO result) {
                    if (result != null) {
                        FrmApp.get().post(new Runnable() {
                            public void run() {
                                Intent intent = new Intent("com.bbs.dorrevik.action.EXITRECEIVER");
                                intent.putExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA",
                                        "SETTINGS_KEY_NEED_REMOVE_TOPIC_REPLY_CACHE");
                                intent.putExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA_FORUMID",
                                        String.valueOf(mForumId));
                                intent.putExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA_TOPICID",
                                        String.valueOf(mTopicId));
                                sendBroadcast(intent);
                                // mPostSuccess makes onDestroy clear the saved topic and skip
                                // saving a draft.
                                mPostSuccess = true;
                                Toast.makeText(PostActivity.this,
                                        getString(R.string.toast_reply_success), Toast.LENGTH_SHORT)
                                        .show();
                                SaveTopicUtil.clearReply(PostActivity.this);

                                finish();
                            }
                        });
                    } else if (mEditAreaEditText != null) {
                        SaveTopicUtil.saveReply(PostActivity.this,
                                mEditAreaEditText.getText().toString());
                    }
                    // A null result keeps the reply text through SaveTopicUtil.saveReply, as a
                    // failure does, so onResume can offer it again next time.
                    sendUploadingCompletedBroadcast(); // 更新正在回复标识
                }

                @Override
                public void onFailure(Throwable e) {
                    if (mEditAreaEditText != null) {
                        // 出现错误时缓存本地
                        SaveTopicUtil.saveReply(PostActivity.this,
                                mEditAreaEditText.getText().toString());
                    }
                    handleError(e);
                    sendUploadingCompletedBroadcast(); // 更新正在回复标识
                }
            };
            BaseJsonRequest<SimpleMessageTO> req = UriHelper.getTopicReplyRequest(this, callback,
                    mForumId, mTopicId, replyContent, mQuotedId);
            req.setShouldCache(false);
            FrmApp.get().addRequest(req);
        }
    }

    private void requestTopicAdd(TopicTO to, long cid, String picList, String fileList) {
        // Both callbacks clear the flag through saveUploadState, which writes the current time,
        // and both reset the uploaded lists after use. UI work is posted through FrmApp.
        AsyncCallback<TopicTO> callback = new AsyncCallback<TopicTO>() {
            @Override
            public void onSuccess(final TopicTO result) {
                mIsUploading = false; // 发帖成功或失败，清除正在上传的标志
                saveUploadState(mIsUploading);
                if (result != null) {
                    FrmApp.get().post(new Runnable() {
                        public void run() {
                            mPostSuccess = true;
                            Intent intent = new Intent("com.bbs.dorrevik.action.EXITRECEIVER");
                            intent.putExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA",
                                    "SETTINGS_KEY_NEED_REFRESH_TOPIC_LIST");
                            intent.putExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA_FORUMID",
                                    String.valueOf(mForumId));
                            intent.putExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA_FORUMNAME",
                                    String.valueOf(mForumName));
                            intent.putExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA_TOPICID",
                                    String.valueOf(mTopicId));
                            sendBroadcast(intent);
                            // 成功后清除本地缓存
                            SaveTopicUtil.clearTopic(PostActivity.this);
                            Toast.makeText(PostActivity.this,
                                    getString(R.string.toast_topic_add_success), Toast.LENGTH_SHORT)
                                    .show();
                            Settings settings = new Settings(PostActivity.this, "bbs.settings");
                            // The new topic opens only when skip was not pressed. In either case
                            // the page then closes.
                            if (!settings.getBoolean("SETTINGS_KEY_HAS_SKIP_TOPIC_LIST", false)) {
                                settings.setBoolean("SETTINGS_KEY_HAS_SKIP_TOPIC_LIST", false);
                                Intent skipIntent = new Intent(PostActivity.this,
                                        TopicActivity.class);
                                skipIntent.putExtra("forumId", result.getForumId());
                                skipIntent.putExtra("topicId", result.getTopicId());
                                startActivity(skipIntent);
                            }
                            finish();
                        }
                    });

                }
                // 填上图片的url之后 记得置空
                mPicList = null;
                mFileList = null;
                sendUploadingCompletedBroadcast(); // 更新正在发帖标识
            }

            @Override
            public void onFailure(Throwable e) {
                mIsUploading = false; // 发帖成功或失败，清除正在上传的标志
                saveUploadState(mIsUploading);

                FrmApp.get().post(new Runnable() {
                    public void run() {
                        // 发帖失败原因菊花被关闭，失败原因展现在视图当中
                        mSendingPostDialog.dismiss();
                    }
                });
                handleError(e);
                mPicList = null;
                mFileList = null;
                sendUploadingCompletedBroadcast(); // 更新正在发帖标识
            }
        };

        // The flag and its timestamp are written before the request. isLastUploadRunning() uses
        // them to show the dialog again if the page reopens within 30 minutes.
        mIsUploading = true;// true表示现在正在上传帖子
        Settings settings = new Settings(this, "bbs.settings");
        settings.setBoolean("SETTINGS_KEY_POST_UPLOADING", mIsUploading);
        settings.setLong("SETTINGS_KEY_POST_UPLOADING_TIME", System.currentTimeMillis());
        BaseJsonRequest<TopicTO> req = UriHelper.getTopicAddRequest(this, callback, to, cid,
                picList, fileList);
        req.setShouldCache(false);
        FrmApp.get().addRequest(req);
    }
    
    private void requestTopicEdit(TopicTO to, long cid, String pollId, String picList, String fileList) {
        // Edit mode writes the post keys directly, with time 0, because saveUploadState writes
        // nothing when mMarkPage is PAGE_EDIT.
        AsyncCallback<SimpleMessageTO> callback = new AsyncCallback<SimpleMessageTO>() {
            @Override
            public void onSuccess(SimpleMessageTO result) {
                mIsUploading = false; // 发帖成功或失败，清除正在上传的标志
                Settings settings = new Settings(PostActivity.this, "bbs.settings");
                settings.setBoolean("SETTINGS_KEY_POST_UPLOADING", mIsUploading);
                settings.setLong("SETTINGS_KEY_POST_UPLOADING_TIME", 0);
                if (result != null) {
                    FrmApp.get().post(new Runnable() {
                        public void run() {
                            Intent intent = new Intent("com.bbs.dorrevik.action.EXITRECEIVER");
                            intent.putExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA",
                                    "SETTINGS_KEY_NEED_REFRESH_TOPIC_LIST");
                            intent.putExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA_FORUMID",
                                    String.valueOf(mForumId));
                            sendBroadcast(intent);

                            // 刷新主题详情
                            Intent intent1 = new Intent("com.bbs.dorrevik.action.EXITRECEIVER");
                            // A second broadcast asks for the cached detail of this topic to be
                            // removed, so the topic page shows the edit.
                            intent1.putExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA",
                                    "SETTINGS_KEY_NEED_REMOVE_TOPIC_DETAIL_CACHE");
                            intent1.putExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA_FORUMID",
                                    String.valueOf(mForumId));
                            intent1.putExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA_TOPICID",
                                    String.valueOf(mTopicId));
                            sendBroadcast(intent1);
                            // After an edit succeeds, mPostSuccess stays false.
                            mPostSuccess = false;

                            finish();
                            mPicList = null;
                            mFileList = null;
                            Toast.makeText(PostActivity.this,
                                    getString(R.string.toast_topic_edit_success), Toast.LENGTH_SHORT)
                                    .show();
                            SaveTopicUtil.clearTopic(PostActivity.this);
                        }
                    });
                }
                sendUploadingCompletedBroadcast(); // 更新正在发帖标识
            }

            @Override
            public void onFailure(Throwable e) {
                mIsUploading = false; // 发帖成功或失败，清除正在上传的标志
                Settings settings = new Settings(PostActivity.this, "bbs.settings");
                settings.setBoolean("SETTINGS_KEY_POST_UPLOADING", mIsUploading);
                settings.setLong("SETTINGS_KEY_POST_UPLOADING_TIME", 0);
                FrmApp.get().post(new Runnable() {
                    public void run() {
                        mSendingPostDialog.dismiss();
                    }
                });
                handleError(e);
                sendUploadingCompletedBroadcast(); // 更新正在发帖标识
            }
        };

        mIsUploading = true;// true表示现在正在上传帖子
        Settings settings = new Settings(this, "bbs.settings");
        settings.setBoolean("SETTINGS_KEY_POST_UPLOADING", mIsUploading);
        settings.setLong("SETTINGS_KEY_POST_UPLOADING_TIME", System.currentTimeMillis());
        BaseJsonRequest<SimpleMessageTO> req = UriHelper.getTopicEditRequest(this, callback, to, cid, pollId,
                picList, fileList);
        req.setShouldCache(false);
        FrmApp.get().addRequest(req);
    }
    
    private void requestTopicGoEdit() {
        // Loads the topic for editing. mPollId is kept so the edit request names the poll it
        // changes.
        DataCallback<TopicTO> callback = new DataCallback<TopicTO>() {

            public void onSuccess(TopicTO result) {
                if (result != null) {
                    TopicPollTO topicPoll = result.getTopicPoll();
                    mIsPoll = result.isPoll();
                    if (topicPoll != null && topicPoll.getOptions() != null) {
                        // mIsPoll is recorded here, but pageEdit sets the sent poll flag from the
                        // options alone.
                        mPollId = topicPoll.getId();
                    }
                    refreshTopicGoEdit(result);
                }
            }

            @Override
            public void onFailure(Throwable ex) {
                if (mLoadingDialog != null)
                    mLoadingDialog.dismiss();
                // 这里不finish，可以让用户等待区域局部重新加载;但是至于开始就出错的话，请用户重新进入
                handleError(ex);
            }
        };
        BaseJsonRequest<TopicTO> req = UriHelper.getTopicGoEditRequest(this, callback, mForumId,
                mTopicId);
        req.setShouldCache(false);
        FrmApp.get().addRequest(req);

    }

    /**
     * Fills the form from the loaded topic. The cursor goes to the end of the title and the body,
     * and the range icon follows isLoginVisibale.
     */
    private void refreshTopicGoEdit(TopicTO to) {
        if (mLoadingDialog != null)
            mLoadingDialog.dismiss();
        mTitleContent.setText(to.getForumTitle());
        mTitleContent.setTextColor(getResources().getColor(R.color.font_black));
        mPostsName.setText(to.getTitle());
        mPostsName.setSelection(to.getTitle().length());
        mCategoryTv.setText(to.getClassDesc());
        mCurCategoryId = to.getClassId();
        mLoginVisible = to.isLoginVisibale();
        TypedArray type = obtainStyledAttributes(R.styleable.dl_custom_theme);
        mRange.setImageDrawable(mLoginVisible ? type.getDrawable(1) : type
                .getDrawable(2));
        TopicPollTO pollTo = to.getTopicPoll();
        if (pollTo != null && pollTo.getOptions() != null) {
            if (pollTo.getOptions().size() > 0) {
                List<TopicPollOptionsTO> optionTo = pollTo.getOptions();
                // The loaded option count is stored before any rows are added, and verifyVotePart
                // compares against it later.
                mFromGoEditVotCnt = optionTo.size();
                mAddVotingBtn.setVisibility(View.GONE);
                mAddVotingLayout.setVisibility(View.VISIBLE);
                mScrollLayout.fullScroll(ScrollView.FOCUS_DOWN);
                mDeadLine.setText(pollTo.getExpiredDate());
                // The allowed count is set before any option row exists. The count watcher does
                // not clamp in edit mode, so the value survives.
                mAddVotingNum.setText(String.valueOf(pollTo.getAllowPollCnt()));
                for (int i = 0; i < optionTo.size(); i++) {
                    addVotingItem(mAddVotingItemContent, optionTo.get(i).getName());
                }
            }
        }
        // The add-poll button is hidden in every case, so an edit cannot add a poll to a topic
        // that has none.
        mAddVotingBtn.setVisibility(View.GONE);
        mUbbSpanMap.clear();
        mEditAreaEditText.setText(UbbConverter.fromUbb(this, to.getContent(), mEditAreaEditText,
                R.drawable.ic_launcher, mUbbSpanMap));
        mEditAreaEditText.setSelection(mEditAreaEditText.getText().toString().length());
    }

    private void handleError(Throwable e) {
        // Server errors arrive URL-encoded and are decoded as UTF-8. Text from "[topic=" onward is
        // dropped before showing. For example, "Denied [topic=5]" shows "Denied". Other errors
        // show their message only when it is non-empty.
        if (e instanceof AppSrvException) {
            try {
                final String toastInfo = URLDecoder.decode(
                        ((AppSrvException) e).getmAppSrvMessage(), "utf-8");
                FrmApp.get().post(new Runnable() {
                    @Override
                    public void run() {
                        String temp = toastInfo;
                        if (temp.contains("[topic=")) {
                            // 去掉提示中的主题链接
                            temp = temp.substring(0, toastInfo.indexOf("[topic="));
                        }
                        // A server message containing the cannot-post-poll text is replaced by the
                        // app's own poll-permission message.
                        if (temp.indexOf(getString(R.string.toast_cannot_post_voting_topic)) != -1) {
                            Toast.makeText(PostActivity.this,
                                    getString(R.string.toast_no_permission_post_voting_topic),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(PostActivity.this, temp, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } catch (UnsupportedEncodingException e1) {
                // ignore
            }
        } else {
            final String msg = e.getMessage();
            if (!TextUtils.isEmpty(msg)) {
                FrmApp.get().post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(PostActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                });

            }
        }
        // 如果登录已经过期，提醒用户重新登录
        LoginUtil.checkExpired(this, e);
    }

    private void requestClassType() {
        // 请求分类
        if (mForumId > 0) {
            // The result is copied into mClassTypeList in place and the grid is redrawn with the
            // category text currently shown. A null result leaves the old list.
            DataCallback<List<ClassTypeTO>> callback = new DataCallback<List<ClassTypeTO>>() {
                @Override
                public void onSuccess(List<ClassTypeTO> result) {
                    if (result != null) {
                        mClassTypeList.clear();
                        mClassTypeList.addAll(result);
                        mCategoryAdapter.setFillData(mClassTypeList,
                                mCategoryTv.getText().toString());
                        mCategoryGv.redraw(4, mCategoryAdapter);
                    }
                }

                @Override
                public void onFailure(Throwable ex) {
                    handleError(ex);

                }
            };
            BaseJsonRequest<List<ClassTypeTO>> req = UriHelper.getClassTypeRequest(this, callback,
                    mForumId);
            FrmApp.get().addRequest(req);
        }

    }

    /**
     * Hides the keyboard for both fields when the page leaves the foreground.
     */
    protected void onPause() {
        super.onPause();
        hideSoftInputFromWindow(mEditAreaEditText.getWindowToken(), 0);
        hideSoftInputFromWindow(mPostsName.getWindowToken(), 0);
    }

    protected void onDestroy() {
        // The cache clear and receiver unregister come first so they run on every path. The
        // finally block makes super.onDestroy run even after the early returns below.
        UploadFileUtil.clearUploadInfoCache();
        unregisterReceiver(mBroadcastReceiver);
        try {
            // 取消日期选择弹窗
            if (mDatePop != null && mDatePop.isShow()) {
                mDatePop.dismissPopupWindow();
                return;
            }
            if (mSendingPostDialog != null && mSendingPostDialog.isShow()) {
                mSendingPostDialog.dismiss();
                return;
            }
            // A successful send clears the stored topic. An open date popup or sending dialog
            // returns first, so in those cases no draft is saved and the tracked spans are not
            // destroyed.
            if (mPostSuccess) {
                SaveTopicUtil.clearTopic(this);
                return;
            }
            // 回复弹窗不缓存回复信息
            if (mMarkPage == PAGE_REPLY) {
                return;
            }
            // The draft keeps the plain editor text, an empty forum title when the placeholder is
            // shown, the title, the category and the options.
            TopicTO to = new TopicTO();
            to.setContent(mEditAreaEditText.getText().toString());
            to.setForumId(mForumId);
            if (getString(R.string.title_post_topic).equals(mTitleContent.getText().toString())) {
                to.setForumTitle("");
            } else {
                to.setForumTitle(mTitleContent.getText().toString());
            }
            to.setEditInfo("");
            to.setTopicTitle(mPostsName.getText().toString());
            to.setClassDesc(mCategoryTv.getText().toString());
            // Options are joined with '#' and the trailing '#' is removed. For example, "red" and
            // "blue" give "red#blue", and no options give "".
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < mVotingContent.size(); i++) {
                buf.append(mVotingContent.get(i).getText().toString()).append("#");
            }
            if (buf.toString().length() > 0) {
                to.setMemberInfo(buf.toString().substring(0, buf.toString().length() - 1));
            } else {
                to.setMemberInfo("");
            }
            // 发帖未完成的时候并且是发帖，退出需要把当前编辑框编辑的帖子保存在本地
            if (mMarkPage == PAGE_POST)
                SaveTopicUtil.saveTopic(PostActivity.this, to);
            // Every tracked span is destroyed once the draft is built.
            Set<Uri> uris = mUbbSpanMap.keySet();
            for (Uri uri : uris) {
                List<UbbSpannable> list = mUbbSpanMap.get(uri);
                if (list != null) {
                    for (UbbSpannable span : list) {
                        span.destroy();
                    }
                }
            }
            mEditAreaEditText.destroyDrawingCache();
        } finally {
            super.onDestroy();
        }
    }

    /**
     * Synchronized because every upload callback calls it. Each callback removes its own Uri
     * first, so only the call that empties the map sends. For example, with two pictures, the
     * first callback leaves one entry and the second triggers post().
     */
    synchronized void tryPost() {
        if (mUbbSpanMap.size() == 0) {
            post();
        }
    }

    /**
     * Reached from postings after the poll checks pass. With no tracked Uri it goes straight to
     * tryPost.
     */
    void startUpload() {
        Set<Uri> keys = mUbbSpanMap.keySet();
        if (keys.size() > 0) {
            // The lists are made afresh for each send, so no Uri of an earlier send goes again.
            mPictureUriList.clear();
            mFileUriList.clear();
            for (Uri uri : keys) {
                // A Uri counts only while its string still appears in the editor text. Uris whose
                // text has been removed are dropped from the map here, so they are never uploaded.
                if (mEditAreaEditText.getText().toString().indexOf(uri.toString()) != -1) {
                    List<UbbSpannable> list = mUbbSpanMap.get(uri);
                    if (list != null && list.size() > 0) {
                        if (mSendingPostDialog != null)
                            mSendingPostDialog.showInfo(getString(R.string.post_topic_uploading,
                                    uri.getPath()));
                        mIsUploading = true;
                        saveUploadState(mIsUploading);
                        // Each remaining Uri is listed as a picture when any of its spans is a
                        // PictureSpan, and as a file otherwise. The dialog shows the path of each.
                        if (isPictureUpload(list))
                            mPictureUriList.add(uri);
                        else
                            mFileUriList.add(uri);
                    }
                } else {
                    mUbbSpanMap.remove(uri);
                }
            }
            // Both requests go out even when one of the lists is empty. Each request only loops
            // over its own list. When every Uri has left the editor, nothing is uploaded and
            // posting begins straight away.
            if (mUbbSpanMap.size() > 0) {
                requestImageUploadInfo();
                requestFileUploadInfo();
            } else {
                tryPost();
            }
        } else {
            tryPost();
        }
    }

    /**
     * With upload info cached by UploadFileUtil, one upload starts per picture Uri, each with its
     * own callback. Otherwise the "img" info for the forum is fetched first and the uploads start
     * in its success callback.
     */
    private void requestImageUploadInfo() {
        if (UploadFileUtil.getImageUploadInfo() != null) {
            for (Uri uri : mPictureUriList) {
                SingleUploadCallback uploadCallback = new SingleUploadCallback(uri);
                FrmApp.get().addRequest(
                        UriHelper.getUploadPictureRequest(uri.getPath(), uploadCallback,
                                UploadFileUtil.getImageUploadInfo()));
            }
        } else {
            // A failed info request clears the flag, closes the sending dialog and resets the
            // lists. The Uris stay in the map, so nothing is posted.
            AsyncCallback<UploadInfoTO> callback = new AsyncCallback<UploadInfoTO>() {
                @Override
                public void onSuccess(UploadInfoTO result) {
                    if (result != null) {
                        for (Uri uri : mPictureUriList) {
                            SingleUploadCallback uploadCallback = new SingleUploadCallback(uri);
                            FrmApp.get().addRequest(
                                    UriHelper.getUploadPictureRequest(uri.getPath(), uploadCallback,
                                            result));
                        }
                    }
                }

                @Override
                public void onFailure(Throwable e) {

                    mIsUploading = false; // 发帖成功或失败，清除正在上传的标志
                    saveUploadState(mIsUploading);

                    FrmApp.get().post(new Runnable() {
                        public void run() {
                            // 发帖失败原因菊花被关闭，失败原因展现在视图当中
                            mSendingPostDialog.dismiss();
                        }
                    });
                    handleError(e);
                    mPicList = null;
                    mFileList = null;
                    sendUploadingCompletedBroadcast(); // 更新正在发帖标识
                }
            };
            BaseJsonRequest<UploadInfoTO> req = UriHelper.getUploadInfoRequest(FrmApp.get(),
                    callback, "img", mForumId);
            req.setShouldCache(false);
            FrmApp.get().addRequest(req);
        }
    }

    /**
     * Same flow as the picture uploads, but with the "file" upload info. The files go through the
     * same upload request builder.
     */
    private void requestFileUploadInfo() {
        if (UploadFileUtil.getFileUploadInfo() != null) {
            for (Uri uri : mFileUriList) {
                SingleUploadCallback uploadCallback = new SingleUploadCallback(uri);
                FrmApp.get().addRequest(
                        UriHelper.getUploadPictureRequest(uri.getPath(), uploadCallback,
                                UploadFileUtil.getFileUploadInfo()));
            }
        } else {
            AsyncCallback<UploadInfoTO> callback = new AsyncCallback<UploadInfoTO>() {
                @Override
                public void onSuccess(UploadInfoTO result) {
                    if (result != null) {
                        for (Uri uri : mFileUriList) {
                            SingleUploadCallback uploadCallback = new SingleUploadCallback(uri);
                            FrmApp.get().addRequest(
                                    UriHelper.getUploadPictureRequest(uri.getPath(), uploadCallback,
                                            result));
                        }
                    }
                }

                @Override
                public void onFailure(Throwable e) {
                    mIsUploading = false; // 发帖成功或失败，清除正在上传的标志
                    saveUploadState(mIsUploading);

                    FrmApp.get().post(new Runnable() {
                        public void run() {
                            // 发帖失败原因菊花被关闭，失败原因展现在视图当中
                            mSendingPostDialog.dismiss();
                        }
                    });
                    handleError(e);
                    mPicList = null;
                    mFileList = null;
                    sendUploadingCompletedBroadcast(); // 更新正在发帖标识
                }
            };
            BaseJsonRequest<UploadInfoTO> req = UriHelper.getUploadInfoRequest(FrmApp.get(),
                    callback, "file", mForumId);
            req.setShouldCache(false);
            FrmApp.get().addRequest(req);
        }
    }

    /**
     * True when any span in the list is a PictureSpan. For example, [AttachmentSpan, PictureSpan]
     * gives true, and an empty list gives false.
     */
    static boolean isPictureUpload(List<UbbSpannable> spans) {
        boolean isPicture = false;
        for (UbbSpannable ubbspan : spans) {
            if (ubbspan instanceof PictureSpan) {
                isPicture = true;
                break;
            }
        }
        return isPicture;
    }

    /**
     * Each list stays null until the first successful upload of its kind and is reset after every
     * add attempt and on upload-info failure. The add and edit requests send its JSON text.
     */
    private JSONArray mPicList; // 构造上传图片的JSONArray
    private JSONArray mFileList; // 构造上传文件的JSONArray

    /**
     * One instance per uploaded Uri. It turns the server reply into span urls and JSON entries,
     * then lets tryPost decide whether everything is uploaded.
     */
    class SingleUploadCallback implements AsyncCallback<JSONObject> {

        private Uri mFileUri;

        public SingleUploadCallback(Uri uri) {
            this.mFileUri = uri;
        }

        public void onSuccess(JSONObject result) {
            String url = null;
            String thumb = null;
            String fileSize = null;
            String hashCode = null;
            String md5 = null;
            try {
                // Only the first entry of "fileList" is read: its url, size, sha1, md5 and first
                // icon url as the thumbnail. A parse error leaves url null, so the else branch
                // below also runs and shows the failure.
                JSONArray fileList = result.optJSONArray("fileList");
                if (fileList != null && fileList.length() > 0) {
                    JSONObject obj = (JSONObject) fileList.get(0);
                    url = obj.optString("url");
                    fileSize = obj.optString("destFileSize");
                    hashCode = obj.optString("sha1");
                    JSONArray icons = obj.optJSONArray("iconUrls");
                    if (icons != null && icons.length() > 0) {
                        thumb = icons.optString(0);
                    }
                    md5 = obj.optString("md5");
                    obj.optString("WM");

                }
            } catch (Throwable e) {
                mIsUploading = false; // 发帖失败，清除正在上传的标志
                saveUploadState(mIsUploading);
                sendUploadingCompletedBroadcast(); // 更新正在发帖标识
            }
            // Every span of this Uri is pointed at the server thumbnail and url, and one JSON
            // entry is added per span. For example, a picture inserted twice adds two entries. The
            // Uri is then removed and tryPost checks whether this was the last one.
            if (!TextUtils.isEmpty(url)) {
                List<UbbSpannable> list = mUbbSpanMap.get(mFileUri);
                if (list != null) {
                    for (UbbSpannable ubbspan : list) {
                        ubbspan.replace(thumb, url);
                        if (ubbspan instanceof PictureSpan) {
                            addPicListJson(thumb, url, fileSize, hashCode, md5);
                        } else if (ubbspan instanceof AttachmentSpan) {
                            addFileListJson(url, fileSize, md5);
                        }
                    }
                }
                mUbbSpanMap.remove(mFileUri);
                tryPost();
            } else {
                mIsUploading = false; // 发帖失败，清除正在上传的标志
                saveUploadState(mIsUploading);

                // The server's "message" is shown together with the Uri, or a generic failure
                // toast when it is empty. The Uri stays in the map, so nothing is posted.
                final String errMessage = result.optString("message");
                FrmApp.get().post(new Runnable() {
                    public void run() {
                        // 发帖失败原因菊花被关闭，失败原因展现在视图当中
                        mSendingPostDialog.dismiss();
                        if (TextUtils.isEmpty(errMessage)) {
                            Toast.makeText(PostActivity.this,
                                    getString(R.string.toast_upload_file_failed), Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Toast.makeText(PostActivity.this,
                                    "上传" + mFileUri.toString() + "  " + errMessage,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        }

        private void addPicListJson(String thumb, String url, String fileSize, String hashCode,
                String md5) {
            try {
                String filePath = mFileUri.getPath();
                JSONObject obj = new JSONObject();
                // The name is the last segment of the local path. For example, "/a/b/c.jpg" gives
                // "c.jpg", and it fills both the title and the name.
                String fname = filePath.substring(filePath.lastIndexOf('/') + 1);
                obj.put("ftitle", fname);
                obj.put("fname", fname);
                obj.put("fileSize", fileSize);
                obj.put("imageUrl", url);
                obj.put("iconUrl", thumb);
                // The "hashCode" key carries the md5 value.
                obj.put("hashCode", md5);
                if (mPicList == null) {
                    mPicList = new JSONArray();
                }
                mPicList.put(obj);
            } catch (Throwable e) {
                mIsUploading = false; // 发帖失败，清除正在上传的标志
                saveUploadState(mIsUploading);
                sendUploadingCompletedBroadcast(); // 更新正在发帖标识
            }
        }

        private void addFileListJson(String url, String fileSize, String md5) {
            try {
                String filePath = mFileUri.getPath();
                JSONObject obj = new JSONObject();
                String fname = filePath.substring(filePath.lastIndexOf('/') + 1);
                obj.put("memo", fname);
                obj.put("name", fname);
                obj.put("fileSize", fileSize);
                obj.put("url", url);
                obj.put("md5", md5);
                if (mFileList == null) {
                    mFileList = new JSONArray();
                }
                mFileList.put(obj);
            } catch (Throwable e) {
                mIsUploading = false; // 发帖失败，清除正在上传的标志
                saveUploadState(mIsUploading);
                sendUploadingCompletedBroadcast(); // 更新正在发帖标识
            }
        }

        /**
         * A failed upload clears the flag, closes the dialog and reports the error. Its Uri stays
         * in the map, so nothing is posted.
         */
        public void onFailure(Throwable e) {

            mIsUploading = false; // 发帖成功或失败，清除正在上传的标志
            saveUploadState(mIsUploading);

            FrmApp.get().post(new Runnable() {
                public void run() {
                    // 发帖失败原因菊花被关闭，失败原因展现在视图当中
                    mSendingPostDialog.dismiss();
                }
            });
            handleError(e);
            sendUploadingCompletedBroadcast(); // 更新正在发帖标识
        }
    }

    /**
     * Rebuilt by startUpload for each send and read by the two upload-info requests.
     */
    private List<Uri> mPictureUriList = new ArrayList<Uri>();
    private List<Uri> mFileUriList = new ArrayList<Uri>();
    /**
     * An upload-complete broadcast from another page closes this page; the one this page sends
     * itself does not, so a failed post can be mended and sent again.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to the exit action carrying the uploading extra, and only when the
            // sender id differs from this page's hashCode.
            if ("com.bbs.dorrevik.action.EXITRECEIVER".equals(intent.getAction())) {
                // 上传结束的通知
                if (intent.getBooleanExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA_UPLOADING",
                        false) && intent.getIntExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA_SENDER",
                        0) != PostActivity.this.hashCode()) {
                    FrmApp.get().post(new Runnable() {

                        @Override
                        public void run() {
                            // The stored flag is cleared before closing, so a reopened page does
                            // not show the sending dialog for the upload that just ended.
                            saveUploadState(false);
                            finish();
                        }
                    });

                }
            }
        }
    };

    /**
     * Request codes for the pickers and the forum chooser, matched in doActivityResult.
     */
    private final static int REQUEST_ALBUMS = 1;
    private final static int REQUEST_CAMERA = 2;
    private final static int REQUEST_FILE = 3;
    private final static int REQUEST_FORUM = 4;
    /**
     * Key and value put into the login bundle by handleSendInfo. onLoginResult reads them from
     * opts.
     */
    private static final String REQ_CODE_FOR_PICKER_POST_KEY = "REQ_CODE_FOR_PICKER_POST_KEY";
    private static final int REQ_CODE_FOR_PICKER_POST_SEND = 310;
    private NoPostPermissionDialog mNoPostPermissionDialog;
    private SendingPostDialog mSendingPostDialog; // 发帖提示弹框
    private PopupWindowUtil mDatePop;
    private ImageView faceDot1;
    private ImageView faceDot2;
    private LoadingDialog mLoadingDialog;

    @Override
    protected void onResume() {
        super.onResume();
        // May show the sending dialog again for an upload still marked as running. Its result also
        // blocks the draft prompt below.
        boolean isUploading = isLastUploadRunning();
        if (!mFromPostSendHandle)
            handleSendInfo();
        // The draft prompt appears only on the first resume after creation, with no upload
        // running, outside edit mode and not for shared content. The reply prompt needs saved
        // reply text, and the topic prompt needs a saved topic with a poll.
        if (mOnCreate && !isUploading && mMarkPage != PAGE_EDIT && !mFromPostSend) {
            NoFinishedEditDialog noFinishedDialog = NoFinishedEditDialog.getInstance(this);
            final TopicTO to = SaveTopicUtil.obtainTopic(this);
            final String replyContent = SaveTopicUtil.getReply(this);
            // 有投票才提示缓存
            if (mMarkPage == PAGE_REPLY) {
                if (!TextUtils.isEmpty(replyContent)) {
                    noFinishedDialog.show(getString(R.string.post_topic_pop_reply_info));
                }
            } else if (mMarkPage == PAGE_POST && to.isPoll()) {
                noFinishedDialog.show();
            }
            // Accepting restores the saved reply, or the saved topic through checkUnEditedTopic.
            // Declining clears the matching cache.
            noFinishedDialog
                    .setOnNoFinishedEditListener(new NoFinishedEditDialog.OnNoFinishedEditListener() {
                        @Override
                        public void onOk() {
                            Toast.makeText(PostActivity.this, getString(R.string.post_topic_pop_ok),
                                    Toast.LENGTH_SHORT).show();
                            if (mMarkPage == PAGE_REPLY) {
                                mUbbSpanMap.clear();
                                mEditAreaEditText.setText(UbbConverter.fromUbb(PostActivity.this,
                                        replyContent, mEditAreaEditText, R.drawable.ic_launcher,
                                        mUbbSpanMap));
                            } else if (mMarkPage == PAGE_POST) {
                                checkUnEditedTopic(to);
                            }
                        }

                        @Override
                        public void onCancel() {
                            Toast.makeText(PostActivity.this,
                                    getString(R.string.post_topic_pop_cancel), Toast.LENGTH_SHORT)
                                    .show();
                            if (mMarkPage == PAGE_REPLY) {
                                SaveTopicUtil.clearReply(PostActivity.this);
                            } else if (mMarkPage == PAGE_POST) {
                                SaveTopicUtil.clearTopic(PostActivity.this);
                            }
                        }
                    });
        }
        mOnCreate = false;
    }

    @Override
    protected void onTokensAcquired(Tokens tokens, int errCode, String desc, Bundle opts) {
        super.onTokensAcquired(tokens, errCode, desc, opts);
        // A cancelled sign-in closes the page.
        if (errCode == AccountManager.ERROR_CODE_CANCELED) {
            finish();
        }
        // onLoginResult also closes the page when the user is still not logged in.
        onLoginResult(opts);
    }

    /**
     * Only the logged-out case acts. It closes the page, and this runs for every activity result
     * as well as after token acquisition.
     */
    private void onLoginResult(Bundle opts) {
        if (FrmApp.get().isLogined()) {
            if (opts != null) {
                int reqCode = opts.getInt(REQ_CODE_FOR_PICKER_POST_KEY);
                switch (reqCode) {
                    case REQ_CODE_FOR_PICKER_POST_SEND:
                        break;
                }
            }
        } else {
            // 如果未登录或者登录失败，关闭页面
            finish();
        }
    }

    /**
     * The flag is set first, so this runs once. Login is requested with the picker code when the
     * user is not logged in, and the shared content is handled either way.
     */
    private void handleSendInfo() {
        mFromPostSendHandle = true;
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (!FrmApp.get().isLogined()) {
            Bundle args = new Bundle();
            args.putInt(REQ_CODE_FOR_PICKER_POST_KEY, REQ_CODE_FOR_PICKER_POST_SEND);
            tryLogin(args);
        }

        // Accepts single plain text, single images and multiple images. Other share types leave
        // mFromPostSend false, so the draft prompt can still appear.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                mFromPostSend = true;
                handleSendText(intent); // 处理发送过来的文字
            } else if (type.startsWith("image/")) {
                mFromPostSend = true;
                handleSendImage(intent); // 处理发送过来的图片
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                mFromPostSend = true;
                handleSendMultipleImages(intent); // 处理发送多张图片
            }
        }
    }

    void handleSendText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            if (sharedText.indexOf(getString(R.string.shareContentFromApp)) != -1) {
                // 转成url标签
                int lastIndex = sharedText.lastIndexOf(getString(R.string.shareContentSplit));
                // Text marked as shared from the app is split at the last separator. The part
                // before it becomes the link text and the part after it, minus its last two
                // characters, becomes the url. For example, "D" + separator + "U" + two trailing
                // characters gives "[url=U]D[/url]".
                String des = sharedText.substring(0, lastIndex);
                String url = sharedText.substring(
                        lastIndex + getString(R.string.shareContentSplit).length(),
                        sharedText.length() - 2);
                StringBuffer buf = new StringBuffer();
                buf.append("[url=").append(url).append("]").append(des).append("[/url]");
                mEditAreaEditText.setText(buf.toString());
            } else {
                mEditAreaEditText.setText(sharedText);
            }
        }
    }

    /**
     * The shared text replaces the body, then the image goes through the same path as an album
     * pick, which ends in insertSpan.
     */
    void handleSendImage(Intent intent) {
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (imageUri != null) {
            mEditAreaEditText.setText(sharedText);
            SystemFunctionUtil.doAlbumsActivityResult(this, imageUri, "[img]%s[/img]");
        }
    }

    /**
     * Each image is handled like a single album pick, in list order.
     */
    void handleSendMultipleImages(Intent intent) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
            for (Uri imageUri : imageUris) {
                SystemFunctionUtil.doAlbumsActivityResult(this, imageUri, "[img]%s[/img]");
            }
        }
    }

    /**
     * Writes only in reply and post modes, and edit mode writes the post keys itself. The time is
     * the write time, so clearing the flag also refreshes the time.
     */
    private void saveUploadState(boolean isUploadingState) {
        Settings settings = new Settings(this, "bbs.settings");
        if (mMarkPage == PAGE_REPLY) {
            settings.setBoolean("SETTINGS_KEY_REPLY_UPLOADING", isUploadingState);
            settings.setLong("SETTINGS_KEY_REPLY_UPLOADING_TIME", System.currentTimeMillis());
        } else if (mMarkPage == PAGE_POST) {
            settings.setBoolean("SETTINGS_KEY_POST_UPLOADING", isUploadingState);
            settings.setLong("SETTINGS_KEY_POST_UPLOADING_TIME", System.currentTimeMillis());
        }
    }

    /**
     * 发送广播告诉没有立即退出的Activity更新状态
     */
    private void sendUploadingCompletedBroadcast() {
        Intent intent = new Intent("com.bbs.dorrevik.action.EXITRECEIVER");
        intent.putExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA_UPLOADING", true);
        // The sender id is this page's hashCode, which lets the receiver skip broadcasts from the
        // page itself.
        intent.putExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA_SENDER", hashCode());
        sendBroadcast(intent);
    }

    /**
     * The runnable repeats the cached permission check after a request. A denial of topic posting
     * clears the forum and shows the dialog as checkPostNormalPerm does. When the cache is still
     * empty, nothing happens.
     */
    private Runnable getPermRunnable(final long forumId, final Enum permType) {
        // 权限请求完成后重新检查
        return new Runnable() {

            @Override
            public void run() {
                if (permType == PermType.ADD_NORMAL_TOPIC) {
                    MemberForumPermTO forumPerm = PermType.getForumPermFromSetting(
                            PostActivity.this, forumId);
                    if (forumPerm != null) {
                        boolean tempPostPerm = forumPerm.hasPerm(PermType.ADD_NORMAL_TOPIC);
                        if (!tempPostPerm) {
                            mForumId = 0;
                            mTitleContent.setText(getString(R.string.title_post_topic));
                            mTitleContent.setTextColor(getResources()
                                    .getColor(R.color.font_gray));
                            mNoPostPermissionDialog.show();
                        }
                    }
                } else {
                    // The poll branch reads the current mForumId, not the forumId captured for the
                    // request.
                    MemberForumPermTO pollPerm = PermType.getForumPermFromSetting(
                            PostActivity.this, mForumId);
                    if (pollPerm != null) {
                        mAddPollTopic = pollPerm.hasPerm(PermType.ADD_POLL_TOPIC);
                        mAddVotingBtn.setVisibility(mAddPollTopic ? View.VISIBLE : View.GONE);
                    }
                }
            }
        };
    }

    /**
     * The bottom buttons are drawn at full alpha (255) when usable and at 50 otherwise, matching
     * mBottomClickable.
     */
    private void handleBrightness() {
        if (mBottomClickable) {
            mFace.setAlpha(255);
            mAlbums.setAlpha(255);
            mCamera.setAlpha(255);
            mFile.setAlpha(255);
        } else {
            mFace.setAlpha(50);
            mAlbums.setAlpha(50);
            mCamera.setAlpha(50);
            mFile.setAlpha(50);
        }
    }
}
