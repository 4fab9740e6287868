/*
 * Lists the topic sort orders, each with a numeric id and a display label, and converts between
 * the label shown in a picker and its constant.
 */
package cn.d.sq.bbs.data.type;

import java.util.ArrayList;
import java.util.List;

/**
 * 帖子排序方式
 */
public enum OrderbyType {

	DEFAULT(1, "默认"),
	LAST_REPLY(2, "最后回复"),
	LAST_POST(3, "最新发表"),
	;

	private int id;
	private String desc;

	private OrderbyType(int id, String desc) {
		this.id = id;
		this.desc = desc;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	/**
	 * Matches on the label, not the id; an unknown label throws.
	 */
	public static OrderbyType getInstace(String desc) {
		for (OrderbyType type : OrderbyType.values()) {
			if (type.getDesc().equals(desc))
				return type;
		}

		throw new IllegalStateException("cant instance OrderType for size:" + desc);
	}
	
	/**
	 * Returns the labels in declaration order, so index 0 is DEFAULT and each index matches
	 * values().
	 */
	public static List<String> getValues(){
		List<String> list = new ArrayList<String>();
		for(OrderbyType type : OrderbyType.values()){
			list.add(type.getDesc()) ;
		}
		return list ;
	}
}
