/*
 * Application class that sets up process-wide state and holds the signed-in member's OAuth tokens
 * and account for the rest of the app. On create it stores itself as the singleton, makes a
 * main-thread handler, and configures the image loader. When the account picker exists, it fetches
 * the OAuth manager and restores the last member on a background thread. That thread stores tokens
 * or refreshes them, then releases the manager. It also gives the base app its JSON and cursor
 * parsers and database helper, and builds the JSON request header from device and package info
 * plus a verify code.
 */
package cn.d.sq.bbs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.d.oauth.lib.AccountHelper;
import cn.d.oauth.lib.OAuthAccountManager;
import cn.d.oauth.lib.Tokens;
import cn.d.oauth.lib.TokensAcquired;
import cn.d.oauth.lib.TokensRefreshed;
import cn.d.sq.bbs.data.parser.AddTopicParser;
import cn.d.sq.bbs.data.parser.AllForumCursorParser;
import cn.d.sq.bbs.data.parser.BrowsedForumCursorParser;
import cn.d.sq.bbs.data.parser.ClassTypeCursorParser;
import cn.d.sq.bbs.data.parser.ClassTypeParser;
import cn.d.sq.bbs.data.parser.ForumDetailParser;
import cn.d.sq.bbs.data.parser.ForumParser;
import cn.d.sq.bbs.data.parser.InstalledForumCursorParser;
import cn.d.sq.bbs.data.parser.MemberForumPermParser;
import cn.d.sq.bbs.data.parser.MemberInfoParser;
import cn.d.sq.bbs.data.parser.PollMemberParser;
import cn.d.sq.bbs.data.parser.ReplyTopicParser;
import cn.d.sq.bbs.data.parser.SimpleMessageParser;
import cn.d.sq.bbs.data.parser.TopicGoEditParser;
import cn.d.sq.bbs.data.parser.TopicParser;
import cn.d.sq.bbs.data.parser.UpgradeParser;
import cn.d.sq.bbs.data.parser.UploadInfoParser;
import cn.d.sq.bbs.db.Columns;
import cn.d.sq.bbs.db.DBHelper;
import cn.d.sq.bbs.util.LoginUtil;

import com.dorrevik.android.base.app.BaseApp;
import com.dorrevik.android.base.data.Cache;
import com.dorrevik.android.base.data.extra.BasedUriParser;
import com.dorrevik.android.base.data.extra.DbCursorParser;
import com.dorrevik.android.base.data.extra.JsonParser;
import com.dorrevik.android.base.util.ParameterUtil;
import com.dorrevik.android.base.util.Settings;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Singleton Application; get() hands out the instance stored in onCreate, so callers see null
 * before the platform has created it.
 */
public class FrmApp extends BaseApp {
	private static final String TAG = FrmApp.class.getSimpleName();
	private static FrmApp sInstance;
	/**
	 * Set in onCreate only when the account picker exists, or later through setOAuthAccountManager
	 * while null; clean() destroys and nulls it once the startup restore succeeds.
	 */
	private OAuthAccountManager mOAuthAcctMgr;
	private Account mAccount;
	/**
	 * Null means no member; isLogined also needs mAccount, and logout or a failed refresh or
	 * acquisition clears it.
	 */
	private Tokens mTokens;
	/**
	 * Created in onCreate, which runs on the main thread, so work posted through it runs on the UI
	 * thread.
	 */
	private android.os.Handler mHandler;
	/**
	 * Non-null while a restore thread is pending, so initLastMemberState starts at most one;
	 * clean() resets it.
	 */
	private Thread mInitMemberStateThread;

	// register phone mobile brightness setting
	private static int mMobileBrightness = -1;
	private static boolean mAutoBrightness = false;

	/**
	 * Static, so the user agent is built once per process and shared.
	 */
	private static String sUa;

