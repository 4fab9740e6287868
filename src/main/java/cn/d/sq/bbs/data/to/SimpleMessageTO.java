package cn.d.sq.bbs.data.to;

/**
 * A server answer made of a code (200 for success) and a message.
 */
public class SimpleMessageTO {
	/**
	 * Stays 0 until set, which is not the success code 200.
	 */
	private long code;
	private String msg;

	public long getCode() {
		return code;
	}

	public void setCode(long code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
