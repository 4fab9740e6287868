/*
 * Asks the server for a newer app version, keeps the returned details, and drives the download and
 * install of the upgrade APK. handleUpgradeCheck queues the request, either called directly or run
 * through start() as a Thread. When a newer version arrives, it posts a UI task that prompts
 * through the home or settings screen, but only while the screen is marked as showing. onUpgrade
 * starts the download and registers a DownloadCompleteReceiver, whose force flag follows the
 * user's choice. The receiver calls unregisterDownloadReceiver when its download finishes.
 */
package cn.d.sq.bbs.core;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.activity.HomeActivity;
import cn.d.sq.bbs.activity.SettingsActivity;
import cn.d.sq.bbs.data.request.BaseJsonRequest;
import cn.d.sq.bbs.data.to.UpgradeTO;
import cn.d.sq.bbs.util.CommonUtil;

import com.dorrevik.android.base.data.AsyncCallback;
import com.dorrevik.android.base.util.Settings;

import java.io.File;

public class UpdateChecker extends Thread {

	private int mRemoteVersion;
	private String mWhatsNew;
	private String mVersionName;
	private String mUrl;
	private boolean mForceUpdate;
	/**
	 * -1 means undecided, 0 declined or paused, 1 accepted; it becomes the receiver's force flag
	 * when the receiver is created.
	 */
	private int mForce = -1;
	private Activity mActivity;
	/**
	 * Set by the resume and pause hooks; the posted prompt returns early while it is false.
	 */
	private boolean mShowing;
	private DownloadCompleteReceiver mUpgradePkgDownloadCompletedReceiver;

	public UpdateChecker(Activity act) {
		mActivity = act;
	}

	/**
	 * Marks the screen as not showing so the posted popup cannot reach it while paused; an
	 * undecided choice becomes 0.
	 */
	public void onActivityPause() {
		if (mForce == -1) {
			mForce = 0;
		}
		mShowing = false;
	}

	public void onActivitResume() {
		mShowing = true;
	}

	/**
	 * Returns -1 when the installed version is not older than mRemoteVersion, or when the
	 * versioned file exists and settings record a download at least that new. Otherwise returns
	 * whatever CommonUtil.downloadFile gives.
	 */
	public long onUpgrade() {
		mForce = 1;//means upgrade
		if (mUpgradePkgDownloadCompletedReceiver != null) {
			mUpgradePkgDownloadCompletedReceiver.setForce(true);
		}
		Settings settings = new Settings(FrmApp.get()
				.getApplicationContext(), "bbs.settings");
		int downloadedVersion = settings
				.getInt("CONFIG_HAS_DOWNLOADED_UPGRAGE_APK",
						0);
		String fileName = String.format("cn.d.sq.bbs_%d.apk", mRemoteVersion);
		File file = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				fileName);
		if (FrmApp.get().getVersionCode() < mRemoteVersion) {
			// Example: remote 57, recorded 57 and file present gives no download and -1. A
			// recorded 56 or a missing file downloads again.
			if (mRemoteVersion > downloadedVersion || !file.exists()) {
				long rtnVal = CommonUtil
						.downloadFile(
								mUrl,
								FrmApp.get().getApplicationContext(),
								String.format("cn.d.sq.bbs_%d.apk",
										mRemoteVersion));
				// A receiver is made only for a positive id and only when none is held; an
				// existing one stays keyed to its own download id.
				if (rtnVal > 0
						&& mUpgradePkgDownloadCompletedReceiver == null) {
					this.mUpgradePkgDownloadCompletedReceiver = new DownloadCompleteReceiver(
							rtnVal, this, mForce == 1 ? true : false,
							mRemoteVersion);
					FrmApp.get().getApplicationContext()
							.registerReceiver(
									this.mUpgradePkgDownloadCompletedReceiver,
									new IntentFilter(
											DownloadManager.ACTION_DOWNLOAD_COMPLETE));
				}
				return rtnVal;
			} else {
				return -1;
			}
		} else {
			return -1;
		}

	}

	public void onUpgradeCancelled() {
		mForce = 0;
		if (mUpgradePkgDownloadCompletedReceiver != null) {
			mUpgradePkgDownloadCompletedReceiver.setForce(false);
		}
	}

	public int getRemoteVersion() {
		return this.mRemoteVersion;
	}

	public String getWhatsNew() {
		return this.mWhatsNew;
	}

	public String getVersionName() {
		return this.mVersionName;
	}

	public void run() {
		this.handleUpgradeCheck();
	}

	public boolean isForceUpdate() {
		return this.mForceUpdate;
	}

	public String getDownUrl() {
		return mUrl;
	}

	public void handleUpgradeCheck() {
		AsyncCallback<UpgradeTO> callback = new AsyncCallback<UpgradeTO>() {

			@Override
			public void onSuccess(UpgradeTO arg0) {
				if (arg0 != null) {
					// Without an upgrade the version becomes -1, so the check below fails and
					// onUpgrade returns -1.
					UpdateChecker.this.mRemoteVersion = arg0.isHasUpgrade() ? arg0
							.getVc() : -1;

					UpdateChecker.this.mWhatsNew = arg0.getDesc();

					UpdateChecker.this.mUrl = arg0.getDownUrl();

					UpdateChecker.this.mVersionName = arg0.getVersionName();
					// The server marks a forced upgrade with 1.
					UpdateChecker.this.mForceUpdate = arg0
							.isForceUpgrade() == 1 ? true : false;
					int localVersionCode = FrmApp.get().getVersionCode();
					if (arg0.isHasUpgrade()
							&& UpdateChecker.this.mRemoteVersion > localVersionCode) {
						// mShowing is checked when the task runs, not when it is posted, so a
						// screen that has paused in between gets no prompt.
						FrmApp.get().post(new Runnable() {

							@Override
							public void run() {
								if (UpdateChecker.this.mActivity == null
										|| !UpdateChecker.this.mShowing)
									return;
								if (UpdateChecker.this.mActivity instanceof HomeActivity)
									((HomeActivity) UpdateChecker.this.mActivity)
											.showRemoteVersionPop();
								else if (UpdateChecker.this.mActivity instanceof SettingsActivity) {
									((SettingsActivity) UpdateChecker.this.mActivity)
											.requestUpgrade();
								}
							}
						});
					}

				}
			}

			@Override
			public void onFailure(Throwable arg0) {
			}
		};

		BaseJsonRequest<UpgradeTO> rqst = new BaseJsonRequest<UpgradeTO>(
				Uri.parse("http://updates.example/upgrade"), callback);
		rqst.setShouldCache(false);
		FrmApp.get().addRequest(rqst);
	}

	/**
	 * Unregisters the given receiver and, if a different one is held, that one too. It then drops
	 * the held reference so the next onUpgrade can register a new receiver.
	 */
	public void unregisterDownloadReceiver(
			DownloadCompleteReceiver downloadCompleteReceiver) {
		FrmApp.get().getApplicationContext()
				.unregisterReceiver(downloadCompleteReceiver);
		if (this.mUpgradePkgDownloadCompletedReceiver != downloadCompleteReceiver
				&& this.mUpgradePkgDownloadCompletedReceiver != null) {
			FrmApp.get()
					.getApplicationContext()
					.unregisterReceiver(
							this.mUpgradePkgDownloadCompletedReceiver);
		}

		this.mUpgradePkgDownloadCompletedReceiver = null;
	}
}
