/*
 * Loads a 100 by 50 PNG from the cache directory through the app's BitmapLoader with a
 * LocalResImageRequestCreator, asking for 10 wide and 20 high at most. It checks that the decoded
 * bitmap keeps the 2:1 shape within both limits. The bitmap arrives in a BitmapLoadedCallback, and
 * the test idles the main looper until it does.
 */
package com.dorrevik.android.base.data.extra;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.d.sq.bbs.FrmApp;

import com.dorrevik.android.base.bitmap.BitmapContainer;
import com.dorrevik.android.base.bitmap.BitmapLoadedCallback;
import com.dorrevik.android.base.bitmap.BitmapLoader;
import com.dorrevik.android.base.bitmap.LocalResImageRequestCreator;

@RunWith(RobolectricTestRunner.class)
public class LocalResImageRequestExecutorTest {

    /** A local picture is decoded within both the width and the height asked for. */
    @Test
    public void fileIsDecodedWithinTheMaxWidthAndHeight() throws Exception {
        File pic = new File(FrmApp.get().getCacheDir(), "c.png");
        FileOutputStream out = new FileOutputStream(pic);
        Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        BitmapLoader loader = FrmApp.get().getBitmapLoader();
        final Bitmap[] loaded = new Bitmap[1];
        BitmapLoadedCallback cb = new BitmapLoadedCallback(loader, pic.getPath()) {
            public void onResponse(BitmapContainer container) {
                loaded[0] = container.getBitmap();
            }
        };

        // loader.get is passed 10 and 20, and the creator 20 and 10. Fitting 100 by 50 within 10
        // wide and 20 high, the scales are 10/100 = 0.1 and 20/50 = 0.4; the smaller one applies,
        // giving 10 by 5.
        loader.get(pic.getPath(), null, cb, 10, 20, null, false, new LocalResImageRequestCreator(pic, cb, 20, 10, null));
        // Up to 1000 rounds of idling and 10 ms sleeps, ending as soon as the callback has stored
        // a bitmap.
        for (int i = 0; loaded[0] == null && i < 1000; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }

        // The width hits its limit and the height follows the 2:1 ratio, well under its limit of
        // 20.
        assertEquals(10, loaded[0].getWidth());
        assertEquals(5, loaded[0].getHeight());
    }
}
