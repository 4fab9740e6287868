/*
 * Keeps the local forum tables in step with the server: installed forums, the user's collected
 * forums and the full forum list. Each refresh sends a JSON request, turns the returned ForumTO
 * list into argument rows, and queues one batch "insert or replace" on the app's SQLite database.
 * When that insert succeeds, a RefreshDatabaseCallback runs a Runnable that stores timestamps,
 * clears the running flag and notifies observers. Each refresh has its own volatile Boolean that
 * drops a call while an earlier one is still pending; both null and false mean idle. A completed
 * all-forum refresh chains into refreshCollectedForums.
 */
package cn.d.sq.bbs.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.data.UriHelper;
import cn.d.sq.bbs.data.request.BaseJsonRequest;
import cn.d.sq.bbs.data.to.ForumTO;
import cn.d.sq.bbs.db.DBHelper;
import cn.d.sq.bbs.util.LoginUtil;
import cn.d.sq.bbs.util.ToastFactory;

import com.dorrevik.android.base.data.AsyncCallback;
import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.android.base.data.extra.SQLiteExecRequest;
import com.dorrevik.android.base.exception.AppSrvException;
import com.dorrevik.android.base.util.Settings;
import com.dorrevik.android.base.util.UriUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class FrmMgr {

	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static FrmMgr mInstance;
	private Context mContext;
	private Settings mSettings;

	private static final String TAG = FrmMgr.class.getSimpleName();

	/**
	 * Only the context from the first getInstance call is kept; later calls ignore their argument.
	 */
	private FrmMgr(Context c) {
		this.mContext = c;
		mSettings = new Settings(mContext, "bbs.settings");
	}

	/**
	 * Null before the first run, and true from sending the request until its completion Runnable
	 * or onFailure clears it.
	 */
	private volatile Boolean isRunningCollectedForums = null;

	private volatile Boolean isRunningInstalledForums = null;

	/**
	 * Synchronized, so two threads cannot each create an instance.
	 */
	public static synchronized FrmMgr getInstance(Context c) {
		if (mInstance == null) {
			mInstance = new FrmMgr(c);
		}
		return mInstance;
	}

	/**
	 * Sends the list of non-system packages only when it differs from the last stored list or more
	 * than a day has passed. The server replies with matching forums, which are written to
	 * installed_forum.
	 */
	public void refreshInstalledForums() {
		boolean needToRefresh = false;
		final String apps = getInstalledPackagesName(mContext);
		// Only the hash of the list is stored and compared, not the list itself.
		final int curHashCode = apps.hashCode();
		final int lastHashCode = mSettings.getInt(
				"SETTINGS_KEY_INSTALLED_FORUMS_HASHCODE", 0);
		final long lastTimestamp = mSettings.getLong(
				"SETTINGS_KEY_INSTALLED_FORUMS_TIMESTAMP", 0);
		final long curTimestamp = System.currentTimeMillis();
		// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. On first use both stored values are 0, so
		// a refresh runs unless the hash of the list also happens to be 0.
		needToRefresh = (curHashCode != lastHashCode || (curTimestamp - lastTimestamp) > 24 * 60 * 60 * 1000);
		if (needToRefresh && (isRunningInstalledForums == null || !isRunningInstalledForums)) {
			isRunningInstalledForums = true;
			AsyncCallback<List<ForumTO>> callback = new AsyncCallback<List<ForumTO>>() {

				@Override
				public void onSuccess(List<ForumTO> arg0) {
					// The hash and time are stored only after the rows are written, or when the
					// server returns no rows. After a failed request the old values stay, so the
					// next call tries again.
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							mSettings
									.setInt("SETTINGS_KEY_INSTALLED_FORUMS_HASHCODE",
											curHashCode);
							mSettings
									.setLong("SETTINGS_KEY_INSTALLED_FORUMS_TIMESTAMP",
											System.currentTimeMillis());
							isRunningInstalledForums = false;
						}
					};
					// A null or empty reply still counts as done, and the completion steps run
					// with nothing written.
					if ((arg0 == null) || (arg0.size() == 0)) {
						runnable.run();
						return;
					}
					RefreshDatabaseCallback refreshInstalledDbCallback = new RefreshDatabaseCallback(
							runnable);
					List<Object[]> argsRows = new ArrayList<Object[]>();
					for (ForumTO forumTO : arg0) {
						// Values follow the order of the three placeholders in the insert below.
						Object[] args = { forumTO.forumId, forumTO.pkgName,
								forumTO.forumName };
						argsRows.add(args);
					}
					// The URI names the DBHelper class and the target table for the request.
					Uri uri = UriUtils.build("db", DBHelper.class.getName(),
							"installed_forum");
					// Under "insert or replace", a row that conflicts with an existing key
					// replaces it instead of failing the batch.
					SQLiteExecRequest<List<Long>> request = new SQLiteExecRequest<List<Long>>(
							uri, refreshInstalledDbCallback,
							SQLiteExecRequest.ExecOp.BATCH_INSERT,
							"insert or replace into installed_forum (FORUM_ID,PKG_NAME,FORUM_NAME) values(?, ?, ?)",
							argsRows);
					FrmApp.get().addRequest(request);
				}

				@Override
				public void onFailure(Throwable arg0) {
					isRunningInstalledForums = false;
					if (arg0 instanceof AppSrvException)
					{
						// Server messages arrive URL-encoded and are decoded before being shown.
						String msgString = ((AppSrvException)arg0).getmAppSrvMessage();
						// URLDecoder.decode throws on a null message, so only a message is decoded.
						if(!TextUtils.isEmpty(msgString))
						{
							ToastFactory.showToast(mContext, URLDecoder.decode(msgString));
						}
					}
					// Every failure is passed on here, not only server errors, so an expired login
					// can be handled.
					LoginUtil.checkExpired(mContext, arg0);
				}
			};
			BaseJsonRequest<List<ForumTO>> request = UriHelper
					.getInstalledForumRequest(mContext, apps, callback);
			FrmApp.get().addRequest(request);
		}
	}

	/**
	 * Does nothing for a logged-out user. There is no time or hash gate, so every call made while
	 * idle goes to the server.
	 */
	public void refreshCollectedForums() {
		if(!FrmApp.get().isLogined()){
			return;
		}
		if (isRunningCollectedForums == null || !isRunningCollectedForums) {
			isRunningCollectedForums = true;
			AsyncCallback<List<ForumTO>> callback = new AsyncCallback<List<ForumTO>>() {

				@Override
				public void onSuccess(List<ForumTO> arg0) {
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							// The flag is cleared before observers of the all-forum table are told
							// to reload.
							isRunningCollectedForums = false;
							mContext.getContentResolver().notifyChange(
									UriHelper.URI_CHANGE_TABLE_ALL_FORUM, null);
						}
					};
					if ((arg0 == null) || (arg0.size() == 0)) {
						runnable.run();
						return;
					}
					RefreshDatabaseCallback refreshCollectedDbCallback = new RefreshDatabaseCallback(
							runnable);
					List<Object[]> argsRows = new ArrayList<Object[]>();
					for (ForumTO forumTO : arg0) {
						// Ten values per row, in the column order built below. IS_FAV is always 1
						// and USER_ID is the current user's id string, so each returned forum is
						// stored as collected for that user.
						Object[] args = { FrmApp.get().getUserIdStr(), forumTO.forumId, forumTO.forumIcon,
								forumTO.forumName, forumTO.parentId, 1,
								forumTO.py1, forumTO.py2, forumTO.py3,
								forumTO.py4};
						argsRows.add(args);
					}
					Uri uri = UriUtils.build("db", DBHelper.class.getName(),
							"all_forum");

					// The column list and the ten placeholders must stay in step with the order of
					// args above.
					StringBuilder sb = new StringBuilder();
			        sb.append("insert or replace into ").append("all_forum").append("(");
			        sb.append("USER_ID").append(",");
			        sb.append("FORUM_ID").append(",");
			        sb.append("FORUM_ICON").append(",");
			        sb.append("FORUM_NAME").append(",");
			        sb.append("PARENT_ID").append(",");
			        sb.append("IS_FAV").append(",");
			        sb.append("FORUM_PINYIN_1").append(",");
			        sb.append("FORUM_PINYIN_2").append(",");
			        sb.append("FORUM_PINYIN_3").append(",");
			        sb.append("FORUM_PINYIN_4");
			        sb.append(" ) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
					
					SQLiteExecRequest<List<Long>> request = new SQLiteExecRequest<List<Long>>(
							uri, refreshCollectedDbCallback,
							SQLiteExecRequest.ExecOp.BATCH_INSERT,
							sb.toString(),
							argsRows);
					FrmApp.get().addRequest(request);
				}

				@Override
				public void onFailure(Throwable arg0) {
					isRunningCollectedForums = false;
					LoginUtil.checkExpired(mContext, arg0);
				}
			};
			BaseJsonRequest<List<ForumTO>> request = UriHelper
					.getCollectedForumRequest(callback);
			FrmApp.get().addRequest(request);
		}
	}

	/**
	 * Shared by switchUserToRefreshAllForums and refreshAllForums, so only one all-forum fetch
	 * runs at a time.
	 */
	private volatile Boolean isRunningAllForums = null;

	/**
	 * Unlike refreshAllForums, ignores the stored timestamp and fetches whenever idle. It also
	 * shows server messages on failure.
	 */
	public void switchUserToRefreshAllForums() {
		if (isRunningAllForums == null || !isRunningAllForums) {
			isRunningAllForums = true;
			DataCallback<ArrayList<ForumTO>> callback = new DataCallback<ArrayList<ForumTO>>() {

				@Override
				public void onSuccess(ArrayList<ForumTO> arg0) {
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							// The key ends with the user id string, so each user has a separate
							// one-day window. The id is read when the Runnable runs, not when the
							// request is sent.
							mSettings
									.setLong(
											"SETTINGS_KEY_ALL_FORUMS_TIMESTAMP"
													+ FrmApp.get().getUserIdStr(),
											System.currentTimeMillis());
							isRunningAllForums = false;
							mContext.getContentResolver().notifyChange(
									UriHelper.URI_CHANGE_TABLE_ALL_FORUM, null);
							// Collected forums are fetched only after the all-forum rows are
							// written, so their IS_FAV rows are written last.
							refreshCollectedForums();
						}
					};
					if ((arg0 == null) || (arg0.size() == 0)) {
						runnable.run();
						return;
					}
					RefreshDatabaseCallback refreshAllDbCallback = new RefreshDatabaseCallback(
							runnable);
					List<Object[]> argsRows = new ArrayList<Object[]>();
					for (ForumTO forumTO : arg0) {
						// Nine values, with no IS_FAV; the statement below has no IS_FAV column
						// either.
						Object[] args = { FrmApp.get().getUserIdStr(), forumTO.forumId, forumTO.forumIcon,
								forumTO.forumName, forumTO.parentId,
								forumTO.py1, forumTO.py2, forumTO.py3,
								forumTO.py4 };
						argsRows.add(args);
					}
					Uri uri = UriUtils.build("db", DBHelper.class.getName(),
							"all_forum");

					StringBuilder sb = new StringBuilder();
			        sb.append("insert or replace into ").append("all_forum").append("(");
			        sb.append("USER_ID").append(",");
			        sb.append("FORUM_ID").append(",");
			        sb.append("FORUM_ICON").append(",");
			        sb.append("FORUM_NAME").append(",");
			        sb.append("PARENT_ID").append(",");
			        sb.append("FORUM_PINYIN_1").append(",");
			        sb.append("FORUM_PINYIN_2").append(",");
			        sb.append("FORUM_PINYIN_3").append(",");
			        sb.append("FORUM_PINYIN_4");
			        sb.append(" ) values(?, ?, ?, ?, ?, ?, ?, ?, ?)");
					SQLiteExecRequest<List<Long>> batchInsertReq = new SQLiteExecRequest<List<Long>>(
							uri, refreshAllDbCallback,
							SQLiteExecRequest.ExecOp.BATCH_INSERT,
							sb.toString(),
							argsRows);
					FrmApp.get().addRequest(batchInsertReq);
				}

				@Override
				public void onFailure(Throwable arg0) {
					isRunningAllForums = false;
					if (arg0 instanceof AppSrvException)
					{
						String msgString = ((AppSrvException)arg0).getmAppSrvMessage();
						if(!TextUtils.isEmpty(msgString))
						{
							ToastFactory.showToast(mContext, URLDecoder.decode(msgString));
						}
					}
					LoginUtil.checkExpired(mContext, arg0);

				}
			};
			BaseJsonRequest<ArrayList<ForumTO>> request = UriHelper
					.getAllForumRequest(callback);
			request.setShouldCache(false);
			FrmApp.get().addRequest(request);
		}
	}

	/**
	 * Fetches only when the current user's last stored all-forum time is more than a day old. On
	 * failure it only clears the flag, with no message and no login check.
	 */
	public void refreshAllForums() {
		final long lastTimestamp = mSettings.getLong(
				"SETTINGS_KEY_ALL_FORUMS_TIMESTAMP"
						+ FrmApp.get().getUserIdStr(), 0);
		final long curTimestamp = System.currentTimeMillis();
		// Example: stored 1,000,000 and now 87,400,001 gives a gap of 86,400,001, which is over
		// the limit, so a fetch runs. A gap of exactly one day does not trigger one.
		if ((curTimestamp - lastTimestamp) > 24 * 60 * 60 * 1000
				&& (isRunningAllForums == null || !isRunningAllForums)) {
			isRunningAllForums = true;
			DataCallback<ArrayList<ForumTO>> callback = new DataCallback<ArrayList<ForumTO>>() {

				@Override
				public void onSuccess(ArrayList<ForumTO> arg0) {
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							mSettings
									.setLong(
											"SETTINGS_KEY_ALL_FORUMS_TIMESTAMP"
													+ FrmApp.get().getUserIdStr(),
											System.currentTimeMillis());
							isRunningAllForums = false;
							mContext.getContentResolver().notifyChange(
									UriHelper.URI_CHANGE_TABLE_ALL_FORUM, null);
							refreshCollectedForums();
						}
					};
					if ((arg0 == null) || (arg0.size() == 0)) {
						runnable.run();
						return;
					}
					RefreshDatabaseCallback refreshAllDbCallback = new RefreshDatabaseCallback(
							runnable);
					List<Object[]> argsRows = new ArrayList<Object[]>();
					for (ForumTO forumTO : arg0) {
						Object[] args = { FrmApp.get().getUserIdStr(), forumTO.forumId, forumTO.forumIcon,
								forumTO.forumName, forumTO.parentId,
								forumTO.py1, forumTO.py2, forumTO.py3,
								forumTO.py4 };
						argsRows.add(args);
					}
					Uri uri = UriUtils.build("db", DBHelper.class.getName(),
							"all_forum");
					StringBuilder sb = new StringBuilder();
			        sb.append("insert or replace into ").append("all_forum").append("(");
			        sb.append("USER_ID").append(",");
			        sb.append("FORUM_ID").append(",");
			        sb.append("FORUM_ICON").append(",");
			        sb.append("FORUM_NAME").append(",");
			        sb.append("PARENT_ID").append(",");
			        sb.append("FORUM_PINYIN_1").append(",");
			        sb.append("FORUM_PINYIN_2").append(",");
			        sb.append("FORUM_PINYIN_3").append(",");
			        sb.append("FORUM_PINYIN_4");
			        sb.append(" ) values(?, ?, ?, ?, ?, ?, ?, ?, ?)");
					SQLiteExecRequest<List<Long>> batchInsertReq = new SQLiteExecRequest<List<Long>>(
							uri, refreshAllDbCallback,
							SQLiteExecRequest.ExecOp.BATCH_INSERT,
							sb.toString(),
							argsRows);
					FrmApp.get().addRequest(batchInsertReq);
				}

				@Override
				public void onFailure(Throwable arg0) {
					isRunningAllForums = false;

				}
			};
			BaseJsonRequest<ArrayList<ForumTO>> request = UriHelper
					.getAllForumRequest(callback);
			request.setShouldCache(false);
			FrmApp.get().addRequest(request);
		}
	}

	/**
	 * Turns the result of a batch insert into the refresh's completion Runnable; the inserted row
	 * ids are ignored. On failure the Runnable does not run, so its timestamps, flag reset and
	 * notifications are skipped.
	 */
	private class RefreshDatabaseCallback implements
			AsyncCallback<List<Long>> {
		private SQLiteExecRequest<List<Long>> mRequest;
		private Runnable mRunnable;

		public RefreshDatabaseCallback(Runnable r) {
			this.mRunnable = r;
		}

		public void setRequest(SQLiteExecRequest<List<Long>> req) {
			this.mRequest = req;
		}

		@Override
		public void onSuccess(List<Long> argInsertId) {
			if (mRunnable != null) {
				mRunnable.run();
			}
		}

		@Override
		public void onFailure(Throwable arg0) {

		}
	}

	/**
	 * Builds a JSON-style array of quoted package names for non-system apps, e.g. ["a.b","c.d"],
	 * or "[]" when there are none. Entries follow PackageManager's order, so the same set in a
	 * different order gives a different string and hash.
	 */
	private static String getInstalledPackagesName(Context context) {

		ArrayList<String> lst = new ArrayList<String>();
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> infos = pm
				.getInstalledPackages(0);
		for (PackageInfo info : infos) {
			if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
				continue;

			lst.add("\"" + info.packageName + "\"");
		}
		StringBuilder sb = new StringBuilder();
		sb.append("[").append(TextUtils.join(",", lst)).append("]");
		return sb.toString();
	}

}
