/*
 * Turns an AccountManager future into one TokensAcquired call. A token becomes Tokens and is
 * remembered as the latest login in shared preferences. A missing token or a thrown exception
 * becomes Tokens.EMPTY with an error code. prepare stores the context, account and opts that run
 * and deliver read later, so it must precede each request, and the fields hold only the latest
 * request.
 */
package cn.d.oauth.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;

/**
 * 把<code>AccountManager</code>返回的结果转换为<code>Tokens</code>或错误码，回调给<code>TokensAcquired</code>，
 * 成功时记录最近登录的账号。
 */
public class TokensAcquiredWrapper implements AccountManagerCallback<Bundle> {

    private final Activity mRequestTokensActivity;
    private final TokensAcquired mCallback;

    private Context mContext;
    private Account mAccount;
    private Bundle mOpts;

    public TokensAcquiredWrapper(Activity requestTokensActivity, TokensAcquired callback) {
        mRequestTokensActivity = requestTokensActivity;
        mCallback = callback;
    }

    public Activity getRequestTokensActivity() {
        return mRequestTokensActivity;
    }

    /**
     * 请求发出之前由<code>OAuthAccountManager</code>调用，记下请求的账号和需要原样返回的参数
     */
    void prepare(Context ctx, Account account, Bundle opts) {
        mContext = ctx;
        mAccount = account;
        mOpts = opts;
    }

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        try {
            // This runs as the completion callback, so getResult returns the finished result or
            // throws the request's failure.
            Bundle result = future.getResult();
            String token = result.getString(AccountManager.KEY_AUTHTOKEN);
            if (TextUtils.isEmpty(token)) {
                // 没有令牌：通行证需要用户授权（KEY_INTENT）或返回了错误
                String msg = result.getString(Constants.OAUTH2_EXCEPTION_MSG, result.getString(AccountManager.KEY_ERROR_MESSAGE));
                // The error code falls back to ERROR_CODE_NOT_GRANT, e.g. when the result holds an
                // authorization intent rather than an error.
                deliver(Tokens.EMPTY, result.getInt(AccountManager.KEY_ERROR_CODE, Constants.ERROR_CODE_NOT_GRANT), msg);
                return;
            }
            // Falls back to the name of the account given to prepare.
            String name = result.getString(AccountManager.KEY_ACCOUNT_NAME, mAccount.name);
            // A missing or empty mid or expiry reads as 0, so an expiry of 0 gives tokens that are
            // already due.
            long mid = Long.parseLong(value(result, Constants.OAUTH2_MID, "0"));
            long expiresIn = Long.parseLong(value(result, Constants.OAUTH2_EXPIRES_IN, "0"));
            Tokens tokens = new Tokens(name, mid, token, expiresIn);

            // commit writes synchronously before deliver, so the callback can already read the
            // saved name and mid.
            mContext.getSharedPreferences(Constants.SETTINGS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(Constants.SETTINGS_KEY_LATEST_NAME, name)
                    .putLong(Constants.SETTINGS_KEY_LATEST_MID, mid)
                    .commit();
            deliver(tokens, 0, null);
        } catch (OperationCanceledException e) {
            deliver(Tokens.EMPTY, AccountManager.ERROR_CODE_CANCELED, e.getMessage());
        } catch (IOException e) {
            deliver(Tokens.EMPTY, AccountManager.ERROR_CODE_NETWORK_ERROR, e.getMessage());
        } catch (AuthenticatorException e) {
            deliver(Tokens.EMPTY, AccountManager.ERROR_CODE_BAD_AUTHENTICATION, e.getMessage());
        }
    }

    // 先取通行证返回结果中的值，没有时取账号上保存的值
    private String value(Bundle result, String key, String def) {
        // String.valueOf accepts a value stored under any type, such as a long.
        String value = result.containsKey(key) ? String.valueOf(result.get(key))
                : AccountManager.get(mContext).getUserData(mAccount, key);
        return TextUtils.isEmpty(value) ? def : value;
    }

    void deliver(Tokens tokens, int errCode, String errMsg) {
        mCallback.acquiredTokenInfo(tokens, errCode, errMsg, mOpts);
    }
}
