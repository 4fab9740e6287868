package stubs.signin;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the account picker app {@code cn.d.oauth.picker}, the sign-in service whose
 * authenticator keeps accounts of type {@code cn.d.oauth}. Through Robolectric's shadows it
 * installs the picker package, keeps its members' accounts with their token (type
 * {@code oauth2:default}) and user data ({@code auth_mid}, {@code auth_expires_in} in seconds,
 * {@code auth_refresh_token}), and answers the picker's sign-in screen. With
 * {@link ShadowPickerAccountManager} in the test's shadows it also renews a token on refresh.
 * Its member is the forum stand-in's seeded member: id {@value #MEMBER_ID}, account
 * {@value #MEMBER_NAME}, token {@value #MEMBER_TOKEN}.
 */
public final class AccountPicker {
    public static final String PACKAGE = "cn.d.oauth.picker";
    public static final String ACCOUNT_TYPE = "cn.d.oauth";
    public static final String SCOPE = "oauth2:default";
    public static final int VERSION_CODE = 1;
    public static final long MEMBER_ID = 10001;
    public static final String MEMBER_NAME = "member10001";
    public static final String MEMBER_TOKEN = "token-10001";
    /** Lifetime of a token the picker issues, in seconds (30 days). */
    public static final long TOKEN_LIFETIME = 30L * 24 * 60 * 60;

    private static final ComponentName SIGNIN =
            new ComponentName(PACKAGE, "cn.d.oauth.picker.ui.DorrevikSigninActivity");

    private AccountPicker() {
    }

    /** Installs the picker package and its authenticator for accounts of type cn.d.oauth. */
    public static void install(Context ctx) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = PACKAGE;
        pi.versionCode = VERSION_CODE;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = PACKAGE;
        shadowOf(ctx.getPackageManager()).installPackage(pi);
        shadowOf(AccountManager.get(ctx)).addAuthenticator(ACCOUNT_TYPE);
    }

    /** Adds the member's account (once) and issues it a token valid for expiresIn seconds. */
    public static Account addMember(Context ctx, long mid, String name, String token, long expiresIn) {
        AccountManager am = AccountManager.get(ctx);
        Account account = new Account(name, ACCOUNT_TYPE);
        if (!am.addAccountExplicitly(account, null, null)) {
            account = find(am, name);
        }
        am.setAuthToken(account, SCOPE, token);
        am.setUserData(account, "auth_mid", String.valueOf(mid));
        am.setUserData(account, "auth_expires_in", String.valueOf(expiresIn));
        am.setUserData(account, "auth_refresh_token", "refresh-" + token);
        return account;
    }

    /** Adds the seeded member with a fresh token. */
    public static Account addMember(Context ctx) {
        return addMember(ctx, MEMBER_ID, MEMBER_NAME, MEMBER_TOKEN, TOKEN_LIFETIME);
    }

    /**
     * Answers the picker's sign-in screen that the activity started for a result: the seeded
     * member signs in (its account is added with a fresh token) and the screen returns its name.
     */
    public static void signIn(Activity activity) {
        ShadowActivity.IntentForResult request = nextSignin(activity);
        addMember(activity);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, MEMBER_NAME));
    }

    /** Answers the picker's sign-in screen as a user who backs out of it. */
    public static void cancelSignIn(Activity activity) {
        ShadowActivity.IntentForResult request = nextSignin(activity);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
    }

    private static ShadowActivity.IntentForResult nextSignin(Activity activity) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null || !SIGNIN.equals(request.intent.getComponent())) {
            throw new IllegalStateException("the picker's sign-in screen was not started: " + request);
        }
        return request;
    }

    static Account find(AccountManager am, String name) {
        for (Account account : am.getAccountsByType(ACCOUNT_TYPE)) {
            if (account.name.equals(name)) {
                return account;
            }
        }
        return null;
    }
}
