/*
 * Maps the three font-size choices to pixel sizes. FrmApp scales each size once, when the enum
 * first loads, so FrmApp.get() must be ready by then. Lookups go from a size or a label back to a
 * constant.
 */
package cn.d.sq.bbs.data.type;

import cn.d.sq.bbs.FrmApp;

/**
 * 字体大小
 */
public enum FontType {

	SMALL("小", FrmApp.get().getTextSize(18)),
	MEDIUM("中",FrmApp.get().getTextSize(21)),
	LARGE ("大", FrmApp.get().getTextSize(24)),
	;

	private int size;
	private String des;

	private FontType(String des, int size) {
		this.size = size;
		this.des = des;
	}

	public int getSize() {
		return size;
	}

	public String getDes() {
		return des;
	}
	
	/**
	 * Matches the scaled size exactly and throws when nothing matches.
	 */
	public static FontType getInstace(int size) {
		for (FontType type : FontType.values()) {
			if (type.getSize() == size)
				return type;
		}
		throw new IllegalStateException("cant instance OrderType for size:" + size);
	}
	
	public static int getSizeByDes(String des) {
		for (FontType type : FontType.values()) {
			if (type.getDes().equals(des))
				return type.getSize() ;
		}

		// An unknown label gives 0 instead of throwing.
		return 0;
	}
	
	public static int getDefaultFontSize() {
		return MEDIUM.getSize();
	}
}
