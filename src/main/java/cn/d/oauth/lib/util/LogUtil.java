/*
 * Static forwards to android.util.Log that pass String.valueOf(msg), so a null message is logged
 * as the text "null"; the private constructor prevents instances.
 */
package cn.d.oauth.lib.util;

import android.util.Log;

/**
 * 日志工具类，消息为null时按"null"输出
 */
public final class LogUtil {

    private LogUtil() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
