/*
 * Turns the three outcomes of an account chooser into the matching flows. Picking an account
 * requests a token for it; adding one opens the sign-in screen through AccountHelper; cancelling
 * reports through userCancel. All three reuse the app id, signature, scope and options captured at
 * construction.
 */
package cn.d.oauth.lib;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

public class DefaultChooseAccountCallback implements ChooseAccountListener {

    private final Context mContext;

    private OAuthAccountManager mAuthAcctMgr;
    private final TokensAcquiredWrapper mCallback;
    private int mAppId;
    private String mAppSignate;
    private String mAuthScope;
    private Bundle mOpts;
    private Activity mRegisterResultForActivity;
    private int mRegisterRequestCodeForActivfity;

    public DefaultChooseAccountCallback(Activity requestTokensActivity, OAuthAccountManager authAcctMgr, int appId, String appSignate,
                                        String scope, Bundle options, TokensAcquired callback,
                                        Activity registerResultForActivity, int registerRequestCodeForActivfity) {
        // Only the application context is kept, and it is used solely to reach the main looper for
        // Handlers.
        mContext = requestTokensActivity.getApplicationContext();

        mAuthAcctMgr = authAcctMgr;
        mCallback = new TokensAcquiredWrapper(requestTokensActivity, callback);

        mAppId = appId;
        mAppSignate = appSignate;
        mAuthScope = scope;
        mOpts = options;

        mRegisterResultForActivity = registerResultForActivity;
        mRegisterRequestCodeForActivfity = registerRequestCodeForActivfity;
    }
    /**
     * Takes an already built wrapper and a context as given, instead of wrapping a callback
     * itself.
     */
    public DefaultChooseAccountCallback(Context ctx, OAuthAccountManager authAcctMgr, TokensAcquiredWrapper callback, int appId, String appSignate,
                                        String scope, Bundle options,
                                        Activity registerResultForActivity, int registerRequestCodeForActivfity) {
        mContext = ctx;

        mAuthAcctMgr = authAcctMgr;
        mCallback = callback;

        mAppId = appId;
        mAppSignate = appSignate;
        mAuthScope = scope;
        mOpts = options;

        mRegisterResultForActivity = registerResultForActivity;
        mRegisterRequestCodeForActivfity = registerRequestCodeForActivfity;
    }

    @Override
    public void selected(Account account) {
        // Options are created on first use. A bundle the caller supplied is written into directly,
        // so the caller sees the added request code.
        if (mOpts == null) {
            mOpts = new Bundle();
        }
        mOpts.putInt(Constants.KEY_RQUEST_CODE, mRegisterRequestCodeForActivfity);
        // The activity comes from the wrapper, which may be null, and false selects a non-silent
        // request.
        mAuthAcctMgr.getAuthToken(account, mAuthScope, mAppId, mAppSignate, mOpts, mCallback.getRequestTokensActivity(), mCallback, new Handler(mContext.getMainLooper()), false);
    }

    @Override
    public void createNew() {
        // A null account opens the plain sign-in screen. The default scope is used, not the stored
        // one, and the result goes to the stored registration activity and code.
        AccountHelper.confirmCredentials(mRegisterResultForActivity,
                                         mRegisterRequestCodeForActivfity,
                                         null,
                                         mAppId,
                                         mAppSignate,
                                         Constants.DEF_OAUTH_SCOPE,
                                         mOpts);
    }

    @Override
    public void cancel() {
        // Cancellation is reported through the manager with the same options and wrapped callback,
        // on the main looper.
        mAuthAcctMgr.userCancel(mOpts, mCallback, new Handler(mContext.getMainLooper()));
    }
}
