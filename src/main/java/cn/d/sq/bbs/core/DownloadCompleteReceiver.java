/*
 * Listens for download-complete broadcasts and acts only on the download id it was built with. It
 * looks for the versioned APK in the public downloads folder and checks it against this app's
 * package name and signing certificates. A matching APK is recorded in settings and, when forced,
 * handed to the package installer; a non-matching one is deleted. In every case the receiver then
 * asks its UpdateChecker to unregister it.
 */
package cn.d.sq.bbs.core;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import cn.d.sq.bbs.FrmApp;

import com.dorrevik.android.base.util.Settings;

import java.io.File;
import java.util.Arrays;

public class DownloadCompleteReceiver extends BroadcastReceiver {

	private long mDownloadId;
	private UpdateChecker mUpdateChecker;
	/**
	 * When true, the installer opens as soon as a verified download completes; UpdateChecker
	 * changes it through setForce when the user accepts or cancels.
	 */
	private boolean mForce;
	private int mVersionCode;

	public DownloadCompleteReceiver(long downloadId, UpdateChecker updateChecker,
			boolean force, int versionCode) {
		super();
		this.mDownloadId = downloadId;
		this.mUpdateChecker = updateChecker;
		this.mForce = force;
		this.mVersionCode = versionCode;
	}
	
	public void setForce(boolean force){
		this.mForce = force;
	}

	/**
	 * True only when the archive parses, carries at least one signature, has this app's package
	 * name, and its signature array equals the installed package's, element by element and in
	 * order (Arrays.equals).
	 */
	private static boolean hasAppSignature(Context context, File apk) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			return installed.signatures != null
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
			// -1 is the fallback when the extra is absent.
			long downId = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, -1l);
			if (mDownloadId == downId) {
				Uri uri = null;
				// The name must match the one UpdateChecker gives the downloader; for example,
				// version 57 gives cn.d.sq.bbs_57.apk.
				File file = new File(
						Environment
								.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
						String.format("cn.d.sq.bbs_%d.apk", mVersionCode));
				if (file.exists() && hasAppSignature(context, file)) {
					Settings settings = new Settings(FrmApp.get()
							.getApplicationContext(),
							"bbs.settings");
					// UpdateChecker.onUpgrade reads this key to skip a new download when the file
					// for that version already exists.
					settings.setInt(
							"CONFIG_HAS_DOWNLOADED_UPGRAGE_APK",
							mVersionCode);
					settings.commit();
					if (mForce) {
						uri = Uri.fromFile(file);
						Intent instal = new Intent();

						instal.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						instal.setAction(Intent.ACTION_VIEW);
						instal.setDataAndType(uri,
								"application/vnd.android.package-archive");
						FrmApp.get().startActivity(instal);
					}
				} else if (file.exists()) {
					file.delete();
				}
				// Runs for every completion of this download id, whether or not the APK was
				// verified.
				mUpdateChecker.unregisterDownloadReceiver(this);
			}
		}
	}
}
