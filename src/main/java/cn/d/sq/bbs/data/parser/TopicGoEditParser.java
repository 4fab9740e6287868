/*
 * Reads the data needed to edit an existing topic into a TopicTO, registered under the EditTopic
 * data type. Top-level fields are copied with opt defaults. If a TOPIC_POLL object is present it
 * becomes a TopicPollTO, and that object's OPTIONS array becomes a list of option entries. A null
 * input yields an unfilled TopicTO.
 */
package cn.d.sq.bbs.data.parser;

import cn.d.sq.bbs.data.to.TopicPollOptionsTO;
import cn.d.sq.bbs.data.to.TopicPollTO;
import cn.d.sq.bbs.data.to.TopicTO;
import cn.d.sq.bbs.data.type.Clz;

import com.dorrevik.android.base.data.extra.JsonParser;
import com.dorrevik.android.base.exception.ParserException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicGoEditParser implements JsonParser<TopicTO>{

	@Override
	public String getDataType() {
		
		return Clz.EditTopic.name();
	}

	@Override
	public TopicTO parseObject(JSONObject jsonObject) throws ParserException {
		TopicTO to = new TopicTO();
		
        if (jsonObject != null) {
        	to.setAcceptReplyNotice(jsonObject.optBoolean("ACCEPT_REPLY_NOTICE", false));
        	to.setClassDesc(jsonObject.optString("CLASS_DESC", ""));
        	to.setClassId(jsonObject.optLong("CLASS_ID", 0L));
        	to.setContent(jsonObject.optString("CONTENT",""));
        	to.setForumId(jsonObject.optLong("FORUM_ID", 0L));
        	to.setForumTitle(jsonObject.optString("FORUM_TITLE", ""));
        	// Login visibility defaults to true here when the key is missing, unlike the false
        	// default in TopicParser's detail branch.
        	to.setLoginVisibale(jsonObject.optBoolean("IS_LOGIN_VISIBALE", true));
        	to.setTopicId(jsonObject.optLong("TOPIC_ID", 0L));
        	// TITLE and IS_POLL use the plain org.json opt defaults, "" and false.
        	to.setTitle(jsonObject.optString("TITLE"));
        	to.setPoll(jsonObject.optBoolean("IS_POLL"));
        	
        	JSONObject topicPollObj = jsonObject.optJSONObject("TOPIC_POLL");
        	
        	if(topicPollObj != null){
        		TopicPollTO pollTo = new TopicPollTO();
        		pollTo.setAllowPollCnt(topicPollObj.optInt("ALLOW_POLL_CNT", 0));
        		pollTo.setCreatedDate(topicPollObj.optString("CREATED_DATE", ""));
        		pollTo.setExpiredDate(topicPollObj.optString("EXPIRED_DATE", ""));
        		pollTo.setId(topicPollObj.optLong("ID", 0L));
        		pollTo.setMultiplex(topicPollObj.optBoolean("IS_MULTIPLEX", false));
        		pollTo.setPollMemberCnt(topicPollObj.optLong("POLL_MEMBER_CNT", 0L));
        		// Unlike TopicParser, IS_EXPIRED is not read here, so the poll's expired flag is
        		// never set by this parser.
        		pollTo.setStatus(topicPollObj.optInt("STATUS", 0));
        		pollTo.setTotalPollCnt(topicPollObj.optLong("TOTAL_POLL_CNT", 0L));
        		
        		JSONArray optionObj = topicPollObj.optJSONArray("OPTIONS");
        		
				if(optionObj != null){
					try {
						List<TopicPollOptionsTO> optionsList = new ArrayList<TopicPollOptionsTO>();
						
						// Each element is cast to JSONObject. A JSONException from get stops the
						// loop before setOptions, so the poll is left without options, yet it is
						// still attached to the topic below.
						for (int i = 0; i < optionObj.length(); i++) {
							JSONObject opt = (JSONObject)optionObj.get(i);
							
							TopicPollOptionsTO optionsTo = new TopicPollOptionsTO();
							
							if(opt != null){
								optionsTo.setId(opt.optLong("ID"));
								optionsTo.setName(opt.optString("NAME"));
								optionsTo.setPollCnt(opt.optLong("POLL_CNT"));
								
								optionsList.add(optionsTo);
							}
						}
						pollTo.setOptions(optionsList);
					} catch (JSONException e) {
						
						e.printStackTrace();
					}
					
				}
        		
        		to.setTopicPoll(pollTo);
        	}
 	}
		return to;
	}

}
