/*
 * Stores one unfinished topic draft and one unfinished reply as strings in the bbs.settings store.
 * saveTopic writes the topic as a JSON object, and obtainTopic reads it back field by field. The
 * clear methods overwrite the entries with an empty string. Each kind uses a single key, so a
 * later save replaces the earlier draft.
 */
package cn.d.sq.bbs.util;

import android.content.Context;
import android.text.TextUtils;

import cn.d.sq.bbs.R;
import cn.d.sq.bbs.data.to.TopicTO;

import com.dorrevik.android.base.util.Settings;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveTopicUtil {
    public static void clearTopic(Context cxt) {
        Settings st = new Settings(cxt, "bbs.settings");
        st.setString("CONFIG_UNEDITED_TOPIC", "");
    }

    public static void saveTopic(Context cxt, TopicTO topicTO) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("content", topicTO.getContent());
            // The forum id is stored as a string, and optLong in obtainTopic converts it back to a
            // number.
            jsonObj.put("forumId", String.valueOf(topicTO.getForumId()));
            jsonObj.put("forumTitle", topicTO.getForumTitle());
            jsonObj.put("pics", topicTO.getEditInfo());
            jsonObj.put("topicTitle", topicTO.getTopicTitle());
            jsonObj.put("classDes", topicTO.getClassDesc());
            jsonObj.put("topicPoll", topicTO.getMemberInfo());
        } catch (JSONException e) {
            // A JSONException leaves the object partly filled, and that partial object is still
            // saved below.
            e.printStackTrace();
        }

        Settings st = new Settings(cxt, "bbs.settings");
        st.setString("CONFIG_UNEDITED_TOPIC", jsonObj.toString());
    }

    public static TopicTO obtainTopic(Context cxt) {
        Settings st = new Settings(cxt, "bbs.settings");
        TopicTO topicTO = new TopicTO();
        // When the stored string is empty or malformed, the JSONObject constructor throws and the
        // catch returns a blank TopicTO whose poll flag was never set.
        String jsonStr = st.getString("CONFIG_UNEDITED_TOPIC", "");
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            // optString returns an empty string for a missing key, so trim never sees null.
            topicTO.setContent(jsonObj.optString("content").trim());
            topicTO.setForumId(jsonObj.optLong("forumId"));
            topicTO.setForumTitle(jsonObj.optString("forumTitle").trim());
            topicTO.setEditInfo(jsonObj.optString("pics").trim());
            topicTO.setTopicTitle(jsonObj.optString("topicTitle").trim());
            topicTO.setClassDesc(jsonObj.optString("classDes").trim());
            topicTO.setMemberInfo(jsonObj.optString("topicPoll").trim());

			// The poll flag is set when any field holds something. The class description counts
			// only when it differs from the post_topic_category string, because && binds tighter
			// than || and ties that test to the class description alone. Example: a draft whose
			// only value is a classDes equal to that string gets false.
			if (!TextUtils.isEmpty(String.valueOf(topicTO.getContent())) || topicTO.getForumId() != 0
					|| !TextUtils.isEmpty(String.valueOf(topicTO.getForumTitle()))
					|| !TextUtils.isEmpty(String.valueOf(topicTO.getEditInfo()))
					|| !TextUtils.isEmpty(String.valueOf(topicTO.getTopicTitle()))
					|| !TextUtils.isEmpty(String.valueOf(topicTO.getClassDesc()))
                    && !cxt.getString(R.string.post_topic_category)
                    .equals(topicTO.getClassDesc())
					|| !TextUtils.isEmpty(String.valueOf(topicTO.getMemberInfo())))
				topicTO.setPoll(true);
			else
				topicTO.setPoll(false);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return topicTO;
	}

	public static void clearReply(Context cxt) {
		Settings st = new Settings(cxt, "bbs.settings");
		st.setString("CONFIG_UNEDITED_REPLY", "");
	}

	public static void saveReply(Context cxt, String rep) {
		Settings st = new Settings(cxt, "bbs.settings");
		st.setString("CONFIG_UNEDITED_REPLY", rep);
	}

	public static String getReply(Context cxt) {
		Settings st = new Settings(cxt, "bbs.settings");
		// Returns null when no reply was ever saved, but an empty string after clearReply.
		return st.getString("CONFIG_UNEDITED_REPLY", null);
	}
}
