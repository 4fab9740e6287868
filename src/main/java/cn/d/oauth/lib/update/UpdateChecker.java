/*
 * Checks on a background thread whether a newer app version is available, then drives the download
 * and install flow. run calls NetworkUtilities.upgrade and stores the remote version, description
 * and URL. If the bundled asset version is at least as new, it calls AccountHelper.localUpdate;
 * otherwise it posts to the main thread to show UpgradeDialog while the activity is showing. The
 * dialog buttons call onUpgrade or onUpgradeCancelled, which set mForce and enqueue a
 * DownloadManager download watched by DownloadCompleteReceiver. The host activity must call the
 * pause and resume callbacks to keep mShowing current.
 */
package cn.d.oauth.lib.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;

import cn.d.oauth.lib.AccountHelper;
import cn.d.oauth.lib.R;
import cn.d.oauth.lib.net.NetworkUtilities;
import cn.d.oauth.lib.util.LogUtil;

import java.io.File;

/**
 * A class that checks the latest version
 */
public class UpdateChecker extends Thread {

  private Activity mActivity;

  private String mWhatsNew; // updated version description

  private String mUrl; // download url

  /**
   * Starts false and is true only between onActivitResume and onActivityPause, so no dialog
   * appears until the host has called onActivitResume.
   */
  private boolean mShowing;

  /**
   * -1 means no choice has been made yet; onActivityPause turns -1 into 0 but leaves an earlier 1
   * in place.
   */
  private int mForce = -1; // 0表示取消升级，1表示立即升级

  private int mRemoteVersion; // remote version, -1 donate no need to update

  private DownloadCompleteReceiver mUpgradePkgDownloadCompletedReceiver; // broadcast

  public UpdateChecker(Activity activity) {
    this.mActivity = activity;
  }

  public void onActivityPause() {
    if (mForce == -1) {
      mForce = 0;
    }
    this.mShowing = false;
  }
  
  public void onActivitResume() {
    this.mShowing = true;
  }

