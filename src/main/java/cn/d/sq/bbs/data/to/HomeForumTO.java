/*
 * Groups up to two forums under a category title and id for one row of the home forum list. length
 * reports how many of the two slots count as filled.
 */
package cn.d.sq.bbs.data.to;

/**
 * 首页版块
 * 
 * 
 */
public class HomeForumTO {
	/** 分组标题 */
	public String title;

	/** 分组左版块 */
	public ForumTO leftForum;

	/** 分组右版块 */
	public ForumTO rightForum;
	
	/** 分组编号 */
	public int categoryId;

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public ForumTO getLeftForum() {
		return leftForum;
	}

	public void setLeftForum(ForumTO leftForum) {
		this.leftForum = leftForum;
	}

	public ForumTO getRightForum() {
		return rightForum;
	}

	public void setRightForum(ForumTO rightForum) {
		this.rightForum = rightForum;
	}

	/**
	 * Both forums set gives 2, only the left gives 1, and every other case, including only the
	 * right set, gives 0.
	 */
	public int length() {
		return leftForum != null && rightForum != null ? 2
				: leftForum != null && rightForum == null ? 1 : 0;
	}

	@Override
	public String toString() {
		return "HomeForumTO [title=" + title + ", leftForum=" + leftForum
				+ ", rightForum=" + rightForum + ", categoryId=" + categoryId
				+ "]";
	}

}
