/*
 * Maps a message-and-code JSON reply onto SimpleMessageTO for the SimpleMessage data type. A null
 * object returns an unfilled instance, and a missing MSG or CODE falls back to the org.json opt
 * defaults, "" and 0.
 */
package cn.d.sq.bbs.data.parser;

import cn.d.sq.bbs.data.to.SimpleMessageTO;
import cn.d.sq.bbs.data.type.Clz;

import com.dorrevik.android.base.data.extra.JsonParser;
import com.dorrevik.android.base.exception.ParserException;

import org.json.JSONObject;

public class SimpleMessageParser implements JsonParser<SimpleMessageTO> {

	@Override
	public String getDataType() {
		
		return Clz.SimpleMessage.name();
		
	}

	@Override
	public SimpleMessageTO parseObject(JSONObject jsonObject)
			throws ParserException {
		
		SimpleMessageTO to = new SimpleMessageTO();
		
		if(jsonObject != null){
			to.setMsg(jsonObject.optString("MSG"));
			to.setCode(jsonObject.optLong("CODE"));
		}
		
		return to;
	}

}
