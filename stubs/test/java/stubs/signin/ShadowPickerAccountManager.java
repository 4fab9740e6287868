package stubs.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * Stand-in for the account picker's authenticator (part of {@link AccountPicker}): a token request
 * that carries a refresh token ({@code auth_refresh_token}) renews the member's token for another
 * {@link AccountPicker#TOKEN_LIFETIME} seconds before it is answered. Name it in the test's
 * {@code @Config(shadows = ...)}.
 */
@Implements(AccountManager.class)
public class ShadowPickerAccountManager extends ShadowAccountManager {

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler) {
        if (options != null && options.containsKey("auth_refresh_token") && peekAuthToken(account, authTokenType) != null) {
            setUserData(account, "auth_expires_in", String.valueOf(AccountPicker.TOKEN_LIFETIME));
        }
        return super.getAuthToken(account, authTokenType, options, notifyAuthFailure, callback, handler);
    }
}
