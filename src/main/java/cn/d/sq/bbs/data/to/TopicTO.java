/*
 * Holds one forum topic as the client receives and shows it: forum and topic ids, title and body,
 * author data, counters, bonus values, poll data and display flags. It extends ValidTO, so each
 * topic also carries the isValid flag. Most members are plain getters and setters. setPostDate,
 * setBonusAttraction and setBonusPoint derive stored values from their input. A second set of
 * public fields near the end, such as title, replyCnt and viewCnt, sits beside topicTitle,
 * replyCount and viewCount. These are separate fields, so setting one leaves the other unchanged.
 */
package cn.d.sq.bbs.data.to;

import java.util.ArrayList;
import java.util.Arrays;

public class TopicTO extends ValidTO {
	/**
	 * forumId and topicId are public, so callers can read or write them directly as well as
	 * through their accessors.
	 */
	public long forumId;
	private String forumName;
	public long topicId;
	private boolean isBest;
	private boolean isBonus;
	private String topicTitle;
	private String topicContent;
	private String createdInfo;
	/**
	 * Public and also wrapped by getMemberIcon/setMemberIcon; both reach the same field.
	 */
	public String memberIcon;
	private long replyCount;
	private long viewCount;
	/**
	 * Written by setPostDate and by setPublishedTimePeriod, but only setPostDate also updates
	 * publishedTimePeriodId.
	 */
	@SuppressWarnings("unused")
	private String publishedTimePeriod;
	/**
	 * Stays 0 until setPostDate matches one of its labels or setPublishedTimePeriodId is called.
	 */
	@SuppressWarnings("unused")
	private long publishedTimePeriodId;
	/**
	 * Starts as an empty list, so getPictures returns a list rather than null unless setPictures
	 * is given null.
	 */
	private ArrayList<String> picsList = new ArrayList<String>();
	private boolean tag;
	private String bonusAttraction;
	private int bonusMoney;
	private String bonusPoint;
	private String editInfo;// 帖子编辑修改信息
	private boolean hidenContent;// 是否隐藏内容
	private boolean isArichive;// 是否归档帖子
	/**
	 * Defaults to true, so poll results are shown unless a caller turns them off.
	 */
	private boolean isShowPollResult = true;// 是否显示投票你结果。true为显示
	private boolean showNeedLogin = false;
	private boolean showNeedReply = false;
	private TopicPollTO topicPoll;// 投票对象
	public boolean isPoll;// 是否是投票帖
	private long classId;
	private String classDesc;
	/**
	 * Defaults to true, so reply notices are on unless a caller clears the flag.
	 */
	private boolean acceptReplyNotice = true;// 是否接受回复提醒。
	public boolean isFavTopic;// 是否收藏主题帖。

	public long getForumId() {
		return forumId;
	}

	public void setForumId(long forumId) {
		this.forumId = forumId;
	}

	public String getForumName() {
		return forumName;
	}

	public void setForumName(String forumName) {
		this.forumName = forumName;
	}

	public long getTopicId() {
		return topicId;
	}

	public void setTopicId(long topicId) {
		this.topicId = topicId;
	}

	public boolean isBest() {
		return isBest;
	}

	public void setBest(boolean isBest) {
		this.isBest = isBest;
	}

	public boolean isBonus() {
		return isBonus;
	}

	public void setBonus(boolean isBonus) {
		this.isBonus = isBonus;
	}

	public String getTopicTitle() {
		return topicTitle;
	}

	/**
	 * Returns the stored list itself, not a copy, so adding to it changes this topic.
	 */
	public ArrayList<String> getPictures() {
		return picsList;
	}

	/**
	 * Keeps the caller's list as the new backing list; a null argument is stored as is.
	 */
	public void setPictures(ArrayList<String> pictures) {
		this.picsList = pictures;
	}

	public void setTopicTitle(String topicTitle) {
		this.topicTitle = topicTitle;
	}

	public String getTopicContent() {
		return topicContent;
	}

