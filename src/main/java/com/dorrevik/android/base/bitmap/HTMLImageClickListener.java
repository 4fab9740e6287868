/*
 * A clickable span placed over an image in HTML-rendered text. A click passes the widget, the
 * image URL and its index to the handler, or does nothing when the handler is null.
 */
package com.dorrevik.android.base.bitmap;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 图片在html中的占位点的监听器
 *  
 *
 */
public class HTMLImageClickListener extends ClickableSpan {
  private final String mUrl;
  private final int mIndex;
  private final HTMLImageTagHandler.HTMLImageOnClick mOnClick;

  public HTMLImageClickListener(String url, int index, HTMLImageTagHandler.HTMLImageOnClick click) {
    mUrl = url;
    mIndex = index;
    mOnClick = click;
  }

  @Override
  public void onClick(View widget) {
    if (null != mOnClick) {
      mOnClick.click(widget, mUrl, mIndex);
    }
  }

}
