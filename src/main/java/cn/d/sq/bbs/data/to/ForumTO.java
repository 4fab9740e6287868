/*
 * Carries one forum's data: id, names and their sort and spelling keys, type, counters and
 * favourite flag. Through Parcelable it can travel between Android components. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them: a long array, a string
 * array, a boolean array, typeId, then a counted list of ClassTypeTO. The parcel carries no
 * py1–py4, pkgName or forumManager, so a copy rebuilt from one has them null. Equality uses name
 * plus id, hashing uses the name alone, and ordering sorts by py3 ignoring case.
 */
package cn.d.sq.bbs.data.to;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 版块
 * 
 * 
 */
public class ForumTO extends ValidTO implements Parcelable, Comparable<ForumTO> {

	/** 板块编号 */
	public long forumId;

	/** 板块名 */
	public String forumName;
	/** 版块图标 */
	public String forumIcon;

	/** 版块名排序值 */
	public String forumNameSort;

	/** 版块名缩写值 */
	public String forumAcronym;
	/** 版块名拼音 */
	public String forumSpelling;

	/** 收藏标记 */
	public boolean hasCollected;

	/** 版块类形Id */
	public int typeId;

	/** 版块类形名称 */
	public String typeName;

	/** 回复数 */
	public long replyCount;

	/** 帖子总数 */
	public long topicCount;

	/** 热帖总数 */
	public long hotCount;

	/** 父版块编号 */
	public long parentId;

	/** 版块名缩写 */
	public String abbr;

	/** 拼音首字母 */
	public String py1;

	/** 拼音首字母串 */
	public String py2;

	/** 筛选首字母 */
	public String py3;

	/** 筛选首字串 */
	public String py4;

	/** 板主 */
	private ForumManagerTO forumManager;

	/** 最后访问时间 */
	public long lastBrowsedTime;

	/** 包名 */
	public String pkgName;

	/**
	 * Only written to and read from the parcel here; no accessor exposes it.
	 */
	private List<ClassTypeTO> classType;

	public ForumTO() {

	}

	/**
	 * Rebuilds a forum from a parcel written by writeToParcel; each read must match that method's
	 * write order and array sizes, or later fields are read from the wrong bytes.
	 */
	public ForumTO(Parcel in) {
		// Six longs, in the same order as the long array in writeToParcel: forumId, replyCount,
		// topicCount, hotCount, parentId, lastBrowsedTime.
		long[] longs = new long[6];
		in.readLongArray(longs);
		int i = 0;
		forumId = longs[i++];
		replyCount = longs[i++];
		topicCount = longs[i++];
		hotCount = longs[i++];
		parentId = longs[i++];
		lastBrowsedTime = longs[i++];
		// Seven strings, matching the string array written in writeToParcel, ending with typeName
		// and abbr.
		String[] str = new String[7];
		in.readStringArray(str);
		i = 0;
		forumName = str[i++];
		forumIcon = str[i++];
		forumNameSort = str[i++];
		forumAcronym = str[i++];
		forumSpelling = str[i++];
		typeName = str[i++];
		abbr = str[i++];
		// The flag travels as a one-element boolean array, since that is how writeToParcel writes
		// it.
		boolean[] bols = new boolean[1];
		in.readBooleanArray(bols);
		hasCollected = bols[0];
		typeId = in.readInt();
		// Count written ahead of the ClassTypeTO entries; a null list was written as 0, so it
		// comes back as an empty list, not null.
		int realNum = in.readInt();
		classType = new ArrayList<ClassTypeTO>();
		for (int j = 0; j < realNum; j++) {
			// Each entry reads its own fields from the same parcel, so it consumes exactly what
			// ClassTypeTO's writeToParcel put there.
			classType.add(new ClassTypeTO(in));
		}
	}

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

	public String getForumIcon() {
		return forumIcon;
	}

	public void setForumIcon(String forumIcon) {
		this.forumIcon = forumIcon;
	}

