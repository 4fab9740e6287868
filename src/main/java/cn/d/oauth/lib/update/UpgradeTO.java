/*
 * Carries the result of an upgrade check: a version code, a download URL, a force-upgrade value
 * held as an int, a change log, a version name and whether an upgrade is available. It implements
 * Parcelable so it can travel inside an Intent or Bundle. writeToParcel writes the fields in a
 * fixed order, and the Parcel constructor must read them back in that same order. CREATOR rebuilds
 * instances through that constructor.
 */
package cn.d.oauth.lib.update;

import android.os.Parcel;
import android.os.Parcelable;

public class UpgradeTO implements Parcelable {

	public int vc;
	public String downUrl;
	/**
	 * Held as an int rather than a boolean, and no particular value is interpreted in this class.
	 */
	public int isForceUpgrade;

	public String changeLog;
	public String versionName;
	public boolean hasUpgrade;

	public UpgradeTO() {}

	/**
	 * Reads in the order writeToParcel writes: int, string, int, string, string, then a
	 * one-element boolean array. Reordering either side without the other shifts every later
	 * field.
	 */
	public UpgradeTO(Parcel in) {
		vc = in.readInt();
		downUrl = in.readString();

		isForceUpgrade = in.readInt();

		changeLog = in.readString();
		versionName = in.readString();

		// The array length must match the single element written in writeToParcel, because
		// Parcel.readBooleanArray throws when the stored length differs.
		boolean[] array = new boolean[1];
		in.readBooleanArray(array);
		hasUpgrade = array[0];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(vc);
		dest.writeString(downUrl);

		dest.writeInt(isForceUpgrade);

		dest.writeString(changeLog);
		dest.writeString(versionName);

		// The boolean is wrapped in a one-element array, and the constructor unwraps it again.
		dest.writeBooleanArray(new boolean[] { hasUpgrade });

	}

	public static final Parcelable.Creator<UpgradeTO> CREATOR = new Parcelable.Creator<UpgradeTO>() {
		@Override
		public UpgradeTO createFromParcel(Parcel in) {
			return new UpgradeTO(in);
		}

		@Override
		public UpgradeTO[] newArray(int size) {
			return new UpgradeTO[size];
		}
	};

	/**
	 * The "desc" accessors read and write changeLog; there is no separate desc field.
	 */
	public String getDesc() {
		return changeLog;
	}
	public void setDesc(String desc) {
		this.changeLog = desc;
	}

	public String getDownUrl() {
		return downUrl;
	}
	public void setDownUrl(String downUrl) {
		this.downUrl = downUrl;
	}
	public int getVc() {
		return vc;
	}
	public void setVc(int vc) {
		this.vc = vc;
	}
	/**
	 * Despite the is- prefix, this returns the raw int, not a boolean.
	 */
	public int isForceUpgrade() {
		return isForceUpgrade;
	}
	public void setForceUpgrade(int forceUpgrade) {
		this.isForceUpgrade = forceUpgrade;
	}
	public String getVersionName() {
		return versionName;
	}
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	public boolean isHasUpgrade() {
		return hasUpgrade;
	}
	public void setHasUpgrade(boolean hasUpgrade) {
		this.hasUpgrade = hasUpgrade;
	}
	public static Parcelable.Creator<UpgradeTO> getCreator() {
		return CREATOR;
	}

	@Override
	public String toString() {
		return "UpgradeTO [vc=" + vc + ", downUrl=" + downUrl + ", isForceUpgrade=" + isForceUpgrade + ", changeLog=" + changeLog + ", versionName=" + versionName + ", hasUpgrade=" + hasUpgrade + "]";
	}
}