	public void setTopicContent(String topicContent) {
		this.topicContent = topicContent;
	}

	public String getPostDate() {
		return postDate;
	}

	/**
	 * Writes the same text into postDate and publishedTimePeriod, then picks an id by exact match
	 * against five period labels. For example, 本月 stores 10102. Any other text, including null,
	 * keeps the id the object already held, which is 0 for a new object.
	 */
	public void setPostDate(String postDate) {
		this.postDate = postDate;
		this.publishedTimePeriod = postDate;

		// 根据发表时间段设置对应的时间段ID
		if ("本周".equals(publishedTimePeriod)) {
			publishedTimePeriodId = 10101;
		} else if ("本月".equals(publishedTimePeriod)) {
			publishedTimePeriodId = 10102;
		} else if ("一年前".equals(publishedTimePeriod)) {
			publishedTimePeriodId = 10103;
		} else if ("十年前".equals(publishedTimePeriod)) {
			publishedTimePeriodId = 10104;
		} else if ("一百年前".equals(publishedTimePeriod)) {
			publishedTimePeriodId = 10105;
		}

	}

	public String getCreatedInfo() {
		return createdInfo;
	}

	public void setCreatedInfo(String createdInfo) {
		this.createdInfo = createdInfo;
	}

	public String getMemberIcon() {
		return memberIcon;
	}

	public void setMemberIcon(String memberIcon) {
		this.memberIcon = memberIcon;
	}

	public long getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(long replyCount) {
		this.replyCount = replyCount;
	}

	public long getViewCount() {
		return viewCount;
	}

	public void setViewCount(long viewCount) {
		this.viewCount = viewCount;
	}

	public String getPublishedTimePeriod() {
		return publishedTimePeriod;
	}

	/**
	 * Changes only the period text; publishedTimePeriodId keeps its current value.
	 */
	public void setPublishedTimePeriod(String publishedTimePeriod) {
		this.publishedTimePeriod = publishedTimePeriod;
	}

	public long getPublishedTimePeriodId() {
		return publishedTimePeriodId;
	}

	public boolean isTag() {
		return tag;
	}

	public void setTag(boolean tag) {
		this.tag = tag;
	}

	public String getBonusAttraction() {
		return bonusAttraction;
	}

	/**
	 * Turns the number into display text. Whole values lose their trailing ".0", and zero becomes
	 * an empty string, so a zero bonus shows nothing.
	 */
	public void setBonusAttraction(double bonusAttraction) {
		this.bonusAttraction = String.valueOf(bonusAttraction);
		// Example: 5.0 gives "5.0" and then "5", while 2.5 stays "2.5". Values of 10^7 or more
		// print in exponent form such as "1.0E7" and keep that text.
		if (this.bonusAttraction.endsWith(".0")) {
			this.bonusAttraction = this.bonusAttraction.substring(0,
					this.bonusAttraction.length() - 2);
		}
		// After trimming, 0.0 gives "0" and -0.0 gives "-0"; both are cleared to "".
		if (this.bonusAttraction.equals("0")||this.bonusAttraction.equals("-0")) {
			this.bonusAttraction = "";
		}
	}

	public int getBonusMoney() {
		return bonusMoney;
	}

	public void setBonusMoney(int bonusMoney) {
		this.bonusMoney = bonusMoney;
	}

	public String getBonusPoint() {
		return bonusPoint;
	}

	/**
	 * Follows the same steps as setBonusAttraction. For example, 3.0 stores "3", 0.0 stores "",
	 * and 1.5 stores "1.5".
	 */
	public void setBonusPoint(double bonusPoint) {
		this.bonusPoint = String.valueOf(bonusPoint);
		if (this.bonusPoint.endsWith(".0")) {
			this.bonusPoint = this.bonusPoint.substring(0,
					this.bonusPoint.length() - 2);
		}
		if (this.bonusPoint.equals("0")||this.bonusPoint.equals("-0")) {
			this.bonusPoint = "";
		}
	}

