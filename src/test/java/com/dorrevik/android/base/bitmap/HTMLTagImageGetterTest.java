/*
 * Checks that HTMLTagImageGetter first returns the placeholder drawable for a picture URI and
 * later sizes it to the loaded bitmap. A second request for the same URI must come back already
 * sized. The picture is a 30 by 20 PNG written to the cache directory and loaded through the app's
 * BitmapLoader.
 */
package com.dorrevik.android.base.bitmap;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;

@RunWith(RobolectricTestRunner.class)
public class HTMLTagImageGetterTest {

    /** The placeholder gives way to the picture once loaded; a second use finds it in memory. */
    @Test
    public void picturesReplaceThePlaceholderAndStayInMemory() throws Exception {
        FrmApp app = FrmApp.get();
        File pic = new File(app.getCacheDir(), "b.png");
        FileOutputStream out = new FileOutputStream(pic);
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        HTMLTagImageGetter getter = new HTMLTagImageGetter(app.getBitmapLoader(), app, new TextView(app),
                R.drawable.default_img);

        Drawable first = getter.getDrawable(Uri.fromFile(pic).toString());
        // The width reaching 30 shows the picture has replaced the placeholder. Until then the
        // loop idles the main looper so that the load result can be applied.
        for (int i = 0; first.getBounds().width() != 30 && i < 1000; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals(20, first.getBounds().height());
        // The second call is asserted at once, with no waiting, so its 30-wide bounds must come
        // from the bitmap held in memory.
        assertEquals(30, getter.getDrawable(Uri.fromFile(pic).toString()).getBounds().width());
    }
}
