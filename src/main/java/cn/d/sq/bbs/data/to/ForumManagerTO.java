package cn.d.sq.bbs.data.to;

/**
 * A member holding a managing role in a forum.
 */
public class ForumManagerTO {
	/**
	 * Only roleName has a getter; the other fields are read directly.
	 */
	public String memberId;
	public String memberInfo;
	public int roleId;
	public String roleName;

	public String getRoleName() {
		return roleName;
	}
}
