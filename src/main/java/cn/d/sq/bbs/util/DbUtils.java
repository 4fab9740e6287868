/*
 * Keeps the local SQLite tables browsed_forum and all_forum in step with the current user's
 * actions, keyed by FrmApp's user id string. Visits are inserted through FrmApp's request queue,
 * and a successful insert sends a change notification and trims old rows. Favorite changes go to
 * the server first, and its callback then flips IS_FAV in all_forum by a queued update whose
 * success notifies observers of the all_forum change URI. isFavoriteForum and requestForums read
 * the same table: the first on the caller's thread, the second as a queued request.
 */
package cn.d.sq.bbs.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import cn.d.sq.bbs.Constants;
import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.core.FrmMgr;
import cn.d.sq.bbs.data.UriHelper;
import cn.d.sq.bbs.data.parser.AllForumCursorParser;
import cn.d.sq.bbs.data.request.BaseJsonRequest;
import cn.d.sq.bbs.data.to.ForumTO;
import cn.d.sq.bbs.data.to.SimpleMessageTO;
import cn.d.sq.bbs.db.Columns;
import cn.d.sq.bbs.db.DBHelper;

import com.dorrevik.android.base.data.AsyncCallback;
import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.android.base.data.extra.SQLiteExecRequest;
import com.dorrevik.android.base.data.extra.SQLiteRequest;
import com.dorrevik.android.base.exception.AppSrvException;
import com.dorrevik.android.base.util.UriUtils;

import java.net.URLDecoder;
import java.util.List;

