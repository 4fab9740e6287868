/*
 * Reads a poll member's JSON into a TopicTO, putting MID into memberId and USER_NAME into
 * memberInfo.
 */
package cn.d.sq.bbs.data.parser;

import cn.d.sq.bbs.data.to.TopicTO;
import cn.d.sq.bbs.data.type.Clz;

import com.dorrevik.android.base.data.extra.JsonParser;
import com.dorrevik.android.base.exception.ParserException;

import org.json.JSONObject;

public class PollMemberParser implements JsonParser<TopicTO> {

	@Override
	public String getDataType() {
		return Clz.PollMember.name();
	}

	@Override
	public TopicTO parseObject(JSONObject json) throws ParserException {
		TopicTO to = new TopicTO();
		
		// The IS_VALID key marks the entry invalid whatever its value, and in that case no member
		// fields are read. Otherwise missing keys give 0 and "".
		if(json.has("IS_VALID")){
			to.isValid = false;
		}else{
			to.setMemberId(json.optLong("MID"));
			to.setMemberInfo(json.optString("USER_NAME"));
		}
		return to;
	}

}
