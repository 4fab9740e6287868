/*
 * Drives the left sliding menu: a profile header with avatar, name and account details, plus
 * entries for settings, collected forums, collected topics, posted topics and partaked topics.
 * initViews, run from onActivityCreated, binds every clickable view to one shared click listener.
 * When the menu opens, onOpen shows a guest header if nobody is logged in. Otherwise it calls
 * loadMemberInfo, whose asynchronous callback fills the header and makes the details visible.
 * Entries that need an account send a logged-out user to the activity's tryLogin instead.
 */
package cn.d.sq.bbs.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.activity.HomeActivity;
import cn.d.sq.bbs.activity.MyCollectedForumActivity;
import cn.d.sq.bbs.activity.MyCollectedTopicActivity;
import cn.d.sq.bbs.activity.MyPostedAndPartakedTopicActivity;
import cn.d.sq.bbs.activity.SettingsActivity;
import cn.d.sq.bbs.data.UriHelper;
import cn.d.sq.bbs.data.request.BaseJsonRequest;
import cn.d.sq.bbs.data.to.MemberInfoTO;
import cn.d.sq.bbs.util.BitmapUtils;
import cn.d.sq.bbs.util.LoginUtil;
import cn.d.sq.bbs.util.ToastFactory;

import com.dorrevik.android.base.bitmap.HTMLTagImageGetter;
import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.android.base.exception.AppSrvException;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import java.net.URLDecoder;

/**
 * Lint is suppressed for a constructor that takes an argument; the argument is not stored, and the
 * activity comes from getActivity in onCreateView instead.
 */
@SuppressLint("ValidFragment")
public class SlidingLeftFrgmnt extends Fragment implements SlidingMenu.OnOpenListener {
    private static final String TAG = SlidingLeftFrgmnt.class.getSimpleName();
    private View mLayout;
    private Activity mContext;
    private ImageView mSettingsBtn;

    public static final int REQ_SETTING = 111;
    
    
    private ImageView  mUserAvatar;
    private TextView   mUserNameTv;
    /**
     * Its visibility doubles as the loaded marker: onOpen requests member info only while this
     * layout is not VISIBLE.
     */
    private LinearLayout   mUserInfoLayout;
    private LinearLayout   mCollectedForumBtn;
    private LinearLayout   mCollectedTopicBtn;
    private LinearLayout   mPostedTopicBtn;
    private LinearLayout   mPartakedTopicBtn;

    public SlidingLeftFrgmnt(FragmentActivity frgmntActivity) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity, used as the context for intents, toasts and the login-expiry check.
        mContext = getActivity();
        mLayout = inflater.inflate(R.layout.fragment_sliding_left, null);
        return mLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Needs mLayout, so it must run after onCreateView; onOpen and loadMemberInfo use the views
     * found here.
     */
    public void initViews() {
        mSettingsBtn = (ImageView) mLayout.findViewById(R.id.left_menu_settings);
        mSettingsBtn.setOnClickListener(mOnClickListener);
        mUserAvatar = (ImageView) mLayout.findViewById(R.id.sliding_left_user_avatar);
        mUserAvatar.setOnClickListener(mOnClickListener);
        mUserNameTv = (TextView) mLayout.findViewById(R.id.sliding_left_user_name);
        mUserNameTv.setOnClickListener(mOnClickListener);
        mUserInfoLayout = (LinearLayout) mLayout.findViewById(R.id.sliding_left_logined_info);
        mCollectedForumBtn = (LinearLayout) mLayout.findViewById(R.id.left_menu_collected_forum);
        mCollectedForumBtn.setOnClickListener(mOnClickListener);
        mCollectedTopicBtn = (LinearLayout) mLayout.findViewById(R.id.left_menu_collected_topic);
        mCollectedTopicBtn.setOnClickListener(mOnClickListener);
        mPostedTopicBtn = (LinearLayout) mLayout.findViewById(R.id.left_menu_posted_topic);
        mPostedTopicBtn.setOnClickListener(mOnClickListener);
        mPartakedTopicBtn = (LinearLayout) mLayout.findViewById(R.id.left_menu_partaked_topic);
        mPartakedTopicBtn.setOnClickListener(mOnClickListener);
        
        LinearLayout userLayout = (LinearLayout) mLayout.findViewById(R.id.sliding_left_user_layout);
        userLayout.setOnClickListener(mOnClickListener);
    }
    
