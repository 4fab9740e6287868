/*
 * Signs a member in with a token the forum no longer accepts, triggers a forum request, and checks
 * that the 405 answer signs the member out. After the sign-out, isLogined is false, the last
 * username is empty, and the AccountManager holds no auth token for the account.
 */
package cn.d.sq.bbs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.FrmAppSignInTest;
import cn.d.sq.bbs.core.FrmMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.forum.ForumServer;
import stubs.signin.AccountPicker;

@RunWith(RobolectricTestRunner.class)
public class LoginUtilTest {

    @Test
    public void requestAnswering405SignsTheMemberOut() throws Exception {
        ForumServer.start().reset();
        FrmApp app = FrmApp.get();
        // The picker is installed before the member's account and token are added to it.
        AccountPicker.install(app);
        // a token the picker still holds but the forum no longer accepts
        Account account = AccountPicker.addMember(app, AccountPicker.MEMBER_ID, AccountPicker.MEMBER_NAME, "token-revoked",
                AccountPicker.TOKEN_LIFETIME);
        // Restarts the app with that member's name so that it signs in with the token just added.
        FrmAppSignInTest.restart(app, AccountPicker.MEMBER_NAME);
        assertTrue(app.isLogined());

        // Any request to the forum sends the revoked token; refreshing the collected forums is the
        // request used here.
        FrmMgr.getInstance(app).refreshCollectedForums();
        // Polls up to 1000 times, 10 ms apart. It idles the main looper each round because work
        // posted there only runs then, and it stops as soon as the member is signed out.
        for (int i = 0; i < 1000 && app.isLogined(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(app.isLogined());
        // Sign-out leaves the remembered name as an empty string, not null.
        assertEquals("", app.getLastUsername());
        assertNull(AccountManager.get(app).peekAuthToken(account, AccountPicker.SCOPE));
    }
}
