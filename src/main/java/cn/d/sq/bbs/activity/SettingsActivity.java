/*
 * Shows the app's settings screen and stores each choice in the "bbs.settings" preference store.
 * The choices are the colour theme, three new-post reminder toggles, a traffic-saving switch,
 * resetting the display settings, update check, the feedback and about pages, and logout. One
 * shared click listener handles every tappable row, switching on the view id. The three reminder
 * flags are kept so that "all new posts" is on exactly when the other two are off, and
 * notifyCustomization redraws their icons after each change. requestUpgrade sets the upgrade
 * status that upgrade() reads; while it is 0, tapping update does nothing.
 */
package cn.d.sq.bbs.activity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.d.sq.bbs.Constants;
import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.core.UpdateChecker;
import cn.d.sq.bbs.data.UriHelper;
import cn.d.sq.bbs.util.CommonUtil;
import cn.d.sq.bbs.util.ThemeUtils;
import cn.d.sq.bbs.util.ToastFactory;
import cn.d.sq.bbs.widget.SwitchButton;

import com.dorrevik.android.base.util.Settings;

import java.io.File;

public class SettingsActivity extends BaseActivity implements Constants {
	private static final String TAG = SettingsActivity.class.getSimpleName();

	private int mCurrTheme;

	/**
	 * Check marks on the four theme rows; after a theme tap only the chosen one is visible.
	 */
	private ImageView mThemeAIcon;
	private ImageView mThemeBIcon;
	private ImageView mThemeCIcon;
	private ImageView mThemeDIcon;
	
	private TextView mUpdate;
	private View mUpdateTag;

	/**
	 * Icons for the three reminder toggles, drawn as on or off by notifyCustomization from the
	 * matching flags below.
	 */
	private ImageView mForumNewPosts;
	private ImageView mGameNewPosts;
	private ImageView mAllNewPosts;

	/**
	 * The real starting values are loaded in onCreate, where the store defaults are true, true and
	 * false.
	 */
	boolean mCollectedForumPostsTag = false;// 收藏版块新帖(默认开启)
	boolean mInstalledPostsTag = false;// 安装游戏版块新帖(默认开启)
	boolean mAllNewPostsTag = false;// 所有新帖(默认关闭)

	/**
	 * Created in onCreate; onResume and onPause pass the activity's lifecycle to it, so it must
	 * exist before either runs.
	 */
	private UpdateChecker mUpdateChecker;
	/**
	 * Set by requestUpgrade even when the status is download; upgrade() only tries to install when
	 * it is non-empty.
	 */
	private String mFilename;

	/**
	 * 升级状态 0：初始状态 1：需要下载新包 2：已有下载好的新包，可直接安装
	 */
	private int upgrad_status = 0;
	/**
	 * Values of upgrad_status, which starts at 0 and is changed only by requestUpgrade.
	 */
	private static final int UPGRAD_STATUS_DOWNLOAD = 1;
	private static final int UPGRAD_STATUS_INSTALL = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		overridePendingTransition(R.anim.exit_into, R.anim.exit_into);
		Settings setting = new Settings(SettingsActivity.this,
				"bbs.settings");
		mCollectedForumPostsTag = setting.getBoolean(
				"SETTINGS_KEY_COLLECTION_FORUM_TOPIC", true);
		mInstalledPostsTag = setting.getBoolean(
				"SETTINGS_KEY_INSTALLED_TOPIC", true);

		mAllNewPostsTag = setting.getBoolean("SETTINGS_KEY_ALL_TOPIC",
				false);
		// The stored "all" flag is not trusted but derived from the other two and written back.
		// For example, collected=false and installed=false gives all=true, while collected=true
		// gives all=false even if true was stored.
		if (!mCollectedForumPostsTag && !mInstalledPostsTag) {
			mAllNewPostsTag = true;
			setting.setBoolean("SETTINGS_KEY_ALL_TOPIC", mAllNewPostsTag);
		} else {
			mAllNewPostsTag = false;
			setting.setBoolean("SETTINGS_KEY_ALL_TOPIC", mAllNewPostsTag);
		}

