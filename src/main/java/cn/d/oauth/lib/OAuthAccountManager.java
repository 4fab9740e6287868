/*
 * Asks the system AccountManager for tokens of accounts of type Constants.ACCOUNT_TYPE, either
 * letting the authenticator show its screens or silently. Each result goes to a
 * TokensAcquiredWrapper that this class prepares first. Refresh and user-cancel reuse that
 * callback path, so a caller sees every outcome as one acquiredTokenInfo call. An instance keeps
 * only the application context and its AccountManager.
 */
package cn.d.oauth.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

/**
 * 通过系统的<code>AccountManager</code>向行者通行证（账号类型cn.d.oauth）获取、刷新及作废令牌
 */
public class OAuthAccountManager {

    private final Context mContext;
    private final AccountManager mAccountManager;

    private OAuthAccountManager(Context ctx) {
        mContext = ctx;
        mAccountManager = AccountManager.get(ctx);
    }

    /**
     * 每次返回一个新的实例，调用者各自持有、各自释放
     */
    public static OAuthAccountManager get(Context ctx) {
        // Wrapping the application context means neither this manager nor any wrapper it prepares
        // keeps a passed-in Activity alive.
        return new OAuthAccountManager(ctx.getApplicationContext());
    }

    /**
     * 获取某个账号的令牌，结果在handler所在线程回调，opts原样返回
     * @param silently 是否静默方式，静默时通行证不弹出界面
     */
    public void getAuthToken(Account account, String authScope, int appId, String reqSignate, Bundle opts,
                             Activity activity, TokensAcquiredWrapper cb, Handler handler, boolean silently) {
        // The scope doubles as the auth token type handed to AccountManager; a null or empty value
        // falls back to the default.
        String scope = TextUtils.isEmpty(authScope) ? Constants.DEF_OAUTH_SCOPE : authScope;
        Bundle options = new Bundle();
        if (opts != null) {
            options.putAll(opts);
        }
        // These keys are written after the caller's opts are copied, so they override any
        // same-named entries the caller supplied.
        options.putInt(Constants.PARAM_CALLER_UID, android.os.Process.myUid());
        options.putString(Constants.PARAM_ANDROID_PACKAGE_NAME, mContext.getPackageName());
        options.putInt(Constants.PARAM_APP_ID, appId);
        options.putString(Constants.PARAM_REQ_SIGNATE, reqSignate);
        options.putString(Constants.PARAM_AUTHTOKEN_SCOPE, scope);

        // The wrapper gets the caller's own opts, not the enriched bundle, which is how they come
        // back unchanged; prepare has to come before the request because the result can arrive any
        // time after it.
        cb.prepare(mContext, account, opts);
        if (silently || activity == null) {
            // With notifyAuthFailure false no screen is shown: if the authenticator needs the
            // user, the result carries no token and the wrapper reports an error code. A null
            // handler means callbacks on the main thread.
            mAccountManager.getAuthToken(account, scope, options, false, cb, handler);
        } else {
            mAccountManager.getAuthToken(account, scope, options, activity, cb, handler);
        }
    }

    /**
     * 刷新令牌：带上refresh token向通行证静默请求，由通行证换取新令牌
     */
    public void refreshTokens(Account account, String refreshToken, String authScope, int appId, String reqSignate,
                              Bundle opts, TokensRefreshedWrapper cb, Handler handler) {
        Bundle options = new Bundle();
        if (opts != null) {
            options.putAll(opts);
        }
        options.putString(Constants.OAUTH2_REFRESH_TOKEN, refreshToken);
        // Always the silent path with no activity, so a refresh never shows the authenticator's
        // screens.
        getAuthToken(account, authScope, appId, reqSignate, options, null, cb, handler, true);
    }

    /**
     * 用户取消选择账号，回调取消错误码
     */
    public void userCancel(Bundle opts, final TokensAcquiredWrapper cb, Handler handler) {
        cb.prepare(mContext, null, opts);
        // Posting keeps the cancel asynchronous, arriving on the handler's thread like a real
        // result; the handler must not be null here.
        handler.post(new Runnable() {

            @Override
            public void run() {
                cb.deliver(Tokens.EMPTY, AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
        });
    }

    /**
     * 作废options中cn.d.oauth.KEY_ACCOUNT账号的令牌，下次获取时由通行证重新认证
     */
    public void invalidAccount(String authTokenType, Bundle options) {
        Account account = options.getParcelable(Constants.PARAM_KEY_ACCOUNT);
        // Only a cached token of that type can be invalidated; when none is cached there is
        // nothing to do.
        String token = mAccountManager.peekAuthToken(account, authTokenType);
        if (token != null) {
            mAccountManager.invalidateAuthToken(Constants.ACCOUNT_TYPE, token);
        }
    }

    /**
     * 释放资源。除系统的<code>AccountManager</code>外不持有资源，释放后仍可使用。
     */
    public void destory() {
    }
}
