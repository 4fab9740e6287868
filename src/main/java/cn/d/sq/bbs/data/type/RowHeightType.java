/*
 * Gives three row-height choices. FrmApp scales each pixel height once, when the enum loads, and
 * labels map back to heights.
 */
package cn.d.sq.bbs.data.type;

import cn.d.sq.bbs.FrmApp;

/**
 * 行高
 */
public enum RowHeightType {

	SMALL("小", FrmApp.get().getIntForScalX(10)),
	MEDIUM("中",FrmApp.get().getIntForScalX(20)),
	LARGE ("大", FrmApp.get().getIntForScalX(30)),
	;

	private float size;
	private String des;

	private RowHeightType(String des, float size) {
		this.size = size;
		this.des = des;
	}

	public float getSize() {
		return size;
	}

	public String getDes() {
		return des;
	}
	
	/**
	 * The row-height type of that size; an unmatched size throws.
	 */
	public static RowHeightType getInstace(float size) {
		// Float equality is exact, so this only matches a value equal to one returned by getSize.
		for (RowHeightType type : RowHeightType.values()) {
			if (type.getSize() == size)
				return type;
		}
		throw new IllegalStateException("cant instance OrderType for size:" + size);
	}
	
	public static float getHeightByDes(String des) {
		for (RowHeightType type : RowHeightType.values()) {
			if (type.getDes().equals(des))
				return type.getSize() ;
		}

		// An unknown label gives 0.0f instead of throwing.
		return 0.0f;
	}
	
	public static float getDefaultHeight() {
		return RowHeightType.MEDIUM.getSize();
	}
}