	public String getEditInfo() {
		return editInfo;
	}

	public void setEditInfo(String editInfo) {
		this.editInfo = editInfo;
	}

	public boolean isHidenContent() {
		return hidenContent;
	}

	public void setHidenContent(boolean hidenContent) {
		this.hidenContent = hidenContent;
	}

	public boolean isArichive() {
		return isArichive;
	}

	public void setArichive(boolean isArichive) {
		this.isArichive = isArichive;
	}

	public boolean isShowPollResult() {
		return isShowPollResult;
	}

	public void setShowPollResult(boolean isShowPollResult) {
		this.isShowPollResult = isShowPollResult;
	}

	public boolean isShowNeedLogin() {
		return showNeedLogin;
	}

	public void setShowNeedLogin(boolean showNeedLogin) {
		this.showNeedLogin = showNeedLogin;
	}

	public boolean isShowNeedReply() {
		return showNeedReply;
	}

	public void setShowNeedReply(boolean showNeedReply) {
		this.showNeedReply = showNeedReply;
	}

	public TopicPollTO getTopicPoll() {
		return topicPoll;
	}

	public void setTopicPoll(TopicPollTO topicPoll) {
		this.topicPoll = topicPoll;
	}

	/**
	 * Sets the id directly, with no check against the stored period text.
	 */
	public void setPublishedTimePeriodId(long publishedTimePeriodId) {
		this.publishedTimePeriodId = publishedTimePeriodId;
	}

	public boolean isPoll() {
		return isPoll;
	}

	public void setPoll(boolean isPoll) {
		this.isPoll = isPoll;
	}

	/**
	 * 发帖人的ID
	 * 
	 * @return
	 */
	public long getMemberId() {
		return memberId;
	}

	public void setMemberId(long memberId) {
		this.memberId = memberId;
	}

	/**
	 * 发帖信息
	 * 
	 * @return
	 */
	public String getMemberInfo() {
		return memberInfo;
	}

	public void setMemberInfo(String memberInfo) {
		this.memberInfo = memberInfo;
	}

