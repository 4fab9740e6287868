/*
 * Shows an attachment inline as a red label with the file name taken from the attachment Uri,
 * instead of an image. The label bitmap is drawn on the first getDrawable call and kept for later
 * calls. toUbb returns the markup the span stands for, and replace rebuilds that markup from the
 * stored format and a new full address. destroy frees the bitmap.
 */
package cn.d.sq.bbs.ubb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.style.ImageSpan;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;

public class AttachmentSpan extends ImageSpan implements UbbSpannable {

	/**
	 * A String.format pattern with one placeholder; replace() fills it with the full address.
	 */
	private String mSourceCodeFormat;
	private String mSourceCode;
	private Uri mUri;
	private Context mCtx;
	private Bitmap mBitmap;
	private Drawable mDrawable;

	public AttachmentSpan(Context ctx, String sourceCode, String srcFormat, Uri uri) {
		super(ctx, uri);
		mSourceCodeFormat = srcFormat;
		mSourceCode = sourceCode;
		mUri = uri;
		mCtx = ctx;
	}

	public Uri getUri() {
		return mUri;
	}

	public String toUbb() {
		return mSourceCode;
	}

	/**
	 * Only the full value is used; thumb is ignored. With format "[attach]%s[/attach]" and full
	 * "x", the markup becomes "[attach]x[/attach]".
	 */
	public void replace(String thumb, String full) {
		mSourceCode = String.format(mSourceCodeFormat, full);
	}

	@Override
	public String toString() {
		String superString = super.toString();
		return "AttachmentSpan|" + superString;
	}

	@Override
	public Drawable getDrawable() {
		if (null == mDrawable) {
			String path = mUri.getPath();
			// Takes the last path segment, so a path of "/files/report.zip" labels the span
			// "report.zip". A path with no slash gives lastIndexOf of -1, and the whole path is
			// used.
			String drawText = path.substring(path.lastIndexOf("/") + 1);
			generateBitmap(drawText);
			if (null != mBitmap) {
				mDrawable = new BitmapDrawable(mCtx.getResources(), mBitmap);
				mDrawable.setBounds(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			}
		}
		return mDrawable;
	}

	private void generateBitmap(String drawText) {
		Paint temp = new Paint();
		temp.setTextSize(FrmApp.get().getTextSize(30));
		// Width is the measured label width plus a scaled 5-pixel margin.
		float measureTextWidth = temp.measureText(drawText)+FrmApp.get().getIntForScalX(5);
		// Height is fixed at 60 px whatever the text size.
		Bitmap bp = Bitmap.createBitmap((int) measureTextWidth, 60, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bp);
		canvas.drawColor(mCtx.getResources().getColor(R.color.bg));
		Paint paint = new Paint();
		paint.setTextSize(FrmApp.get().getTextSize(30));
		paint.setColor(Color.RED);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		// The text baseline sits at y 50; the underline at y 60 lies on the bitmap's bottom edge.
		canvas.drawText(drawText, 0, 50, paint);
		canvas.drawLine(0, 60, measureTextWidth, 60, paint);
		mBitmap = bp;
	}

	@Override
	public void destroy() {
		// Recycles and drops the bitmap so its pixel memory can be freed.
		if (null != mBitmap) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

}
