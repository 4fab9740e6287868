/*
 * Wraps a non-focusable PopupWindow around a given view, shown over a parent layout either
 * centered or at fixed coordinates. If the view or the parent is null, no window is created and
 * every later method does nothing.
 */
package cn.d.sq.bbs.util;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import cn.d.sq.bbs.R;

public class PopupWindowUtil {
    private PopupWindow mPopupWindow;
    private int[] mLocation = new int[2];
    private View mParentLayout;

    /**
     * A non-null location must hold at least an x and a y. A null location replaces the default
     * array and makes showPopupWindow center the window.
     */
    public PopupWindowUtil(Activity mActivity, View showView, View parentLayout, int[] location, boolean isFullScreen) {
        if (showView != null && parentLayout != null) {
            // Full screen fills the parent's window; otherwise the popup takes the size of its
            // content.
            if (isFullScreen) {
                mPopupWindow = new PopupWindow(showView, LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT, false);
            } else {
                mPopupWindow = new PopupWindow(showView, LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT, false);
            }
            mParentLayout = parentLayout;
            mLocation = location; // 界面上的坐标
        }
    }

    public void showPopupWindow() {
        if (mPopupWindow != null) {
            if (mLocation == null) {
                mPopupWindow.showAtLocation(mParentLayout, Gravity.CENTER, 0, 0);
            } else {
                // NO_GRAVITY places the popup's top-left corner at the given x and y.
                mPopupWindow.showAtLocation(mParentLayout, Gravity.NO_GRAVITY, mLocation[0],
                        mLocation[1]);
            }
            
        }
    }

    public void dismissPopupWindow() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    public boolean isShow() {
        return mPopupWindow != null && mPopupWindow.isShowing();
    }

    /**
     * The color comes from the parent layout's resources, which is why the parent must be set.
     */
    public void setBackground() {
        if (mPopupWindow != null)
            mPopupWindow.setBackgroundDrawable(
                    new ColorDrawable(mParentLayout.getResources().getColor(R.color.bg)));
    }
}
