/*
 * Answers a request from the cache when a fresh entry exists. Otherwise it asks the server and
 * sends If-None-Match with the cached ETag, so that a 304 reuses the cached bytes. Bytes from
 * either source go through parse: first the Uri parsers, then the JSON envelope, where STATUS_CODE
 * marks a server-side failure and CLZ selects a registered JsonParser. For cacheable requests,
 * network answers, 304s included, are written back with a fresh ten-minute lifetime (600,000 ms)
 * and the response's ETag.
 */
package com.dorrevik.android.base.data.extra;

import com.dorrevik.android.base.data.Cache;
import com.dorrevik.android.base.data.HttpResponseWrapper;
import com.dorrevik.android.base.data.HttpStack;
import com.dorrevik.android.base.data.Request;
import com.dorrevik.android.base.data.RequestExecutor;
import com.dorrevik.android.base.data.Response;
import com.dorrevik.android.base.exception.AppSrvException;
import com.dorrevik.android.base.exception.DALException;
import com.dorrevik.android.base.exception.ParserException;
import com.dorrevik.android.base.exception.ServerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 执行{@link JsonRequest}. 响应体为
 * <ul>
 * <li><code>{"CLZ":"&lt;数据类型&gt;","DATA":对象或数组}</code>: 由数据类型为CLZ的{@link JsonParser}解析, 数组得到
 * {@link ArrayList};</li>
 * <li><code>{"STATUS_CODE":"&lt;数字&gt;","MESSAGE":"&lt;URL编码的信息&gt;"}</code>: 失败, 得到{@link AppSrvException};</li>
 * <li>其他JSON对象: 原样返回.</li>
 * </ul>
 * 可缓存的请求先查缓存, 未过期则不访问网络; 成功的响应写入缓存.
 */
public class JsonRequestExecutor extends RequestExecutor<Object, byte[]> {

    /** How long a cached response answers without the network. */
    private static final long CACHE_TTL = 10 * 60 * 1000L;

    private final HttpStack mHttpStack;
    /**
     * Keyed by getDataType(); when two parsers share a type, the later one in the list replaces
     * the earlier.
     */
    private final Map<String, JsonParser> mParsers = new HashMap<String, JsonParser>();
    /**
     * Checked in list order before any JSON handling; the first parser whose accept returns true
     * parses the bytes.
     */
    private final List<BasedUriParser> mUriParsers;

    /**
     * @param uriParsers may be null
     */
    public JsonRequestExecutor(HttpStack httpStack, List<JsonParser> parsers, List<BasedUriParser> uriParsers,
            Cache cache) {
        // No default parser is given to the base class; parse chooses one for each response.
        super(null, cache);
        mHttpStack = httpStack;
        for (JsonParser parser : parsers) {
            mParsers.put(parser.getDataType(), parser);
        }
        mUriParsers = uriParsers;
    }

    @Override
    public Response<Object> exec(Request<Object, byte[]> request) throws DALException {
        boolean cacheable = request.shouldCache() && getCache() != null;
        Cache.Entry entry = cacheable ? getCache().get(request.getCacheKey()) : null;
        // A cache hit is parsed with status 200 and null headers, so an AppSrvException raised
        // from cached data carries no headers.
        if (entry != null && (!entry.isExpired() || request.isIgnoreCacheExpiredTime())) {
            return new Response<Object>(parse(request, entry.data, 200, null), false);
        }
        Map<String, String> validation = new HashMap<String, String>();
        if (entry != null && entry.etag != null) {
            validation.put("If-None-Match", entry.etag);
        }
        HttpResponseWrapper resp;
        try {
            resp = mHttpStack.performRequest(request, validation);
        } catch (IOException e) {
            throw new DALException(e);
        }
        int status = resp.getStatusCode();
        // On a 304 with a cached entry, the cached bytes stand in for the empty body.
        byte[] data = status == 304 && entry != null ? entry.data : resp.getBytes();
        // && binds tighter than ||, so 200–299 and 304 pass: 304 goes on, 404 throws
        // ServerException, and so does a null body.
        if (status < 200 || status >= 300 && status != 304 || data == null) {
            throw new ServerException("http status " + status + " for " + request.getUrl(), status, resp.getAllHeaders());
        }
        Object result = parse(request, data, status, resp.getAllHeaders());
        if (cacheable) {
            long now = System.currentTimeMillis();
            // The ETag is read from the response header map, so a 304 also renews the cached
            // copy's lifetime.
            putCacheEntry(data, request.getCacheKey(), resp.getAllHeaders().get("ETag"), now + CACHE_TTL, now,
                    now + CACHE_TTL, resp.getAllHeaders());
        }
        return new Response<Object>(result, false);
    }

    private Object parse(Request<Object, byte[]> request, byte[] data, int status, Map<String, String> headers)
            throws DALException {
        if (mUriParsers != null) {
            for (BasedUriParser parser : mUriParsers) {
                if (parser.accept(request.getUri())) {
                    // The extra map passed here is null, so these parsers cannot rely on it.
                    return parser.parse(data, null);
                }
            }
        }
        try {
            JSONObject body = new JSONObject(new String(data, "UTF-8"));
            // The error check runs first, so a body holding both STATUS_CODE and CLZ is treated as
            // a failure.
            if (body.has("STATUS_CODE")) {
                throw new AppSrvException("server answered " + body.optString("STATUS_CODE") + " for "
                        + request.getUrl(), status, headers, body.optString("STATUS_CODE"), body.optString("MESSAGE"));
            }
            // An object with neither key is returned as the JSONObject itself.
            if (!body.has("CLZ")) {
                return body;
            }
            JsonParser parser = mParsers.get(body.getString("CLZ"));
            if (parser == null) {
                throw new ParserException("no parser for data type " + body.getString("CLZ"));
            }
            // optJSONArray returns null when DATA is not an array, and then a single object is
            // parsed. An array gives an ArrayList in the same order, each element parsed by the
            // same parser.
            JSONArray array = body.optJSONArray("DATA");
            if (array == null) {
                return parser.parseObject(body.optJSONObject("DATA"));
            }
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(parser.parseObject(array.getJSONObject(i)));
            }
            return list;
        } catch (JSONException e) {
            throw new ParserException(e);
        } catch (IOException e) {
            throw new ParserException(e);
        }
    }
}