	public void onCreate() {
		super.onCreate();
		FrmApp.sInstance = this;
		mHandler = new Handler();

		// Without the account picker there is no OAuth manager and no automatic restore; mTokens
		// stays null until setAuthAccessToken is called.
		if (AccountHelper.existsDorrevikAccountPicker(this)) {
			mOAuthAcctMgr = OAuthAccountManager.get(getApplicationContext());
			initLastMemberState();
		}
		initImageLoader(getApplicationContext());
		handleLastExit();
	}

	/**
	 * Clears both uploading flags unless the previous run left the normal-exit flag true, so a
	 * crashed session does not keep pending post or reply images.
	 */
	private void handleLastExit() {
		Settings setting = new Settings(FrmApp.get(), "bbs.settings");
		boolean normalExit = setting.getBoolean("SETTINGS_KEY_NORMAL_EXIT", false);
		if (!normalExit) { // 非正常情况下退出不保留图片
			setting.setBoolean("SETTINGS_KEY_POST_UPLOADING", false);
			setting.setBoolean("SETTINGS_KEY_REPLY_UPLOADING", false);
		}
		setting.setBoolean("SETTINGS_KEY_NORMAL_EXIT", false); // 先把字段写为false，当正常退出时将改为true
	}

	/**
	 * Three loader threads just below normal priority, a 10 * 1024 * 1024 = 10485760 byte memory
	 * cache, MD5-named disk files, and LIFO order so the most recently requested image loads
	 * first.
	 */
	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)//
				.threadPoolSize(3)//
				.threadPriority(Thread.NORM_PRIORITY - 1).memoryCacheSize(10 * 1024 * 1024)//
				.discCacheFileNameGenerator(new Md5FileNameGenerator())//
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}

	public static FrmApp get() {
		return sInstance;
	}

	/**
	 * Only fills an empty slot with a non-null manager; an existing manager is never replaced.
	 */
	public void setOAuthAccountManager(OAuthAccountManager oauthAcctMgr) {
		if (mOAuthAcctMgr == null && oauthAcctMgr != null) {
			mOAuthAcctMgr = oauthAcctMgr;
		}
	}

	/**
	 * 默认是-1
	 * 
	 * @return -1 indicate not register mobile brightness setting
	 */
	public int getMobileBrightness() {
		return mMobileBrightness;
	}

	public boolean isAutoBrightness() {
		return mAutoBrightness;
	}

	/**
	 * Registers each JSON response parser with the base app.
	 */
	@Override
	protected List<JsonParser> getJsonParsers() {
		List<JsonParser> list = new ArrayList<JsonParser>();
		list.add(new ForumParser());
		list.add(new TopicParser());
		list.add(new ReplyTopicParser());
		list.add(new SimpleMessageParser());
		list.add(new AddTopicParser());
		list.add(new TopicGoEditParser());
		list.add(new UploadInfoParser());
		list.add(new ClassTypeParser());
		list.add(new PollMemberParser());
		list.add(new ForumDetailParser());
		list.add(new MemberInfoParser());
		list.add(new MemberForumPermParser());
		list.add(new UpgradeParser());
		return list;
	}

	@Override
	protected List<SQLiteOpenHelper> getSQLiteHelpers() {
		List<SQLiteOpenHelper> list = new ArrayList<SQLiteOpenHelper>();
		list.add(DBHelper.getInstance(this));
		return list;
	}

	/**
	 * Each cursor parser is built with the default column set of its table.
	 */
	@Override
	protected List<DbCursorParser> getDbCursorParsers() {
		List<DbCursorParser> list = new ArrayList<DbCursorParser>();
		list.add(new InstalledForumCursorParser(Columns.InstalledForumColumns.DEF_INSTALLED_FORUM_COLUMNS));
		list.add(new BrowsedForumCursorParser(Columns.BrowsedForumColumns.DEF_BROWSED_FORUM_COLUMNS));
		list.add(new AllForumCursorParser(Columns.AllForumColumns.DEF_ALL_FORUM_COLUMNS));
		list.add(new ClassTypeCursorParser(Columns.ForumCategoryColumns.DEF_FORUM_CATEGORY_COLUMNS));
		return list;
	}

	@Override
	protected List<BasedUriParser> getBasedUriParsers() {
		return null;
	}

	@Override
	protected Cache newInstanceApiCache() {
		return getDefaultApiCache();
	}

	@Override
	protected Cache newInstanceBitmapCache() {
		return getDefaultBitmapCache();
	}

	@Override
	protected String getChannelId() {
		return getString(R.string.channel_id);
	}

	@Override
	protected String getKey() {
		return getString(R.string.key);
	}

	/**
	 * Returns "" without tokens. When under 3 * 24 * 60 * 60 = 259200 seconds remain (e.g.
	 * 200000), it first asks for a refresh, but only while the OAuth manager is still held. The
	 * value returned is whatever mTokens holds once that call returns.
	 */
	public String getAuthAccessToken() {
		String accToken = "";
		if (this.mTokens != null) {
			long expiresIn = this.mTokens.getAuthExpiresIn();
			if (expiresIn < 3 * 24 * 60 * 60 && mOAuthAcctMgr != null) { // 3天
				refreshTokens(mOAuthAcctMgr, mAccount, this, null);
			}
			accToken = mTokens.getAuthAccessToken();
		}
		return accToken;
	}

	/**
	 * Both values must be set for isLogined to report true.
	 */
	public void setAuthAccessToken(Tokens tokens, Account acct) {
		mAccount = acct;
		this.mTokens = tokens;
	}

	/**
	 * Wipes the persisted latest name and mid so the next launch's restore finds no matching
	 * account, drops the in-memory login, and broadcasts cn.d.sq.bbs.logout through the given
	 * context.
	 */
	public void logout(Context context) {
		Settings setting = new Settings(getApplicationContext(), "lib.settings");
		setting.setString("SETTINGS_KEY_LATEST_NAME", "");
		setting.setLong("SETTINGS_KEY_LATEST_MID", 0L);

		mAccount = null;
		mTokens = null;
		context.sendBroadcast(new Intent("cn.d.sq.bbs.logout"));
	}

	public int getAppId() {
		// Integer.valueOf throws NumberFormatException if the app_id resource is not an integer.
		return Integer.valueOf(getString(R.string.app_id));
	}
	/**
	 * Returns "0" when there are no tokens or the mid is not positive.
	 */
	public String getUserIdStr() {
		if (mTokens == null || mTokens.getAuthMid() <= 0) {
			return "0";
		}
		return String.valueOf(mTokens.getAuthMid());
	}
	public String getUserName() {
		if (mTokens != null && !TextUtils.isEmpty(mTokens.getAccountName())) {
			return mTokens.getAccountName();
		}
		return "";
	}

	public String getAppSignate() {
		return getString(R.string.req_signate);
	}

	/**
	 * Format is the system http.agent, a space, then package name "/" version code.
	 */
	public String getUserAgent() {
		if (FrmApp.sUa == null) {
			FrmApp.sUa = System.getProperty("http.agent") + " " + getPackageName() + "/" + getVersionCode();
		}
		return FrmApp.sUa;
	}

	/**
	 * Falls back to the cached mVersionCode, which buildHeaderValue fills, when the package lookup
	 * fails.
	 */
	public int getVersionCode() {
		int versionCode;
		try {
			versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionCode = mVersionCode;
		}
		return versionCode;
	}

	public boolean isLogined() {
		return mTokens != null && mAccount != null;
	}

	/**
	 * Null when no name has been stored yet.
	 */
	public String getLastUsername() {
		return new Settings(this, "lib.settings").getString("SETTINGS_KEY_LATEST_NAME", null);
	}

	/**
	 * Exact name match among accounts of type cn.d.oauth; a null name matches none, and no match
	 * gives null.
	 */
	public Account getAccount(String latestUsername) {
		AccountManager accManager = AccountManager.get(this);
		Account[] accts = accManager.getAccountsByType("cn.d.oauth");
		if (accts != null) {
			for (Account account : accts) {
				if (account.name.equals(latestUsername)) {
					return account;
				}
			}
		}
		return null;
	}

	/**
	 * Each device field is looked up only while unset, reusing one TelephonyManager. The JSON is
	 * stored in mHeadValue even if an exception stops it partway, so it then holds only the fields
	 * put before the failure.
	 */
	@Override
	public void buildHeaderValue() {
		String pkgName = this.getPackageName();

		// The -1 code and null name mark that package info was never read.
		if (mVersionName == null && mVersionCode == -1) {
			try {
				PackageInfo pi = this.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_META_DATA);
				mVersionName = pi.versionName;
				mVersionCode = pi.versionCode;
			} catch (Exception e) {
				// ignore it
			}
		}

		TelephonyManager tm = null;
		if (mIMEI == null) {
			tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			mIMEI = tm.getDeviceId();

		}
		if (mIMSI == null) {
			if (tm == null) {
				tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			}
			mIMSI = tm.getSubscriberId();
		}
		if (mMobileOperator == null) {
			if (tm == null) {
				tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			}
			mMobileOperator = tm.getSimOperator();
		}
		if (TextUtils.isEmpty(mNumber)) {
			initNumber(tm);
		}

		if (TextUtils.isEmpty(mIMEI)) {
			mIMEI = ParameterUtil.getParameter(this, "DORREVIK_IMEI", null);
		}
		// A random UUID is saved under DORREVIK_IMEI so later launches reuse the same identifier.
		if (TextUtils.isEmpty(mIMEI)) { // 如果在以上的步骤还是为空的话
			mIMEI = UUID.randomUUID().toString();
			ParameterUtil.saveParameter(this, "DORREVIK_IMEI", mIMEI, false);
		}

		String ccid = getChannelId();
		int sdk = Build.VERSION.SDK_INT;
		String dev = Build.MODEL;
		JSONObject jo = new JSONObject();
		try {
			String ss = this.mUiParams.getScreenSize();

			jo.put("imei", this.mIMEI);
			jo.put("pkg", pkgName);
			jo.put("vc", mVersionCode);
			jo.put("ccid", ccid);
			jo.put("num", mNumber);
			jo.put("ss", ss);
			jo.put("sdk", sdk);
			jo.put("vn", mVersionName);
			jo.put("dev", dev);
			jo.put("imsi", this.mIMSI);
			jo.put("op", this.mMobileOperator);
			jo.put("appId", getAppId());

			// ext and userInfo are added only when the hooks return non-null.
			JSONObject ext = appendHeaderClientInfo();
			if (ext != null) {
				jo.put("ext", ext);
			}

			JSONObject userInfo = appendHeaderUserInfo();
			if (userInfo != null) {
				jo.put("userInfo", userInfo);
			}

			// The verify code covers channel, IMEI, version code, package, model, version name,
			// screen size, number, SDK and app id with the key; imsi and op are not part of it.
			String vfc = genVerifyCode(ccid, this.mIMEI, this.mVersionCode, pkgName, dev, this.mVersionName, ss, this.mNumber, sdk, getAppId(),
					getKey());
			jo.put("vfc", vfc);
		} catch (Exception e) {
			// ignore it
		}

		this.mHeadValue = jo.toString();
	}

	public android.os.Handler getUiThreadHandler() {
		return mHandler;
	}

	/**
	 * Runs r later on the main thread through the handler made in onCreate.
	 */
	public void post(Runnable r) {
		mHandler.post(r);
	}

	/** Restores the last signed-in member's tokens on a background thread. */
	private void initLastMemberState() {
		// A second call while a thread is pending does nothing.
		if (mInitMemberStateThread == null) {
			mInitMemberStateThread = new Thread() {
				public void run() {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					String latestUsername = FrmApp.this.getLastUsername();
					final Account account = FrmApp.this.getAccount(latestUsername);
					if (account != null) {
						int appId = Integer.valueOf(FrmApp.this.getString(R.string.app_id));
						String signate = FrmApp.this.getString(R.string.req_signate);
						TokensAcquired acqTokenCallback = new TokensAcquired() {
							@Override
							public void acquiredTokenInfo(Tokens tokens, int errCode, String errMsg, Bundle options) {
								// A positive error code counts as failure and leaves no member
								// loaded.
								if (errCode > 0) {
									FrmApp.this.mTokens = null;
								} else {
									long expiresIn = tokens.getAuthExpiresIn();
									// Under 259200 seconds left, it refreshes instead of storing
									// these tokens; clean() then runs only from a successful
									// refresh.
									if (expiresIn < 3 * 24 * 60 * 60) { // 刷新
										FrmApp.this.refreshTokens(mOAuthAcctMgr, account, FrmApp.this.getApplicationContext(), new Runnable() {
											@Override
											public void run() {
												clean();
											}
										});
									} else {
										// Persists name and mid to lib.settings so the next
										// launch's getLastUsername finds this account.
										FrmApp.get().setAuthAccessToken(tokens, account);
										Settings setting = new Settings(FrmApp.this.getApplicationContext(), "lib.settings");
										String latestUsername = tokens.getAccountName();
										long latestMid = tokens.getAuthMid();
										setting.setString("SETTINGS_KEY_LATEST_NAME", latestUsername);
										setting.setLong("SETTINGS_KEY_LATEST_MID", latestMid);
										clean();
									}
								}
							}
						};
						// Silent acquisition for the oauth2:default scope, signed with the app id
						// and request signature.
						AccountHelper.getAuthTokensSilently(FrmApp.this.getApplicationContext(), mOAuthAcctMgr, account, "oauth2:default", appId,
								signate, acqTokenCallback, null, true);
					}
				};

				// Clears the manager and the thread reference, so later token reads skip
				// refreshing and another restore can start.
				void clean() {
					FrmApp.this.mOAuthAcctMgr.destory();
					FrmApp.this.mOAuthAcctMgr = null;
					FrmApp.this.mInitMemberStateThread = null;
				}

			};
			mInitMemberStateThread.start();
		}
	}

	/**
	 * A positive error code clears mTokens; otherwise the tokens go to LoginUtil.logRefreshToken,
	 * then runnable runs if given.
	 */
	public void refreshTokens(final OAuthAccountManager oauthAcctMgr, final Account account, final Context context, final Runnable runnable) {
		TokensRefreshed refresh_callback = new TokensRefreshed() {
			@Override
			public void onRefresh(Tokens tokens, int errorCode, String errMsg) {
				if (errorCode > 0) {
					FrmApp.this.mTokens = null;
				} else {
					LoginUtil.logRefreshToken(account, tokens, context);
					if (runnable != null) {
						runnable.run();
					}
				}
			}
		};
		int appId = Integer.valueOf(context.getString(R.string.app_id));
		String signate = context.getString(R.string.req_signate);
		AccountHelper.refreshTokens(oauthAcctMgr, account, null, "oauth2:default", appId, signate, refresh_callback);
	}

	/**
	 * options must be non-null; it gets the caller uid, app id and signature before the account is
	 * invalidated.
	 */
	public void invalidAccount(String authTokenType, Bundle options) {
		options.putInt("cn.d.oauth.CALLER_UID", android.os.Process.myUid());

		options.putInt("auth_appid", getAppId());
		options.putInt("cn.d.oauth.CALLER_UID", android.os.Process.myUid());
		options.putString("auth_sig", getString(R.string.req_signate));
		// Uses a freshly obtained manager because mOAuthAcctMgr may already be destroyed and null.
		AccountHelper.invalidAccount(OAuthAccountManager.get(this), authTokenType, options);
	}
}
