/*
 * Describes the tag markers drawn on a topic row. Each has a tag number, a flag for whether it
 * sits on the left, optional text and a resource id.
 */
package cn.d.sq.bbs.data.type;

import cn.d.sq.bbs.R;

/**
 * 帖子类型
 */
public enum PostType {

	/**
	 * The last argument is a color resource for VOTING and TOP but a drawable resource for LOCKED,
	 * FILE and LOCKED_REPLY.
	 */
	VOTING(0,true,"投票", R.color.bg_type1),
	TOP(0,true,"置顶", R.color.bg_type3),
	LOCKED(1,true,String.valueOf(R.color.bg_type2), R.drawable.locked),
	FILE(1,false,null, R.drawable.file),
	LOCKED_REPLY(1,false,null, R.drawable.locked_reply);
	
	
	private int tag;
	
	/** 是否为左边表示的标签 */
	private boolean left;
	
	private String text;
	
	private int bgColor;

	private PostType(int tag, boolean left, String text, int bgColor) {
		this.tag = tag;
		this.left = left;
		this.text = text;
		this.bgColor = bgColor;
	}

	public int getTag() {
		return tag;
	}
	
	/**
	 * Setters change the shared constant for every user of it.
	 */
	public void setTag(int tag) {
		this.tag = tag;
	}

	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}

	public int getBgColor() {
		return bgColor;
	}

	public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
	}

	public boolean isLeft() {
		return left;
	}
	
	public void setLeft(boolean left) {
		this.left = left;
	}
}
