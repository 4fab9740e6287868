package cn.d.sq.bbs.ubb;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * An image span whose drawable sits on the bottom of its line's text, above the extra line
 * spacing, so images line up with the text around them. It keeps the drawable it is given, so a
 * proxy that later swaps its picture is drawn with the new one.
 */
public class AlignBottomImageSpan extends ImageSpan {

	private final float mLineSpacingExtra;

	public AlignBottomImageSpan(Drawable d, int verticalAlignment, float lineSpacingExtra) {
		super(d, verticalAlignment);
		mLineSpacingExtra = lineSpacingExtra;
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
			Paint paint) {
		Drawable d = getDrawable();
		canvas.save();
		// bottom is the line's bottom including the extra spacing. With bottom 60, spacing 8 and
		// bounds 0..40, the drawable spans 12..52, ending on the text's bottom. It uses
		// bounds.bottom, so the bounds must start at top 0.
		canvas.translate(x, bottom - mLineSpacingExtra - d.getBounds().bottom);
		d.draw(canvas);
		canvas.restore();
	}
}
