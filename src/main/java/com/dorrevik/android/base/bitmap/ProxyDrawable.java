/*
 * Draws whatever drawable it currently wraps and forwards size, opacity, alpha and color filter to
 * it. With nothing wrapped it draws nothing, reports no intrinsic size and is transparent.
 * Swapping the wrapped drawable triggers a redraw.
 */
package com.dorrevik.android.base.bitmap;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * 代理另一个Drawable绘制, 被代理者可以随时替换(如占位图换成加载好的图片).
 * 自身的bounds与被代理者的bounds各自设置.
 */
public class ProxyDrawable extends Drawable {

    private Drawable mProxy;

    public ProxyDrawable(Drawable proxy) {
        mProxy = proxy;
    }

    public void setProxy(Drawable proxy) {
        mProxy = proxy;
        // Asks the host view to redraw so that the new drawable shows at once.
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (mProxy != null) {
            mProxy.draw(canvas);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // A value of -1 tells layout there is no intrinsic size while nothing is wrapped.
        return mProxy != null ? mProxy.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return mProxy != null ? mProxy.getIntrinsicHeight() : -1;
    }

    @Override
    public int getOpacity() {
        return mProxy != null ? mProxy.getOpacity() : PixelFormat.TRANSPARENT;
    }

    @Override
    public void setAlpha(int alpha) {
        if (mProxy != null) {
            mProxy.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        if (mProxy != null) {
            mProxy.setColorFilter(cf);
        }
    }
}
