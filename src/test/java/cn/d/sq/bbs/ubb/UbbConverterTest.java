/*
 * Converts a UBB post body with UbbConverter.fromUbb. Checks that the text stays the UBB source
 * while spans cover the markup: one ExpressionSpan for the emoticon, and one PictureSpan for each
 * img tag. It also checks the cache entry for the local picture and that toUbb gives back the same
 * string.
 */
package cn.d.sq.bbs.ubb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Spanned;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;

@RunWith(RobolectricTestRunner.class)
public class UbbConverterTest {

	@Test
	public void postWithAnEmoticonAndPicturesBecomesSpansOverItsText() throws Exception {
		FrmApp app = FrmApp.get();
		File pic = new File(app.getCacheDir(), "a.png");
		FileOutputStream out = new FileOutputStream(pic);
		// Writes a small real PNG into the cache directory, so the first img tag points at a file
		// that can be decoded.
		Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Besides the emoticon and two pictures, the post holds a link, bold text, a time with
		// colons and an unclosed trailing bracket. None of these may add an emoticon or a picture
		// span, and all of them must survive the round trip.
		String ubb = "看 :em01: 图[img]" + Uri.fromFile(pic) + "[/img]和[img=http://files.example:28055/files/9.png][/img]"
				+ "\n[url=http://a.example/x]链接[/url] [b]粗[/b] 10:30:00 [";
		Map<Uri, List<UbbSpannable>> cache = new HashMap<Uri, List<UbbSpannable>>();

		Spanned text = UbbConverter.fromUbb(app, ubb, new TextView(app), R.drawable.default_img, cache);

		// The spans lie over the UBB text itself, so the plain string equals the input.
		assertEquals(ubb, text.toString());
		ExpressionSpan[] em = text.getSpans(0, text.length(), ExpressionSpan.class);
		assertEquals(1, em.length);
		assertEquals(":em01:", text.subSequence(text.getSpanStart(em[0]), text.getSpanEnd(em[0])).toString());
		PictureSpan[] pics = text.getSpans(0, text.length(), PictureSpan.class);
		assertEquals(2, pics.length);
		assertTrue(cache.containsKey(Uri.fromFile(pic)));
		// Converting the spans back yields the original markup unchanged.
		assertEquals(ubb, UbbConverter.toUbb(text));
	}
}
