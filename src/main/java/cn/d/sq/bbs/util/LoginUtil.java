/*
 * Finishes an OAuth account choice. It records the chosen account name and mid in the lib.settings
 * store and shows the personalization dialog on the first login that has an access token. It then
 * either installs the tokens in FrmApp right away or refreshes them first, and both paths end by
 * sending the select.account.finished broadcast. checkExpired goes the other way, invalidating the
 * matching account and logging out when a server call fails with status 405.
 */
package cn.d.sq.bbs.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.d.oauth.lib.AccountHelper;
import cn.d.oauth.lib.OAuthAccountManager;
import cn.d.oauth.lib.Tokens;
import cn.d.oauth.lib.TokensRefreshed;
import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.widget.PersonalizeDialog;

import com.dorrevik.android.base.exception.AppSrvException;
import com.dorrevik.android.base.util.Settings;

public class LoginUtil {
    private static final String TAG = LoginUtil.class.getSimpleName();

    private LoginUtil() {
    }

    /**
     * 处理用户选择的帐号。结果如下：
     * <ul>
     * <li>更新最近登录的帐号信息</li>
     * <li>如果需要判断是否需要显示个性化设置页面</li>
     * <li>如果需要刷新Token则刷新，否则设置为当前的Auth Token</li>
     * </ul>
     */
    public static void handleChooseAccount(final Tokens tks, final Activity act) {
        String name = tks.getAccountName();
        long mid = tks.getAuthMid();
        Settings settings = new Settings(act.getApplicationContext(), "lib.settings");
        settings.setString("SETTINGS_KEY_LATEST_NAME", name);
        settings.setLong("SETTINGS_KEY_LATEST_MID", mid);
        // 判断是否需要显示个性化设置页面
        if (!TextUtils.isEmpty(tks.getAuthAccessToken())
                && !settings.getBoolean("SETTINGS_KEY_HAS_LOGINNED_ONCE", false)) {
            PersonalizeDialog.getInstance(act).show();
            // Set only after the dialog is shown, so later logins with the same settings store
            // skip it.
            settings.setBoolean("SETTINGS_KEY_HAS_LOGINNED_ONCE", true);
        }
        // 判断是否需要刷新Token（剩余有效期不足3天时刷新）
        final long expiresIn = tks.getAuthExpiresIn();
        final Account acct = FrmApp.get().getAccount(tks.getAccountName());
        if (expiresIn < 259200L) {
            // In this branch the broadcast is sent only from the refresh callback, and only when
            // the refresh reports success.
            refreshTokens(acct, act);
        } else {
            FrmApp.get().setAuthAccessToken(tks, acct);
            act.sendBroadcast(new Intent("cn.d.sq.bbs.select.account.finished"));
        }
    }

    /**
     * Applies refreshed tokens: it makes them current, records the account as latest in
     * lib.settings the same way handleChooseAccount does, and announces that selection has
     * finished.
     */
    public static void logRefreshToken(final Account acct, final Tokens tks, Context cxt) {
        FrmApp.get().setAuthAccessToken(tks, acct);
        final Settings settings = new Settings(cxt, "lib.settings");
        final String name = tks.getAccountName();
        final long mid = tks.getAuthMid();
        settings.setString("SETTINGS_KEY_LATEST_NAME", name);
        settings.setLong("SETTINGS_KEY_LATEST_MID", mid);
        cxt.sendBroadcast(new Intent("cn.d.sq.bbs.select.account.finished"));
    }

    private static void refreshTokens(final Account acct, final Activity act) {
        TokensRefreshed refresh_callback = new TokensRefreshed() {
            @Override
            public void onRefresh(Tokens tokens, int errorCode, String errMsg) {
                // An error code of zero or below counts as success. Otherwise the old tokens stay
                // in place and no broadcast is sent.
                if (errorCode <= 0) {
                    logRefreshToken(acct, tokens, act.getApplicationContext());
                }
            }
        };
        OAuthAccountManager account_manager = OAuthAccountManager.get(act.getApplicationContext());
        final int app_id = FrmApp.get().getAppId();
        final String app_signate = FrmApp.get().getAppSignate();
        final String auth_type = "oauth2:default";
        // checkExpired uses the same "oauth2:default" auth type when it invalidates the account.
        AccountHelper.refreshTokens(account_manager, acct, null, auth_type, app_id, app_signate,
                refresh_callback);

    }

    /**
     * Only a 405 server status counts as an expired login, and any other failure is ignored. Each
     * cn.d.oauth account whose name equals the current user name is invalidated, then FrmApp logs
     * out whether or not any account matched.
     */
    public static void checkExpired(final Context cxt, Throwable ex) {
        if (ex instanceof AppSrvException && ((AppSrvException) ex).getmAppSrvStatusCode() == 405) {
            // One bundle is reused, so each match overwrites the account stored under the key.
            Bundle bundle = new Bundle();
            AccountManager am = AccountManager.get(cxt);
            Account[] acs = am.getAccountsByType("cn.d.oauth");
            for (Account tar : acs) {
                if (tar.name.equals(FrmApp.get().getUserName())) {
                    bundle.putParcelable("cn.d.oauth.KEY_ACCOUNT", tar);
                    FrmApp.get().invalidAccount("oauth2:default", bundle);
                }
            }

            FrmApp.get().logout(cxt);
        }
    }
}
