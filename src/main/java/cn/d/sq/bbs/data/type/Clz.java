package cn.d.sq.bbs.data.type;

/**
 * 所有可分页列表实体类的分类
 */
public enum Clz {
	/**版块详情(帖子列表)*/
	Forum,
	/**帖子详情(回帖列表)*/
	Topic,
	/**投票帖详情(投票列表)*/
	TopicPoll,
	/**版块列表*/
	ForumList,
	/**版块管理列表*/
	ForumManager,
	/**回复列表的回复项*/
	Reply,
	/**简单消息的列表，用于处理列表为空等情况*/
	SimpleMessage,
	/**版块分类*/
	ForumClassType,
	/**添加自由帖普通帖*/
	AddTopic,
	/**修改自由帖普通帖*/
	EditTopic,
	/**上传后返回的信息*/
	UploadInfo,
	/**投票的人*/
	PollMember,
	/**版块详情*/
	ForumDetail,
	/**升级计划*/
	UpgradeTO,
	/**用户信息*/
	MemberInfo,
	/**用户在版块的权限*/
	MemberForumPerm
	;
}
