/*
 * Adds no behaviour to Gallery. Its one constructor is the one that layout inflation calls.
 */
package cn.d.sq.bbs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * Full-screen gallery of a topic's pictures.
 */
@SuppressWarnings("deprecation")
public class PicGallery extends Gallery {

    public PicGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