  public void onUpgrade() {
    mForce = 1;
    // Updates a receiver left from an earlier download so that its completion starts the install.
    if (mUpgradePkgDownloadCompletedReceiver != null) {
      mUpgradePkgDownloadCompletedReceiver.setForce(true);
    }
    // 弹出对话框之前已经判断,只有发现有新版本才显示对话框
    SharedPreferences sp = mActivity.getSharedPreferences("lib.settings", Context.MODE_PRIVATE);
    int curVersionCode = sp.getInt("CONFIG_HAS_DOWNLOADED_UPGRAGE_APK", 0);
    String filename = String.format("dorrevik_account_picker_%d.apk", mRemoteVersion);
    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
        filename);
    // Downloads only when the installed version is older and either this version has not been
    // recorded as downloaded or its file is missing; for example, installed 5, remote 7, stored 7
    // with the file present means no new download.
    if (Util.getVersionCode(mActivity) < mRemoteVersion
        && (mRemoteVersion > curVersionCode || !file.exists())) {
      long id = downloadApk(mUrl, mActivity, String.format("dorrevik_account_picker_%d.apk", mRemoteVersion));
      // downloadApk returns -1 for an empty URL or a failed enqueue. The receiver is registered on
      // the application context, so it is not tied to the activity.
      if (id > 0 && mUpgradePkgDownloadCompletedReceiver == null) {
        mUpgradePkgDownloadCompletedReceiver = new DownloadCompleteReceiver(id, UpdateChecker.this,
            mForce == 1, mRemoteVersion);
        mActivity.getApplicationContext().registerReceiver(mUpgradePkgDownloadCompletedReceiver,
            new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
      }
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

  @Override
  public void run() {
    handleUpgradeCheck();
  }

  public void handleUpgradeCheck() {
    // Blocks on the network call; through run it executes on this thread instead of the UI thread.
    UpgradeTO result = NetworkUtilities.upgrade(Util.getVersionCode(mActivity), "cn.d.oauth.picker");
    if (result.isHasUpgrade()) {
      mRemoteVersion = result.getVc();
    } else {
      mRemoteVersion = -1;
    }
    mWhatsNew = result.getDesc();
    mUrl = result.getDownUrl();
    final int currentVersionCode = Util.getVersionCode(mActivity);
    int versionCode = Util.getAssetVersionCode(mActivity);
    // An installed version code of 0 skips prompting. Example: installed 5 and remote 7 with asset
    // 7 gives a local update, while asset 6 takes the dialog path.
    if (currentVersionCode != 0 && result.isHasUpgrade() && mRemoteVersion > currentVersionCode) {

      if (versionCode >= mRemoteVersion) {
        // local update
        AccountHelper.localUpdate(mActivity);
      } else {
        // The dialog must be built on the main thread, so the check and showRemoteVersionPop are
        // posted there; mShowing is read when the task runs, not when the check finished.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            // 先判断当前的activity是否存在并且是否为活跃状态
            // 需要在主线程中运行
            if (mActivity != null && mShowing) {
              // 如果当前更新的版本已经下载过一次了,应该检查该文件是否已经被删除
              showRemoteVersionPop();
            }
          }
        });
      }
    }
  }

  /**
   * Unregisters the finished receiver and, if different, the current one, then clears the field so
   * a later onUpgrade can register a new receiver.
   */
  public void unregisterDownloadReceiver(DownloadCompleteReceiver downloadCompleteReceiver) {
    mActivity.getApplicationContext().unregisterReceiver(downloadCompleteReceiver);
    if (mUpgradePkgDownloadCompletedReceiver != downloadCompleteReceiver
        && mUpgradePkgDownloadCompletedReceiver != null) {
      mActivity.getApplicationContext().unregisterReceiver(mUpgradePkgDownloadCompletedReceiver);
    }
    mUpgradePkgDownloadCompletedReceiver = null;
  }

  /**
   * Returns the DownloadManager id, or -1 when the URL is empty or enqueueing throws; the file
   * goes to the public Downloads directory under apkFile and is hidden from the downloads UI.
   */
  @SuppressLint("NewApi")
  private long downloadApk(String downloadUrl, Context ctx, String apkFile) {
    long reference = -1;
    if (!TextUtils.isEmpty(downloadUrl)) {
      try {
        DownloadManager downloadManager = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setVisibleInDownloadsUi(false);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkFile);
        reference = downloadManager.enqueue(request);
      } catch (Throwable t) {
        LogUtil.e("downloadApk", t.getMessage());
      }
    }
    return reference;
  }

  /**
   * 通过当前版本与输入的版本信息，选择显示对应的升级内容
   */
  public void showRemoteVersionPop() {
    SharedPreferences sp = mActivity.getSharedPreferences("lib.settings", Context.MODE_PRIVATE);
    int curVersionCode = sp.getInt("CONFIG_HAS_DOWNLOADED_UPGRAGE_APK", 0);
    int remoteVersionCode = getRemoteVersion();
    // The name comes from the recorded downloaded version, and install is offered only when that
    // version equals the remote one, so the file opened is the version being offered.
    final String filename = String.format("dorrevik_account_picker_%d.apk", curVersionCode);
    UpgradeDialog upgradeDialog = UpgradeDialog.getInstance(mActivity);
    // 如果当前已经下载过,直接显示安装的提示框
    if (remoteVersionCode > Util.getVersionCode(mActivity) && remoteVersionCode == curVersionCode
        && new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename).exists()) {
      upgradeDialog.setOnUpgradeListener(new UpgradeDialog.OnUpgradeListener() {

        @Override
        public void onOk() {
          Uri uri = Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
              filename));
          Intent install = new Intent();
          install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          install.setAction("android.intent.action.VIEW");
          install.setDataAndType(uri, "application/vnd.android.package-archive");
          mActivity.startActivity(install);
        }

        @Override
        public void onCancel() {
          onUpgradeCancelled();
        }
      });
      upgradeDialog.show(mActivity.getString(R.string.update_install), Html.fromHtml(getWhatsNew()));
    } else {
      upgradeDialog.setOnUpgradeListener(new UpgradeDialog.OnUpgradeListener() {

        @Override
        public void onOk() {
          onUpgrade();
        }

        @Override
        public void onCancel() {
          onUpgradeCancelled();
        }
      });
      upgradeDialog.show(mActivity.getString(R.string.update_download), Html.fromHtml(getWhatsNew()));
    }
  }
}