    /**
     * When logged out, resets the header to the login prompt and default avatar and hides the
     * details without sending a request. When logged in, it queues a member-info request, and the
     * views change only when its callback runs.
     */
    public void loadMemberInfo() {
        if (!FrmApp.get().isLogined()) {
            mUserNameTv.setText("登录/注册");
            mUserInfoLayout.setVisibility(View.INVISIBLE);
            mUserAvatar.setImageResource(R.drawable.left_avatar);
        } else {
            DataCallback<MemberInfoTO> callback = new DataCallback<MemberInfoTO>() {
                public void onSuccess(MemberInfoTO result) {
                    // A null result leaves the header unchanged, so the details stay hidden and
                    // the next open requests them again.
                    if (result != null) {
                        String avatar = result.avatar;
                        // Loads the avatar with left_avatar as the placeholder; the custom
                        // displayer rounds the bitmap before setting it.
                        BitmapUtils.bind(mUserAvatar, avatar, R.drawable.left_avatar,
                                new BitmapDisplayer() {
                            @Override
                            public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
                                mUserAvatar.setImageBitmap(BitmapUtils.toRoundBitmap(bitmap));
                            }
                        }, 0, 0);


                        String userName = result.userName;
                        mUserNameTv.setText(userName);

                        TextView role = (TextView) mUserInfoLayout.findViewById(R.id.sliding_left_info_identity);
                        role.setText(result.roleName);
                        TextView grade = (TextView) mUserInfoLayout.findViewById(R.id.sliding_left_info_grade);
                        // Joins level and grade name; level 5 with grade name X shows as "5 | X".
                        grade.setText(result.level + " | " + result.gradeName);
                        TextView reputation = (TextView) mUserInfoLayout.findViewById(R.id.sliding_left_info_honor);
                        FrmApp app = FrmApp.get();
                        // The reputation field is HTML; images in it are loaded into this TextView
                        // by the app's bitmap loader, showing default_img until they arrive.
                        HTMLTagImageGetter imageGetter = new HTMLTagImageGetter(app.getBitmapLoader(), getActivity(), reputation,
                                R.drawable.default_img);
                        reputation.setText(Html.fromHtml(result.repution, imageGetter, null));
                        TextView point = (TextView) mUserInfoLayout.findViewById(R.id.sliding_left_info_experience);
                        point.setText(String.valueOf(result.point));
                        TextView attraction = (TextView) mUserInfoLayout.findViewById(R.id.sliding_left_info_charm);
                        attraction.setText(String.valueOf(result.attraction));
                        // Made visible only after every field is filled, which marks the info as
                        // loaded for onOpen.
                        mUserInfoLayout.setVisibility(View.VISIBLE);
                    }
                }

                // A server error carries a URL-encoded message, which is decoded and shown as a
                // toast when it is not empty; every failure then goes to LoginUtil.checkExpired.
                public void onFailure(Throwable e) {
                    if (e instanceof AppSrvException) {
                        String msgString = ((AppSrvException) e).getmAppSrvMessage();
                        if (!TextUtils.isEmpty(msgString)) {
                            ToastFactory.showToast(mContext, URLDecoder.decode(msgString));
                        }
                    }
                    LoginUtil.checkExpired(mContext, e);
                }
            };
            // The request is identified by getUserIdStr and queued on the app-wide request queue.
            BaseJsonRequest<MemberInfoTO> request = UriHelper.getBaseInfoRequest(FrmApp.get().getUserIdStr(),
                    callback);
            FrmApp.get().addRequest(request);
        }
    }
    
    /**
     * One listener for all menu views, dispatched by view id. Avatar and name always call
     * tryLogin. The four list entries open their activity when logged in and call tryLogin
     * otherwise, and posted and partaked topics share one activity that differs only by the
     * boolean extra.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // 设置
                case R.id.left_menu_settings:
                    Intent settingIntent = new Intent(mContext, SettingsActivity.class);
                    startActivity(settingIntent);
                    break;
                    
                case R.id.sliding_left_user_avatar:
                case R.id.sliding_left_user_name:
                    ((HomeActivity) getActivity()).tryLogin();
                    break;
                case R.id.left_menu_collected_forum:
                    if (FrmApp.get().isLogined()) {
                        startActivity(new Intent(mContext, MyCollectedForumActivity.class));
                    } else {
                        ((HomeActivity) getActivity()).tryLogin();
                    }
                    break;
                case R.id.left_menu_collected_topic:
                    if (FrmApp.get().isLogined()) {
                        startActivity(new Intent(mContext, MyCollectedTopicActivity.class));
                    } else {
                        ((HomeActivity) getActivity()).tryLogin();
                    }
                    break;
                case R.id.left_menu_posted_topic:
                    if (FrmApp.get().isLogined()) {
                        Intent intent = new Intent(mContext, MyPostedAndPartakedTopicActivity.class);
                        intent.putExtra("INTENT_KEY_MY_POST_TOPIC", true);
                        startActivity(intent);
                    } else {
                        ((HomeActivity) getActivity()).tryLogin();
                    }
                    break;
                case R.id.left_menu_partaked_topic:
                    if (FrmApp.get().isLogined()) {
                        Intent intent = new Intent(mContext, MyPostedAndPartakedTopicActivity.class);
                        intent.putExtra("INTENT_KEY_MY_PARTAKED_TOPIC", true);
                        startActivity(intent);
                    } else {
                        ((HomeActivity) getActivity()).tryLogin();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * Runs when the sliding menu opens. Logged out gives the same guest header as loadMemberInfo.
     * Logged in requests data only while the details are hidden, so once they are loaded later
     * opens send no request.
     */
    @Override
    public void onOpen() {
        if (!FrmApp.get().isLogined()) {
            mUserNameTv.setText("登录/注册");
            mUserInfoLayout.setVisibility(View.INVISIBLE);
            mUserAvatar.setImageResource(R.drawable.left_avatar);
        } else {
            if (mUserInfoLayout.getVisibility() != View.VISIBLE) {
                loadMemberInfo();
            }
        }
    }
}
