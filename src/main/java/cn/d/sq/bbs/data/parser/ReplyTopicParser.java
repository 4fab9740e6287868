/*
 * Turns one reply JSON object into a ReplyTopicTO, registered under the Reply data type that
 * getDataType reports. A present IS_VALID key, whatever its value, only marks the result invalid.
 * Otherwise the reply fields are copied with defaults, and each QUOTE_REPLIES entry becomes a
 * nested ReplyTopicTO. A null input yields a fresh, unfilled object.
 */
package cn.d.sq.bbs.data.parser;

import cn.d.sq.bbs.data.to.ReplyTopicTO;
import cn.d.sq.bbs.data.type.Clz;

import com.dorrevik.android.base.data.extra.JsonParser;
import com.dorrevik.android.base.exception.ParserException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplyTopicParser implements JsonParser<ReplyTopicTO>{

	@Override
	public String getDataType() {
		
		return Clz.Reply.name();
		
	}

	@Override
	public ReplyTopicTO parseObject(JSONObject jsonObject)
			throws ParserException {
		
		ReplyTopicTO to = new ReplyTopicTO();
		
		if(jsonObject != null){
			if(jsonObject.has("IS_VALID")){
				to.isValid = false;
			} else {
			
                to.setFloorId(jsonObject.optLong("FLOOR_ID"));
                to.setMemberIcon(jsonObject.optString("MEMBER_ICON", ""));
                to.setMemberId(jsonObject.optLong("MEMBER_ID", 0L));
                to.setMemberInfo(jsonObject.optString("MEMBER_INFO", ""));
                to.setPostDate(jsonObject.optString("POST_DATE", ""));
                to.setReplyContent(jsonObject.optString("REPLY_CONTENT", ""));
                to.setStatus(jsonObject.optInt("STATUS", 1));
                // The reply's own ID is stored as the quoted id, with -1 when ID is absent.
                to.setQuotedId(jsonObject.optLong("ID",-1L));
				
                JSONArray qutoeArr = jsonObject.optJSONArray("QUOTE_REPLIES");
                
                if(qutoeArr != null){
                	try {
						List<ReplyTopicTO> qutoList = new ArrayList<ReplyTopicTO>();
						
						// Quoted entries carry only content, date, floor, member info and status.
						// A JSONException partway through stops the loop before setQuoteReplies,
						// so the entries already read are dropped.
						for (int i = 0; i < qutoeArr.length(); i++) {
							JSONObject qutoObj = (JSONObject)qutoeArr.get(i);
							
							ReplyTopicTO qutoTo = new ReplyTopicTO();
							
							if(qutoeArr != null){
								
								qutoTo.setReplyContent(qutoObj.optString("REPLY_CONTENT", ""));
								qutoTo.setPostDate(qutoObj.optString("POST_DATE", ""));
								qutoTo.setFloorId(qutoObj.optLong("FLOOR_ID"));
								qutoTo.setMemberInfo(qutoObj.optString("MEMBER_INFO", ""));
								qutoTo.setStatus(qutoObj.optInt("STATUS", 1));
								qutoList.add(qutoTo);
							}
						}
						to.setQuoteReplies(qutoList);
					} catch (JSONException e) {
						e.printStackTrace();
					}
                }
				
				
				
				
				
			}
			
		}
		
		
		return to;
	}

}