	public int getTypeId() {
		return typeId;
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public boolean isCollected() {
		// Same value as isHasCollected; both read hasCollected.
		return this.hasCollected ? true : false;
	}

	public void setCollected(boolean collected) {
		this.hasCollected = collected;
	}

	public String getForumAcronym() {
		return forumAcronym;
	}

	public String getForumSpelling() {
		return forumSpelling;
	}

	public String getForumNameSort() {
		return forumNameSort;
	}

	public boolean isHasCollected() {
		return hasCollected;
	}

	public void setHasCollected(boolean hasCollected) {
		this.hasCollected = hasCollected;
	}

	public long getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(long replyCount) {
		this.replyCount = replyCount;
	}

	public long getTopicCount() {
		return topicCount;
	}

	public void setTopicCount(long topicCount) {
		this.topicCount = topicCount;
	}

	public long getHotCount() {
		return hotCount;
	}

	public void setHotCount(long hotCount) {
		this.hotCount = hotCount;
	}

	public long getParentId() {
		return parentId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public String getAbbr() {
		return abbr;
	}

	public void setAbbr(String abbr) {
		this.abbr = abbr;
	}

	public ForumManagerTO getForumManager() {
		return forumManager;
	}

	public void setForumManager(ForumManagerTO forumManagerTO) {
		this.forumManager = forumManagerTO;
	}

	public String getPy1() {
		return py1;
	}

	public void setPy1(String py1) {
		this.py1 = py1;
	}

	public String getPy2() {
		return py2;
	}

	public void setPy2(String py2) {
		this.py2 = py2;
	}

	public String getPy3() {
		return py3;
	}

	public void setPy3(String py3) {
		this.py3 = py3;
	}

	public String getPy4() {
		return py4;
	}

	public void setPy4(String py4) {
		this.py4 = py4;
	}

	@Override
	public String toString() {
		return "ForumTO [forumId=" + forumId + ", forumName=" + forumName
				+ ", forumIcon=" + forumIcon + ", forumNameSort="
				+ forumNameSort + ", forumAcronym=" + forumAcronym
				+ ", forumSpelling=" + forumSpelling + ", hasCollected="
				+ hasCollected + ", typeId=" + typeId + ", typeName="
				+ typeName + ", replyCount=" + replyCount + ", topicCount="
				+ topicCount + ", hotCount=" + hotCount + ", parentId="
				+ parentId + ", abbr=" + abbr + ", py1=" + py1 + ", py2=" + py2
				+ ", py3=" + py3 + ", py4=" + py4 + ", forumManager="
				+ forumManager + ", lastBrowsedTime=" + lastBrowsedTime + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Write order here defines the layout the Parcel constructor reads back; adding or moving a
	 * field needs the same change on both sides.
	 */
	@Override
	public void writeToParcel(Parcel out, int arg1) {
		out.writeLongArray(new long[] { forumId, replyCount,
				topicCount, hotCount, parentId, lastBrowsedTime });
		out.writeStringArray(new String[] { forumName, forumIcon, forumNameSort,
				forumAcronym, forumSpelling, typeName, abbr });
		out.writeBooleanArray(new boolean[] { hasCollected });
		out.writeInt(typeId);
		// Writing 0 for a null list keeps the reader's count valid.
		out.writeInt(classType == null ? 0 : classType.size());
		if (classType != null) {
			for (ClassTypeTO to : classType) {
				to.writeToParcel(out, arg1);
			}
		}
	}

	/**
	 * Two forums match when both forumName and forumId are equal; other fields such as counts or
	 * the favourite flag are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		if (!(o instanceof ForumTO)) {
			return false;
		}

		ForumTO forumTO = (ForumTO) o;
		if (!this.forumName.equals(forumTO.forumName)) {
			return false;
		}
		if (this.forumId != forumTO.forumId) {
			return false;
		}

		return true;
	}

	/**
	 * Hashes by forumName only, which stays consistent with equals because equal objects share a
	 * name.
	 */
	@Override
	public int hashCode() {
		return this.forumName.hashCode();
	}

	/**
	 * Orders by py3 upper-cased, so case does not matter: py3 "b" against "A" compares "B" to "A"
	 * and gives a positive result, sorting "A" first.
	 */
	@Override
	public int compareTo(ForumTO another) {
		return this.py3.toUpperCase().compareTo(
				another.py3.toUpperCase());
	}
}
