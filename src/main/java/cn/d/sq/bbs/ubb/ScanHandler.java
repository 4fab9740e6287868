package cn.d.sq.bbs.ubb;

/**
 * Scan到各元素或者属性时的<strong>回调</strong>.<br>
 * 参数描述：
 * <ul>
 * <li>char[] ch: 元素的字符数组
 * <li>int start: 起始索引值
 * <li>int length: 长度
 * </ul>
 * Note：调用Java的String(ch, start, length)接口，解析出原字符串结构
 * 
 */
public interface ScanHandler {
	/**
	 * '['
	 */
	public abstract void stage(char[] ch, int start, int length);

	/**
	 * ']'
	 */
	public abstract void stagc(char[] ch, int start, int length);

	/**
	 * '[/ ?'
	 */
	public abstract void etag(char[] ch, int start, int length);

	/**
	 * UBB表情
	 */
	public abstract void exp(char[] ch, int start, int length);

	/**
	 * 标签属性
	 */
	public abstract void aname(char[] ch, int start, int length);

	/**
	 * 'xx="'
	 */
	public abstract void adup(char[] ch, int start, int length);

	/**
	 * '"'
	 */
	public abstract void aval(char[] ch, int start, int length);

	/**
	 * 一般字符
	 */
	public abstract void pcdata(char[] ch, int start, int length);

	/**
	 * '[' + '[/'
	 */
	public abstract void gi(char[] ch, int start, int length);

	/**
	 * End Of File
	 */
	public abstract void eof(char[] ch, int start, int length);
}
