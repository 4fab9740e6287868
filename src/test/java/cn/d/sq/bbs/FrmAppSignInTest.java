/*
 * Checks how FrmApp restores the last signed-in member from the stub account picker at start,
 * refreshes a token that is close to expiry, and forgets the member on logout. Each test first
 * adds a member through AccountPicker. restart then writes that member's name into lib.settings
 * and reruns onCreate, polling until the app reports a login. broadcasts lists the actions of
 * every intent the application has broadcast.
 */
package cn.d.sq.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubs.signin.AccountPicker;
import stubs.signin.ShadowPickerAccountManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPickerAccountManager.class)
public class FrmAppSignInTest {
    private FrmApp app;

    @Before
    public void setUp() {
        // FrmApp.get is the application Robolectric created for this test.
        app = FrmApp.get();
        AccountPicker.install(app);
    }

    /** Starts the app again, as after the given member signed in last time, and waits for the restore. */
    public static void restart(FrmApp app, String lastName) throws InterruptedException {
        // This is the preferences file and key the start reads. commit writes the name before
        // onCreate runs.
        app.getSharedPreferences("lib.settings", 0).edit().putString("SETTINGS_KEY_LATEST_NAME", lastName).commit();
        app.onCreate();
        // Up to 500 rounds of 10 ms, idling the main looper each time so the restore's posted work
        // runs. The loop stops early once logged in; otherwise it returns without failing, and the
        // test's asserts report the problem.
        for (int i = 0; i < 500 && !app.isLogined(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void restoresLastMemberAtStart() throws Exception {
        AccountPicker.addMember(app);
        restart(app, AccountPicker.MEMBER_NAME);

        assertTrue(app.isLogined());
        assertEquals(AccountPicker.MEMBER_TOKEN, app.getAuthAccessToken());
        // 10001 is the member's id as the app stores it after the restore.
        assertEquals("10001", app.getUserIdStr());
        assertEquals(AccountPicker.MEMBER_NAME, app.getUserName());
    }

    @Test
    public void refreshesTokenWithLessThanThreeDaysLeft() throws Exception {
        // A lifetime of 3600 leaves the token far short of three days, so the start must refresh
        // it and send exactly one account-finished broadcast.
        AccountPicker.addMember(app, AccountPicker.MEMBER_ID, AccountPicker.MEMBER_NAME, AccountPicker.MEMBER_TOKEN, 3600);
        restart(app, AccountPicker.MEMBER_NAME);

        assertTrue(app.isLogined());
        assertEquals(1, broadcasts().size());
        assertEquals("cn.d.sq.bbs.select.account.finished", broadcasts().get(0));
    }

    @Test
    public void logoutForgetsMemberAndBroadcasts() throws Exception {
        AccountPicker.addMember(app);
        restart(app, AccountPicker.MEMBER_NAME);

        app.logout(app);

        assertFalse(app.isLogined());
        // After logout the app reports empty strings, not null, for the token and the last name.
        assertEquals("", app.getAuthAccessToken());
        assertEquals("", app.getLastUsername());
        assertTrue(broadcasts().contains("cn.d.sq.bbs.logout"));
    }
}
