/*
 * Holds one member's permission flags for one forum and answers whether a given permission is
 * granted.
 */
package cn.d.sq.bbs.data.to;

import cn.d.sq.bbs.data.type.PermType;

import java.util.Map;

/**
 * 版块权限
 * 
 * 
 */
public class MemberForumPermTO {
	/** 用户编号 */
	public long memberId;

	/** 版块编号 */
	public long forumId;

	/** 权限列表 */
	public Map<PermType, Integer> permMap;

	/**
	 * 判断是否有权限
	 * 
	 * @param permType 权限类型
	 */
	public boolean hasPerm(PermType permType) {
		// Only a stored value of exactly 1 grants; a missing key or any other value gives false.
		// permMap must be non-null.
		Integer value = permMap.get(permType);
		return value != null && value.intValue() == 1;
	}
}
