/*
 * Reads the FORUM_ID, FORUM_NAME and PKG_NAME of every cursor row into a ForumTO, one per row in
 * cursor order. A null or empty cursor returns an empty list.
 */
package cn.d.sq.bbs.data.parser;

import android.database.Cursor;

import cn.d.sq.bbs.data.to.ForumTO;

import com.dorrevik.android.base.data.extra.DbCursorParser;

import java.util.ArrayList;
import java.util.List;

public class InstalledForumCursorParser extends DbCursorParser<List<ForumTO>> {

    public InstalledForumCursorParser(String[] projection){
        super(projection);
    }

    @Override
    protected List<ForumTO> parseCursor(Cursor cursor) {
        List<ForumTO> forums = new ArrayList<ForumTO>();
        if (cursor != null && cursor.getCount() > 0) {
            // Moves to row one before the do/while, whose body reads the current row before it
            // advances.
            if (!cursor.isFirst()) {
                cursor.moveToFirst();
            }
            do {
                ForumTO forum = new ForumTO();
                forum.forumId = cursor.getLong(getIndex("FORUM_ID"));
                forum.forumName = cursor.getString(getIndex("FORUM_NAME"));
                forum.pkgName = cursor.getString(getIndex("PKG_NAME"));
                forums.add(forum);
            } while (cursor.moveToNext());
        }
        return forums;
    }

}
