/*
 * Reads the JSON reply for Clz.AddTopic into a TopicTO that holds only its FORUM_ID and TOPIC_ID.
 */
package cn.d.sq.bbs.data.parser;

import cn.d.sq.bbs.data.to.TopicTO;
import cn.d.sq.bbs.data.type.Clz;

import com.dorrevik.android.base.data.extra.JsonParser;
import com.dorrevik.android.base.exception.ParserException;

import org.json.JSONObject;

public class AddTopicParser implements JsonParser<TopicTO>{

	@Override
	public String getDataType() {
		return Clz.AddTopic.name();
	}

	@Override
	public TopicTO parseObject(JSONObject jsonObject) throws ParserException {
		TopicTO to = new TopicTO();
		// A null object yields an empty TopicTO. A missing or non-numeric key gives 0, because
		// optLong falls back to 0.
		if(jsonObject != null){		
			to.setForumId(jsonObject.optLong("FORUM_ID"));
			to.setTopicId(jsonObject.optLong("TOPIC_ID"));
		}
		return to;
	}

}
