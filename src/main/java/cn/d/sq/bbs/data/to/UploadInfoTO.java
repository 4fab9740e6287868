/*
 * Holds the settings for one file upload in string and long fields, each with a getter and setter,
 * plus a toString that joins them as name=value text.
 */
package cn.d.sq.bbs.data.to;

public class UploadInfoTO {

	private String wm;

	private String extSource;

	private String expands;

	/**
	 * limitSize is kept as text while oneLimitSize is a number. They are set separately, and
	 * nothing here converts between them.
	 */
	private String limitSize;

	/**
	 * A primitive long, so it reads 0 until setOneLimitSize is called.
	 */
	private long oneLimitSize;

	private String resp;

	private String rs;

	private String rsv;

	private String timeStamp;

	private String vercode;

	public String getExpands() {
		return expands;
	}

	public void setExpands(String expands) {
		this.expands = expands;
	}

	public String getExtSource() {
		return extSource;
	}

	public void setExtSource(String extSource) {
		this.extSource = extSource;
	}

	public String getLimitSize() {
		return limitSize;
	}

	public void setLimitSize(String limitSize) {
		this.limitSize = limitSize;
	}

	public long getOneLimitSize() {
		return oneLimitSize;
	}

	public void setOneLimitSize(long oneLimitSize) {
		this.oneLimitSize = oneLimitSize;
	}

	public String getResp() {
		return resp;
	}

	public void setResp(String resp) {
		this.resp = resp;
	}

	public String getRs() {
		return rs;
	}

	public void setRs(String rs) {
		this.rs = rs;
	}

	public String getRsv() {
		return rsv;
	}

	public void setRsv(String rsv) {
		this.rsv = rsv;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getVercode() {
		return vercode;
	}

	public void setVercode(String vercode) {
		this.vercode = vercode;
	}

	public String getWm() {
		return wm;
	}

	public void setWm(String wm) {
		this.wm = wm;
	}

	/**
	 * Builds comma-separated name=value text with no surrounding brackets; string concatenation
	 * prints a null field as the word null.
	 */
	public String toString() {
		return "expands=" + expands + ",extSource=" + extSource
				+ ",limitSize=" + limitSize + ",oneLimitSize=" + oneLimitSize
				+ ",resp=" + resp + ",rs=" + rs + ",rs=" + rs + ",rsv=" + rsv
				+ ",timeStamp=" + timeStamp + ",vercode=" + vercode + ",wm="
				+ wm;
	}

}
