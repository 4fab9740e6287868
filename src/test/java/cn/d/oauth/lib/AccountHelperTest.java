package cn.d.oauth.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.forum.ForumServer;
import stubs.signin.AccountPicker;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountHelperTest {

    @Test
    public void upgradeOffersThePickerUpdateTheServerReturns() throws Exception {
        ForumServer.start().reset();
        Activity activity = Robolectric.setupActivity(Activity.class);
        AccountPicker.install(activity);

        AccountHelper.upgrade(activity);
        Dialog dialog = null;
        for (int i = 0; i < 1000 && (dialog = ShadowDialog.getLatestDialog()) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.update_download),
                ((TextView) dialog.findViewById(R.id.remote_version_title)).getText().toString());
        assertEquals("修复了一些问题", ((TextView) dialog.findViewById(R.id.remote_version_content)).getText().toString());
        dialog.findViewById(R.id.remote_version_update).performClick();
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals("http://updates.example/files/cn.d.oauth.picker_2.apk",
                shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
    }
}
