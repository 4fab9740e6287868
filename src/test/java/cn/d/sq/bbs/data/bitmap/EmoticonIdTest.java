package cn.d.sq.bbs.data.bitmap;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import cn.d.sq.bbs.R;

/**
 * Runs with a plain Application, so only the resources are needed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EmoticonIdTest {

    /** HTMLImageGetter hands Universal-Image-Loader "drawable://<id>" with the ids written in its map. */
    @Test
    public void numericIdsOpenThePinnedEmoticons() throws IOException {
        Context ctx = RuntimeEnvironment.getApplication();
        BaseImageDownloader downloader = new BaseImageDownloader(ctx);
        // The ids are written as literals, so if the resources were numbered differently these
        // streams would no longer match em01, em11 and em14.
        assertArrayEquals(read(ctx.getResources().openRawResource(R.drawable.em01)),
                read(downloader.getStream("drawable://2130837603", null)));
        assertArrayEquals(read(ctx.getResources().openRawResource(R.drawable.em11)),
                read(downloader.getStream("drawable://2130837622", null)));
        assertArrayEquals(read(ctx.getResources().openRawResource(R.drawable.em14)),
                read(downloader.getStream("drawable://2130837630", null)));
    }

    /**
     * Reads to the end in 4096-byte chunks, writes only the n bytes each read filled, then closes
     * the stream.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
