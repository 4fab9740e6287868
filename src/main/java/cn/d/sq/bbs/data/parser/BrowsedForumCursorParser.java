/*
 * Turns every row of a browsed-forum cursor into a ForumTO with its id, name, icon and
 * BROWSED_TIME. A null or empty cursor yields an empty list. Each row gets a new ForumTO; fields
 * this parser does not read keep ForumTO's defaults.
 */
package cn.d.sq.bbs.data.parser;

import android.database.Cursor;
import android.text.TextUtils;

import cn.d.sq.bbs.data.to.ForumTO;

import com.dorrevik.android.base.data.extra.DbCursorParser;

import java.util.ArrayList;
import java.util.List;

public class BrowsedForumCursorParser extends DbCursorParser<List<ForumTO>> {

    public BrowsedForumCursorParser(String[] projection){
        super(projection);
    }

    @Override
    protected List<ForumTO> parseCursor(Cursor cursor) {
        List<ForumTO> forums = new ArrayList<ForumTO>();
        if (cursor != null && cursor.getCount() > 0) {
            // Rewinds to the first row, because the do/while reads the current row before it moves
            // on.
            if (!cursor.isFirst()) {
                cursor.moveToFirst();
            }
            do {
                ForumTO forum = new ForumTO();
                forum.forumId = cursor.getLong(getIndex("FORUM_ID"));
                forum.forumName = cursor.getString(getIndex("FORUM_NAME"));
                String logoUrl = cursor.getString(getIndex("FORUM_ICON"));
                // Null or empty icon values become "", so callers never see a null forumIcon.
                if (TextUtils.isEmpty(logoUrl)) {
                    forum.forumIcon="";
                }else{
                    forum.forumIcon = logoUrl;
                }
                forum.lastBrowsedTime = cursor.getLong(getIndex("BROWSED_TIME"));
                forums.add(forum);
            } while (cursor.moveToNext());
        }
        return forums;
    }

}
