/*
 * Holds the shared networking helpers: a factory for an Apache HttpClient with 30-second timeouts,
 * a lazily created process-wide HttpUrlConnectionStack, an upgrade check and a connectivity test.
 * upgrade posts the app's version code and package name to the update service as one form field
 * holding JSON. It fills an UpgradeTO from the JSON reply and returns it instead of throwing,
 * setting hasUpgrade false whenever an exception occurs.
 */
package cn.d.oauth.lib.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.d.oauth.lib.update.UpgradeTO;
import cn.d.oauth.lib.util.LogUtil;

import com.dorrevik.android.base.data.HttpResponseWrapper;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides utility methods for communicating with the server.
 */
public final class NetworkUtilities {
	/** Tag for logging */
	private static final String TAG = NetworkUtilities.class.getSimpleName();

	public static final int HTTP_REQUEST_TIMEOUT_MS = 30 * 1000;
	private static HttpUrlConnectionStack sHttpUrlConnectionStack;

	private NetworkUtilities() {
	}

	/**
	 * Initializes the {@link DefaultHttpClient} used when communicating with
	 * the server.
	 */
	public static HttpClient getHttpClient() {
		HttpClient httpClient = new DefaultHttpClient();
		final HttpParams params = httpClient.getParams();
		// The same 30-second limit covers connecting, socket reads and waiting for a pooled
		// connection from the connection manager.
		HttpConnectionParams.setConnectionTimeout(params, HTTP_REQUEST_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, HTTP_REQUEST_TIMEOUT_MS);
		ConnManagerParams.setTimeout(params, HTTP_REQUEST_TIMEOUT_MS);
		return httpClient;
	}

	/**
	 * Synchronized so that concurrent first callers share one instance; the null keystore
	 * arguments keep the default TLS trust, while the stack still installs its cookie handler and
	 * disables redirects.
	 */
	static synchronized HttpUrlConnectionStack getHttpUrlConnectionStack() throws KeyManagementException,
			UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		if (sHttpUrlConnectionStack == null) {
			sHttpUrlConnectionStack = HttpUrlConnectionStack.newInstance(null, null);
		}
		return sHttpUrlConnectionStack;
	}

	public static final String REG_URI = "http://update.service.example/upgrade";
	public static final String FAILED_CODE = "code";
	public static final String FAILED_MSG = "msg";

	public static final String TEST_UPDATE_URL = "http://192.168.0.90:7021/appmisc/upgrade";
	public static final String ONLINE_UPDATE_URL = "http://update.service.example/upgrade";

	public static UpgradeTO upgrade(int vc, String pkg) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		JSONObject json = new JSONObject();
		try {
			// For example, vc 12 yields the JSON text {"vc":12,"pkg":"<pkg>"}, which is then
			// URL-encoded as the value of the single HEAD form field.
			json.put("vc", vc);
			json.put("pkg", pkg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String head = json.toString();
		params.add(new BasicNameValuePair("HEAD", head));

		String rawParams = URLEncodedUtils.format(params, "UTF-8");
		UpgradeTO upgradeTO = new UpgradeTO();
		try {
			LogUtil.i("xxx", "req:" + REG_URI + "?" + rawParams);
			// The log shows the body as if it were a query string, but it is sent as a POST body
			// because the byte array is non-null.
			HttpResponseWrapper resp = getHttpUrlConnectionStack().performRequestWithRetry(REG_URI,
					rawParams.getBytes("UTF-8"), "application/x-www-form-urlencoded", null);
			if (null != resp && null != resp.getBytes()) {
				String jsonStr = new String(resp.getBytes(), "UTF-8");
				LogUtil.i("xxx", "json:" + jsonStr);
				JSONObject retJson = new JSONObject(jsonStr);
				// A reply that carries STATUS_CODE means no upgrade, whatever else it holds;
				// otherwise each missing field falls back to its opt default of 0, an empty string
				// or false.
				if (retJson.has("STATUS_CODE")) {
					upgradeTO.hasUpgrade = false;
				} else {
					upgradeTO.vc = retJson.optInt("VERSION_CODE");
					upgradeTO.downUrl = retJson.optString("DOWN_URL");
					upgradeTO.isForceUpgrade = retJson.optInt("FORCE_UPGRADE");
					upgradeTO.changeLog = retJson.optString("CHANGE_LOG");
					upgradeTO.versionName = retJson.optString("VERSION_NAME");
					upgradeTO.hasUpgrade = retJson.optBoolean("HAS_UPGRADE");
				}
			}
		} catch (Exception e) {
			// Network, keystore, encoding and JSON parsing failures all end here, so the caller
			// only ever sees hasUpgrade false.
			LogUtil.e("xxx", "reg:", e);
			upgradeTO.hasUpgrade = false;
		}
		return upgradeTO;
	}

	public static boolean isNetworkAvailable(Context ctx) {
		boolean available = false;
		ConnectivityManager mConnectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the result is false; otherwise it is the network's availability
		// flag, not whether it is connected.
		NetworkInfo info = mConnectivity.getActiveNetworkInfo();
		if (info != null) {
			available = info.isAvailable();
		}
		return available;
	}
}
