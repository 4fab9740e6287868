/*
 * Shows a UBB picture inline, either from a Drawable given up front or from a local image file at
 * the span's Uri. A file is decoded once into a bitmap of at most a fifth of the screen in each
 * direction. A missing file gets the placeholder resource instead. toUbb returns the markup, and
 * replace rebuilds it from the format string and a new full address. destroy recycles the decoded
 * bitmap.
 */
package cn.d.sq.bbs.ubb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import cn.d.sq.bbs.FrmApp;

import com.dorrevik.android.base.util.BitmapUtils;

import java.io.File;

/**
 * UBB中图片模块<br>
 * 在ImageSpan上扩展了可编辑的部分.
 */
public class PictureSpan extends ImageSpan implements UbbSpannable {

	/**
	 * A String.format pattern with one placeholder, filled by replace().
	 */
	private String mSourceCodeFormat;
	private String mSourceCode;
	private Uri mUri;
	private Context mCtx;
	private Bitmap mBitmap;

	/**
	 * The placeholder drawable, used while no local file exists at the Uri.
	 */
	private int mResId;
	private Drawable mDrawable;

	public PictureSpan(Context ctx, String sourceCode, String srcFormat,
			Uri uri, long filesize, int placeHolderResId) {
		super(ctx, uri);
		mSourceCodeFormat = srcFormat;
		mSourceCode = sourceCode;
		mUri = uri;
		mCtx = ctx;
		mResId = placeHolderResId;
	}

	public PictureSpan(String sourceCode, String srcFormat, Drawable drawable,
			Uri uri) {
		// Drawable-based spans are set up with mDrawable already filled, so getDrawable returns it
		// straight away and never touches mCtx, which stays null here.
		super(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
		mDrawable = drawable;
		mSourceCodeFormat = srcFormat;
		mSourceCode = sourceCode;
		mUri = uri;
	}

	@Override
	public Uri getUri() {
		return mUri;
	}

	@Override
	public String toUbb() {
		return mSourceCode;
	}

	@Override
	public void replace(String thumb, String full) {
		// Only full is used; thumb is ignored.
		mSourceCode = String.format(mSourceCodeFormat, full);
	}

	@Override
	public String toString() {
		String superString = super.toString();
		return mUri.toString() + "|" + superString;
	}

	@Override
	public void destroy() {
		if (null != mBitmap) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	@Override
	public Drawable getDrawable() {
		// A cached drawable short-circuits, so the file is decoded at most once per successful
		// load.
		if (null != mDrawable) {
			return mDrawable;
		} else {
			// A null Uri or a missing file falls to the placeholder branch.
			if (mUri != null && new File(mUri.getPath()).exists()) {
				try {
					// For a 1080 by 1920 screen the bitmap is limited to 216 by 384.
					int maxWidth = (int) (FrmApp.get().getScreenWidth() * 0.2);
					int maxHeight = (int) (FrmApp.get().getScreenHeight() * 0.2);
					
					mBitmap = BitmapUtils.parseSpecialBitmap(mUri.getPath(), null, maxWidth, maxHeight);
					// If decoding gives null, mDrawable stays null and the next call tries again.
					if (null != mBitmap) {
						mDrawable = new BitmapDrawable(mCtx.getResources(), mBitmap);
						mDrawable.setBounds(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
					}
				} catch (Exception e) {
				}
			}else{
				try {
					// Uses the resource's intrinsic size; any failure leaves mDrawable null.
					mDrawable = mCtx.getResources().getDrawable(mResId);
					mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
				} catch (Exception e) {
				}	
			}
		}
		return mDrawable;
	}

}
