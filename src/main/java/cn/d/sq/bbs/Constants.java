/*
 * Shared constants for the forum client: server endpoints, preference keys, Intent extra keys,
 * page and request codes, time-group codes, request parameter names and limits. The interface
 * holds no methods, only values. Because interface fields are implicitly public static final, each
 * primitive or string constant is inlined into the code that uses it at compile time. Many keys
 * have a string value that repeats the field name, so anything already persisted under a key
 * depends on that exact text.
 */
package cn.d.sq.bbs;

/**
 * Changing a value here only takes effect in classes that are recompiled, because the constants
 * are copied into their users.
 */
public interface Constants {
	
	/**
	 * 配置
	 */
	String CONFIG_SERVER = "http://appmisc.vendor.example/";
	/**
	 * Each endpoint is CONFIG_SERVER plus a path. CONFIG_SERVER ends with "/", so, for example,
	 * "about" is appended without adding a separator.
	 */
	String CONFIG_ABOUT = CONFIG_SERVER + "about";
	String CONFIG_UPGRADE_APP = CONFIG_SERVER + "upgrade";
	String CONFIG_UPGRADE_REPLYLIST = CONFIG_SERVER + "replyList";
	/**
	 * A new endpoint should follow the same pattern of CONFIG_SERVER + "path" and should not add
	 * another leading slash.
	 */
	String CONFIG_GOFEEDBACK = CONFIG_SERVER + "goFeedback";
	
	/**
	 * The value repeats the name exactly, spelling included. Altering the string changes the
	 * storage key, and values saved under the old text would no longer be found.
	 */
	String CONFIG_HAS_DOWNLOADED_UPGRAGE_APK = "CONFIG_HAS_DOWNLOADED_UPGRAGE_APK";
	/**
	 * Same convention as the key above: the name doubles as the stored key, so the text must stay
	 * stable.
	 */
	String CONFIG_UNEDITED_TOPIC = "CONFIG_UNEDITED_TOPIC";
	/**
	 * Pairs with CONFIG_UNEDITED_TOPIC as a separate key, so the two values must stay distinct or
	 * one entry would overwrite the other.
	 */
	String CONFIG_UNEDITED_REPLY = "CONFIG_UNEDITED_REPLY";
	/**
	 * 升级APK的时候使用的文件名
	 */
	String UPGRADE_FILE_NAME = "cn.d.sq.bbs_%d.apk";
	/**
	 * 话题内容默认偏移度
	 */
	int DEF_TOPIC_CONTENT_OFFSET = 100;
	/**
	 * 网游版块的父ID
	 */
	int NETGAME_FORUM_PARENT_ID = 8373;
	/**
	 * 基础ID
	 */
	int BASE_ID = 28339848;
	/**
	 * 默认返回的记录数
	 */
	int DEF_PAGE_SIZE = 10;
	
	
	/**
	 * 标识跳转到话题页面
	 */
	int PAGE_POST 	= 0x00;
	/**
	 * 标识跳转到回复列表
	 */
	int PAGE_REPLY 	= 0x01;
	/**
	 * 标识跳转到话题编辑页面
	 */
	int PAGE_EDIT 	= 0x02;
	
	/**
	 * 跳转来源
	 */
	String JUMP_SOURCE = "JUMP_SOURCE";
	/**
	 * 话题列表
	 */
	String JUMP_TOPIC_LIST = "JUMP_TOPIC_LIST";
	
	/**
	 * 上传消息类型
	 */
	String UPLOAD_INFO_TYPE_FILE = "file";
	/**
	 * Unlike the key constants, the upload types are short lowercase values, "file" and "img", and
	 * any code comparing against them relies on this exact spelling.
	 */
	String UPLOAD_INFO_TYPE_IMG = "img";
	
	/**
	 * 选择器页面的请求码
	 */
	int REQ_CODE_FOR_PICKER_ACTIVITY = 20001;
	
	/**
	 * 消息码  - 验证失败
	 */
	int MSG_CODE_VERIFY_FAIL	= 405;
	
	/**
	 * 保存的上一次页面跳转信息
	 */
	String MARK_MULTIPLE_PAGE_TAG = "mark_multiple_page_tag";
	
