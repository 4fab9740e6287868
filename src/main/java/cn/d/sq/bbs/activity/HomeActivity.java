package cn.d.sq.bbs.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.core.FrmMgr;
import cn.d.sq.bbs.core.UpdateChecker;
import cn.d.sq.bbs.fragment.SlidingCenterFrgmnt;
import cn.d.sq.bbs.fragment.SlidingLeftFrgmnt;
import cn.d.sq.bbs.fragment.SlidingRightFrgmnt;
import cn.d.sq.bbs.util.ThemeUtils;
import cn.d.sq.bbs.widget.UpgradeDialog;

import com.dorrevik.android.base.util.Settings;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;

/**
 * The launcher: the home tabs in the middle, the member's menu on the left and the forum list on
 * the right of a SlidingMenu. It also checks for an app upgrade, refreshes the forum tables and
 * follows account and theme changes.
 */
public class HomeActivity extends BaseActivity {

	private SlidingMenu mSlidingMenu;
	private SlidingLeftFrgmnt mLeftFrgmnt;
	private SlidingCenterFrgmnt mCenterFrgmnt;
	private UpdateChecker mUpdateChecker;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A new account and a logout are handled alike: the forum tables, the hot-forum tab
			// and the member card are all reloaded.
			if ("cn.d.sq.bbs.select.account.finished".equals(action) || "cn.d.sq.bbs.logout".equals(action)) {
				// Another member (or none): his forums, the hot-forum tab and the member card.
				FrmMgr.getInstance(getApplicationContext()).switchUserToRefreshAllForums();
				mCenterFrgmnt.setmSwitchUserForumFrgmnt(true);
				mLeftFrgmnt.loadMemberInfo();
			} else if ("SETTINGS_KEY_BROADCAST_RECEIVER_CHANGE_THEME".equals(
					intent.getStringExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA"))) {
				// Reached only for actions other than the two above, so the theme extra must come
				// with another registered action, such as the exit action.
				restartIfThemeChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fragments take the activity in their constructors and cannot be re-created from a
		// saved state, so none is handed on.
		super.onCreate(null);
		setContentView(R.layout.activity_home);
		mSlidingMenu = new SlidingMenu(this);
		mSlidingMenu.setMenu(R.layout.home_menu_left);
		mSlidingMenu.setSecondaryMenu(R.layout.home_menu_right);
		mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		mLeftFrgmnt = new SlidingLeftFrgmnt(this);
		mCenterFrgmnt = new SlidingCenterFrgmnt(this);
		// The member card loads when the left menu opens.
		mSlidingMenu.setOnOpenListener(mLeftFrgmnt);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.home_left_frame, mLeftFrgmnt)
				.replace(R.id.home_center_frame, mCenterFrgmnt)
				.replace(R.id.home_right_frame, new SlidingRightFrgmnt())
				.commit();

		// Registered in onCreate and removed in onDestroy, so broadcasts also arrive while the
		// screen is paused.
		IntentFilter filter = new IntentFilter("cn.d.sq.bbs.select.account.finished");
		filter.addAction("cn.d.sq.bbs.logout");
		filter.addAction("com.bbs.dorrevik.action.EXITRECEIVER");
		registerReceiver(mReceiver, filter);

		FrmMgr frmMgr = FrmMgr.getInstance(getApplicationContext());
		frmMgr.refreshInstalledForums();
		frmMgr.refreshAllForums();
		mUpdateChecker = new UpdateChecker(this);
		mUpdateChecker.start();
		// Other screens open the home screen on the excellent-topics tab or on the forum tab: once
		// laid out, when the pager has made its pages.
		final int page = getIntent().getBooleanExtra("SETTINGS_KEY_CHECK_EXCELENT_TOPICS", false) ? 1
				: getIntent().getBooleanExtra("SETTINGS_KEY_CHECK_FORUM_TOPICS", false) ? 3 : -1;
		// Page 1 is the excellent-topics tab and 3 the forum tab; -1 means neither. When both
		// extras are set, 1 wins.
		if (page != -1) {
			mSlidingMenu.post(new Runnable() {
				@Override
				public void run() {
					mCenterFrgmnt.showPage(page);
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The checker is resumed and paused together with this screen.
		mUpdateChecker.onActivitResume();
		// The theme is checked on every resume, not only on the broadcast.
		restartIfThemeChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mUpdateChecker.onActivityPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open menu. Only a back with no menu showing leaves the screen.
		if (mSlidingMenu.isMenuShowing()) {
			mSlidingMenu.showContent();
			return;
		}
		// Leaving the launcher is the normal exit that FrmApp looks for at the next start.
		new Settings(getApplicationContext(), "bbs.settings").setBoolean("SETTINGS_KEY_NORMAL_EXIT", true);
		super.onBackPressed();
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	public void tryLogin() {
		tryLogin(new Bundle());
	}

	/**
	 * Offers the upgrade that mUpdateChecker found: to install it when that version has been
	 * downloaded already, else to download it.
	 */
	public void showRemoteVersionPop() {
		Settings settings = new Settings(getApplicationContext(), "bbs.settings");
		// The file is named after the remote version: version 57 gives cn.d.sq.bbs_57.apk in the
		// public Downloads directory.
		int remote = mUpdateChecker.getRemoteVersion();
		final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				String.format("cn.d.sq.bbs_%d.apk", remote));
		// Install is offered only when the remote version is newer than the installed one, equals
		// the recorded downloaded version, and the file still exists. Otherwise the app downloads
		// again.
		final boolean downloaded = remote > FrmApp.get().getVersionCode()
				&& remote == settings.getInt("CONFIG_HAS_DOWNLOADED_UPGRAGE_APK", 0) && file.exists();
		UpgradeDialog dialog = UpgradeDialog.getInstance(this);
		dialog.setForceUpdate(mUpdateChecker.isForceUpdate());
		dialog.setOnUpgradeListener(new UpgradeDialog.OnUpgradeListener() {

			@Override
			public void onOk() {
				if (downloaded) {
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					startActivity(install);
				} else {
					mUpdateChecker.onUpgrade();
				}
			}

			@Override
			public void onCancel() {
				// Both cancel paths tell the checker the same thing; a plain dismiss tells it
				// nothing.
				mUpdateChecker.onUpgradeCancelled();
			}

			@Override
			public void onLoadingCancel() {
				mUpdateChecker.onUpgradeCancelled();
			}

			@Override
			public void onDismiss() {
			}
		});
		// The what's-new text is HTML.
		dialog.show(mUpdateChecker.getVersionName(), Html.fromHtml(mUpdateChecker.getWhatsNew()));
	}

	/**
	 * A theme chosen in the settings applies once this screen is built again; the new one opens
	 * on the left menu, where the settings were opened from.
	 */
	private void restartIfThemeChanged() {
		Settings settings = new Settings(getApplicationContext(), "bbs.settings");
		int theme = settings.getInt("SETTINGS_KEY_THEME", ThemeUtils.THEME_DEFAULT);
		// When no home theme is stored, the default equals the current theme, so nothing restarts.
		if (theme != settings.getInt("SETTINGS_KEY_THEME_HOME", theme)) {
			settings.setBoolean("SETTINGS_KEY_NEED_SLIDE_TO_LEFT", true);
			changeToTheme(theme);
		}
	}

	@Override
	protected void doActivityResult(int requestCode, int resultCode, Intent data, Bundle opts) {
	}
}
