package com.dorrevik.android.base.bitmap;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;

import org.xml.sax.XMLReader;

/**
 * html中img标签的ClickableSpan
 * 
 * 使用方式:{@link Html#fromHtml(String, android.text.Html.ImageGetter, android.text.Html.TagHandler)}
 * 使用样例:
 * <code>
 *  HTMLImageTagHandler handler=new HTMLImageTagHandler(new HTMLImageOnClick() {
 *     
 *     @Override
 *     public void click(View view, String url, int index) {
 *        Log.e("HTMLImageTagHandler", "click("+index+"): "+url);
 *     }
 * });
 *  CharSequence text = Html.fromHtml("<br />"+str+" <br /><img src=\"b.png\"/><br/><img src=\"c.png\"/><br/><img src=\"d.png\"/><br/><img src=\"e.png\"/><br/><img src=\"f.png\"/><br/><img src=\"g.png\"/><br/><img src=\"h.png\"/><br/><img src=\"i.png\"/><br/>", html_image_getter, handler);
 * </code>
 * 
 */
public class HTMLImageTagHandler implements Html.TagHandler {
  private final HTMLImageOnClick mOnClick;
  private int mCounter = 0;

  public HTMLImageTagHandler(HTMLImageOnClick onClick) {
    mOnClick = onClick;
  }

  @Override
  public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
    // Runs for both opening and closing img tags; each call that finds an ImageSpan at the last
    // character adds a span and advances the counter.
    if (tag.equalsIgnoreCase("img")) {
      // get the last char located
      final int len = output.length();
      // The image just emitted by Html occupies the last character of output, so only that range
      // is searched.
      final ImageSpan[] images = output.getSpans(len - 1, len, ImageSpan.class);
      if (images != null && images.length > 0) {
        // 1. GET THE IMAGE TO SPAN
        String imgUrl = images[0].getSource();
        // 2. ADD A CLICKABLESPAN
        ClickableSpan cs = new HTMLImageClickListener(imgUrl, mCounter, mOnClick);
        // The clickable span covers the same single character as the image.
        output.setSpan(cs, len - 1, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Index counts images in document order from 0; it is never reset, so reuse this handler
        // only for one text.
        mCounter++;
      }
    }
  }

  public static interface HTMLImageOnClick {
    public void click(View view, String url, int index);
  }
}
