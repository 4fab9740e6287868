/*
 * Serves an image request from the cache when a usable entry exists. Otherwise it loads the bytes
 * over HTTP(S), from a file path or through the content resolver, and caches them. The bytes then
 * go through the shared BitmapRawParser with the request's extra map, and a non-null bitmap is
 * passed to the request's decorator. I/O failures come out as DALException, and a non-200 HTTP
 * status becomes ServerException.
 */
package com.dorrevik.android.base.data.extra;

import android.content.Context;
import android.graphics.Bitmap;

import com.dorrevik.android.base.data.Cache;
import com.dorrevik.android.base.data.HttpResponseWrapper;
import com.dorrevik.android.base.data.HttpStack;
import com.dorrevik.android.base.data.Request;
import com.dorrevik.android.base.data.RequestExecutor;
import com.dorrevik.android.base.data.Response;
import com.dorrevik.android.base.exception.DALException;
import com.dorrevik.android.base.exception.ServerException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

/**
 * 执行{@link ImageRequest}: 取图片的字节(缓存, 网络或本地), 解码, 再交给请求的{@link com.dorrevik.android.base.bitmap.BitmapDecorator}.
 * 取到的字节写入位图缓存.
 */
public class ImageRequestExecutor extends RequestExecutor<Bitmap, byte[]> {

    /** How long a cached image answers. */
    private static final long CACHE_TTL = 7 * 24 * 3600 * 1000L;

    private final Context mContext;
    private final HttpStack mHttpStack;

    public ImageRequestExecutor(Context context, HttpStack httpStack, Cache cache) {
        super(new BitmapRawParser(), cache);
        mContext = context;
        mHttpStack = httpStack;
    }

    @Override
    public Response<Bitmap> exec(Request<Bitmap, byte[]> req) throws DALException {
        // The cast assumes only ImageRequest instances reach this executor; any other Request
        // subtype throws ClassCastException here.
        ImageRequest request = (ImageRequest) req;
        boolean cacheable = request.shouldCache() && getCache() != null;
        Cache.Entry entry = cacheable ? getCache().get(request.getCacheKey()) : null;
        byte[] data;
        // An expired entry is still used when the request asks to ignore expiry; otherwise the
        // image is loaded again.
        if (entry != null && (!entry.isExpired() || request.isIgnoreCacheExpiredTime())) {
            data = entry.data;
        } else {
            try {
                data = load(request);
            } catch (IOException e) {
                throw new DALException(e);
            }
            // Fresh bytes are stored only when caching applies, with both time limits set to now
            // plus CACHE_TTL (7 × 24 × 3600 × 1000 = 604,800,000 ms, one week).
            if (cacheable) {
                long now = System.currentTimeMillis();
                putCacheEntry(data, request.getCacheKey(), null, now + CACHE_TTL, now, now + CACHE_TTL, null);
            }
        }
        Bitmap bitmap = getParser().parse(data, request.getExtra());
        // A null parse result skips the decorator and is returned as a null result, not as an
        // error.
        if (bitmap != null && request.getBitmapDecorator() != null) {
            bitmap = request.getBitmapDecorator().decorate(bitmap);
        }
        return new Response<Bitmap>(bitmap, false);
    }

    private byte[] load(ImageRequest request) throws IOException, DALException {
        String scheme = request.getUri().getScheme();
        // Only http and https use the network. "file" reads the Uri path directly, and any other
        // scheme, a null one included, goes to the content resolver.
        if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpResponseWrapper resp = mHttpStack.performRequest(request, Collections.<String, String>emptyMap());
            if (resp.getStatusCode() != 200) {
                throw new ServerException("http status " + resp.getStatusCode() + " for " + request.getUrl(),
                        resp.getStatusCode(), resp.getAllHeaders());
            }
            return resp.getBytes();
        }
        InputStream in = "file".equals(scheme) ? new FileInputStream(request.getUri().getPath())
                : mContext.getContentResolver().openInputStream(request.getUri());
        // The stream is copied in 4 KB chunks and closed in finally even when a read fails.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
