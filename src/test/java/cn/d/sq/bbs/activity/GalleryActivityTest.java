/*
 * Opens GalleryActivity on two picture URLs, starting at the second, and checks several
 * behaviours. The index label reads 2/2 at the start, next does nothing at the last picture, and
 * previous moves back to 1/2. Saving shows the success toast, and sharing sends the current
 * picture's URL as ACTION_SEND text.
 */
package cn.d.sq.bbs.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.d.sq.bbs.R;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

	@Test
	public void pagesThroughThePicturesWithinBoundsSavesAndSharesThem() {
		ArrayList<String> pics = new ArrayList<String>(Arrays.asList("http://files.example:28055/files/a.png",
				"http://files.example:28055/files/b.png"));
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
				new Intent().putStringArrayListExtra("pics", pics).putExtra("pic_index", 1)).setup().get();
		TextView index = (TextView) gallery.findViewById(R.id.topic_detail_pic_index);
		assertEquals("2/2", index.getText().toString());
		gallery.findViewById(R.id.topic_detail_pic_next).performClick();
		// Next at the last picture is ignored, so the label stays 2/2.
		assertEquals("2/2", index.getText().toString());
		gallery.findViewById(R.id.topic_detail_pic_previous).performClick();
		// Idling the gallery's looper lets the page change reach the label before it is read.
		shadowOf(gallery.getMainLooper()).idle();
		assertEquals("1/2", index.getText().toString());

		gallery.findViewById(R.id.topic_detail_pic_save).performClick();
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

		gallery.findViewById(R.id.topic_detail_pic_share).performClick();
		Intent share = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// After stepping back, the current picture is index 0, so its URL is the one shared.
		assertEquals(pics.get(0), share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
