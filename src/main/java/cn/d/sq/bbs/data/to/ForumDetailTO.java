/*
 * Holds a forum's detail as public fields: topic and reply totals, icon, WAP page, name and its
 * manager list.
 */
package cn.d.sq.bbs.data.to;

import java.util.List;

/**
 * 板块详细
 * 
 * 
 */
public class ForumDetailTO {
	// 帖子总数
	public long topicCount;
	// 回复总数
	public long replyCount;
	// 板块图片
	public String icon;
	// 板块WAP页面
	public String wapUrl;
	/** 板块名 */
	public String name;
	/** 板块管理1-4级 */
	public List<ForumManagerTO> roles;

	@Override
	public String toString() {
		// The roles list is left out of this text.
		return "ForumDetailTO [topicCount=" + topicCount + ", replyCount="
				+ replyCount + ",  icon=" + icon + ", wapUrl="
				+ wapUrl + ", name=" + name + "]";
	}
}