		mUpdateChecker = new UpdateChecker(this);
		mUpdateChecker.start();
		initViews();
	}
	
	/**
	 * Finds and wires the views, then paints the reminder icons and theme checks.
	 * notifyCustomization must run after the three icon fields are assigned here.
	 */
	private void initViews() {
		RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.settings_title_layout);
		ImageView titleBack = (ImageView) titleLayout.findViewById(R.id.title_back_button);
		titleBack.setOnClickListener(mOnClickListener);
		TextView titleContent = (TextView) titleLayout.findViewById(R.id.title_content);
		titleContent.setText(getString(R.string.title_settings));

		mForumNewPosts = (ImageView) findViewById(R.id.settings_forum_new_posts);
		mGameNewPosts = (ImageView) findViewById(R.id.settings_game_new_posts);
		mAllNewPosts = (ImageView) findViewById(R.id.settings_all_new_posts);

		TextView clearCache = (TextView)findViewById(R.id.settings_clear_cache);
		mUpdate = (TextView)findViewById(R.id.settings_update);
		mUpdateTag = findViewById(R.id.settings_update_tag);
		
		RelativeLayout feedback = (RelativeLayout) findViewById(R.id.settings_feedback);
		RelativeLayout about = (RelativeLayout) findViewById(R.id.settings_about);
		
		TextView exit = (TextView)findViewById(R.id.settings_exit);
		
		// Logout is hidden for guests; the click handler checks the login state again anyway.
		if(!FrmApp.get().isLogined()){
			exit.setVisibility(View.GONE);
		}

		// The traffic-saving switch reads the store once and writes each toggle straight back, so
		// it needs no field.
		SwitchButton trafficBtn = (SwitchButton) findViewById(R.id.settings_traffic);
		trafficBtn.setChecked(new Settings(this, "bbs.settings").getBoolean(
				"SETTINGS_KEY_SAVING_TRAFFIC", false));
		trafficBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				String tip = isChecked ? getString(R.string.settings_traffic_open)
						: getString(R.string.settings_traffic_close);
				Toast.makeText(SettingsActivity.this, tip, Toast.LENGTH_SHORT).show();
				new Settings(SettingsActivity.this, "bbs.settings").setBoolean(
						"SETTINGS_KEY_SAVING_TRAFFIC", isChecked);
			}
		});

		mForumNewPosts.setOnClickListener(mOnClickListener);
		mGameNewPosts.setOnClickListener(mOnClickListener);
		mAllNewPosts.setOnClickListener(mOnClickListener);

		clearCache.setOnClickListener(mOnClickListener);

		mUpdate.setOnClickListener(mOnClickListener);

		feedback.setOnClickListener(mOnClickListener);
		about.setOnClickListener(mOnClickListener);
		
		exit.setOnClickListener(mOnClickListener);

		notifyCustomization();

		initThemes();
	}

	/**
	 * Reads the saved theme, defaulting to ThemeUtils.THEME_DEFAULT, colours each row's swatch and
	 * shows the check for the saved theme.
	 */
	private void initThemes() {
		Settings settings = new Settings(SettingsActivity.this, "bbs.settings");
		int originalTheme = settings.getInt("SETTINGS_KEY_THEME", ThemeUtils.THEME_DEFAULT);

		RelativeLayout themeA = (RelativeLayout) findViewById(R.id.settings_theme_a);
		RelativeLayout themeB = (RelativeLayout) findViewById(R.id.settings_theme_b);
		RelativeLayout themeC = (RelativeLayout) findViewById(R.id.settings_theme_c);
		RelativeLayout themeD = (RelativeLayout) findViewById(R.id.settings_theme_d);

		mThemeAIcon = (ImageView) themeA.findViewById(R.id.theme_item_icon);
		TextView themeAbg = (TextView) themeA.findViewById(R.id.theme_item_bg);
		themeAbg.setBackgroundColor(getResources().getColor(R.color.theme_a));

		mThemeBIcon = (ImageView) themeB.findViewById(R.id.theme_item_icon);

		TextView themeBbg = (TextView) themeB.findViewById(R.id.theme_item_bg);
		themeBbg.setBackgroundColor(getResources().getColor(R.color.theme_b));

		mThemeCIcon = (ImageView) themeC.findViewById(R.id.theme_item_icon);
		TextView themeCbg = (TextView) themeC.findViewById(R.id.theme_item_bg);
		themeCbg.setBackgroundColor(getResources().getColor(R.color.theme_c));

		mThemeDIcon = (ImageView) themeD.findViewById(R.id.theme_item_icon);
		TextView themeDbg = (TextView) themeD.findViewById(R.id.theme_item_bg);
		themeDbg.setBackgroundColor(getResources().getColor(R.color.theme_d));

		// Any value that matches none of the four themes falls back to showing the first theme's
		// check.
		switch (originalTheme) {
		case ThemeUtils.THEME_A:
			mThemeAIcon.setVisibility(View.VISIBLE);
			break;
		case ThemeUtils.THEME_B:
			mThemeBIcon.setVisibility(View.VISIBLE);
			break;
		case ThemeUtils.THEME_C:
			mThemeCIcon.setVisibility(View.VISIBLE);
			break;
		case ThemeUtils.THEME_D:
			mThemeDIcon.setVisibility(View.VISIBLE);
			break;
		default:
			mThemeAIcon.setVisibility(View.VISIBLE);
			break;
		}

		themeA.setOnClickListener(mOnClickListener);
		themeB.setOnClickListener(mOnClickListener);
		themeC.setOnClickListener(mOnClickListener);
		themeD.setOnClickListener(mOnClickListener);
	}


	@Override
	protected void doActivityResult(int requestCode, int resultCode, Intent data,
			android.os.Bundle opts) {

	};

	/**
	 * Tells the update checker the screen is visible again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mUpdateChecker.onActivitResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mUpdateChecker.onActivityPause();
	}

	/**
	 * Ends the session through the app object and confirms with a toast; the caller finishes the
	 * screen.
	 */
	private void logout() {
        FrmApp.get().logout(this);
        ToastFactory.showToast(getApplicationContext(), "退出帐号成功");
	}

	/**
	 * Sends the same exit/change-theme broadcast as the title back button before the normal back
	 * handling closes the screen.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(
				"com.bbs.dorrevik.action.EXITRECEIVER");
		intent.putExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA",
				"SETTINGS_KEY_BROADCAST_RECEIVER_CHANGE_THEME");
		SettingsActivity.this.sendBroadcast(intent);
		super.onBackPressed();
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();

			switch (id) {
			// 主题切换
			case R.id.settings_theme_a:
				// Makes the check marks exclusive by hiding the other three, then applies the
				// theme and records it. The same pattern repeats for B, C and D.
				mThemeAIcon.setVisibility(View.VISIBLE);
				mThemeBIcon.setVisibility(View.INVISIBLE);
				mThemeCIcon.setVisibility(View.INVISIBLE);
				mThemeDIcon.setVisibility(View.INVISIBLE);
				changeToTheme(ThemeUtils.THEME_A);
				mCurrTheme = ThemeUtils.THEME_A;
				break;

			case R.id.settings_theme_b:
				mThemeAIcon.setVisibility(View.INVISIBLE);
				mThemeBIcon.setVisibility(View.VISIBLE);
				mThemeCIcon.setVisibility(View.INVISIBLE);
				mThemeDIcon.setVisibility(View.INVISIBLE);
				changeToTheme(ThemeUtils.THEME_B);
				mCurrTheme = ThemeUtils.THEME_B;
				break;

			case R.id.settings_theme_c:
				mThemeAIcon.setVisibility(View.INVISIBLE);
				mThemeBIcon.setVisibility(View.INVISIBLE);
				mThemeCIcon.setVisibility(View.VISIBLE);
				mThemeDIcon.setVisibility(View.INVISIBLE);
				changeToTheme(ThemeUtils.THEME_C);
				mCurrTheme = ThemeUtils.THEME_C;
				break;
			case R.id.settings_theme_d:
				mThemeAIcon.setVisibility(View.INVISIBLE);
				mThemeBIcon.setVisibility(View.INVISIBLE);
				mThemeCIcon.setVisibility(View.INVISIBLE);
				mThemeDIcon.setVisibility(View.VISIBLE);
				changeToTheme(ThemeUtils.THEME_D);
				mCurrTheme = ThemeUtils.THEME_D;
				break;

			// 新帖提醒
			case R.id.settings_forum_new_posts:
				// Toggling one source turns "all" off whenever a source is on, and turns it on
				// when both sources end up off. Example: collected=true, installed=false,
				// all=false; one tap gives collected=false, so both are off and all=true. The new
				// values are saved and the installed-forum URI is notified so its content
				// observers can reload.
				mCollectedForumPostsTag = !mCollectedForumPostsTag;

				if (mCollectedForumPostsTag) {
					mAllNewPostsTag = false;
				}
				if (!(mCollectedForumPostsTag) && !(mInstalledPostsTag)) {
					mAllNewPostsTag = true;
				}

				notifyCustomization();
				Settings settings = new Settings(SettingsActivity.this,
						"bbs.settings");
				settings.setBoolean("SETTINGS_KEY_COLLECTION_FORUM_TOPIC",
						mCollectedForumPostsTag);
				settings.setBoolean("SETTINGS_KEY_ALL_TOPIC", mAllNewPostsTag);
				SettingsActivity.this.getContentResolver().notifyChange(
				        UriHelper.URI_CHANGE_TABLE_INSTALLED_FORUM, null);
				break;
			// Same rule as the collected-forum case, applied to the installed-game flag.
			case R.id.settings_game_new_posts:
				mInstalledPostsTag = !mInstalledPostsTag;

				if (mInstalledPostsTag) {
					mAllNewPostsTag = false;
				}
				if (!(mCollectedForumPostsTag) && !(mInstalledPostsTag)) {
					mAllNewPostsTag = true;
				}
				notifyCustomization();
				Settings gameSettings = new Settings(SettingsActivity.this,
						"bbs.settings");
				gameSettings.setBoolean("SETTINGS_KEY_INSTALLED_TOPIC",
						mInstalledPostsTag);
				gameSettings.setBoolean("SETTINGS_KEY_ALL_TOPIC",
						mAllNewPostsTag);
				SettingsActivity.this.getContentResolver().notifyChange(
						UriHelper.URI_CHANGE_TABLE_INSTALLED_FORUM, null);
				break;

			// "All" is the opposite of the two sources: turning it on clears both, and turning it
			// off sets both. After any of the three taps, all equals !collected && !installed.
			case R.id.settings_all_new_posts:
				mAllNewPostsTag = !mAllNewPostsTag;
				if (mAllNewPostsTag) {
					mCollectedForumPostsTag = false;
					mInstalledPostsTag = false;
				} else {
					mCollectedForumPostsTag = true;
					mInstalledPostsTag = true;
				}

				notifyCustomization();
				settings = new Settings(SettingsActivity.this, "bbs.settings");
				settings.setBoolean("SETTINGS_KEY_ALL_TOPIC", mAllNewPostsTag);
				settings.setBoolean("SETTINGS_KEY_COLLECTION_FORUM_TOPIC",
						mCollectedForumPostsTag);
				settings.setBoolean("SETTINGS_KEY_INSTALLED_TOPIC",
						mInstalledPostsTag);
				SettingsActivity.this.getContentResolver().notifyChange(
						UriHelper.URI_CHANGE_TABLE_INSTALLED_FORUM, null);
				break;

			// 清除缓存
			case R.id.settings_clear_cache:
				// Removes only the theme, font size and row height keys from the store; the theme
				// check marks on screen are not reset.
				Toast.makeText(SettingsActivity.this, "清除缓存",
						Toast.LENGTH_SHORT).show();
				Settings fontSettings = new Settings(SettingsActivity.this,
						"bbs.settings");
				fontSettings.remove("SETTINGS_KEY_THEME");
				fontSettings.remove("SETTINGS_KEY_FONT_SIZE");
				fontSettings.remove("SETTINGS_KEY_ROW_HEIGHT");
				break;

			// With no network only a toast is shown; otherwise the action depends on
			// upgrad_status.
			case R.id.settings_update:
				if (!CommonUtil.isNetworkAvailable(SettingsActivity.this)) {
					Toast.makeText(
							SettingsActivity.this,
							getString(R.string.toast_no_aviliable_network),
							Toast.LENGTH_SHORT).show();
				} else {
					upgrade();
				}
				break;

			// The feedback and about pages open in WebActivity, with the app's head value appended
			// as the HEAD query parameter without encoding.
			case R.id.settings_feedback:
				Intent fIntent = new Intent(SettingsActivity.this,WebActivity.class);
				fIntent.putExtra("url", "http://appmisc.example/goFeedback"+"?HEAD="+FrmApp.get().getHeadValue());
				fIntent.putExtra("title", getString(R.string.title_feedback));
				startActivity(fIntent);
				break;

			case R.id.settings_about:
				Intent hIntent = new Intent(SettingsActivity.this,WebActivity.class);
				hIntent.putExtra("url", "http://appmisc.example/about"+"?HEAD="+FrmApp.get().getHeadValue());
				hIntent.putExtra("title", getString(R.string.title_about));
				startActivity(hIntent);
				break;

			// A logged-in user is logged out and the screen closes; a guest only gets a toast.
			case R.id.settings_exit:
                if (FrmApp.get().isLogined()) {
                    logout();
                    finish();
                } else {
                    Toast.makeText(SettingsActivity.this, "亲，你还木有登录哦", Toast.LENGTH_SHORT).show();
                }
				break;

			// Same broadcast as onBackPressed, but closes with finish() instead of the default
			// back handling.
			case R.id.title_back_button:
				Intent intent = new Intent(
						"com.bbs.dorrevik.action.EXITRECEIVER");
				intent.putExtra("SETTINGS_KEY_BROADCAST_RECEIVER_DATA",
						"SETTINGS_KEY_BROADCAST_RECEIVER_CHANGE_THEME");
				SettingsActivity.this.sendBroadcast(intent);
				finish();
				break;
			}

		}
	};

	/**
	 * Gets the dl_custom_theme attributes from the current theme. Index 1 is the "on" drawable and
	 * index 2 the "off" one, and the array is recycled after the three icons are set.
	 */
	private void notifyCustomization() {
		TypedArray type = obtainStyledAttributes(R.styleable.dl_custom_theme);

		mForumNewPosts
				.setImageDrawable(mCollectedForumPostsTag ? type.getDrawable(1)
						: type.getDrawable(2));
		mGameNewPosts
				.setImageDrawable(mInstalledPostsTag ? type.getDrawable(1)
						: type.getDrawable(2));
		mAllNewPosts
		.setImageDrawable(mAllNewPostsTag ? type.getDrawable(1)
				: type.getDrawable(2));
		type.recycle();
	}

	/**
	 * Decides between installing a downloaded package and downloading a new one. The stored
	 * version code of the last download (0 if none) names the file in the public Downloads folder.
	 * Example: installed 10, remote 12, stored 12 and cn.d.sq.bbs_12.apk present gives install; a
	 * stored 11 or a missing file gives download.
	 */
	public void requestUpgrade() {

		Settings settings = new Settings(FrmApp.get()
				.getApplicationContext(), "bbs.settings");
		int hasDownloaded = settings.getInt("CONFIG_HAS_DOWNLOADED_UPGRAGE_APK",
				0);
		int remote = mUpdateChecker.getRemoteVersion();
		mFilename = String.format("cn.d.sq.bbs_%d.apk", hasDownloaded);
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), mFilename);
		if ((remote > FrmApp.get().getVersionCode())
				&& (remote == hasDownloaded) && file.exists()) {

			upgrad_status = UPGRAD_STATUS_INSTALL;
			// Both branches show the new-version marker and the same button text and background;
			// only the status differs.
			mUpdateTag.setVisibility(View.VISIBLE);// 新版本提醒
			mUpdate.setText(getString(R.string.settings_update_check));
			mUpdate.setBackgroundResource(R.drawable.bg_update);
		} else {
			upgrad_status = UPGRAD_STATUS_DOWNLOAD;
			mUpdateTag.setVisibility(View.VISIBLE);
			mUpdate.setText(getString(R.string.settings_update_check));
			mUpdate.setBackgroundResource(R.drawable.bg_update);
		}
	}

	/**
	 * Download hands over to the update checker. Install opens the saved package with the
	 * package-archive MIME type. The activity is started from the application context, which is
	 * why FLAG_ACTIVITY_NEW_TASK is added.
	 */
	private void upgrade() {
		switch (upgrad_status) {

		case UPGRAD_STATUS_DOWNLOAD:
			mUpdateChecker.onUpgrade();
			break;

		case UPGRAD_STATUS_INSTALL:
			if (!TextUtils.isEmpty(mFilename)) {
				Uri uri = Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), mFilename));
				Intent i = new Intent();
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setAction(Intent.ACTION_VIEW);
				i.setDataAndType(uri, "application/vnd.android.package-archive");
				FrmApp.get().startActivity(i);
			}
			break;
		// Status 0 means requestUpgrade has not run yet, so the tap is ignored.
		default:

			break;
		}

	}


}
