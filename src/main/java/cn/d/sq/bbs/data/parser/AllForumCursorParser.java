/*
 * Turns every row of a forum cursor into a ForumTO with its id, icon, name, favourite flag, four
 * pinyin columns and parent id. Columns are found through getIndex from DbCursorParser. A null or
 * empty cursor yields an empty list.
 */
package cn.d.sq.bbs.data.parser;

import android.database.Cursor;
import android.text.TextUtils;

import cn.d.sq.bbs.data.to.ForumTO;

import com.dorrevik.android.base.data.extra.DbCursorParser;

import java.util.ArrayList;
import java.util.List;

public class AllForumCursorParser extends DbCursorParser<List<ForumTO>> {
	
	public AllForumCursorParser(String[] projection) {
		super(projection);
	}
	@Override
	protected List<ForumTO> parseCursor(Cursor cursor) {
		List<ForumTO> forums = new ArrayList<ForumTO>();
		if (cursor != null && cursor.getCount() > 0) {
			// The do/while reads the current row before it advances, so the cursor has to start on
			// the first row or rows would be skipped.
			if (!cursor.isFirst()) {
				cursor.moveToFirst();
			}
			do {
				ForumTO forum = new ForumTO();
				forum.forumId = cursor.getLong(getIndex("FORUM_ID"));
				String logoUrl = cursor.getString(getIndex("FORUM_ICON"));
				// A null or empty icon is stored as "", so forumIcon is never null.
				if (TextUtils.isEmpty(logoUrl)) {
                    forum.forumIcon="";
                }else{
                    forum.forumIcon = logoUrl;
                }
				forum.forumName = cursor.getString(getIndex("FORUM_NAME"));
				// Only the value 1 counts as collected; 0, 2 or any other value gives false.
				forum.hasCollected = cursor.getInt(getIndex("IS_FAV")) == 1;
				forum.py1 = cursor.getString(getIndex("FORUM_PINYIN_1"));
				forum.py2 = cursor.getString(getIndex("FORUM_PINYIN_2"));
				forum.py3 = cursor.getString(getIndex("FORUM_PINYIN_3"));
				forum.py4 = cursor.getString(getIndex("FORUM_PINYIN_4"));
				forum.parentId = cursor.getLong(getIndex("PARENT_ID"));
				forums.add(forum);
			} while (cursor.moveToNext());
		}
		return forums;
	}
}