	/**
	 * 主题帖内容
	 * 
	 * @return
	 */
	public String getContent() {
		// Reads the public content field, which is separate from topicContent behind
		// getTopicContent.
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * 标题
	 * 
	 * @return
	 */
	public String getForumTitle() {
		return forumTitle;
	}

	public void setForumTitle(String forumTitle) {
		this.forumTitle = forumTitle;
	}

	/**
	 * 是否是悬赏贴
	 * 
	 * @return
	 */
	public boolean isBouns() {
		// Reads the public isBouns field, which is separate from isBonus behind isBonus/setBonus,
		// so the two flags can hold different values.
		return isBouns;
	}

	public void setBouns(boolean isBouns) {
		this.isBouns = isBouns;
	}

	/**
	 * 是否是精品贴
	 * 
	 * @return
	 */
	public boolean isExcel() {
		// Reads the public isExcel field, which is separate from isBest behind isBest/setBest.
		return isExcel;
	}

	public void setExcel(boolean isExcel) {
		this.isExcel = isExcel;
	}

	/**
	 * 是否首页推荐帖子
	 * 
	 * @return
	 */
	public boolean isRecomend() {
		return isRecomend;
	}

	public void setRecomend(boolean isRecomend) {
		this.isRecomend = isRecomend;
	}

	/**
	 * 最后回复用户信息
	 * 
	 * @return
	 */
	public String getLastRepliedByInfo() {
		return lastRepliedByInfo;
	}

	public void setLastRepliedByInfo(String lastRepliedByInfo) {
		this.lastRepliedByInfo = lastRepliedByInfo;
	}

	/**
	 * 帖子中缩略图
	 * 
	 * @return
	 */
	public String[] getPics() {
		return pics;
	}

	public void setPics(String[] pics) {
		this.pics = pics;
	}

	/**
	 * 回复帖子总数
	 * 
	 * @return
	 */
	public long getReplyCnt() {
		// replyCnt is separate from replyCount behind getReplyCount; the setters of one never
		// touch the other.
		return replyCnt;
	}

	public void setReplyCnt(long replyCnt) {
		this.replyCnt = replyCnt;
	}

	/**
	 * 帖子数据类型
	 * 
	 * @return
	 */
	public int getResourceType() {
		return resourceType;
	}

	public void setResourceType(int resourceType) {
		this.resourceType = resourceType;
	}

	/**
	 * 证明该贴子显示位置
	 * 
	 * @return
	 */
	public int getShowPositionType() {
		return showPositionType;
	}

	public void setShowPositionType(int showPositionType) {
		this.showPositionType = showPositionType;
	}

	/**
	 * 标题
	 * 
	 * @return
	 */
	public String getTitle() {
		// title is separate from topicTitle and from forumTitle; each is set on its own.
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * 阅读次数
	 * 
	 * @return
	 */
	public long getViewCnt() {
		// viewCnt is separate from viewCount behind getViewCount.
		return viewCnt;
	}

	public void setViewCnt(long viewCnt) {
		this.viewCnt = viewCnt;
	}

	public boolean isAcceptReplyNotice() {
		return acceptReplyNotice;
	}

	public void setAcceptReplyNotice(boolean acceptReplyNotice) {
		this.acceptReplyNotice = acceptReplyNotice;
	}

	public boolean isFavTopic() {
		return isFavTopic;
	}

	public void setFavTopic(boolean isFavTopic) {
		this.isFavTopic = isFavTopic;
	}

	public String getClassDesc() {
		return classDesc;
	}

	public void setClassDesc(String classDesc) {
		this.classDesc = classDesc;
	}

	public long getClassId() {
		return classId;
	}

	public void setClassId(long classId) {
		this.classId = classId;
	}

	public boolean isLoginVisibale() {
		return isLoginVisibale;
	}

	public void setLoginVisibale(boolean isLoginVisibale) {
		this.isLoginVisibale = isLoginVisibale;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	@Override
	public String toString() {
		// Prints only some of the fields, such as content, ids, flags and counters. The
		// topicTitle, replyCount and bonus fields are left out. postDate appears under the label
		// "date", and pics goes through Arrays.toString, which prints "null" for a null array.
		return "TopicTO [content=" + content + ", forumId=" + forumId
				+ ", forumTitle=" + forumTitle + ", isBouns=" + isBouns
				+ ", isExcel=" + isExcel + ", isPoll=" + isPoll
				+ ", isRecomend=" + isRecomend + ", lastRepliedByInfo="
				+ lastRepliedByInfo + ", memberIcon=" + memberIcon
				+ ", memberId=" + memberId + ", memberInfo=" + memberInfo
				+ ", pics=" + Arrays.toString(pics) + ", date=" + postDate
				+ ", replyCnt=" + replyCnt + ", resourceType=" + resourceType
				+ ", title=" + title + ", topicId=" + topicId + ", viewCnt="
				+ viewCnt + "]";
	}

	/**
	 * Public fields declared after the methods; they can be read and written directly as well as
	 * through the accessors above.
	 */
	public long memberId;
	public String memberInfo;
	public String content;
	public String forumTitle;
	public boolean isBouns;
	public boolean isExcel;//是否是加精后的帖子
	public boolean isRecomend;
	public String lastRepliedByInfo;
	public String[] pics;// 帖子中缩略图
	public String postDate;
	public long replyCnt;
	public int resourceType;
	public int showPositionType;// 证明该贴子显示位置
	public String title;
	public long viewCnt;
	/**
	 * isLocked, isReplyLocked and headerId have no accessors, so the code can reach them only as
	 * public fields.
	 */
	public boolean isLocked;
	private boolean isLoginVisibale;
	public boolean isReplyLocked;
	private boolean editable;
	public long headerId;// 楼主的ID
}
