/*
 * Creates and opens the app's SQLite database file .bbs.bin, which holds four forum tables whose
 * column names come from Columns. The first time the file is opened, SQLiteOpenHelper calls
 * onCreate, which issues one CREATE TABLE statement per table. Each statement is assembled in a
 * StringBuilder from the table and column constants. getInstance hands out one shared helper,
 * while the public constructor can still build separate ones.
 */
package cn.d.sq.bbs.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.d.sq.bbs.db.Columns.AllForumColumns;
import cn.d.sq.bbs.db.Columns.BrowsedForumColumns;
import cn.d.sq.bbs.db.Columns.ForumCategoryColumns;
import cn.d.sq.bbs.db.Columns.InstalledForumColumns;

public class DBHelper extends SQLiteOpenHelper {

    static private final String DB_NAME = ".bbs.bin";
    /**
     * SQLiteOpenHelper compares this with the version stored in an existing file, and calls
     * onUpgrade instead of onCreate when this value is higher.
     */
    static private final int DB_VERSION = 0x01;
    static private final String TAG = DBHelper.class.getSimpleName();

    private static DBHelper INSTANCE = null;
    public static final String TABLE_INSTALLED_FORUM = "installed_forum";
    public static final String TABLE_ALL_FORUM = "all_forum";
    public static final String TABLE_BROWSED_FORUM = "browsed_forum";
    public static final String TABLE_FORUM_CATEGORY = "forum_category";


    /**
     * Builds the instance lazily under the class lock, so two threads calling at once still share
     * one helper. The context from the first call is kept, and contexts passed later are ignored.
     */
    public static synchronized DBHelper getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new DBHelper(context);
        }
        return INSTANCE;
    }

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Runs only when the database file does not yet exist, and onUpgrade changes nothing, so
        // edits to these create methods do not reach a file that is already there.
        createInstalledForumTable(sqLiteDatabase);
        createAllForumTable(sqLiteDatabase);
        createBrowsedForumTable(sqLiteDatabase);
        createForumCategoryTable(sqLiteDatabase);


    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }


    private void createInstalledForumTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("create table ").append(TABLE_INSTALLED_FORUM).append(" ( ");
        // In SQLite the declared type long gives NUMERIC affinity, and because this is not INTEGER
        // PRIMARY KEY the key is a separate unique column rather than the rowid. The varchar
        // lengths are not enforced.
        sql.append(InstalledForumColumns.FORUM_ID).append(" long primary key, ");
        sql.append(InstalledForumColumns.PKG_NAME).append(" varchar(300),");
        sql.append(InstalledForumColumns.FORUM_NAME).append(" varchar(50));");
        db.execSQL(sql.toString());
    }

    private void createAllForumTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("create table ").append(TABLE_ALL_FORUM).append(" ( ");
        // USER_ID and FORUM_ID together form the key declared below, so a forum may appear once
        // per user, and a second row for an existing pair violates the key.
        sql.append(AllForumColumns.USER_ID).append(" long not null,");
        sql.append(AllForumColumns.FORUM_ID).append(" long not null,");
        sql.append(AllForumColumns.FORUM_ICON).append(" varchar(500),");
        sql.append(AllForumColumns.FORUM_NAME).append(" varchar(50) not null,");
        sql.append(AllForumColumns.PARENT_ID).append(" long,");
        // Rows inserted without IS_FAV get 0.
        sql.append(AllForumColumns.IS_FAV).append(" int not null default 0,");
        sql.append(AllForumColumns.FORUM_PINYIN_1).append(" varchar(50),");
        sql.append(AllForumColumns.FORUM_PINYIN_2).append(" varchar(10),");
        sql.append(AllForumColumns.FORUM_PINYIN_3).append(" varchar(50),");
        sql.append(AllForumColumns.FORUM_PINYIN_4).append(" varchar(10),");
        sql.append("primary key(").append(AllForumColumns.USER_ID).append(",");
        sql.append(AllForumColumns.FORUM_ID).append(")");
        sql.append(");");
        db.execSQL(sql.toString());
    }

    private void createBrowsedForumTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("create table ").append(TABLE_BROWSED_FORUM).append(" ( ");
        sql.append(BrowsedForumColumns.USER_ID).append(" long not null,");
        sql.append(BrowsedForumColumns.FORUM_ID).append(" long not null,");
        sql.append(BrowsedForumColumns.BROWSED_TIME).append(" long not null,");
        sql.append(BrowsedForumColumns.FORUM_ICON).append(" varchar(500),");
        sql.append(BrowsedForumColumns.FORUM_NAME).append(" varchar(50),");
        sql.append("primary key(").append(BrowsedForumColumns.USER_ID).append(",");
        sql.append(BrowsedForumColumns.FORUM_ID).append(")");
        sql.append(");");
        db.execSQL(sql.toString());
    }
    private void createForumCategoryTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("create table ").append(TABLE_FORUM_CATEGORY).append(" ( ");
        // BrowsedForumColumns.FORUM_ID has the same text, FORUM_ID, as the ForumCategoryColumns
        // constant, so this column matches the name used in the primary key below.
        sql.append(BrowsedForumColumns.FORUM_ID).append(" long not null,");
        sql.append(ForumCategoryColumns.CATEGORY_ID).append(" long ,");
        sql.append(ForumCategoryColumns.CATEGORY_NAME).append(" varchar(20) not null,");
        sql.append("primary key(").append(ForumCategoryColumns.FORUM_ID).append(",");
        sql.append(ForumCategoryColumns.CATEGORY_ID).append(")");
        sql.append(");");
        db.execSQL(sql.toString());
    }
}
