/*
 * Builds a TopicTO from one topic JSON object for the Topic data type, choosing one of three
 * shapes by which keys are present. An IS_VALID key only flags the topic invalid. Having both
 * RESOURCE_TYPE and SHOW_POSITION_TYPE selects a strict list-item shape read with throwing
 * getters. Anything else is read as a full topic detail with opt defaults, pictures and an
 * optional poll. Each call returns a fresh TopicTO.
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

public class TopicParser implements JsonParser<TopicTO> {

	@Override
	public String getDataType() {
		return Clz.Topic.name();
	}

	@Override
	public TopicTO parseObject(JSONObject json) throws ParserException {
		TopicTO to = new TopicTO();

        
		// Branch order matters: IS_VALID wins over the list-item keys. The list-item check needs
		// both keys, so an object with only RESOURCE_TYPE falls through to the detail branch.
		if (json.has("IS_VALID")) {
			to.isValid = false;
			
		} else if (json.has("RESOURCE_TYPE") && json.has("SHOW_POSITION_TYPE")) {
			// Required keys use getX, which throws when a key is missing or has the wrong type.
			// The broad catch then stops reading, so fields assigned before the failing key stay
			// set and later ones are never filled.
			try {
				to.content = json.optString("CONTENT");
				to.forumId = json.getLong("FORUM_ID");
				if (json.has("FORUM_TITLE")) {
					to.forumTitle = json.getString("FORUM_TITLE");
				}
				to.isBouns = json.getBoolean("IS_BOUNS");
				to.isExcel = json.getBoolean("IS_EXCEL");
				to.isPoll = json.getBoolean("IS_POLL");
				to.isRecomend = json.getBoolean("IS_RECOMEND");
				if(json.has("IS_LOGIN_VISIBALE")){
					to.setShowNeedLogin(json.getBoolean("IS_LOGIN_VISIBALE"));
				}
				if(json.has("IS_REPLY_VISIBALE")){
					to.setShowNeedReply(json.getBoolean("IS_REPLY_VISIBALE"));
					
				}
				if (json.has("MEMBER_ICON")) {
					to.memberIcon =  json.getString("MEMBER_ICON");
				}
				// The default avatar path is blanked so it is stored the same as having no icon.
				if("bbsimages/default-user.png".equals(to.memberIcon)){
					to.memberIcon = "";
				}
				to.memberId = json.getLong("MEMBER_ID");
				to.memberInfo = json.getString("MEMBER_INFO");
				
				if (json.has("PICS")) {
					JSONArray p = json.getJSONArray("PICS");
					int size = p.length();
					// An empty PICS array leaves pics untouched rather than storing a zero-length
					// array.
					if (size > 0) {
						to.pics = new String[size];
						for (int i = 0; i < size; i++) {
							to.pics[i] = p.getString(i);
						}
					}
				}
				to.postDate = json.getString("POST_DATE");
				to.replyCnt = json.getLong("REPLY_CNT");
				to.resourceType = json.getInt("RESOURCE_TYPE");
				to.showPositionType = json.getInt("SHOW_POSITION_TYPE");
				to.title = json.getString("TITLE");
				to.topicId = json.getLong("TOPIC_ID");
				to.viewCnt = json.getLong("VIEW_CNT");
				if(json.has("IS_LOCKED")){
					to.isLocked = json.getBoolean("IS_LOCKED");
				}
				if(json.has("IS_REPLY_LOCKED")){
					to.isReplyLocked = json.getBoolean("IS_REPLY_LOCKED");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} else {
			// In the detail shape every field falls back to a default when missing, for example 0
			// for BONUS_MONEY, true for IS_SHOW_POLL_RESULT and false for IS_LOGIN_VISIBALE.
			if (json != null) {
				to.setBonusAttraction(json.optDouble("BONUS_ATTRACTION", 0));
				to.setBonusMoney(json.optInt("BONUS_MONEY", 0));
				to.setBonusPoint(json.optDouble("BONUS_POINT", 0.0D));
				to.setContent(json.optString("CONTENT", ""));
				to.setEditInfo(json.optString("EDIT_INFO", ""));
				to.setForumId(json.optLong("FORUM_ID", 0L));
				to.setForumTitle(json.optString("FORUM_TITLE", ""));
				to.setHidenContent(json.optBoolean("HIDEN_CONTENT", false));
				to.setArichive(json.optBoolean("IS_ARICHIVE", false));
				to.setLoginVisibale(json.optBoolean("IS_LOGIN_VISIBALE", false));
				to.setPoll(json.optBoolean("IS_POLL", false));
				to.setShowPollResult(json.optBoolean("IS_SHOW_POLL_RESULT", true));
				to.setMemberIcon(json.optString("MEMBER_ICON", ""));
				to.setMemberId(json.optLong("MEMBER_ID", 0L));
				to.setMemberInfo(json.optString("MEMBER_INFO"));
				// Here the need-login and need-reply flags come from SHOW_NEED_LOGIN and
				// SHOW_NEED_REPLY. The strict branch feeds the same setters from IS_LOGIN_VISIBALE
				// and IS_REPLY_VISIBALE instead.
				to.setShowNeedLogin(json.optBoolean("SHOW_NEED_LOGIN"));
				to.setShowNeedReply(json.optBoolean("SHOW_NEED_REPLY", false));
				to.setTitle(json.optString("TITLE"));
				to.setTopicId(json.optLong("TOPIC_ID", 0L));
				to.setPostDate(json.optString("POST_DATE"));
				to.setReplyCnt(json.optLong("REPLY_CNT"));
				to.setViewCnt(json.optLong("VIEW_CNT"));
				to.setFavTopic(json.optBoolean("IS_FAV_TOPIC", false));
				to.setEditable(json.optBoolean("EDITABLE"));
				// The lock flags are set only when their keys exist. A non-boolean IS_LOCKED
				// throws, and IS_REPLY_LOCKED is then skipped as well.
				try {
					if(json.has("IS_LOCKED")){
						to.isLocked = json.getBoolean("IS_LOCKED");
					}
					if(json.has("IS_REPLY_LOCKED")){
						to.isReplyLocked = json.getBoolean("IS_REPLY_LOCKED");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			JSONArray picJsonObj = json.optJSONArray("PICS");
			
			// Unlike the strict branch, an empty PICS array here still stores an empty list.
			if (picJsonObj != null) {
				ArrayList<String> picList = new ArrayList<String>();
				for (int i = 0; i < picJsonObj.length(); i++) {
					picList.add(picJsonObj.optString(i));
				}
				to.setPictures(picList);
			}

			JSONObject topicPollObj = json.optJSONObject("TOPIC_POLL");

			if (topicPollObj != null) {
				TopicPollTO pollTo = new TopicPollTO();
				pollTo.setAllowPollCnt(topicPollObj.optInt("ALLOW_POLL_CNT", 0));
				pollTo.setCreatedDate(topicPollObj.optString("CREATED_DATE", ""));
				pollTo.setExpiredDate(topicPollObj.optString("EXPIRED_DATE", ""));
				pollTo.setId(topicPollObj.optLong("ID", 0L));
				pollTo.setExpired(topicPollObj.optBoolean("IS_EXPIRED", false));
				pollTo.setMultiplex(topicPollObj.optBoolean("IS_MULTIPLEX", false));

				pollTo.setPollMemberCnt(topicPollObj.optLong("POLL_MEMBER_CNT", 0L));
				pollTo.setStatus(topicPollObj.optInt("STATUS", 0));
				pollTo.setTotalPollCnt(topicPollObj.optLong("TOTAL_POLL_CNT", 0L));
				
				JSONArray optionObj = topicPollObj.optJSONArray("OPTIONS");
				
				if(optionObj != null){
					try {
						List<TopicPollOptionsTO> optionsList = new ArrayList<TopicPollOptionsTO>();
						
						// Options are parsed as in TopicGoEditParser: a JSONException stops the
						// loop before setOptions, yet the poll is still attached afterwards.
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
