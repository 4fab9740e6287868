/*
 * Shows at most one short toast in each two-second window. Showing a toast clears isShow, and a
 * delayed handler message sets it back after SHORT_DELAY, so calls made in between are dropped.
 */
package cn.d.sq.bbs.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class ToastFactory {
	private final static String TAG = "ToastFactory";
	private static final int SHORT_DELAY = 2000;

	private static Context mContext = null;
	private static Toast mToast = null;
	private static boolean isShow = true;
	private static Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			isShow = true;
			super.handleMessage(msg);
		}
	};

	public static void showToast(Context context, String hint ) {
		// The toast is built and stored in mToast even when it is not shown.
		mToast = Toast.makeText(context, hint, Toast.LENGTH_SHORT);
		if (isShow) {
			mToast.show();
			isShow = false;
			mHandler.sendEmptyMessageDelayed(1, SHORT_DELAY);
		}
	}

}