	/**
	 * The GROUP_ codes run consecutively from 10001 to 10005, ordered from the shortest span
	 * (today) to the oldest (more than a year ago). They must stay distinct so callers can switch
	 * on them.
	 */
	int GROUP_TODAY = 10001;
	/**
	 * One more than GROUP_TODAY, so numeric comparisons between group codes keep the same order as
	 * the spans.
	 */
	int GROUP_WEEK = 10002;
	int GROUP_MONTH = 10003;
	int GROUP_YEAR = 10004;
	/**
	 * This is the last code in the sequence. A new group should take a value that is not already
	 * used, or it will be indistinguishable from an existing group.
	 */
	int GROUP_ONE_YEAR_AGO = 10005;
	
	/**
	 * 配置的键-设置的名称
	 */
	String SETTINGS_NAME = "bbs.settings";
	/**
	 * 配置的键-我的话题图片列表页面跳转缓存数据
	 */
	String INTENT_KEY_MY_POST_TOPIC = "INTENT_KEY_MY_POST_TOPIC";
	/**
	 * 配置的键-我的回复图片列表页面跳转缓存数据
	 */
	String INTENT_KEY_MY_PARTAKED_TOPIC	= "INTENT_KEY_MY_PARTAKED_TOPIC";
	/**
	 * 配置的键-话题缓存标识
	 */
	String SETTINGS_KEY_ALL_TOPIC = "SETTINGS_KEY_ALL_TOPIC";
	/**
	 * 配置的键-已安装版块缓存标识
	 */
	String SETTINGS_KEY_INSTALLED_TOPIC = "SETTINGS_KEY_INSTALLED_TOPIC";
	/**
	 * 配置的键-广播监听器名称键
	 */
	String SETTINGS_KEY_BROADCAST_RECEIVER = "com.bbs.dorrevik.action.EXITRECEIVER";
	/**
	 * 配置的键-广播监听器的数据键--需要回复
	 */
	String SETTINGS_KEY_BROADCAST_RECEIVER_DATA = "SETTINGS_KEY_BROADCAST_RECEIVER_DATA";
	/**
	 * 配置的键-广播监听器上传中的键
	 */
	String SETTINGS_KEY_BROADCAST_RECEIVER_DATA_UPLOADING = "SETTINGS_KEY_BROADCAST_RECEIVER_DATA_UPLOADING";
	/**
	 * 配置的键-广播监听器的数据键--丢失的版块ID号
	 */
	String SETTINGS_KEY_BROADCAST_RECEIVER_DATA_FORUMID = "SETTINGS_KEY_BROADCAST_RECEIVER_DATA_FORUMID";
	/**
	 * 配置的键-广播监听器的数据键--丢失的版块名称
	 */
	String SETTINGS_KEY_BROADCAST_RECEIVER_DATA_FORUMNAME = "SETTINGS_KEY_BROADCAST_RECEIVER_DATA_FORUMNAME";
	/**
	 * 配置的键-广播监听器的数据键--丢失的话题ID号
	 */
	String SETTINGS_KEY_BROADCAST_RECEIVER_DATA_TOPICID = "SETTINGS_KEY_BROADCAST_RECEIVER_DATA_TOPICID";
	/**
	 * 配置的键-是否监测精华帖子
	 */
	String SETTINGS_KEY_CHECK_EXCELENT_TOPICS = "SETTINGS_KEY_CHECK_EXCELENT_TOPICS";
	/**
	 * 配置的键-是否监测版块帖子
	 */
	String SETTINGS_KEY_CHECK_FORUM_TOPICS = "SETTINGS_KEY_CHECK_FORUM_TOPICS";
	/**
	 * 配置的键-是否发生正常退出
	 */
	String SETTINGS_KEY_NORMAL_EXIT = "SETTINGS_KEY_NORMAL_EXIT";
	/**
	 * 配置的键-是否需要删除话题详情缓存
	 */
	String SETTINGS_KEY_NEED_REMOVE_TOPIC_DETAIL_CACHE = "SETTINGS_KEY_NEED_REMOVE_TOPIC_DETAIL_CACHE";
	/**
	 * 配置的键-是否需要删除话题回复缓存
	 */
	String SETTINGS_KEY_NEED_REMOVE_TOPIC_REPLY_CACHE = "SETTINGS_KEY_NEED_REMOVE_TOPIC_REPLY_CACHE";
	/**
	 * 配置的键-是否需要刷新话题列表
	 */
	String SETTINGS_KEY_NEED_REFRESH_TOPIC_LIST = "SETTINGS_KEY_NEED_REFRESH_TOPIC_LIST";
	/**
	 * 配置的键-采集版块帖子
	 */
	String SETTINGS_KEY_COLLECTION_FORUM_TOPIC = "SETTINGS_KEY_COLLECTION_FORUM_TOPIC";
	/**
	 * 配置的键-主题
	 */
	String SETTINGS_KEY_THEME = "SETTINGS_KEY_THEME";
	/**
	 * 配置的键-主题变更发生
	 */
	String SETTINGS_KEY_BROADCAST_RECEIVER_CHANGE_THEME = "SETTINGS_KEY_BROADCAST_RECEIVER_CHANGE_THEME";
	
