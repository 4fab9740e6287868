/*
 * Exercises the update flow. The home or settings screen learns of version 1.1 from the server,
 * and after the user accepts, the test plays the DownloadManager's part. It creates the requested
 * file, registers package info for it and sends the completion broadcast. A download signed like
 * the installed app is recorded in settings and handed to an install intent, while one signed
 * differently is deleted and nothing is installed. setUp fixes the app's own signature and
 * enqueues one unrelated download first, so the app's request receives id 1.
 */
package cn.d.sq.bbs.core;

import static cn.d.sq.bbs.activity.HomeActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.activity.HomeActivity;
import cn.d.sq.bbs.activity.HomeActivityTest;
import cn.d.sq.bbs.activity.SettingsActivity;
import com.dorrevik.android.base.util.Settings;

/** J39: the app's update found by the forum stand-in, offered, downloaded, verified, installed. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

	/**
	 * OURS is given to the installed app, and THEIRS differs from it so an archive can have
	 * another signer.
	 */
	private static final Signature OURS = new Signature("0a0b0c"), THEIRS = new Signature("0d0e0f");
	private final HomeActivityTest mHome = new HomeActivityTest();
	private FrmApp mApp;
	private DownloadManager mDownloads;

	@Before
	public void setUp() throws Exception {
		mHome.setUp();
		mApp = FrmApp.get();
		// Sets the installed package's signatures so the app has a signer to compare each
		// downloaded archive with.
		shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).signatures =
				new Signature[] { OURS };
		mDownloads = (DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE);
		// Robolectric numbers downloads from 0, Android from 1; the app takes 0 for "none"
		mDownloads.enqueue(new DownloadManager.Request(Uri.parse("http://example.com/other")));
	}

	@After
	public void tearDown() throws Exception {
		mHome.tearDown();
	}

	@Test
	public void homeOffersTheUpdateAndInstallsTheVerifiedDownload() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The offer dialog appears only after the server answers, so the test waits until any
		// dialog has been shown.
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals(home.getString(R.string.update_title_info, "1.1"),
				((TextView) offer.findViewById(R.id.remote_version_title)).getText().toString());
		offer.findViewById(R.id.remote_version_update).performClick();

		File apk = download("http://updates.example/files/cn.d.sq.bbs_2.apk", mApp.getPackageName(), OURS);
		// The setting holds 2 after a verified download, while the second test expects it to stay
		// 0 when the signer differs.
		assertEquals(2, new Settings(mApp, "bbs.settings").getInt("CONFIG_HAS_DOWNLOADED_UPGRAGE_APK", 0));
		// The install is started on the application context, so it is read from the application's
		// shadow rather than an activity's.
		Intent install = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	/** Also the slip: a pause before the answer lost the activity, and the update was never offered. */
	@Test
	public void settingsOffersAnUpdateAnsweredAfterAPauseAndDeletesAForeignDownload() throws Exception {
		// Building the lifecycle by hand lets a pause and resume come between the update check and
		// its answer.
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class)
				.create().start().postCreate(null).resume();
		// The resume after the pause makes a new activity state that must still receive the answer
		// and show the tag.
		controller.pause().resume().visible();
		View newVersion = controller.get().findViewById(R.id.settings_update_tag);
		waitFor(() -> newVersion.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, newVersion.getVisibility());
		controller.get().findViewById(R.id.settings_update).performClick();

		File apk = download("http://updates.example/files/cn.d.sq.bbs_2.apk", mApp.getPackageName(), THEIRS);
		// download() created this file, so its absence shows the app deleted it after the signer
		// mismatch.
		assertFalse(apk.exists());
		assertEquals(0, new Settings(mApp, "bbs.settings").getInt("CONFIG_HAS_DOWNLOADED_UPGRAGE_APK", 0));
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}

	/** What the DownloadManager does for the app's one request: the file (of that package and signer), then the broadcast. */
	private File download(String url, String pkg, Signature signer) throws Exception {
		// There are two requests: the unrelated one from setUp and the app's own.
		assertEquals(2, shadowOf(mDownloads).getRequestCount());
		// Request 1 is the app's. Its URI and destination are exactly what the app asked for.
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(mDownloads).getRequest(1));
		assertEquals(url, request.getUri().toString());
		File apk = new File(request.getDestination().getPath());
		// createNewFile must return true, so no file of that name existed before; the file stays
		// empty because only the package info set next is compared.
		apk.getParentFile().mkdirs();
		assertEquals(true, apk.createNewFile());
		PackageInfo archive = new PackageInfo();
		archive.packageName = pkg;
		archive.signatures = new Signature[] { signer };
		// Robolectric returns this PackageInfo when the app reads the archive at that path, so the
		// package name and signer given here are what the check sees.
		shadowOf(mApp.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
		// The download id 1 matches the app's request, which is how the completion is tied to it.
		mApp.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
		// Idling runs the receiver and anything it posts, so the caller can assert on the outcome
		// straight away.
		shadowOf(Looper.getMainLooper()).idle();
		return apk;
	}
}
