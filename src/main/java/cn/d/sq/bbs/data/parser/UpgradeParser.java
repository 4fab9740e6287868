/*
 * Maps an app-upgrade check reply onto UpgradeTO for the UpgradeTO data type. It copies the
 * version code and name, the download address, the force flag, the change log as the description,
 * and whether an upgrade exists. A null input returns an unfilled instance, and missing keys take
 * opt defaults.
 */
package cn.d.sq.bbs.data.parser;

import cn.d.sq.bbs.data.to.UpgradeTO;
import cn.d.sq.bbs.data.type.Clz;

import com.dorrevik.android.base.data.extra.JsonParser;
import com.dorrevik.android.base.exception.ParserException;

import org.json.JSONObject;

public class UpgradeParser implements JsonParser<UpgradeTO> {

	@Override
	public String getDataType() {
		
		return Clz.UpgradeTO.name();
	}

	@Override
	public UpgradeTO parseObject(JSONObject o) throws ParserException {

		UpgradeTO to = new UpgradeTO();
		
		if(o != null) {
			to.setVc(o.optInt("VERSION_CODE"));
			to.setDownUrl(o.optString("DOWN_URL"));
			to.setForceUpgrade(o.optInt("FORCE_UPGRADE"));
			to.setDesc(o.optString("CHANGE_LOG"));
			to.setVersionName(o.optString("VERSION_NAME"));
			to.setHasUpgrade(o.optBoolean("HAS_UPGRADE"));
		}
		
		return to;
	}

}
