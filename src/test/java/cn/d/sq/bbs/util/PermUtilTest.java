/*
 * Signs a member in silently through AccountHelper, asks PermUtil for that member's permissions in
 * forum 201, then reads them back with PermType.getForumPermFromSetting. The main looper is idled
 * by hand throughout, because both the token callback and the permission callback only run when
 * the test drains it.
 */
package cn.d.sq.bbs.util;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.d.oauth.lib.AccountHelper;
import cn.d.oauth.lib.OAuthAccountManager;
import cn.d.oauth.lib.Tokens;
import cn.d.oauth.lib.TokensAcquired;
import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.data.to.MemberForumPermTO;
import cn.d.sq.bbs.data.type.PermType;
import stubs.forum.ForumServer;
import stubs.signin.AccountPicker;

@RunWith(RobolectricTestRunner.class)
public class PermUtilTest {

	/** The member's permissions for a forum are fetched once and then read from the settings. */
	@Test
	public void forumPermsAreFetchedThenReadFromTheSettings() throws Exception {
		ForumServer.start().reset();
		final FrmApp app = FrmApp.get();
		AccountPicker.install(app);
		final Account account = AccountPicker.addMember(app);
		// The tokens come back through this callback, which hands them to the app so that it
		// counts as signed in.
		AccountHelper.getAuthTokensSilently(app, OAuthAccountManager.get(app), account, AccountPicker.SCOPE,
				app.getAppId(), app.getAppSignate(), new TokensAcquired() {
					public void acquiredTokenInfo(Tokens tokens, int errCode, String errMsg, Bundle options) {
						app.setAuthAccessToken(tokens, account);
					}
				}, null, true);
		// Runs the posted token callback; without this, isLogined would still be false.
		shadowOf(getMainLooper()).idle();
		assertTrue(app.isLogined());

		// requestPerm takes an Activity, and a bare one built by Robolectric serves.
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		final boolean[] stored = new boolean[1];
		PermUtil.requestPerm(act, 201, new Runnable() {
			public void run() {
				stored[0] = true;
			}
		});
		// Up to 1000 rounds of idling and 10 ms sleeps, ending early once the Runnable has set the
		// flag.
		for (int i = 0; !stored[0] && i < 1000; i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(10);
		}

		// The read goes to the settings, not the server, so a value here shows that requestPerm
		// stored what it fetched.
		MemberForumPermTO perms = PermType.getForumPermFromSetting(act, 201);
		assertEquals(Integer.valueOf(1), perms.permMap.get(PermType.ADD_FAVORITE));
		assertEquals(Integer.valueOf(0), perms.permMap.get(PermType.ADD_NORMAL_TOPIC));
	}
}
