/*
 * Checks the housekeeping onCreate does on the bbs.settings flags. After a run that did not end
 * normally, it clears both upload-in-progress flags. After a normal exit, it keeps them and resets
 * the exit flag for the next run.
 */
package cn.d.sq.bbs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dorrevik.android.base.util.Settings;

/** The start's housekeeping (J1); the member's restore is in FrmAppSignInTest. */
@RunWith(RobolectricTestRunner.class)
public class FrmAppStartTest {

	@Test
	public void startForgetsUnfinishedUploadsUnlessTheLastRunEndedNormally() {
		FrmApp app = FrmApp.get();
		Settings settings = new Settings(app, "bbs.settings");
		settings.setBoolean("SETTINGS_KEY_POST_UPLOADING", true);
		settings.setBoolean("SETTINGS_KEY_REPLY_UPLOADING", true);
		app.onCreate();
		// Reading with default true proves the flag was stored as false; if the key had only been
		// removed, the read would return true.
		assertFalse(settings.getBoolean("SETTINGS_KEY_POST_UPLOADING", true));
		assertFalse(settings.getBoolean("SETTINGS_KEY_REPLY_UPLOADING", true));

		settings.setBoolean("SETTINGS_KEY_POST_UPLOADING", true);
		// The upload flag is set again so the second start can show that it is kept.
		settings.setBoolean("SETTINGS_KEY_NORMAL_EXIT", true);
		app.onCreate();
		// Default false here shows the flag kept its stored true.
		assertTrue(settings.getBoolean("SETTINGS_KEY_POST_UPLOADING", false));
		assertFalse(settings.getBoolean("SETTINGS_KEY_NORMAL_EXIT", true));
	}
}
