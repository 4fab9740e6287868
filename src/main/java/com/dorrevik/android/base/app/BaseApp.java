package com.dorrevik.android.base.app;

import android.app.Application;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.TelephonyManager;

import com.dorrevik.android.base.DLog;
import com.dorrevik.android.base.bitmap.BitmapLoader;
import com.dorrevik.android.base.data.Cache;
import com.dorrevik.android.base.data.DiskBasedCache;
import com.dorrevik.android.base.data.HttpStack;
import com.dorrevik.android.base.data.HttpUrlConnectionStack;
import com.dorrevik.android.base.data.Request;
import com.dorrevik.android.base.data.RequestQueue;
import com.dorrevik.android.base.data.extra.BasedUriParser;
import com.dorrevik.android.base.data.extra.DbCursorParser;
import com.dorrevik.android.base.data.extra.DrawableBitmapParser;
import com.dorrevik.android.base.data.extra.ImageRequest;
import com.dorrevik.android.base.data.extra.ImageRequestExecutor;
import com.dorrevik.android.base.data.extra.JsonParser;
import com.dorrevik.android.base.data.extra.JsonRequest;
import com.dorrevik.android.base.data.extra.JsonRequestExecutor;
import com.dorrevik.android.base.data.extra.LocalResImageRequest;
import com.dorrevik.android.base.data.extra.LocalResImageRequestExecutor;
import com.dorrevik.android.base.data.extra.SQLiteExecRequest;
import com.dorrevik.android.base.data.extra.SQLiteExecRequestExecutor;
import com.dorrevik.android.base.data.extra.SQLiteRequest;
import com.dorrevik.android.base.data.extra.SQLiteRequestExecutor;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONObject;

/**
 * 应用基类: 创建缓存, HTTP栈, 各类请求的执行器, 请求队列与位图加载器, 以及随请求发送的客户端信息(HEAD).
 * <p>
 * 界面尺寸按设计稿 480x800 像素换算到当前屏幕.
 * </p>
 */
public abstract class BaseApp extends Application {

    /**
     * Size of the design canvas; the scaling methods map design pixels onto the real screen by
     * these.
     */
    private static final int DESIGN_WIDTH = 480;
    private static final int DESIGN_HEIGHT = 800;

    protected String mVersionName;
    /** -1 until the version is read */
    protected int mVersionCode = -1;
    protected String mIMEI;
    protected String mIMSI;
    protected String mMobileOperator;
    protected String mNumber;
    protected UiParams mUiParams;
    protected String mHeadValue;

    private Cache mApiCache;
    private Cache mBitmapCache;
    private RequestQueue mRequestQueue;
    private BitmapLoader mBitmapLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        // Made first, because the scaling methods and the header may read the screen size.
        mUiParams = new UiParams(getResources().getDisplayMetrics());

        // Both caches are initialized before any executor that writes to them is registered.
        mApiCache = newInstanceApiCache();
        mApiCache.initialize();
        mBitmapCache = newInstanceBitmapCache();
        mBitmapCache.initialize();

        HttpStack stack;
        try {
            // No network request can run without a stack, so a failure here stops the app from
            // starting.
            stack = HttpUrlConnectionStack.newInstance(this, null, null);
        } catch (Exception e) {
            throw new IllegalStateException("http stack", e);
        }
        mRequestQueue = new RequestQueue();
        // Order matters: RequestQueue gives a request to the first registered class it is an
        // instance of. The two SQLite executors run one after another on the database thread; the
        // others run on the network pool.
        mRequestQueue.addExecutor(SQLiteExecRequest.class, new SQLiteExecRequestExecutor(getSQLiteHelpers(), null, null), true);
        mRequestQueue.addExecutor(SQLiteRequest.class, new SQLiteRequestExecutor(getSQLiteHelpers(), getDbCursorParsers()), true);
        mRequestQueue.addExecutor(JsonRequest.class, new JsonRequestExecutor(stack, getJsonParsers(), getBasedUriParsers(),
                mApiCache), false);
        mRequestQueue.addExecutor(ImageRequest.class, new ImageRequestExecutor(this, stack, mBitmapCache), false);
        mRequestQueue.addExecutor(LocalResImageRequest.class, new LocalResImageRequestExecutor(this,
                new DrawableBitmapParser(), mBitmapCache), false);
        // One eighth of the heap goes to decoded bitmaps, e.g. a 64 MB max heap gives 8 MB.
        mBitmapLoader = new BitmapLoader(mRequestQueue, (int) (Runtime.getRuntime().maxMemory() / 8));

