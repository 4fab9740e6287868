/*
 * Defines the forum permission kinds and reads a user's cached permissions for one forum. Each
 * code comes from the constant's declaration position plus one, so the constants must keep this
 * order. A fixed subset used by the client sets the order of the comma-separated code list and the
 * layout of the cached values, and the two must line up.
 */
package cn.d.sq.bbs.data.type;

import android.content.Context;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.data.to.MemberForumPermTO;

import com.dorrevik.android.base.util.Settings;

import java.util.HashMap;

public enum PermType {

	/**看帖*/
	VIEW (1,"看帖"),
	/**搜索帖子*/
	SEARCH (2,"搜索帖子"),
	
	/**发表普通帖*/
	ADD_NORMAL_TOPIC (3,"发表普通帖"),
	/**发表投票帖*/
	ADD_POLL_TOPIC (4,"发表投票帖"),
	/**设置登录可见*/
	SET_TOPIC_VISIBLE_NEED_LOGIN (5,"设置登录可见"),
	/**取消设置登录可见*/
	UNSET_TOPIC_VISIBLE_NEED_LOGIN (6,"取消设置登录可见"),
	/**设置回帖可见*/
	SET_TOPIC_VISIBLE_NEED_REPLY (7,"设置回帖可见"),
	/**取消设置回帖可见*/
	UNSET_TOPIC_VISIBLE_NEED_REPLY (8,"取消设置回帖可见"),
	
	/**修改帖子*/
	EDIT_NORAML_TOPIC (9,"修改帖子"),
	/**删除帖子*/
	DELETE_TOPIC (10,"删除帖子"),
	/**上传文件*/
	UPLOAD_FILE (11,"上传文件"),
	/**收藏版块/帖子*/
	ADD_FAVORITE (12,"收藏版块/帖子"),
	/**设置帖子锁定*/
	SET_TOPIC_LOCK (13,"设置帖子锁定"),
	/**取消帖子锁定*/
	UNSET_TOPIC_LOCK (14,"取消帖子锁定"),
	/**设置回复锁定*/
	SET_REPLY_LOCK (15,"设置回复锁定"),
	/**取消回复锁定*/
	UNSET_REPLY_LOCK (16,"取消回复锁定"),
	/**置顶*/
	SET_TOPIC_SHOW_POSITION_TOP (17,"置顶"),
	/**取消置顶*/
	UNSET_TOPIC_SHOW_POSITION_TOP (18,"取消置顶"),
	/**设置置底*/
	SET_TOPIC_SHOW_POSITION_BOTTON (19,"设置置底"),
	/**取消置底*/
	UNSET_TOPIC_SHOW_POSITION_BOTTON (20,"取消置底"),
	/**设置精华*/
	SET_TOPIC_EXCEL (21,"设置精华"),
	/**取消设置精华*/
	UNSET_TOPIC_EXCEL (22,"取消设置精华"),
	/**推荐*/
	SET_TOPIC_RECOMMENT (23,"推荐"),
	/**取消推荐*/
	UNSET_TOPIC_RECOMMENT (24,"取消推荐"),
	
	/**帖子加分*/
	REWARD_TOPIC_LIMIT (25,"帖子加分"),
	/**帖子加分(无限制)*/
	REWARD_TOPIC_NOLIMIT (26,"帖子加分(无限制)"),
	/**帖子罚分*/
	PUNISH_TOPIC (27,"帖子罚分"),
	
	/**回帖*/
	ADD_REPLY (28,"回帖"),
	/**修改回复*/
	EDIT_REPLY (29,"修改回复"),
	/**删除回复*/
	DELETE_REPLY (30,"删除回复"),
	/**回复奖分*/
	REWARD_REPLY_LIMIT (31,"回复奖分"),
	/**回复奖分*/
	REWARD_REPLY_NOLIMIT (32,"回复奖分"),
	/**回复罚分*/
	PUNISH_REPLY (33,"回复罚分"),
	
	/**禁言*/
	BAN_MEMBER (34,"禁言"),
	/**解禁*/
	RELEASE_MEMBER (35,"解禁"),
	
