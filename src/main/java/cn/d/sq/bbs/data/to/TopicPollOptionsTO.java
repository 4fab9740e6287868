/*
 * Holds one poll option's id, name and vote count and flattens them into a Parcel, so a poll can
 * travel to another screen in an Intent. CREATOR and the Parcel constructor read back what
 * writeToParcel writes, field for field.
 */
package cn.d.sq.bbs.data.to;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One option of a topic poll with its vote count.
 */
public class TopicPollOptionsTO implements Parcelable {
	private long id;
	private String name;
	private long pollCnt;

	public TopicPollOptionsTO() {
	}

	/**
	 * Reads id, name, pollCnt, the order writeToParcel writes them; TopicPollTO nests options
	 * without length markers.
	 */
	public TopicPollOptionsTO(Parcel in) {
		id = in.readLong();
		name = in.readString();
		pollCnt = in.readLong();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getPollCnt() {
		return pollCnt;
	}

	public void setPollCnt(long pollCnt) {
		this.pollCnt = pollCnt;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Any field added must be written and read at the same place in both methods. A mismatch
		// shifts every later value, including those of the options that follow in the same parcel.
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeLong(pollCnt);
	}

	public static final Parcelable.Creator<TopicPollOptionsTO> CREATOR = new Creator<TopicPollOptionsTO>() {
		@Override
		public TopicPollOptionsTO createFromParcel(Parcel source) {
			return new TopicPollOptionsTO(source);
		}

		@Override
		public TopicPollOptionsTO[] newArray(int size) {
			return new TopicPollOptionsTO[size];
		}
	};
}