        // A failed header build is only logged; getHeadValue tries again later.
        try {
            buildHeaderValue();
        } catch (RuntimeException e) {
            DLog.e("buildHeaderValue", e);
        }
    }

    protected abstract List<JsonParser> getJsonParsers();

    protected abstract List<SQLiteOpenHelper> getSQLiteHelpers();

    protected abstract List<DbCursorParser> getDbCursorParsers();

    /** May return null. */
    protected abstract List<BasedUriParser> getBasedUriParsers();

    protected abstract Cache newInstanceApiCache();

    protected abstract Cache newInstanceBitmapCache();

    protected abstract String getChannelId();

    /** The secret the verify code is made with; it is not sent. */
    protected abstract String getKey();

    /** Builds {@link #mHeadValue}, the client information sent with requests. */
    public abstract void buildHeaderValue();

    protected Cache getDefaultApiCache() {
        return new DiskBasedCache(new File(getCacheDir(), "api"));
    }

    protected Cache getDefaultBitmapCache() {
        return new DiskBasedCache(new File(getCacheDir(), "bitmap"));
    }

    /** Reads the phone number into {@link #mNumber}; tm may be null. */
    protected void initNumber(TelephonyManager tm) {
        if (tm == null) {
            return;
        }
        try {
            // Without the phone-state permission this throws SecurityException, and mNumber keeps
            // its earlier value.
            mNumber = tm.getLine1Number();
        } catch (SecurityException e) {
            DLog.e("initNumber", e);
        }
    }

    /** @return extra client information for the header, or null */
    protected JSONObject appendHeaderClientInfo() {
        return null;
    }

    /** @return information about the signed-in user for the header, or null */
    protected JSONObject appendHeaderUserInfo() {
        return null;
    }

    /** @return the MD5 hex of the values followed by the key */
    protected String genVerifyCode(String ccid, String imei, int versionCode, String pkgName, String dev,
            String versionName, String screenSize, String number, int sdk, int appId, String key) throws Exception {
        // Values are joined without separators, and a null String becomes "null".
        String s = ccid + imei + versionCode + pkgName + dev + versionName + screenSize + number + sdk + appId + key;
        byte[] md5 = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        // %032x keeps the leading zeros that BigInteger drops, so the 16-byte digest always gives
        // 32 hex digits.
        return String.format("%032x", new BigInteger(1, md5));
    }

    public String getHeadValue() {
        // Rebuilt on demand while null; an exception from this build reaches the caller.
        if (mHeadValue == null) {
            buildHeaderValue();
        }
        return mHeadValue;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public BitmapLoader getBitmapLoader() {
        return mBitmapLoader;
    }

    public void addRequest(Request<?, ?> request) {
        mRequestQueue.add(request);
    }

    /** Drops the cached response of the request whose cache key is given. */
    public void removeApiCache(String cacheKey) {
        mApiCache.remove(cacheKey);
    }

    public int getScreenWidth() {
        return mUiParams.mScreenWidth;
    }

    public int getScreenHeight() {
        return mUiParams.mScreenHeight;
    }

    /** @return the width in pixels on this screen of designPx on the 480 pixels wide design */
    public int getIntForScalX(int designPx) {
        // The product is taken in int before the float division, e.g. 100 on a 720-wide screen
        // gives 100*720/480 = 150.
        return Math.round(designPx * mUiParams.mScreenWidth / (float) DESIGN_WIDTH);
    }

    /** @return the height in pixels on this screen of designPx on the 800 pixels high design */
    public int getIntForScalY(int designPx) {
        // E.g. 100 on a 1280-high screen gives 100*1280/800 = 160.
        return Math.round(designPx * mUiParams.mScreenHeight / (float) DESIGN_HEIGHT);
    }

    /** @return the text size in sp on this screen of a designSize pixels font on the design */
    public int getTextSize(int designSize) {
        // Scales by width, then converts pixels to sp: 24 at 720 wide is 36 px, and with
        // scaledDensity 2.0 that is 18 sp.
        return Math.round(getIntForScalX(designSize) / mUiParams.mScaledDensity);
    }
}
