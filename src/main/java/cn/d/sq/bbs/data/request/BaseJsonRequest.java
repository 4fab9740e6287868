package cn.d.sq.bbs.data.request;

import android.net.Uri;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.data.UriHelper;

import com.dorrevik.android.base.AsyncObserver;
import com.dorrevik.android.base.data.extra.JsonRequest;

import java.util.Map;

/**
 * The app's API request. A relative Uri (forum/list?...) is sent to {@link UriHelper#SERVER}; an
 * absolute one is sent as it is. getUri() and the cache key stay the relative form that
 * FrmApp.removeApiCache is given. The client header and the member's access token go with it.
 */
public class BaseJsonRequest<D> extends JsonRequest<D> {

	public BaseJsonRequest(Uri uri, AsyncObserver<D, Throwable> callback) {
		super(uri, callback);
	}

	@Override
	public String getUrl() {
		// A Uri with no scheme counts as relative: "forum/list?x=1" becomes SERVER +
		// "/forum/list?x=1".
		if (getUri().getScheme() == null) {
			return UriHelper.SERVER + "/" + getUri();
		}
		return getUri().toString();
	}

	@Override
	public Map<String, String> getHeaders() {
		// Adds to the map from super; the two keys here replace any header already there under the
		// same name.
		Map<String, String> headers = super.getHeaders();
		FrmApp app = FrmApp.get();
		headers.put("HEAD", app.getHeadValue());
		headers.put("Auth-Access-Token", app.getAuthAccessToken());
		return headers;
	}
}
