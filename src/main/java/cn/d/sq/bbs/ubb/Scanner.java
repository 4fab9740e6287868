/*
 * Contract for a scanner that reads UBB text and reports each token to a ScanHandler.
 */
package cn.d.sq.bbs.ubb;

import java.io.IOException;
import java.io.Reader;

/**
 * 定义扫描器，实现此接口即可。扫描后的回调在{@link ScanHandler}
 *
 */
public interface Scanner {
	public abstract void scan(final Reader reader, final ScanHandler handler)
			throws IOException;
}
