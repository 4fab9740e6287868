/*
 * Keeps one login's parameters between tryLogin and onActivityResult. A result under the saved
 * request code that carries an account name leads to a silent token request, whose outcome
 * mTokensDispatcher sorts into the three hooks. Any other result, or another request code, goes to
 * doActivityResult. Account chooser outcomes reach the same dispatcher directly.
 */
package cn.d.oauth.lib.base;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import cn.d.oauth.lib.AccountHelper;
import cn.d.oauth.lib.Constants;
import cn.d.oauth.lib.OAuthAccountManager;
import cn.d.oauth.lib.Tokens;
import cn.d.oauth.lib.TokensAcquired;

/**
 * 接入行者通行证登录的<code>Activity</code>基类：<code>tryLogin</code>发起登录（通行证有新版本时提示更新；无账号时打开通行证登录界面，
 * 有账号时弹出账号选择框），结果分发到<code>onTokensAcquired</code>、<code>onTokensCanceled</code>或
 * <code>onTokensError</code>；其它界面的返回结果交给<code>doActivityResult</code>。
 */
public abstract class BaseOauthActivity extends FragmentActivity {

    /**
     * Null until onCreate finds the picker installed or tryLogin creates it.
     */
    protected OAuthAccountManager mOAuthAcctMgr;

    // 正在进行的登录：回调码及其参数，-1表示没有
    private int mLoginRequestCode = -1;
    private Bundle mLoginOpts;
    private int mAppId;
    private String mAppSignate;
    private String mScope;

    /**
     * Success is any errCode of 0 or less; ERROR_CODE_CANCELED (4) maps to cancel, every other
     * code to error.
     */
    private final TokensAcquired mTokensDispatcher = new TokensAcquired() {

        @Override
        public void acquiredTokenInfo(Tokens tokens, int errCode, String errMsg, Bundle options) {
            if (errCode <= 0) {
                onTokensAcquired(tokens, errCode, errMsg, options);
            } else if (errCode == AccountManager.ERROR_CODE_CANCELED) {
                onTokensCanceled();
            } else {
                onTokensError();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AccountHelper.existsDorrevikAccountPicker(this)) {
            mOAuthAcctMgr = OAuthAccountManager.get(this);
        }
    }

    /**
     * 发起登录
     * @param opts 登录结束后原样返回
     * @param requestCode 通行证登录界面的回调码
     * @param scope 为空时使用默认scope
     */
    protected void tryLogin(Bundle opts, int appId, String appSignate, int requestCode, String scope) {
        // When this returns false, nothing is stored or started for this login.
        if (!AccountHelper.makesureDorrevikAccountPickerExists(this, requestCode, mOAuthAcctMgr)) {
            return;
        }
        AccountHelper.upgrade(this);
        if (mOAuthAcctMgr == null) {
            mOAuthAcctMgr = OAuthAccountManager.get(this);
        }
        // Kept for onActivityResult, which needs them to fetch tokens once the login screen
        // returns.
        mLoginRequestCode = requestCode;
        mLoginOpts = opts;
        mAppId = appId;
        mAppSignate = appSignate;
        mScope = scope;

        Account[] accounts = AccountManager.get(this).getAccountsByType(Constants.ACCOUNT_TYPE);
        // No account yet: the login screen's result is handled in onActivityResult under
        // requestCode; with accounts, the chooser gets the dispatcher and requestCode.
        if (accounts.length == 0) {
            AccountHelper.confirmCredentials(this, requestCode, null, appId, appSignate, scope, opts);
        } else {
            AccountHelper.showAccountChooser(null, getSupportFragmentManager(), this, mOAuthAcctMgr, appId, appSignate,
                    scope, opts, mTokensDispatcher, this, requestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results under other codes, and every result while no login is pending (-1), go straight
        // to the subclass with null opts.
        if (requestCode != mLoginRequestCode) {
            doActivityResult(requestCode, resultCode, data, null);
            return;
        }
        // Cleared first so a later result with the same code is handed to doActivityResult
        // instead.
        mLoginRequestCode = -1;
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        // Both RESULT_OK and a non-empty account name are needed; a missing intent, another result
        // code or no name all count as a cancel, and doActivityResult then gets the login opts.
        if (resultCode == RESULT_OK && !TextUtils.isEmpty(name)) {
            // 通行证登录成功，静默获取该账号的令牌，结果到达后再通知子类
            Account account = new Account(name, Constants.ACCOUNT_TYPE);
            AccountHelper.getAuthTokensSilently(this, mOAuthAcctMgr, account, mScope, mAppId, mAppSignate,
                    mTokensDispatcher, mLoginOpts);
        } else {
            onTokensCanceled();
            doActivityResult(requestCode, resultCode, data, mLoginOpts);
        }
    }

    /**
     * 获取到令牌
     */
    protected void onTokensAcquired(Tokens tokens, int errCode, String errMsg, Bundle opts) {
    }

    /**
     * 用户取消登录
     */
    protected void onTokensCanceled() {
    }

    /**
     * 获取令牌出错
     */
    protected void onTokensError() {
    }

    /**
     * 处理<code>onActivityResult</code>；登录被取消时opts为发起登录时的参数，其它情况为null
     */
    protected abstract void doActivityResult(int requestCode, int resultCode, Intent data, Bundle opts);
}
