/*
 * Reads a member profile JSON into a MemberInfoTO: attraction, avatar, grade name, level, id,
 * points, reputation string, role name and user name.
 */
package cn.d.sq.bbs.data.parser;

import cn.d.sq.bbs.data.to.MemberInfoTO;
import cn.d.sq.bbs.data.type.Clz;

import com.dorrevik.android.base.data.extra.JsonParser;
import com.dorrevik.android.base.exception.ParserException;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberInfoParser implements JsonParser<MemberInfoTO> {

    private static final String TAG = MemberInfoParser.class.getSimpleName();

    @Override
    public String getDataType() {
        return Clz.MemberInfo.name();
    }

    @Override
    public MemberInfoTO parseObject(JSONObject jsonObject) throws ParserException {
        MemberInfoTO to = new MemberInfoTO();
        // The throwing getters stop at the first missing or wrongly typed key, so fields read
        // before it keep their values and later ones keep their defaults. For example, with no
        // LEVEL key, attraction, avatar and gradeName are set, but mid, point and the rest are
        // not. The exception is only printed.
        try {
            to.attraction = jsonObject.getLong("ATTRACTION");
            to.avatar = jsonObject.getString("AVATAR");
            to.gradeName = jsonObject.getString("GRADE_NAME");
            to.level = jsonObject.getLong("LEVEL");
            to.mid = jsonObject.getLong("MID");
            to.point = jsonObject.getLong("POINT");
            to.repution = jsonObject.getString("REPUTION");
            to.roleName = jsonObject.getString("ROLE_NAME");
            to.userName = jsonObject.getString("USER_NAME");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return to;
    }

}
