/*
 * Supplies Drawables for the images in HTML that a TextView renders, and swaps in the real bitmap
 * once it has loaded. getDrawable maps known emoticon file names under a fixed URL prefix to
 * bundled drawable resources, asks the shared ImageLoader for the image when
 * BitmapUtils.isLoadFormNet() allows it, and returns a ProxyDrawable that wraps the bitmap or, if
 * none is ready yet, the placeholder. When loading completes, ImageLoadingCallback passes the
 * bitmap to displayCompletedBitmap. That method puts the bitmap into the same ProxyDrawable and
 * resets the TextView's text so the view lays itself out again. Emoticons are always drawn as a
 * square whose side is FrmApp.getIntForScalY(40); other images take their own pixel size.
 */
package cn.d.sq.bbs.data.bitmap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;

import com.dorrevik.android.base.bitmap.ProxyDrawable;
import com.dorrevik.android.base.util.BitmapUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.HashMap;
import java.util.Map;

public class HTMLImageGetter implements Html.ImageGetter {

	private Context mContext;
	/**
	 * Owns the rendered text; displayCompletedBitmap resets this view's text after each late
	 * bitmap arrives so the new bounds take effect.
	 */
	private final TextView mImageViewContainer;
	private ImageLoader mImageLoader;
	private final int mPlaceHolderResId;
	private final int mMaxHeight;
	private final int mMaxWidth;

	private Map<String, String> drawableMap = new HashMap<String, String>();

	public HTMLImageGetter(final Context context, TextView imgParent,
			int maxImageHeight, int maxImageWidth, int placeHolderResId) {
		this.mContext = context;
		this.mImageViewContainer = imgParent;
		mImageLoader = ImageLoader.getInstance();
		mMaxHeight = maxImageHeight;
		mMaxWidth = maxImageWidth;
		mPlaceHolderResId = placeHolderResId;
		initMap();
	}

	/**
	 * Fills drawableMap; a name that is not listed here is loaded from its original URL instead of
	 * the bundled resource.
	 */
	private void initMap() {
		drawableMap.put("em01.gif", "drawable://" + R.drawable.em01);
		drawableMap.put("em02.gif", "drawable://" + R.drawable.em02);
		drawableMap.put("em03.gif", "drawable://" + R.drawable.em03);
		drawableMap.put("em04.gif", "drawable://" + R.drawable.em04);
		drawableMap.put("em05.gif", "drawable://" + R.drawable.em05);
		drawableMap.put("em06.gif", "drawable://" + R.drawable.em06);
		drawableMap.put("em07.gif", "drawable://" + R.drawable.em07);
		drawableMap.put("em08.gif", "drawable://" + R.drawable.em08);
		drawableMap.put("em09.gif", "drawable://" + R.drawable.em09);
		drawableMap.put("em10.gif", "drawable://" + R.drawable.em10);
		drawableMap.put("em11.gif", "drawable://" + R.drawable.em11);
		drawableMap.put("em12.gif", "drawable://" + R.drawable.em12);
		drawableMap.put("em12.gif", "drawable://" + R.drawable.em12);
		drawableMap.put("em13.gif", "drawable://" + R.drawable.em13);
		drawableMap.put("em14.gif", "drawable://" + R.drawable.em14);

		drawableMap.put("em101.gif", "drawable://" + R.drawable.em101);
		drawableMap.put("em102.gif", "drawable://" + R.drawable.em102);
		drawableMap.put("em103.gif", "drawable://" + R.drawable.em103);
		drawableMap.put("em104.gif", "drawable://" + R.drawable.em104);
		drawableMap.put("em105.gif", "drawable://" + R.drawable.em105);
		drawableMap.put("em106.gif", "drawable://" + R.drawable.em106);
		drawableMap.put("em107.gif", "drawable://" + R.drawable.em107);
		drawableMap.put("em108.gif", "drawable://" + R.drawable.em108);
		drawableMap.put("em109.gif", "drawable://" + R.drawable.em109);
		drawableMap.put("em110.gif", "drawable://" + R.drawable.em110);
		drawableMap.put("em111.gif", "drawable://" + R.drawable.em111);
		drawableMap.put("em112.gif", "drawable://" + R.drawable.em112);
		drawableMap.put("em113.gif", "drawable://" + R.drawable.em113);
		drawableMap.put("em114.gif", "drawable://" + R.drawable.em114);
	}

	private static final String TAG = HTMLImageGetter.class.getSimpleName();

