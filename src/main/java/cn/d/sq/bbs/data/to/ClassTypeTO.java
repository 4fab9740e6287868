/*
 * Carries a forum category's id and description between components as a Parcelable. CREATOR
 * rebuilds it through the Parcel constructor. The fields are public and also have getters.
 */
package cn.d.sq.bbs.data.to;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A topic category (class type) of a forum.
 */
public class ClassTypeTO implements Parcelable {
	public long id;
	public String desc;

	public ClassTypeTO() {
	}

	/**
	 * Reads id then desc, the order writeToParcel writes them.
	 */
	public ClassTypeTO(Parcel in) {
		id = in.readLong();
		desc = in.readString();
	}

	public long getId() {
		return id;
	}

	public String getDesc() {
		return desc;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in the Parcel constructor, or the values come
		// back mismatched.
		dest.writeLong(id);
		dest.writeString(desc);
	}

	public static final Parcelable.Creator<ClassTypeTO> CREATOR = new Creator<ClassTypeTO>() {
		@Override
		public ClassTypeTO createFromParcel(Parcel source) {
			return new ClassTypeTO(source);
		}

		@Override
		public ClassTypeTO[] newArray(int size) {
			return new ClassTypeTO[size];
		}
	};
}
