/*
 * Holds the screen's pixel width, pixel height and scaled density, read once from display metrics
 * at creation.
 */
package com.dorrevik.android.base.app;

import android.util.DisplayMetrics;

/**
 * 屏幕参数
 */
public class UiParams {

    final int mScreenWidth;
    final int mScreenHeight;
    final float mScaledDensity;

    UiParams(DisplayMetrics dm) {
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        mScaledDensity = dm.scaledDensity;
    }

    /** @return width x height in pixels, e.g. "720x1280" */
    public String getScreenSize() {
        // Width comes first, then height, as the metrics reported them.
        return mScreenWidth + "x" + mScreenHeight;
    }
}
