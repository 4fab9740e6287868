/*
 * Reads a member's permissions for one forum. MID and FORUMID go into the TO, and each numeric key
 * of the PERMS object becomes a PermType mapped to that key's int value. Only types that
 * PermType.inAvailablePermTypes accepts are kept. Entries that cannot be parsed are skipped one at
 * a time, and permMap is never null even when PERMS is absent.
 */
package cn.d.sq.bbs.data.parser;

import cn.d.sq.bbs.data.to.MemberForumPermTO;
import cn.d.sq.bbs.data.type.Clz;
import cn.d.sq.bbs.data.type.PermType;

import com.dorrevik.android.base.data.extra.JsonParser;
import com.dorrevik.android.base.exception.ParserException;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class MemberForumPermParser implements JsonParser<MemberForumPermTO> {

    @Override
    public String getDataType() {
        return Clz.MemberForumPerm.name();
    }

    @Override
    public MemberForumPermTO parseObject(JSONObject jsonObject) throws ParserException {
        MemberForumPermTO to = new MemberForumPermTO();
        // optLong gives 0 when MID or FORUMID is missing.
        to.memberId = jsonObject.optLong("MID");
        to.forumId = jsonObject.optLong("FORUMID");
        to.permMap = new HashMap<PermType, Integer>();
        JSONObject permsObj = jsonObject.optJSONObject("PERMS");
        if (permsObj!=null) {
            Iterator<String> iter = permsObj.keys();
            if (iter!=null) {
                while(iter.hasNext()) {
                    String key = iter.next();
                    try {
                        // A non-numeric key throws NumberFormatException, and a value that is not
                        // an int makes getInt throw; the catch skips only that entry. For example,
                        // {"2":1,"x":5} keeps PermType.values()[1]→1, if that type is available,
                        // and drops "x".
                        int pType = Integer.valueOf(key);
                        // Keys are 1-based: key 1 maps to PermType.values()[0], and the number of
                        // types maps to the last constant.
                        if (pType>0&&pType<=PermType.values().length) {
                            // Keys 0, negative numbers and numbers above the count were excluded
                            // just above, so this index is in range.
                            PermType pt = PermType.values()[pType-1];
                            if (PermType.inAvailablePermTypes(pt)) {
                                to.permMap.put(pt, permsObj.getInt(key));
                            }
                        }
                    } catch (Exception e) {
                        continue;
                    }
                }
            }
        }
        return to;
    }

}
