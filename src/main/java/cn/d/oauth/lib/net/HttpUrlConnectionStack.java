/*
 * Sends GET or POST requests through HttpURLConnection and wraps each one in an
 * HttpResponseWrapper. Building an instance through newInstance installs its cookie manager as the
 * process-wide default CookieHandler. It can also replace the default HTTPS socket factory with
 * one that trusts only a supplied keystore, and it turns off automatic redirects for every
 * HttpURLConnection. performRequestWithRetry calls performRequest at most twice and retries only
 * on socket or connect timeouts. performRequest opens the connection, adds caller headers and
 * stored cookies, writes any body and builds the wrapper before its finally block disconnects the
 * connection.
 */
package cn.d.oauth.lib.net;

import android.text.TextUtils;

import cn.d.oauth.lib.util.LogUtil;

import com.dorrevik.android.base.data.HttpResponseWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ConnectTimeoutException;

public class HttpUrlConnectionStack {
	private static final int SOCKET_OPERATION_TIMEOUT = 60000;

	/**
	 * Accepts every cookie and, with a null store argument, keeps cookies in memory; requests made
	 * through this instance share it, and it is also installed as the default handler.
	 */
	private CookieManager mCookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

	private SSLSocketFactory mHttpSocketFactory;

	public static HttpUrlConnectionStack newInstance(InputStream httpSrvKeyStoreInputStream, char[] httpSrvKeyStorePassword)
			throws KeyStoreException, KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException,
			CertificateException, IOException {
		return new HttpUrlConnectionStack(httpSrvKeyStoreInputStream, httpSrvKeyStorePassword);
	}

	private HttpUrlConnectionStack(InputStream httpSrvKeyStoreInputStream, char[] httpSrvKeyStorePassword)
			throws KeyStoreException, KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException,
			CertificateException, IOException {
		// Setting the default is global, so each new instance replaces the handler used by all
		// HttpURLConnection traffic in the process.
		CookieHandler.setDefault(mCookieManager);
		// The custom trust store is used only when a stream and a non-empty password are both
		// given; otherwise the platform's default trust stays, which is the case for
		// NetworkUtilities because it passes nulls.
		if (httpSrvKeyStoreInputStream != null && httpSrvKeyStorePassword != null && httpSrvKeyStorePassword.length > 0) {
			KeyStore trustKeystore = KeyStore.getInstance(KeyStore.getDefaultType());
			try {
				trustKeystore.load(httpSrvKeyStoreInputStream, httpSrvKeyStorePassword);
			} finally {
				if (trustKeystore != null) {
					httpSrvKeyStoreInputStream.close();
				}
			}
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory
					.getDefaultAlgorithm());
			trustManagerFactory.init(trustKeystore);
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Passes no key managers, so no client certificate is offered; server certificates are
			// checked only against the loaded keystore's entries.
			sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
			mHttpSocketFactory = sslContext.getSocketFactory();
			HttpsURLConnection.setDefaultSSLSocketFactory(mHttpSocketFactory);

		}
		// Static setting, so 3xx responses reach the caller unchanged instead of being followed.
		HttpURLConnection.setFollowRedirects(false);
	}

	/**
	 * Example: if the first attempt times out, the timeout is logged and the request is sent
	 * again; if the second attempt also times out, the loop ends with response still null and an
	 * IOException is thrown. Any other IOException propagates at once without a retry.
	 */
	public HttpResponseWrapper performRequestWithRetry(String requestUrl, byte[] postBytes, String postContentType,
			Map<String, String> headers) throws IOException {
		HttpResponseWrapper response = null;
		int attempts = 0;
		while (response == null && attempts < 2) {
			attempts++;
			try {
				response = performRequest(requestUrl, postBytes, postContentType, headers);
			} catch (SocketTimeoutException e) {
				LogUtil.d("HttpURLConnStack", String.format("DefNetwork.STE %s %s", e.getMessage(), requestUrl));
			} catch (ConnectTimeoutException cte) {
				LogUtil.d("HttpURLConnStack", String.format("DefNetwork.CTE %s %s", cte.getMessage(), requestUrl));
			}
		}
		if (response == null) {
			throw new IOException("Attempt retry arrive uplimit!");
		}
		return response;
	}

	/**
	 * The method is POST exactly when postBytes is non-null, even if the array is empty; an empty
	 * array sends a body with Content-Length 0.
	 */
	public HttpResponseWrapper performRequest(String requestUrl, byte[] postBytes, String postContentType,
			Map<String, String> headers) throws IOException {
		HttpURLConnection conn = null;
		boolean isCookieChanged = false;
		Map<String, List<String>> cookieMap = null;
		URI uri = null;
		try {
			LogUtil.d("xxx", "reqUrl:" + requestUrl);
			URL url = new URL(requestUrl);
			uri = url.toURI();
			conn = (HttpURLConnection) url.openConnection();

			String reqType = postBytes != null ? "POST" : "GET";
			conn.setRequestMethod(reqType);
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			if (headers != null) {
				addHeader(conn, headers);
			}
			// Runs after the caller's headers, so a Cookie entry from the cookie manager replaces
			// any Cookie header the caller set; the lookup also receives the request properties
			// set so far.
			addCookiesHeader(conn, mCookieManager.get(uri, conn.getRequestProperties()));
			if (postBytes != null) {
				conn.setRequestProperty("Content-Type", postContentType);
				conn.setRequestProperty("Content-Length", String.valueOf(postBytes.length));
				conn.setDoInput(true);
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(postBytes);
				out.flush();
			}
			return new HttpResponseWrapper(conn);
		} catch (URISyntaxException use) {
			LogUtil.e("HttpURLConnStack", String.format("HttpURLConn.performRequest :URISyntaxException %s ", requestUrl),
					use);
			throw new RuntimeException(use);
		} catch (IOException e) {
			LogUtil.e("HttpURLConnStack", String.format("HttpURLConn.performRequest %s %s", requestUrl, cookieMap), e);
			throw e;
		} finally {
			if (uri != null && isCookieChanged) {
				if (cookieMap != null && cookieMap.size() > 0) {
					mCookieManager.put(uri, cookieMap);
				}
			}
			if (conn != null) {
				conn.disconnect();
			}

		}

	}

	static void addHeader(HttpURLConnection request, Map<String, String> headers) {
		Iterator<Map.Entry<String, String>> iter = headers.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			request.setRequestProperty(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Joins several values for one header name with commas; for example, the cookies a=1 and b=2
	 * become a=1,b=2.
	 */
	static void addCookiesHeader(HttpURLConnection request, Map<String, List<String>> headers) {
		LogUtil.d("HttpURLConnStack", String.format("HttpURLConn.addCookiesHeader  %s", headers.toString()));
		Iterator<Map.Entry<String, List<String>>> iter = headers.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, List<String>> entry = iter.next();
			request.setRequestProperty(entry.getKey(), TextUtils.join(",", entry.getValue()));
		}
	}

}