	/**编辑(删除)锁定帖*/
	EDIT_LOCKED_TOPIC (36,"编辑(删除)锁定帖"),
	/**编辑(删除)置顶帖*/
	EDIT_TOP_TOPIC (37,"编辑(删除)置顶帖"),
	/**编辑(删除)置底帖*/
	EDIT_BOTTON_TOPIC (38,"编辑(删除)置底帖"),
	/**编辑(删除)精华帖*/
	EDIT_EXCEL_TOP (39,"编辑(删除)精华帖"),
	/**编辑(删除)推荐帖*/
	EDIT_RECOMMENDED_TOPIC (40,"编辑(删除)推荐帖"),
	/**编辑(删除)投票帖*/
	EDIT_POLL_TOPIC (41,"编辑(删除)投票帖"),
	/**删除用户所有帖子和回复*/
	DELETE_MEMBER_ALL_TOPIC_AND_REPLY (42,"删除用户所有帖子和回复"),
	/**编辑(删除)加分/扣分帖*/
	EDIT_BOUND_PUNISH_TOPIC (43,"编辑(删除)加分/扣分帖"),
	/**转移帖子*/
	REMOVE_TOPIC (44,"转移帖子"),
	
	/**版主推荐*/
	SET_MASTER_RECOMMENT (45,"版主推荐"),
	/**取消版主推荐*/
	UNSET_MASTER_RECOMMENT (46,"取消版主推荐"),
	;

	private String des;

	/**
	 * The code is the ordinal plus one, so VIEW is 1 and ADD_POLL_TOPIC is 4. It depends on
	 * position alone, not on the int passed to the constructor.
	 */
	public int getCode() {
		return this.ordinal() + 1;
	}

	public String getDes() {
		return des;
	}

	public void setDes(String des) {
		this.des = des;
	}
	private PermType(int Code, String des) {
		this.des = des;
	}
	
	/**客户端使用的权限*/
	public static PermType[] getAvailablePermTypes(){
		// The order here fixes both the order of the codes in getAvailablePerms and the position
		// each cached value is read from.
		return new PermType[]{ADD_POLL_TOPIC, SET_TOPIC_VISIBLE_NEED_LOGIN, EDIT_NORAML_TOPIC, ADD_FAVORITE,
				EDIT_POLL_TOPIC, ADD_NORMAL_TOPIC };
	}
	/**是否客户端使用的权限*/
	public static boolean inAvailablePermTypes(PermType p){
		final PermType[] types = getAvailablePermTypes();
		for(PermType t : types){
			// Compares by position. A null argument throws when its ordinal is read.
			if(t.ordinal() == p.ordinal()){
				return true;
			}
		}
		return false;
	}
	/**所有后台取到权限字符串*/
	public static String getAvailablePerms(){
		final PermType[] perms = getAvailablePermTypes();
		StringBuilder sb = new StringBuilder();
		for(PermType p : perms){
			sb.append(p.getCode()).append(",");
		}
		// Drops the trailing comma. With this subset the result is "4,5,9,12,41,3".
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}
	/**从设置中获取某个版块的权限
	 * @return null为空*/
	public static MemberForumPermTO getForumPermFromSetting(Context ctx, long forumId) {
		final PermType[] permTypes = getAvailablePermTypes();
		final Settings settings = new Settings(ctx, ".forum.perm");
		final String perms = getAvailablePerms();
		// The key joins the user id, the forum id and the code list. For example, user u and forum
		// 7 give "u_7_4,5,9,12,41,3", so a changed subset finds no old entry.
		final String key = String.format("%s_%d_%s", FrmApp.get().getUserIdStr(), forumId, perms);
		final String values[] = settings.getStringArray(key, null);
		// Values are matched by position: values[i] belongs to permTypes[i].
		if(values!=null && values.length==permTypes.length){//权限个数相等
			MemberForumPermTO t = new MemberForumPermTO();
			t.permMap = new HashMap<PermType, Integer>();
			for (int i = 0; i < permTypes.length; i++) {
				// A value that fails to parse is skipped, which leaves the map one entry short.
				try {
					t.permMap.put(permTypes[i], Integer.valueOf(values[i]));
				} catch (Exception e) {
				}
			}
			// Any skipped value makes the whole result null rather than partial.
			if (t.permMap.size() != permTypes.length) {//不等于,说明解析出错
				t = null;
			}
			return t;
		}
		// Also returns null when nothing is stored or the number of stored values differs.
		return null;
	}

	
}
