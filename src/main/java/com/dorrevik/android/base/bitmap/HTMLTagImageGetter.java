/*
 * Supplies drawables for img tags during Html.fromHtml by asking the BitmapLoader for each source
 * URL. getDrawable returns at once a ProxyDrawable that wraps either the loaded bitmap or the
 * placeholder resource, and it gives the same proxy to a per-image callback. When that callback
 * later gets a bitmap, it swaps the proxy's inner drawable, resizes it and resets the TextView's
 * text so the image shows. The Context and TextView are shared by every callback this getter
 * creates.
 */
package com.dorrevik.android.base.bitmap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.widget.TextView;

/**
 * 这里拓展了Android自带的Html.ImageGetter，使其能支持处理的是网络url来获得真 实drawable对象，并支持异步回调，只有图片下载完毕后，主界面才会进行刷新。
 * <pre>
 *  请使用方式{@link Html#fromHtml(String, android.text.Html.ImageGetter, android.text.Html.TagHandler)},<br>
 * HTMLTagImageGetter的使用依赖于一个TextView <br>
 *  Textview tv = ... <br>
 *  HTMLTagImageGetter getter = new HTMLTagImageGetter(bitmapLoader,context,tv,placeHolderResId); <br>
 *  CharSequence text = Html.fromHtml(html_test, getter, null);<br>
 *  tv.setText(text); <br>
 *  tv.setMovementMethod(LinkMovementMethod.getInstance());<br>
 * 注意此类与UI强耦合请在UI线程中实例化或者调用
 * </pre>
 *  
 *
 */
public class HTMLTagImageGetter implements Html.ImageGetter {
	
    private final TextView mImageViewContainer;
    private final BitmapDecorator mBitmapDecorator;
    private final Bitmap.Config mDecodeConfig;
    private final int mMaxHeight;
    private final int mMaxWidth;
    private final BitmapLoader mBitmapLoader;
    private final int mPlaceHolderResId;
    private final Context mContext;
 
    public HTMLTagImageGetter(BitmapLoader bitmapLoader,Context context,TextView container, int placeHolderResId) {
        this(bitmapLoader,context,container,null,placeHolderResId);
    }
 
 
    public HTMLTagImageGetter(BitmapLoader bitmapLoader,Context context,TextView container,BitmapDecorator bitmapDecorator, int placeHolderResId) {
        // This form passes 0 for max height and width and null for the decode config.
        this(bitmapLoader,context,container,0,0,null,bitmapDecorator, placeHolderResId);
    }
 
    public HTMLTagImageGetter(BitmapLoader bitmapLoader,Context context,TextView container,int maxHeight, int maxWidth, Bitmap.Config decodeConfig, int placeHolderResId) {
        this(bitmapLoader,context,container,maxHeight, maxWidth, decodeConfig,null, placeHolderResId);
    }

    /**
     * 构建图片获取启
     * @param bitmapLoader     用于图片获取的对象
     * @param context          context环境、用于访问资源
     * @param container        用于图片内容刷新的容器
     * @param maxHeight
     * @param maxWidth
     * @param decodeConfig
     * @param bitmapDecorator
     * @param placeHolderResId
     */
    public HTMLTagImageGetter(BitmapLoader bitmapLoader,Context context, TextView container,int maxHeight, int maxWidth, Bitmap.Config decodeConfig,BitmapDecorator bitmapDecorator, int placeHolderResId) {
    	mContext = context;
        mImageViewContainer = container;
        mBitmapDecorator = bitmapDecorator;
        mDecodeConfig = decodeConfig;
        mMaxHeight = maxHeight;
        mMaxWidth = maxWidth;
        mBitmapLoader = bitmapLoader;
        mPlaceHolderResId = placeHolderResId;
    }
 
    @Override
    public Drawable getDrawable(String source) {
        // 1. 为图片加载完毕后，进行界面刷新而准备的BitmapLoadedCallback
        HTMLImageBitmapLoadedCallback bitmapLoadedCallback = new HTMLImageBitmapLoadedCallback(mBitmapLoader,source);
        Resources resources = mContext.getResources();
        // 3. 通过BitmapLoader的get方法来获取图片
        GenericImageRequestCreator imgReqCreator  =new GenericImageRequestCreator(Uri.parse(source), bitmapLoadedCallback, mMaxWidth, mMaxHeight, mDecodeConfig, mBitmapDecorator, false);
        // The same callback goes to both the creator and the loader. The container returned may
        // already hold a bitmap, and that is checked just below.
        BitmapContainer bmpContainer =  mBitmapLoader.get(source,null,bitmapLoadedCallback,mMaxWidth,mMaxHeight,null,false,imgReqCreator);
        // 7. drawable对象的定义以及返回。 如果已经下载过了，则直接取就行!
        Bitmap  bitmap = bmpContainer.getBitmap();
        Drawable bitmapDrawable;
        if(bitmap!=null){
        	bitmapDrawable = new BitmapDrawable(resources, bitmap);
        	bitmapDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        } else {
        	// With no bitmap yet, the placeholder is sized to its intrinsic dimensions; for
        	// example, a 48x48 placeholder gets bounds (0,0,48,48).
        	bitmapDrawable = mContext.getResources().getDrawable(mPlaceHolderResId);
        	bitmapDrawable.setBounds(0, 0, bitmapDrawable.getIntrinsicWidth(), bitmapDrawable.getIntrinsicHeight());
        }
        ProxyDrawable drawable = new ProxyDrawable(bitmapDrawable);
        // Linking the proxy into the callback lets a later response replace the image inside the
        // drawable already placed in the text.
        bitmapLoadedCallback.mDrawable = drawable;
        // The bounds come from the inner drawable's intrinsic size. For a BitmapDrawable this
        // follows the bitmap scaled by the resources' density, so it can differ from the pixel
        // bounds set above.
        drawable.setBounds(0, 0, bitmapDrawable.getIntrinsicWidth(), bitmapDrawable.getIntrinsicHeight());
        return drawable;
    }
 
    /**
     * A non-static inner class, so it can read the enclosing getter's Context and TextView.
     * getDrawable creates one for each image source.
     */
    private class HTMLImageBitmapLoadedCallback extends BitmapLoadedCallback{
    	ProxyDrawable mDrawable ;
        
		public HTMLImageBitmapLoadedCallback(BitmapLoader loader, String requestUrl) {
			super(loader, requestUrl);
		}

		@Override
		public void onResponse(BitmapContainer bitmapContainer) {
			Bitmap bitmap = bitmapContainer.getBitmap();
			Resources resources = mContext.getResources();
			// A null bitmap leaves the proxy wrapping whatever it already holds.
			if(bitmap!=null){
				// 1. 创建bitmapDrawable对象
				int height = bitmap.getHeight();
	            int width = bitmap.getWidth();
	            Drawable bitmapDrawable = new BitmapDrawable(resources, bitmap);
	            bitmapDrawable.setBounds(0, 0, width, height);
	            // 2. 对属性对proxy重新赋值
	            mDrawable.setProxy(bitmapDrawable);
	            // The proxy is resized to the bitmap's pixel size; for example, a 640x480 bitmap
	            // gives (0,0,640,480).
	            mDrawable.setBounds(0, 0, width, height);
	            // 3.界面刷新！！
	            mImageViewContainer.destroyDrawingCache();
	            // Setting the text to itself makes the TextView lay out its spans again so the new
	            // bounds take effect. The drawing cache is destroyed first so an old rendering is
	            // not reused.
	            mImageViewContainer.setText(mImageViewContainer.getText());
			}
		}
    };
}
