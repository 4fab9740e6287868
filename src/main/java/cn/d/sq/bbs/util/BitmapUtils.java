package cn.d.sq.bbs.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.data.UriHelper;
import cn.d.sq.bbs.data.to.MemberInfoTO;

import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.android.base.util.Settings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Network pictures and avatars shown through the image loader, and small picture helpers.
 */
public class BitmapUtils {

	/** Avatar url by member id, so each member's info is asked for once. */
	private static final Map<Long, String> sAvatars = new HashMap<Long, String>();

	/** Cuts each loaded avatar into a circle. */
	private static final BitmapDisplayer ROUND = new BitmapDisplayer() {
		// Replaces the loader's default displayer, and makes a new round bitmap on every display.
		@Override
		public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
			imageAware.setImageBitmap(toRoundBitmap(bitmap));
		}
	};

	/**
	 * Network pictures are loaded unless the saving-traffic setting is on and the network is not
	 * Wi-Fi.
	 */
	public static boolean isLoadFormNet() {
		// The setting defaults to off, so pictures load everywhere. With it on, they load only on
		// Wi-Fi.
		return !new Settings(FrmApp.get(), "bbs.settings").getBoolean("SETTINGS_KEY_SAVING_TRAFFIC", false)
				|| CommonUtil.isWIFI();
	}

	public static void bind(ImageView iv, String url, int defaultResId) {
		bind(iv, url, defaultResId, null, 0, 0);
	}

	/**
	 * Shows the picture at url in the view, defaultResId until it arrives, on failure and when
	 * network pictures are off.
	 *
	 * @param displayer shows the loaded bitmap; null for the plain one
	 * @param width     the size to decode to, with height; 0 for the view's size
	 */
	public static void bind(ImageView iv, String url, int defaultResId, BitmapDisplayer displayer, int width,
			int height) {
		// With network pictures off, no request is made, not even for a cached picture.
		if (!isLoadFormNet()) {
			iv.setImageResource(defaultResId);
			return;
		}
		DisplayImageOptions.Builder options = new DisplayImageOptions.Builder().showImageOnLoading(defaultResId)
				.showImageForEmptyUri(defaultResId).showImageOnFail(defaultResId).cacheInMemory(true)
				.cacheOnDisk(true);
		if (displayer != null) {
			options.displayer(displayer);
		}
		// Both sizes must be positive; if either is 0, the view's own size is used.
		ImageSize size = width > 0 && height > 0 ? new ImageSize(width, height) : null;
		ImageLoader.getInstance().displayImage(url, new ImageViewAware(iv), options.build(), size, null, null);
	}

	/** Centre square of the bitmap cut into a circle. */
	public static Bitmap toRoundBitmap(Bitmap src) {
		// For 200x100, size is 100, left 50 and top 0: the middle 100x100 square.
		int size = Math.min(src.getWidth(), src.getHeight());
		int left = (src.getWidth() - size) / 2;
		int top = (src.getHeight() - size) / 2;
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The circle is drawn first as a mask. SRC_IN then keeps the bitmap only where the circle
		// is, so the order matters.
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return out;
	}

	/**
	 * Shows the member's round avatar, asking the server for its url the first time. A view
	 * rebound to another member meanwhile keeps that member's avatar.
	 */
	public static void bindAvatar(final ImageView iv, final int defaultResId, final long memberId) {
		// The tag is set first, so a callback for a member this view no longer shows skips its
		// bind.
		iv.setTag(memberId);
		String url = sAvatars.get(memberId);
		if (url != null) {
			bind(iv, url, defaultResId, ROUND, 0, 0);
			return;
		}
		// The default shows while the url is fetched. Calls for the same uncached member each send
		// a request until one answer is stored.
		iv.setImageResource(defaultResId);
		FrmApp.get().addRequest(UriHelper.getBaseInfoRequest(String.valueOf(memberId), new DataCallback<MemberInfoTO>() {
			@Override
			public void onSuccess(MemberInfoTO result) {
				// BMP avatars are skipped and the default stays.
				if (result == null || TextUtils.isEmpty(result.avatar)
						|| result.avatar.toLowerCase(Locale.ROOT).endsWith(".bmp")) {
					return;
				}
				// Stored even when the view has since moved on, so the next bind needs no request.
				sAvatars.put(memberId, result.avatar);
				// equals on the boxed tag; == would compare Long objects, not values.
				if (Long.valueOf(memberId).equals(iv.getTag())) {
					bind(iv, result.avatar, defaultResId, ROUND, 0, 0);
				}
			}

			@Override
			public void onFailure(Throwable error) {
			}
		}));
	}

	/** Saves the picture at url under the pictures folder and tells the media scanner. */
	public static void savePic(final Context ctx, final String url) {
		ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "bbs");
				dir.mkdirs();
				// The name is the last path segment plus ".png": ".../b.jpg" saves as "b.jpg.png".
				// Saving the same name again overwrites the file.
				File file = new File(dir, Uri.parse(url).getLastPathSegment() + ".png");
				try {
					FileOutputStream out = new FileOutputStream(file);
					try {
						// Written as PNG whatever the source format; PNG ignores the quality
						// value.
						loadedImage.compress(Bitmap.CompressFormat.PNG, 100, out);
					} finally {
						// Closed even when compress throws.
						out.close();
					}
					// The scan request is sent only once the file is closed.
					ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** Whether the path names a jpg, jpeg, png or gif picture. */
	public static boolean isImg(String path) {
		// Locale.ROOT keeps case folding independent of the device locale, so ".JPG" also matches.
		// path must not be null.
		String p = path.toLowerCase(Locale.ROOT);
		return p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".png") || p.endsWith(".gif");
	}
}
