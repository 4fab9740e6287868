/*
 * Holds a poll attached to a topic: id, allowed vote count, expiry and multiple-choice flags,
 * dates, options, voter and vote totals, and status. Through Parcelable it can pass between
 * Android components. writeToParcel and the Parcel constructor share one field order, with
 * booleans stored as ints and options as a count followed by each option's own fields.
 * getOptionsStr joins the option names into one '#'-separated string.
 */
package cn.d.sq.bbs.data.to;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 投票调查
 * 
 * 
 */
public class TopicPollTO implements Parcelable {

	private long id;
	private int allowPollCnt;
	private boolean isExpired;
	private String createdDate;
	private String expiredDate;
	private boolean isMultiplex;
	/**
	 * Starts as an empty list so the Parcel constructor can add to it directly.
	 */
	private List<TopicPollOptionsTO> options = new ArrayList<TopicPollOptionsTO>();
	private long pollMemberCnt;
	private int status;
	private long totalPollCnt;

	public TopicPollTO() {
	}

	/**
	 * Reads in the same order as writeToParcel.
	 */
	public TopicPollTO(Parcel in) {
		this.id = in.readLong();
		this.allowPollCnt = in.readInt();
		// Booleans travel as ints: 1 for true, 0 for false; any non-zero reads as true.
		this.isExpired = in.readInt() != 0;
		this.createdDate = in.readString();
		this.expiredDate = in.readString();
		this.isMultiplex = in.readInt() != 0;
		// Count of options that follow; each option reads its own fields from the parcel in turn.
		int realNum = in.readInt();
		for (int i = 0; i < realNum; i++) {
			this.options.add(new TopicPollOptionsTO(in));
		}
		// Read after the options because writeToParcel writes them after the option list.
		this.pollMemberCnt = in.readLong();
		this.status = in.readInt();
		this.totalPollCnt = in.readLong();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getAllowPollCnt() {
		return allowPollCnt;
	}

	public boolean isExpired() {
		return isExpired;
	}

	public void setExpired(boolean isExpired) {
		this.isExpired = isExpired;
	}

	public void setAllowPollCnt(int allowPollCnt) {
		this.allowPollCnt = allowPollCnt;
	}

	public String getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}

	public String getExpiredDate() {
		return expiredDate;
	}

	public void setExpiredDate(String expiredDate) {
		this.expiredDate = expiredDate;
	}

	public boolean isMultiplex() {
		return isMultiplex;
	}

	public void setMultiplex(boolean isMultiplex) {
		this.isMultiplex = isMultiplex;
	}

	public List<TopicPollOptionsTO> getOptions() {
		return options;
	}

	public void setOptions(List<TopicPollOptionsTO> options) {
		this.options = options;
	}

	public long getPollMemberCnt() {
		return pollMemberCnt;
	}

	public void setPollMemberCnt(long pollMemberCnt) {
		this.pollMemberCnt = pollMemberCnt;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getTotalPollCnt() {
		return totalPollCnt;
	}

	public void setTotalPollCnt(long totalPollCnt) {
		this.totalPollCnt = totalPollCnt;
	}

	/**
	 * Static access to the same CREATOR used by Android.
	 */
	public static Parcelable.Creator<TopicPollTO> getCreator() {
		return CREATOR;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeInt(allowPollCnt);
		dest.writeInt(isExpired ? 1 : 0);
		dest.writeString(createdDate);
		dest.writeString(expiredDate);
		dest.writeInt(isMultiplex ? 1 : 0);
		// options must be non-null here; its size is written first so the reader knows how many
		// options to read.
		dest.writeInt(options.size());
		for (TopicPollOptionsTO to : options) {
			to.writeToParcel(dest, flags);
		}
		dest.writeLong(pollMemberCnt);
		dest.writeInt(status);
		dest.writeLong(totalPollCnt);
	}

	/**
	 * Android uses this to rebuild polls from a parcel and to size arrays of them.
	 */
	public static final Parcelable.Creator<TopicPollTO> CREATOR = new Parcelable.Creator<TopicPollTO>() {

		@Override
		public TopicPollTO createFromParcel(Parcel source) {
			return new TopicPollTO(source);
		}

		@Override
		public TopicPollTO[] newArray(int size) {
			return new TopicPollTO[size];
		}

	};

	/**
	 * 选项字串
	 */
	public String getOptionsStr() {
		// Null options, or an empty list, give null.
		if (options != null) {
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < options.size(); i++) {
				// Appends each name with a trailing '#': names "Yes" and "No" build "Yes#No#".
				buf.append(options.get(i).getName() + "#");
			}
			// Drops the trailing '#': "Yes#No#" becomes "Yes#No". A lone option with an empty name
			// builds just "#", length 1, so the method returns null instead.
			if(buf.toString().length()>1){
				return buf.toString().substring(0, buf.toString().length() - 1);
			}
		}
		return null;
	}

}
