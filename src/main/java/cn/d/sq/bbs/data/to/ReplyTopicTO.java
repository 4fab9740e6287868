/*
 * One reply a member has posted: floor, author, date, content, status, and the replies it quotes.
 * Through Parcelable it can pass between Android components. Quoted replies are themselves
 * ReplyTopicTO, so writing and reading recurse: each nested reply is written in full, inline,
 * before the outer quotedId. The Parcel constructor mirrors writeToParcel field by field, and
 * CREATOR hands parcels to that constructor. A null quote list is written as a zero count and
 * comes back as an empty list.
 */
package cn.d.sq.bbs.data.to;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 回复过的帖子(最近回复)
 * 
 * 
 */
public class ReplyTopicTO extends ValidTO implements Parcelable {

	public ReplyTopicTO() {

	}

	private long floorId;
	private String memberIcon;
	private long memberId;
	private String memberInfo;
	private String postDate;
	private String replyContent;
	private int status = 0;
	private List<ReplyTopicTO> quoteReplies;
	private long quotedId;

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other shifts every later read.
	 */
	public ReplyTopicTO(Parcel in) {
		this.floorId = in.readLong();
		this.memberIcon = in.readString();
		this.memberId = in.readLong();
		this.memberInfo = in.readString();
		this.postDate = in.readString();
		this.replyContent = in.readString();
		this.status = in.readInt();
		// Number of quoted replies that follow inline in the parcel.
		int realNum = in.readInt();
		this.quoteReplies = new ArrayList<ReplyTopicTO>();
		for (int i = 0; i < realNum; i++) {
			// Recursion: each nested reply consumes its own fields, its own quotes and its
			// quotedId before the loop moves on.
			this.quoteReplies.add(new ReplyTopicTO(in));
		}
		// Read last because it is written after the whole quoted-reply list.
		this.quotedId = in.readLong();
	}

	public long getFloorId() {
		return floorId;
	}

	public void setFloorId(long floorId) {
		this.floorId = floorId;
	}

	public String getMemberIcon() {
		return memberIcon;
	}

	public void setMemberIcon(String memberIcon) {
		this.memberIcon = memberIcon;
	}

	public long getMemberId() {
		return memberId;
	}

	public void setMemberId(long memberId) {
		this.memberId = memberId;
	}

	public String getMemberInfo() {
		return memberInfo;
	}

	public void setMemberInfo(String memberInfo) {
		this.memberInfo = memberInfo;
	}

	public String getPostDate() {
		return postDate;
	}

	public void setPostDate(String postDate) {
		this.postDate = postDate;
	}

	public String getReplyContent() {
		return replyContent;
	}

	public void setReplyContent(String replyContent) {
		this.replyContent = replyContent;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public List<ReplyTopicTO> getQuoteReplies() {
		return quoteReplies;
	}

	public void setQuoteReplies(List<ReplyTopicTO> quoteReplies) {
		this.quoteReplies = quoteReplies;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public long getQuotedId() {
		return quotedId;
	}

	public void setQuotedId(long quotedId) {
		this.quotedId = quotedId;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(floorId);
		dest.writeString(memberIcon);
		dest.writeLong(memberId);
		dest.writeString(memberInfo);
		dest.writeString(postDate);
		dest.writeString(replyContent);
		dest.writeInt(status);
		// A null list writes 0, so the reader's loop runs zero times.
		dest.writeInt(quoteReplies == null ? 0 : quoteReplies.size());
		if (quoteReplies != null) {
			for (ReplyTopicTO to : quoteReplies) {
				// Writes each quoted reply in full, including its own nested quotes, matching the
				// recursive read.
				to.writeToParcel(dest, flags);
			}
		}
		dest.writeLong(quotedId);
	}

	/**
	 * Android uses this to rebuild replies from a parcel and to size arrays of them.
	 */
	public static final Parcelable.Creator<ReplyTopicTO> CREATOR = new Parcelable.Creator<ReplyTopicTO>() {

		@Override
		public ReplyTopicTO createFromParcel(Parcel source) {
			return new ReplyTopicTO(source);
		}

		@Override
		public ReplyTopicTO[] newArray(int size) {
			return new ReplyTopicTO[size];
		}

	};

}
