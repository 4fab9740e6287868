/*
 * Lists the topic filters, each pairing an id string with a display label, and converts a picker
 * label back to its filter.
 */
package cn.d.sq.bbs.data.type;

import java.util.ArrayList;
import java.util.List;

/**
 * 筛选的类型
 */
public enum StageType {

	ALL("all", "全部"),
	EXCEL("excel", "精华"),
	BOUNS("bouns", "加分"),
	RECMOND("recommend", "推荐"),
	;

	private String id;
	private String desc;

	private StageType(final String id, final String desc) {
		this.id = id;
		this.desc = desc;
	}

	public String getId() {
		return id;
	}

	/**
	 * Changing the id alters the shared constant everywhere it is used.
	 */
	public void setId(final String id) {
		this.id = id;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(final String desc) {
		this.desc = desc;
	}
	
	/**
	 * Looks up by label, not by id; an unknown label throws.
	 */
	public static StageType getInstace(final String desc) {
		for (final StageType type : StageType.values()) {
			if (type.getDesc().equals(desc))
				return type;
		}

		throw new IllegalStateException("cant instance OrderType for size:" + desc);
	}
	
	/**
	 * Returns the labels in declaration order, so position 0 is ALL.
	 */
	public static List<String> getValues(){
		final List<String> list = new ArrayList<String>();
		for(final StageType type : StageType.values()){
			list.add(type.getDesc()) ;
		}
		return list ;
	}
}
