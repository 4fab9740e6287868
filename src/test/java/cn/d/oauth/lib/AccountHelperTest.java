package cn.d.oauth.lib;

import static cn.d.sq.bbs.activity.HomeActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.net.ConnectException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import cn.d.oauth.lib.net.NetworkUtilities;
import cn.d.oauth.lib.update.UpdateChecker;
import cn.d.sq.bbs.activity.TopicActivity;
import stubs.forum.ForumServer;
import stubs.signin.AccountPicker;

@RunWith(RobolectricTestRunner.class)
public class AccountHelperTest {

    @Test
    public void signingInOffersThePickerUpdateTheServerReturns() throws Exception {
        ForumServer.start().reset();
        AccountPicker.install(RuntimeEnvironment.getApplication());
        TopicActivity topic = Robolectric.buildActivity(TopicActivity.class,
                new Intent().putExtra("forumId", 202L).putExtra("topicId", 1006L)).setup().get();
        View gate = topic.findViewById(cn.d.sq.bbs.R.id.topic_detail_head_special_info);
        // waitFor idles the main looper, so the screen's network answers arrive before the header
        // is tapped.
        waitFor(() -> gate.isShown());
        gate.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's title, notes and button ids come from the library's R, not the app's.
        assertEquals(topic.getString(R.string.update_download),
                ((TextView) dialog.findViewById(R.id.remote_version_title)).getText().toString());
        assertEquals("修复了一些问题", ((TextView) dialog.findViewById(R.id.remote_version_content)).getText().toString());
        // The update button hands the APK URL to DownloadManager. Robolectric's shadow records the
        // request instead of downloading anything.
        dialog.findViewById(R.id.remote_version_update).performClick();
        DownloadManager dm = (DownloadManager) topic.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals("http://updates.example/files/cn.d.oauth.picker_2.apk",
                shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
    }

    /** A pause during the check, or after the download was chosen, left the checker no activity. */
    @Test
    public void aPauseLeavesTheCheckAndTheDownloadTheirActivity() throws Exception {
        ForumServer.start().reset();
        AccountPicker.install(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Robolectric numbers downloads from 0, Android from 1; the checker takes 0 for "none"
        dm.enqueue(new DownloadManager.Request(Uri.parse("http://example.com/other")));
        // Pause, check, resume, upgrade, pause: one pause comes before the check and another after
        // the download is chosen, and the checker must still complete both steps.
        UpdateChecker checker = new UpdateChecker(activity);
        checker.onActivityPause();
        checker.handleUpgradeCheck();
        checker.onActivitResume();
        checker.onUpgrade();
        checker.onActivityPause();

        // The checker's request is the second one enqueued, at index 1, after the dummy at index
        // 0. Its destination file is created so that the completion points at a real APK.
        File apk = new File(shadowOf(shadowOf(dm).getRequest(1)).getDestination().getPath());
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        // Download id 1 matches the checker's request, so this broadcast stands in for
        // DownloadManager finishing it.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        // Idling delivers the broadcast to the checker's receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The started activity's data is the downloaded file's Uri, which is what installing the
        // APK needs.
        assertEquals(Uri.fromFile(apk), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
    }

    /** A refused check is logged with its own exception (the log line asked the failed connection for its code, connecting again). */
    @Test
    public void aRefusedUpgradeCheckLogsItsOwnFailure() throws Exception {
        ForumServer.outOfReach();
        try {
            // With the server unreachable, the check reports no upgrade instead of throwing.
            assertFalse(NetworkUtilities.upgrade(1, "cn.d.oauth.picker").isHasUpgrade());
        } finally {
            // Restarting in finally brings the server back even when the assertion fails, so later
            // tests still have it.
            ForumServer.start();
        }
        // The failure must be logged at ERROR under HttpURLConnStack, with the ConnectException
        // itself attached.
        assertTrue(ShadowLog.getLogsForTag("HttpURLConnStack").stream()
                .anyMatch(l -> l.type == Log.ERROR && l.throwable instanceof ConnectException));
    }
}
