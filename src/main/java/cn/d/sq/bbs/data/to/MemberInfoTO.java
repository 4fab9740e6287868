/*
 * Plain holder of a member's profile data: id, name, role, grade, level, points, reputation and
 * avatar, with a text form listing all of them.
 */
package cn.d.sq.bbs.data.to;

/**
 * 用户信息
 * 
 * 
 */
public class MemberInfoTO {
	// 等级荣誉值
	public long attraction;
	// 等级形象图标
	public String avatar;
	/** 等级名字 */
	public String gradeName;
	// 积分等级
	public long level;
	/** 用户id */
	public long mid;
	// 积分
	public long point;
	// 用户声望
	public String repution;
	// 用户角色名称
	public String roleName;
	/** 用户名称 */
	public String userName;
	@Override
	public String toString() {
		return "MemberInfoTO [attraction=" + attraction + ", avatar=" + avatar
				+ ", gradeName=" + gradeName + ", level=" + level + ", mid="
				+ mid + ", point=" + point + ", repution=" + repution
				+ ", roleName=" + roleName + ", userName=" + userName + "]";
	}
}
