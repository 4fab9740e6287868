/*
 * Copies upload settings from a JSON reply into UploadInfoTO for the UploadInfo data type, one key
 * per setter.
 */
package cn.d.sq.bbs.data.parser;

import cn.d.sq.bbs.data.to.UploadInfoTO;
import cn.d.sq.bbs.data.type.Clz;

import com.dorrevik.android.base.data.extra.JsonParser;
import com.dorrevik.android.base.exception.ParserException;

import org.json.JSONObject;

public class UploadInfoParser implements JsonParser<UploadInfoTO> {

	@Override
	public String getDataType() {
		return Clz.UploadInfo.name();
	}

	@Override
	public UploadInfoTO parseObject(JSONObject jsonObject)
			throws ParserException {
		UploadInfoTO to = new UploadInfoTO();
		
		// Unlike the other parsers here there is no null check, so jsonObject must not be null.
		// Missing keys become "", or 0 for ONELIMITSIZE.
		to.setExpands(jsonObject.optString("EXPANDS"));
		to.setExtSource(jsonObject.optString("EXTSOURCE"));
		to.setLimitSize(jsonObject.optString("LIMITSIZE"));
		to.setOneLimitSize(jsonObject.optLong("ONELIMITSIZE"));
		to.setResp(jsonObject.optString("RESP"));
		to.setRs(jsonObject.optString("RS"));
		to.setRsv(jsonObject.optString("RSV"));
		to.setTimeStamp(jsonObject.optString("TIMESTAMP"));
		to.setVercode(jsonObject.optString("VERCODE"));
		to.setWm(jsonObject.optString("WM"));
		
		
		return to;
	}

}