	/**
	 * 配置的键-已安装版块哈希值
	 */
	String SETTINGS_KEY_INSTALLED_FORUMS_HASHCODE = "SETTINGS_KEY_INSTALLED_FORUMS_HASHCODE";
	/**
	 * 配置的键-已安装版块时间戳
	 */
	String SETTINGS_KEY_INSTALLED_FORUMS_TIMESTAMP = "SETTINGS_KEY_INSTALLED_FORUMS_TIMESTAMP";
	/**
	 * 配置的键-所有版块时间戳
	 */
	String SETTINGS_KEY_ALL_FORUMS_TIMESTAMP = "SETTINGS_KEY_ALL_FORUMS_TIMESTAMP";
	/**
	 * 配置的键-用户是否进入过主页面
	 */
	String SETTINGS_KEY_HAS_LOGINNED_ONCE = "SETTINGS_KEY_HAS_LOGINNED_ONCE";
	/**
	 * 配置的键-是否需要向左滑
	 */
	String SETTINGS_KEY_NEED_SLIDE_TO_LEFT = "SETTINGS_KEY_NEED_SLIDE_TO_LEFT";
	/**
	 * 配置的键-是否节省流量
	 */
	String SETTINGS_KEY_SAVING_TRAFFIC = "SETTINGS_KEY_SAVING_TRAFFIC";
	
	/**
	 * 配置的键-字体大小
	 */
	String SETTINGS_KEY_FONT_SIZE = "SETTINGS_KEY_FONT_SIZE";
	/**
	 * 配置的键-行高
	 */
	String SETTINGS_KEY_ROW_HEIGHT = "SETTINGS_KEY_ROW_HEIGHT";
	/**
	 * 配置的键-是否跳过了话题引导信息
	 */
	String SETTINGS_KEY_HAS_SKIP_TOPIC_LIST = "SETTINGS_KEY_HAS_SKIP_TOPIC_LIST";
	/**
	 * 配置的键-主题首页
	 */
	String SETTINGS_KEY_THEME_HOME = "SETTINGS_KEY_THEME_HOME";
	
	/**
	 * 配置的键-发表话题是否正在上传中
	 */
	String SETTINGS_KEY_POST_UPLOADING = "SETTINGS_KEY_POST_UPLOADING";
	/**
	 * 配置的键-发表话题的正在上传中的时间
	 */
	String SETTINGS_KEY_POST_UPLOADING_TIME = "SETTINGS_KEY_POST_UPLOADING_TIME";
	
	/**
	 * 配置的键-回复话题是否正在上传中
	 */
	String SETTINGS_KEY_REPLY_UPLOADING = "SETTINGS_KEY_REPLY_UPLOADING";
	/**
	 * 配置的键-回复话题的正在上传中的时间
	 */
	String SETTINGS_KEY_REPLY_UPLOADING_TIME = "SETTINGS_KEY_REPLY_UPLOADING_TIME";
	
	
	/**
	 * 版块的权限配置键格式化字符串
	 */
	String SETTINGS_KEY_FORUM_PERMS_FORMAT = "%d_%d_%s";
	
	/**
	 * 缓存文件的权限配置
	 */
	String FORUM_PERMS_CFG_FILE = ".forum.perm";
	
	
	/**
	 * 话题参数名-版块ID
	 */
	String PARAM_FORUM_ID 	= "forumId";
	/**
	 * 话题参数名-用户ID
	 */
	String PARAM_MID 		= "mid";
	/**
	 * 话题参数名-页码
	 */
	String PARAM_PAGE_NO 	= "pn";
	/**
	 * 话题参数名-页面记录数
	 */
	String PARAM_PAGE_SIZE 	= "ps";
	/**
	 * 话题参数名-话题ID
	 */
	String PARAM_TOPIC_ID 	= "topicId";
	/**
	 * 话题参数名-话题的内容偏移量
	 */
	String PARAM_TOPIC_CONTENT_OFFSET = "offset";
	
	/**
	 * 最近访问版块的最大数目
	 */
	int MAX_VISITED_FORUM_CNT = 4;
}
