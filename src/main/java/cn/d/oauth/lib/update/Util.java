/*
 * Static helpers that read two version numbers. One is the installed versionCode of the package
 * named by PICKER_PKG_NAME. The other is parsed from the name of the first file in the assets
 * root. Neither method throws a checked exception: the first falls back to 0 and the second to -1.
 */
package cn.d.oauth.lib.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.IOException;

public class Util {
	
	public static final String PICKER_PKG_NAME = "cn.d.oauth.picker";

	private Util() {}

	/**
	 * 获取选择器应用的版本号，未安装时返回0
	 * @param context
	 * @return
	 */
	public static int getVersionCode(Context context) {
		int versionCode = 0;
		PackageManager manager = context.getPackageManager();
		try {
			// Flags 0 request no extra package details. A missing package raises
			// NameNotFoundException, which leaves versionCode at 0.
			PackageInfo packageInfo = manager.getPackageInfo(PICKER_PKG_NAME, 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	/**
	 * 根据assets中第一个文件的文件名获取data的版本号
	 * @param context
	 * @return
	 */
	public static int getAssetVersionCode(Context context) {
		int versionCode = -1;
		try {
			// An empty path lists the root of the assets; only the first returned name is
			// examined.
			String[] files = context.getAssets().list("");
			if (files != null && files.length > 0) {
				// split takes a regex, but "_" matches literally. For example, "a_b_c" gives 3
				// parts and yields 1, and "a_b_c_7.apk" gives 4 parts, from which "7.apk" becomes
				// 7. Any other part count yields -1. A non-numeric fourth part throws
				// NumberFormatException, which is not caught here.
				String[] spilts = files[0].split("_");
				if (spilts != null && spilts.length == 3) {
					versionCode = 1;
				} else if (spilts != null && spilts.length == 4) {
					versionCode = Integer.valueOf(spilts[3].replace(".apk", ""));
				} else {
					versionCode = -1;
				}
			} 
		} catch (IOException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
}