public class DbUtils {
    /**
     * Finds the fourth-newest BROWSED_TIME of the current user's browsed_forum rows and deletes
     * that user's rows older than it. Example: times 60,50,40,30,20,10 give a cutoff of 30, so the
     * rows at 20 and 10 are deleted.
     */
    static void truncateTooManyVisitedLog(Context ctx) {
        String sql = "select BROWSED_TIME from browsed_forum where USER_ID= ? order by BROWSED_TIME desc";

        // Stays 0 unless a cutoff row is found, and the check before the delete reads 0 as
        // "nothing to delete".
        long lastStaleTimes = 0;

        Cursor c = null;
        try {
            DBHelper dbh = DBHelper.getInstance(ctx);
            c = dbh.getReadableDatabase().rawQuery(sql, new String[] { FrmApp.get().getUserIdStr() });
            // Only a user with more than MAX_VISITED_FORUM_CNT rows gets a cutoff. With four or fewer
            // rows, lastStaleTimes stays 0 and nothing is deleted.
            if (c != null && c.getCount() > Constants.MAX_VISITED_FORUM_CNT) {
                int index = 1;
                // Walks the rows newest first, with index holding the current row's 1-based rank,
                // so the loop stops right after the cutoff rank is read instead of scanning the
                // rest of the cursor.
                while (c.moveToNext() && index <= Constants.MAX_VISITED_FORUM_CNT) {
                    if (index == Constants.MAX_VISITED_FORUM_CNT) {
                        lastStaleTimes = c.getLong(0);
                    }

                    ++index;
                }
            }

            // Closes the read cursor before the write below; the finally block closes it only when
            // an exception skipped this line.
            c.close();

            if (lastStaleTimes > 0) {
                // Strict less-than keeps the cutoff row itself, so ranks 1 through
                // MAX_VISITED_FORUM_CNT survive, along with any older row that shares the cutoff's
                // timestamp.
                dbh.getWritableDatabase().delete("browsed_forum", "USER_ID= ? and BROWSED_TIME < ? ",
                        new String[] { FrmApp.get().getUserIdStr(), String.valueOf(lastStaleTimes) });
            }
        } catch (Throwable e) {
            // ignored
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    public static void logVisitForum(final Context cxt, long forumId, String forumName, String forumIcon) {
        // Only a positive insert result notifies observers of the browsed_forum change URI and
        // trims the table; failures are dropped without any report.
        AsyncCallback<Long> insertCallback = new AsyncCallback<Long>() {
            @Override
            public void onSuccess(Long result) {
                if (result > 0) {
                    cxt.getContentResolver().notifyChange(UriHelper.URI_CHANGE_TABLE_BROWSED_FORUM,
                            null);

                    truncateTooManyVisitedLog(cxt);
                }
            }

            @Override
            public void onFailure(Throwable ex) {
            }
        };

        ContentValues values = new ContentValues();
        values.put("FORUM_ID", forumId);
        values.put("USER_ID", FrmApp.get().getUserIdStr());
        values.put("FORUM_NAME", forumName);
        values.put("FORUM_ICON", forumIcon);
        // This timestamp is the ordering key that truncateTooManyVisitedLog sorts and cuts on.
        values.put("BROWSED_TIME", System.currentTimeMillis());

        Uri uri = UriUtils.build("db", DBHelper.class.getName(), "browsed_forum");
        // With CONFLICT_REPLACE, a row that clashes with an existing one on a unique constraint
        // replaces that row rather than failing the insert.
        SQLiteExecRequest<Long> insertRequest = new SQLiteExecRequest<Long>(uri, insertCallback,
                SQLiteExecRequest.ExecOp.INSERT, values, SQLiteDatabase.CONFLICT_REPLACE);
        FrmApp.get().addRequest(insertRequest);
    }

    public static boolean isFavoriteForum(Context cxt, long forumId) {
        // A logged-out user never has favorites, so the query is skipped and false is returned.
        if (FrmApp.get().isLogined()) {
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("select ").append("IS_FAV").append(" from ")
                    .append("all_forum");
            sqlBuilder.append(" where ").append("FORUM_ID").append(" = ? ");
            sqlBuilder.append(" and ").append("USER_ID").append("=? ");

            boolean retval = true;
            try {
                // longForQuery reads the first column of the first row, and IS_FAV of 1 means
                // favorite. With no matching row, DatabaseUtils.longForQuery throws, and the catch
                // turns that into false.
                long r = longForQuery(cxt, sqlBuilder.toString(), new String[] { String.valueOf(forumId),
                        FrmApp.get().getUserIdStr() });
                retval = r == 1 ? true : false;
            } catch (Exception e) {
                retval = false;
            }
            return retval;
        }

        return false;
    }

    /**
     * Runs synchronously on the caller's thread through the shared DBHelper instance, so callers
     * must handle the exception thrown for an empty result.
     */
    static long longForQuery(Context cxt, String sql, String[] selectionArgs) {
        return DatabaseUtils.longForQuery(DBHelper.getInstance(cxt).getReadableDatabase(), sql, selectionArgs);
    }

    /**
     * Asks the server to drop the favorite. A 200 reply code clears IS_FAV locally and refreshes
     * the collected-forum list. forceUpdateLocalDb clears the local flag even when the server
     * rejects or fails the request, but then skips the refresh. Any non-empty server message is
     * shown as a toast.
     */
    public static void cancelFavoriteForum(final Context cxt, final long forumId, final boolean forceUpdateLocalDb) {
        DataCallback<SimpleMessageTO> cb = new DataCallback<SimpleMessageTO>() {
            @Override
            public void onSuccess(SimpleMessageTO result) {
                String msg = result.getMsg();
                if (result.getCode() == 200) {
                    cancelFavoriteForumFromDb(cxt, forumId);
                    FrmMgr.getInstance(cxt).refreshCollectedForums();
                } else {
                    if (forceUpdateLocalDb) {
                        cancelFavoriteForumFromDb(cxt, forumId);
                    }
                }

                if (!TextUtils.isEmpty(msg)) {
                    Toast.makeText(cxt, msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable ex) {
                // The server's error message is URL-decoded before it is shown.
                if (ex instanceof AppSrvException) {
                    AppSrvException e = (AppSrvException) ex;
                    String m = e.getmAppSrvMessage();
                    e.getmAppSrvStatusCode();
                    if (!TextUtils.isEmpty(m)) {
                        Toast.makeText(cxt, URLDecoder.decode(m), Toast.LENGTH_SHORT).show();
                    }
                }

                if (forceUpdateLocalDb) {
                    cancelFavoriteForumFromDb(cxt, forumId);
                }

                // Runs last, so a 405 status logs the user out only after the local update above
                // was queued.
                LoginUtil.checkExpired(cxt, ex);
            }// end of onFailure method
        };// end of callback

        BaseJsonRequest<SimpleMessageTO> request = UriHelper.getDelForumRequest(forumId, cb);
        // Caching is off, so every toggle reaches the server.
        request.setShouldCache(false);
        FrmApp.get().addRequest(request);
    }

    /**
     * Works like cancelFavoriteForum but adds: a 200 reply sets IS_FAV to 1 and refreshes
     * collected forums, and froceUpdateLocalDb sets the flag even on rejection or failure.
     */
    public static void addFavoriteForum(final Context cxt, final long forumId, final boolean froceUpdateLocalDb) {
        DataCallback<SimpleMessageTO> cb = new DataCallback<SimpleMessageTO>() {
            @Override
            public void onSuccess(SimpleMessageTO result) {
                String msg = result.getMsg();
                if (result.getCode() == 200) {
                    addFavoriteForumToDb(cxt, forumId);
                    FrmMgr.getInstance(cxt).refreshCollectedForums();
                } else {
                    if (froceUpdateLocalDb) {
                        addFavoriteForumToDb(cxt, forumId);
                    }
                }

                if (!TextUtils.isEmpty(msg)) {
                    Toast.makeText(cxt, msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable ex) {
                if (ex instanceof AppSrvException) {
                    AppSrvException e = (AppSrvException) ex;
                    String m = e.getmAppSrvMessage();
                    e.getmAppSrvStatusCode();
                    if (!TextUtils.isEmpty(m)) {
                        Toast.makeText(cxt, URLDecoder.decode(m), Toast.LENGTH_SHORT).show();
                    }
                }

                if (froceUpdateLocalDb) {
                    addFavoriteForumToDb(cxt, forumId);
                }

                LoginUtil.checkExpired(cxt, ex);
            }// end of onFailure method
        };// end of callback
        BaseJsonRequest<SimpleMessageTO> request = UriHelper.getAddForumRequest(forumId, cb);
        request.setShouldCache(false);
        FrmApp.get().addRequest(request);
    }

    public static void addFavoriteForumToDb(final Context cxt, final long forumId) {
        AsyncCallback<Long> updateCb = new AsyncCallback<Long>() {
            @Override
            public void onSuccess(Long result) {
                if (result > 0) {
                    cxt.getContentResolver().notifyChange(UriHelper.URI_CHANGE_TABLE_ALL_FORUM, null);

                }
            }

            @Override
            public void onFailure(Throwable ex) {

            }

        };

        // The IS_FAV=0 condition makes the update match nothing when the forum is already a
        // favorite. The result is then 0 and no change notification fires, so a repeated call
        // notifies no one.
        String selection = "FORUM_ID= ? and USER_ID= ? and IS_FAV=0 ";
        String[] selectionArgs = new String[] { String.valueOf(forumId), FrmApp.get().getUserIdStr() };

        ContentValues values = new ContentValues();
        values.put("IS_FAV", 1);

        // CONFLICT_IGNORE makes a constraint clash skip the row instead of aborting the update.
        SQLiteExecRequest<Long> updateRequest = new SQLiteExecRequest<Long>(DBHelper.class.getName(),
                "all_forum", updateCb, SQLiteExecRequest.ExecOp.UPDATE, values, selection,
                selectionArgs, SQLiteDatabase.CONFLICT_IGNORE);
        FrmApp.get().addRequest(updateRequest);
    }

    /**
     * The inverse of addFavoriteForumToDb: only rows with IS_FAV=1 are updated, so the
     * notification fires only when a flag actually goes from 1 to 0.
     */
    public static void cancelFavoriteForumFromDb(final Context cxt, final long forumId) {
        AsyncCallback<Long> updateCb = new AsyncCallback<Long>() {
            @Override
            public void onSuccess(Long result) {
                if (result > 0) {
                    cxt.getContentResolver().notifyChange(UriHelper.URI_CHANGE_TABLE_ALL_FORUM, null);

                }
            }

            @Override
            public void onFailure(Throwable ex) {

            }

        };

        String selection = "FORUM_ID= ? and USER_ID= ? and IS_FAV=1 ";
        String[] selectionArgs = new String[] { String.valueOf(forumId), FrmApp.get().getUserIdStr() };

        ContentValues values = new ContentValues();
        values.put("IS_FAV", 0);

        SQLiteExecRequest<Long> updateRequest = new SQLiteExecRequest<Long>(DBHelper.class.getName(),
                "all_forum", updateCb, SQLiteExecRequest.ExecOp.UPDATE, values, selection,
                selectionArgs, SQLiteDatabase.CONFLICT_IGNORE);
        FrmApp.get().addRequest(updateRequest);
    }

    /**
     * The current user's forums from all_forum; the group rows (PARENT_ID -1) are left out.
     */
    public static void requestForums(DataCallback<List<ForumTO>> callback) {
        Uri dbUri = UriUtils.build("db", DBHelper.class.getName(), DBHelper.TABLE_ALL_FORUM);
        // Rows are turned into a ForumTO list by AllForumCursorParser before the callback receives
        // them.
        SQLiteRequest<List<ForumTO>> request = new SQLiteRequest<List<ForumTO>>(dbUri, callback,
                Columns.AllForumColumns.DEF_ALL_FORUM_COLUMNS, "USER_ID = ? and PARENT_ID != -1",
                new String[] { FrmApp.get().getUserIdStr() }, null, null, null, AllForumCursorParser.class);
        // Not cached, so each call reads the table again.
        request.setShouldCache(false);
        FrmApp.get().addRequest(request);
    }
}
