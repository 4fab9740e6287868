/*
 * Carries the result of an upgrade check: version code, download URL, a force flag kept as an int,
 * change log, version name, and whether an upgrade exists. It implements Parcelable so Android can
 * pass it between components. writeToParcel and the Parcel constructor handle the fields in one
 * fixed order, and CREATOR rebuilds instances through that constructor.
 */
package cn.d.sq.bbs.data.to;

import android.os.Parcel;
import android.os.Parcelable;

public class UpgradeTO implements Parcelable {
	private int vc;
	private String downUrl;
	private int isForceUpgrade;// 是否强制更新
	private String changeLog;
	private String versionName;
	private boolean hasUpgrade;

	public UpgradeTO() {
		super();
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. A new field must be added
	 * to both in the same place, or later values are read from the wrong position.
	 */
	public UpgradeTO(Parcel in) {
		vc = in.readInt();
		downUrl = in.readString();
		isForceUpgrade = in.readInt();
		changeLog = in.readString();
		versionName = in.readString();
		// readBooleanArray fills an array the caller creates, so its length must match the
		// one-element array that writeToParcel writes.
		boolean[] BooleanValues = new boolean[1];
		in.readBooleanArray(BooleanValues);
		hasUpgrade = BooleanValues[0];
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
		dest.writeBooleanArray(new boolean[] { hasUpgrade });
	}

	/**
	 * Android finds this public static field named CREATOR to rebuild UpgradeTO objects from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<UpgradeTO> CREATOR = new Creator<UpgradeTO>() {
		@Override
		public UpgradeTO createFromParcel(Parcel source) {
			return new UpgradeTO(source);
		}

		@Override
		public UpgradeTO[] newArray(int size) {
			return new UpgradeTO[size];
		}
	};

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

	public int isForceUpgrade() {
		return isForceUpgrade;
	}

	public void setForceUpgrade(int isForceUpgrade) {
		this.isForceUpgrade = isForceUpgrade;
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

}
