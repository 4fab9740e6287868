/*
 * Reads one forum's JSON into a ForumTO: counts, icon, id, name, parent, abbreviation, up to four
 * pinyin strings and an optional package name. When the object has an IS_VALID key, whatever its
 * value, only isValid=false is set and nothing else is read.
 */
package cn.d.sq.bbs.data.parser;

import android.text.TextUtils;

import cn.d.sq.bbs.data.to.ForumTO;
import cn.d.sq.bbs.data.type.Clz;

import com.dorrevik.android.base.data.extra.JsonParser;
import com.dorrevik.android.base.exception.ParserException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumParser implements JsonParser<ForumTO> {

	@Override
	public String getDataType() {
		return Clz.Forum.name();
	}

	@Override
	public ForumTO parseObject(JSONObject jsonObject) throws ParserException {
		ForumTO to = new ForumTO();
		if(jsonObject.has("IS_VALID")){
			to.isValid = false;
		}else{
			// The optX getters give 0 or "" for missing keys instead of throwing.
			to.replyCount = jsonObject.optLong("REPLY_CNT");
			to.topicCount = jsonObject.optLong("TOPIC_CNT");
			to.hotCount = jsonObject.optLong("HOT_CNT");
			String logoUrl = jsonObject.optString("ICON");
			// optString returns "" for a missing key, and an empty icon is stored as "".
			if (TextUtils.isEmpty(logoUrl)) {
                to.forumIcon="";
            }else{
                to.forumIcon = logoUrl;
            }
			to.forumId = jsonObject.optLong("ID");
			to.forumName = jsonObject.optString("NAME");
			to.parentId = jsonObject.optLong("PARENT_ID");
			to.abbr = jsonObject.optString("ABBR");
			JSONArray pinYinArray = jsonObject.optJSONArray("PIN_YIN_ARRAY");
			if (pinYinArray != null) {
				// Read in order, and the first missing index throws and ends the block. A
				// two-element array sets py1 and py2, and py3 and py4 keep their defaults.
				try {
					to.py1 = pinYinArray.getString(0);
					to.py2 = pinYinArray.getString(1);
					to.py3 = pinYinArray.getString(2);
					to.py4 = pinYinArray.getString(3);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The has() check leaves pkgName at its default when the key is absent, instead of
			// setting it to "".
			if(jsonObject.has("PKGNAME")){
			   to.pkgName = jsonObject.optString("PKGNAME");
			}
			}
		
		return to;
	}

	

}