	@Override
	public Drawable getDrawable(String url) {
		// Marks an emoticon; this decides the fixed square bounds used further down.
		boolean isExpression = false;
		final String sourceTag = "http://res.d.cn/buggy/";
		// The key is the text after the prefix's length, so it is just the file name only when the
		// url begins with the prefix. For example, prefix + "em05.gif" gives key "em05.gif", which
		// maps to the em05 resource. An unknown name leaves url unchanged.
		if (url.indexOf(sourceTag) != -1) {
			String emoticonUrl = drawableMap.get(url.substring(sourceTag.length(),
					url.length()));
			if (emoticonUrl != null) {
				url = emoticonUrl;
				isExpression = true;
			}
		}
		String uri = url;
		final Resources res = mContext.getResources();

		// A new callback for each image, so every returned ProxyDrawable gets its own completion
		// handler.
		final ImageLoadingCallback callback = new ImageLoadingCallback();

		BitmapFactory.Options imageOptions = new BitmapFactory.Options();
		int actualWidth = imageOptions.outWidth;
		int actualHeight = imageOptions.outHeight;
		// The loader's target size comes from BitmapUtils.getResizedDimension, using the maximum
		// width and height given to the constructor; inSampleSize is then chosen from the same
		// values.
		int desiredWidth = BitmapUtils.getResizedDimension(mMaxWidth,
				mMaxHeight, actualWidth, actualHeight);
		int desiredHeight = BitmapUtils.getResizedDimension(mMaxHeight,
				mMaxWidth, actualHeight, actualWidth);
		imageOptions.inJustDecodeBounds = false;
		imageOptions.inSampleSize = BitmapUtils.findBestSampleSize(actualWidth,
				actualHeight, desiredWidth, desiredHeight);

		// The image is cached in memory and on disc and decoded as RGB_565, which uses 2 bytes per
		// pixel instead of the 4 of ARGB_8888, with EXACTLY scaling toward targetSize.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory().cacheOnDisc().decodingOptions(imageOptions)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		ImageSize targetSize = new ImageSize(desiredWidth, desiredHeight);
		// When this returns false, nothing is loaded, bundled emoticons included, so the
		// placeholder is returned and is never replaced.
		if (cn.d.sq.bbs.util.BitmapUtils.isLoadFormNet()) {
			mImageLoader.loadImage(uri, targetSize, options, callback);
		}
		// Not null only if onLoadingComplete has already run by the time loadImage returns.
		// Otherwise the bitmap arrives later through displayCompletedBitmap.
		Bitmap bitmap = callback.getBitmap();
		Drawable result = null;

		if (bitmap != null) {
			result = new BitmapDrawable(res, bitmap);
			if (isExpression) {
				result.setBounds(0, 0, FrmApp.get().getIntForScalY(40),
						FrmApp.get().getIntForScalY(40));
			} else {
				result.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
			}
		} else {
			// The placeholder stands in until the load completes; if the load fails or is
			// cancelled, it stays, because those callbacks do nothing.
			result = mContext.getResources().getDrawable(mPlaceHolderResId);
			if (isExpression) {
				result.setBounds(0, 0, FrmApp.get().getIntForScalY(40),
						FrmApp.get().getIntForScalY(40));
			} else {
				result.setBounds(0, 0, result.getIntrinsicWidth(),
						result.getIntrinsicHeight());
			}
		}

		// The TextView keeps this wrapper, so a later setProxy call inside displayCompletedBitmap
		// changes what is drawn without a new Drawable being handed to Html.
		ProxyDrawable proxyDrawable = new ProxyDrawable(result);
		// Set only after loadImage. A completion that fires during loadImage sees a null mDrawable
		// and skips the proxy update; getBitmap above covers that case.
		callback.mDrawable = proxyDrawable;
		if (isExpression) {
			proxyDrawable.setBounds(0, 0, FrmApp.get().getIntForScalY(40),
					FrmApp.get().getIntForScalY(40));
		} else {
			// For non-emoticons the proxy takes the wrapped drawable's intrinsic size: the bitmap
			// size when one is present, otherwise the placeholder's size.
			proxyDrawable.setBounds(0, 0, result.getIntrinsicWidth(),
					result.getIntrinsicHeight());
		}

		return proxyDrawable;
	}

	private void displayCompletedBitmap(String imageUri, Bitmap loadedImage,
			ProxyDrawable mDrawable) {
		boolean isExpression = false;
		if (imageUri.startsWith("drawable://")) {
			isExpression = true;
		} else {
			isExpression = false;
		}
		Bitmap bitmap = loadedImage;
		Resources res = mContext.getResources();
		if (bitmap != null) {
			int height = bitmap.getHeight();
			int width = bitmap.getWidth();

			Drawable result = new BitmapDrawable(res, bitmap);
			if (isExpression) {
				result.setBounds(0, 0, FrmApp.get().getIntForScalY(40),
						FrmApp.get().getIntForScalY(40));
			} else {
				result.setBounds(0, 0, width, height);
			}

			// Null when the load finished before getDrawable attached the proxy. The TextView is
			// still refreshed below.
			if (mDrawable != null) {
				mDrawable.setProxy(result);
				if (isExpression) {
					mDrawable.setBounds(0, 0, FrmApp.get().getIntForScalY(40),
							FrmApp.get().getIntForScalY(40));
				} else {
					mDrawable.setBounds(0, 0, width, height);
				}
			}

			// Setting the text to the same value makes the TextView lay out again and pick up the
			// proxy's new bounds and content; dropping the drawing cache stops an old render from
			// being reused.
			mImageViewContainer.destroyDrawingCache();
			mImageViewContainer.setText(mImageViewContainer.getText());
		}
	}

	/**
	 * A bridge from the loader's callbacks into this getter. mDrawable is filled in by getDrawable
	 * after the load starts, and mBitmap keeps the result in case it arrives before getDrawable
	 * reads it.
	 */
	private class ImageLoadingCallback implements ImageLoadingListener {

		ProxyDrawable mDrawable;
		private Bitmap mBitmap;

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// Stored before display, so getBitmap sees it whenever completion fires before
			// getDrawable checks.
			mBitmap = loadedImage;
			displayCompletedBitmap(imageUri, loadedImage, mDrawable);
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {

		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {

		}

		public Bitmap getBitmap() {
			return mBitmap;
		}
	}
}
