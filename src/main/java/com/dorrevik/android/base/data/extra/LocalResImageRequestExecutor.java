/*
 * Loads bitmaps for requests whose URI points at a local source. An app URI resolves the installed
 * package named by its host to its icon, runs the icon through the parser and may cache it. A file
 * URI decodes the file at its path with the request's size limits and optional decorator. Failures
 * in either branch are returned inside the Response rather than thrown.
 */
package com.dorrevik.android.base.data.extra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.dorrevik.android.base.data.Cache;
import com.dorrevik.android.base.data.RawParser;
import com.dorrevik.android.base.data.Request;
import com.dorrevik.android.base.data.RequestExecutor;
import com.dorrevik.android.base.data.Response;
import com.dorrevik.android.base.exception.DALException;
import com.dorrevik.android.base.util.BitmapUtils;

import java.io.File;
import java.io.FileNotFoundException;

public class LocalResImageRequestExecutor extends RequestExecutor<Bitmap, Object> {

    /**
     * Used to look up application icons; it stays null under the protected constructor, and the
     * app branch then fails into an error Response.
     */
    private Context mContext;

    protected LocalResImageRequestExecutor(RawParser<Bitmap, Object> parser, Cache cache) {
        super(parser, cache);
    }

    /**
     * @param context
     *            will check the local package for application icons.
     */
    public LocalResImageRequestExecutor(Context context, RawParser<Bitmap, Object> parser, Cache cache) {
        this(parser, cache);
        this.mContext = context;
    }

    @Override
    public Response<Bitmap> exec(Request<Bitmap, Object> request) {
        Response<Bitmap> resp = null;

        Uri uri = request.getUri();
        String scheme = uri.getScheme();
        if (scheme.equals("app")) {
            String pkgName = uri.getHost();
            if (pkgName != null) {
                try {
                    Drawable drawable = mContext.getPackageManager().getApplicationIcon(pkgName);
                    // The parser receives a null extra map, so it must not need one;
                    // DrawableBitmapParser ignores it.
                    Bitmap bitmap = getParser().parse(drawable, null);

                    if (request.shouldCache()) {
                        byte[] content = BitmapUtils.bitmap2ByteArray(bitmap);
                        final long now = System.currentTimeMillis();
                        // 缓存到7天后
                        long ttl = now + (1000L * 3600 * 24 * 7);
                        putCacheEntry(content, request.getCacheKey(), null, ttl, now, ttl, null);
                    }

                    resp = new Response<Bitmap>(bitmap, false);
                } catch (DALException e) {
                    resp = new Response<Bitmap>(e);
                } catch (Exception e) {
                    resp = new Response<Bitmap>(new DALException(e));
                }
            } else { // 未期望的URI
                resp = new Response<Bitmap>(new DALException(new RuntimeException(
                        "request:" + request.toString() + " getUri(), pkgName is null")));
            }
        } else if (scheme.equals("file")) {
            try {
                // The file branch needs a LocalResImageRequest; any other Request type throws
                // ClassCastException, which the catch turns into an error Response.
                @SuppressWarnings("unchecked")
                LocalResImageRequest<Object> localResImageRequest = (LocalResImageRequest<Object>) request;
                Bitmap bitmap = parse(new File(localResImageRequest.getUri().getPath()),
                        localResImageRequest.getMaxHeight(), localResImageRequest.getMaxWidth(),
                        localResImageRequest.getDecodeConfig());
                if (bitmap != null && localResImageRequest.getBitmapDecorator() != null) {
                    bitmap = localResImageRequest.getBitmapDecorator().decorate(bitmap);
                }
                // Bitmaps from files are not cached here, unlike app icons, and the decorator runs
                // only on this branch.
                resp = new Response<Bitmap>(bitmap, false);
            } catch (Exception e) {
                resp = new Response<Bitmap>(new DALException(e));
            }
        } else { // 未期望的URI
            resp = new Response<Bitmap>(new DALException(new RuntimeException(
                    "request:" + request.toString() + " getUri(), scheme is unsupported!")));
        }
        return resp;
    }

    /**
     * Takes height before width but hands width first to BitmapUtils.parseSpecialBitmap. A missing
     * file throws FileNotFoundException rather than returning null.
     */
    Bitmap parse(File raw, int maxHeight, int maxWidth, Bitmap.Config decodeConfig) throws FileNotFoundException {
        if (!raw.exists()) {
            throw new FileNotFoundException("file:" + raw.getPath());
        }
        return BitmapUtils.parseSpecialBitmap(raw.getAbsolutePath(), decodeConfig, maxWidth, maxHeight);
    }

}
