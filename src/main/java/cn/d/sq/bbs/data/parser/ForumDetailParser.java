/*
 * Reads a forum's detail JSON into a ForumDetailTO: counts, icon, WAP URL, name and, when present,
 * the list of ROLES entries as ForumManagerTO objects. The required fields use the throwing
 * getters, and the JSONException is caught and logged.
 */
package cn.d.sq.bbs.data.parser;

import cn.d.sq.bbs.data.to.ForumDetailTO;
import cn.d.sq.bbs.data.to.ForumManagerTO;
import cn.d.sq.bbs.data.type.Clz;

import com.dorrevik.android.base.data.extra.JsonParser;
import com.dorrevik.android.base.exception.ParserException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumDetailParser implements JsonParser<ForumDetailTO> {

	@Override
	public String getDataType() {

		return Clz.ForumDetail.name();
	}

	@Override
	public ForumDetailTO parseObject(JSONObject jsonObject)
			throws ParserException {
		ForumDetailTO forumDetailTO = new ForumDetailTO();
		// The getters throw at the first missing key. Fields read before it keep their values, the
		// rest stay at their defaults, and roles is not read. For example, if OFFICIAL_WAP_URL is
		// missing, the counts and icon are set but name and roles are not.
		try {
			forumDetailTO.topicCount=jsonObject.getLong("TOPIC_CNT");
			forumDetailTO.replyCount=jsonObject.getLong("REPLY_CNT");
			forumDetailTO.icon=jsonObject.getString("ICON");
			forumDetailTO.wapUrl=jsonObject.getString("OFFICIAL_WAP_URL");
			forumDetailTO.name=jsonObject.getString("NAME");
			JSONArray rolesJa = jsonObject.optJSONArray("ROLES");
			if (rolesJa != null) {
				try {
					List<ForumManagerTO> roles = new ArrayList<ForumManagerTO>();
					JSONObject tmpJo = null;
					for (int i = 0; i < rolesJa.length(); i++) {
						// JSON null entries are skipped, so the roles list can be shorter than the
						// array; other entries use optX getters, so missing keys give ""/0.
						tmpJo = rolesJa.isNull(i) ? null : (JSONObject) rolesJa.get(i);
						ForumManagerTO role = new ForumManagerTO();
						if (tmpJo!=null) {
							role.memberId = tmpJo.optString("MEMBER_ID");
							role.memberInfo = tmpJo.optString("MEMBER_INFO");
							role.roleId = tmpJo.optInt("ROLE_ID");
							role.roleName = tmpJo.optString("ROLE_NAME");
							roles.add(role);
						}
					}
					// Assigned only after the whole array has been walked; if the ROLES key is
					// absent, roles keeps the ForumDetailTO default.
					forumDetailTO.roles=roles;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return forumDetailTO;
	}

}
