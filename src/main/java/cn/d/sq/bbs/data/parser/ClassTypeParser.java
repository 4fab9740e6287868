/*
 * Reads a JSON object of data type Clz.ForumClassType into a ClassTypeTO, taking ID as its id and
 * DESC as its description.
 */
package cn.d.sq.bbs.data.parser;

import cn.d.sq.bbs.data.to.ClassTypeTO;
import cn.d.sq.bbs.data.type.Clz;

import com.dorrevik.android.base.data.extra.JsonParser;
import com.dorrevik.android.base.exception.ParserException;

import org.json.JSONObject;

public class ClassTypeParser implements JsonParser<ClassTypeTO>{

	@Override
	public String getDataType() {
		return Clz.ForumClassType.name();
	}

	@Override
	public ClassTypeTO parseObject(JSONObject jsonObject)
			throws ParserException {
		ClassTypeTO to = new ClassTypeTO();
		// With a null object the result keeps its defaults; a missing ID reads as 0 and a missing
		// DESC as "".
		if(jsonObject != null){
			to.id = jsonObject.optLong("ID");
			to.desc = jsonObject.optString("DESC");
		}
		return to;
	}

}
