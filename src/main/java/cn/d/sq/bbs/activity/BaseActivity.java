/*
 * Base for the app's activities: it applies the saved theme and hides the title bar before the
 * window is built, and it watches connectivity broadcasts for its whole lifetime, passing the
 * result to an overridable hook. It also wraps soft-keyboard calls, starts OAuth login with the
 * app's id and signature, and evicts cached topic responses from the app-wide cache. A successful
 * token callback stores the token and account and broadcasts that selection finished, while an
 * error logs the user out.
 */
package cn.d.sq.bbs.activity;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import cn.d.oauth.lib.Tokens;
import cn.d.oauth.lib.base.BaseOauthActivity;
import cn.d.sq.bbs.Constants;
import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.data.UriHelper;
import cn.d.sq.bbs.util.ThemeUtils;
import cn.d.sq.bbs.widget.PersonalizeDialog;

import com.dorrevik.android.base.util.Settings;

/**
 * activity基类功能：替换标题栏,网络状态监控
 *
 */
public abstract class BaseActivity extends BaseOauthActivity {
	private static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * 当前的数据连接状态对象
     */
    private ConnectivityManager connectivityManager;
    private NetworkInfo info;

	/**
	 * 用于监听网络的状态变化
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				// getActiveNetworkInfo returns null when no network is active, so both that case
				// and an unavailable network report false.
				info = connectivityManager.getActiveNetworkInfo();
				if (info != null && info.isAvailable()) {
					handleConnectivityState(true);
				} else {
					handleConnectivityState(false);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // The theme and the no-title feature are set before super.onCreate and before any content
	    // view, because requestWindowFeature fails once content exists.
	    ThemeUtils.onActivityCreateSetTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		IntentFilter filter = new IntentFilter();
		// 监听网络状态变化
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, filter);
	}

    public void changeToTheme(int themeId) {
        ThemeUtils.changeToTheme(this, themeId);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to the foreground, so the app-wide reference holds the account
        // manager of the most recently resumed activity.
        FrmApp.get().setOAuthAccountManager(mOAuthAcctMgr);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

	void hideSoftInputFromWindow(IBinder token, int flags) {
	    InputMethodManager imm = (InputMethodManager)getSystemService(
	            Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(token, flags);
	}

	void showSoftInputToView(View view, int showFlags){
		InputMethodManager imm = (InputMethodManager)getSystemService(
	            Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, showFlags);
    }

    /**
     * 提示用户登录
     */
    void tryLogin(Bundle opts) {
        // Integer.valueOf throws NumberFormatException if the app_id resource is not a plain
        // integer.
        int appId = Integer.valueOf(getString(R.string.app_id));
        final String signate = getString(R.string.req_signate);
        tryLogin(opts, appId, signate, Constants.REQ_CODE_FOR_PICKER_ACTIVITY, null);
    }

    /**
     * 删除当前主题详情的缓存
     */
    public void removeCurrTopicDetailCache(long forumId, long topicId) {
        // Both the logged-out and logged-in variants are evicted, so the next load refetches
        // whichever one applies.
        Uri currTopicDetailUnLoginCacheUri = UriHelper.getTopicDetailUnLoginUri(forumId, topicId);
        Uri currTopicDetailLoginCacheUri = UriHelper.getTopicDetailLoginUri(forumId, topicId);
        FrmApp app = FrmApp.get();
        app.removeApiCache(currTopicDetailUnLoginCacheUri.toString());
        app.removeApiCache(currTopicDetailLoginCacheUri.toString());
    }

    /**
     * 删除当前主题回复的缓存
     */
    public void removeCurrTopicReplyCache(long forumId, long topicId, long replyAuthor) {
        // Evicts four variants: filtered to replyAuthor, filtered to the current user, and two
        // unfiltered (-1L) with last argument 2 and 1; parseLong throws if the stored user id is
        // not numeric.
        Uri justLookLandlordUri = UriHelper.getReplyTopicListUri(forumId, topicId, replyAuthor, 1);
        Uri myReplyUri = UriHelper.getReplyTopicListUri(forumId, topicId,
                Long.parseLong(FrmApp.get().getUserIdStr()), 1);
        Uri descendingViewUri = UriHelper.getReplyTopicListUri(forumId, topicId, -1L, 2);
        Uri allUri = UriHelper.getReplyTopicListUri(forumId, topicId, -1L, 1);
        FrmApp app = FrmApp.get();
        app.removeApiCache(justLookLandlordUri.toString());
        app.removeApiCache(myReplyUri.toString());
        app.removeApiCache(descendingViewUri.toString());
        app.removeApiCache(allUri.toString());
    }

	/**
     * 做网络变化时的相应. true：连接  false：未连接
     */
    protected void handleConnectivityState(boolean isAvailable) {
    }

    /**
     * 在此处获取状态回调来的登录信息
     */
    @Override
    protected void onTokensAcquired(Tokens tokens, int errCode, String errMsg, Bundle opts) {
        // The flag lives in the bbs.settings store, so the personalize dialog appears only on the
        // first acquisition with a non-empty access token.
        Settings settings = new Settings(getApplicationContext(), "bbs.settings");
        if (!TextUtils.isEmpty(tokens.getAuthAccessToken())
                && !settings.getBoolean("SETTINGS_KEY_HAS_LOGINNED_ONCE", false)) {
            PersonalizeDialog.getInstance(this).show();
            settings.setBoolean("SETTINGS_KEY_HAS_LOGINNED_ONCE", true);
        }
        // Token and account are stored even when the access token is empty, and the broadcast is
        // sent in every case.
        Account currAccount = FrmApp.get().getAccount(tokens.getAccountName());
        FrmApp.get().setAuthAccessToken(tokens, currAccount);
        //发送状态改变广播，用于更新主页面
        sendBroadcast(new Intent("cn.d.sq.bbs.select.account.finished"));
    }

    @Override
    protected void onTokensCanceled() {
        super.onTokensCanceled();
    }

    /**
     * 出错之后，清除帐号
     */
    @Override
    protected void onTokensError() {
        super.onTokensError();
        FrmApp.get().logout(getApplicationContext());
    }
}
