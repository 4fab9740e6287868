/*
 * Handles the system's download-complete broadcast for one APK download enqueued by UpdateChecker.
 * When the broadcast's id matches, it checks that the versioned APK exists in the public Downloads
 * directory and records that version code in the lib.settings preferences. If install was forced
 * it then launches the package installer. Finally it asks UpdateChecker to unregister it.
 */
package cn.d.oauth.lib.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * 下载完成后的广播接收器
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {

	/**
	 * Id returned by DownloadManager.enqueue; broadcasts for any other download are ignored.
	 */
	private long mDownloadId;
	private UpdateChecker mUpdateChecker;
	/**
	 * Can change after registration through setForce, so the choice the user makes later in the
	 * dialog decides whether the install starts.
	 */
	private boolean mForce;
	private int mVersionCode;

	public DownloadCompleteReceiver(long downloadId, UpdateChecker updateChecker, boolean force, int remoteVersion) {
		mDownloadId = downloadId;
		mUpdateChecker = updateChecker;
		mForce = force;
		mVersionCode = remoteVersion;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
			// A missing extra gives -1, which never matches, since UpdateChecker registers this
			// receiver only for a positive id.
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if (mDownloadId != downloadId) {
				return;
			}

			// 验证下载是否成功
			File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
					String.format("dorrevik_account_picker_%d.apk", mVersionCode));
			if (file.exists()) {
      SharedPreferences sp = context.getSharedPreferences("lib.settings", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = sp.edit();
      // UpdateChecker reads this stored version code to skip a repeat download and to offer an
      // install directly.
      editor.putInt("CONFIG_HAS_DOWNLOADED_UPGRAGE_APK", mVersionCode);
      editor.commit();

      if (mForce) {
        Uri uri = Uri.fromFile(file);
        Intent install = new Intent();
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        install.setAction("android.intent.action.VIEW");
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(install);
      }
			}

			// download action has completed
			mUpdateChecker.unregisterDownloadReceiver(this);
		}
	}

	public void setForce(boolean force) {
		mForce=force;
	}
}
