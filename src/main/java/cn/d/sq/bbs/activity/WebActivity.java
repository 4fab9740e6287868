/*
 * Shows a web page whose address and title arrive as intent extras, in a WebView with JavaScript
 * on, under a title bar whose back arrow closes the screen. Its WebViewClient takes over each link
 * the page follows. For forum hosts it adds the app id and access token as query parameters and
 * headers before loading. While each page loads, it swaps the WebView for a progress bar. The back
 * key steps back through the WebView history first, and only closes the activity once no history
 * remains.
 */
package cn.d.sq.bbs.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WebActivity extends BaseActivity {
	
	private static final String TAG = WebActivity.class.getSimpleName();
	private WebView mWeb;
	private ProgressBar mBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_web);
		// initTitle must run after setContentView, since it looks up the title bar inside the
		// inflated layout.
		initTitle(getIntent().getStringExtra("title"));
		mWeb = (WebView)findViewById(R.id.web);
		mWeb.getSettings().setJavaScriptEnabled(true);
		mWeb.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mBar = (ProgressBar) findViewById(R.id.web_progressBar);
		String url = getIntent().getStringExtra("url");
		loadWebView(url);
	}

	private void initTitle(String titleStr) {
		RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.web_title);
		TextView title = (TextView) titleLayout.findViewById(R.id.title_content);
		title.setText(titleStr);
		ImageView back = (ImageView) titleLayout.findViewById(R.id.title_back_button);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void doActivityResult(int requestCode, int resultCode, Intent data, Bundle opts) {

	}

	/**
	 * The first URL is loaded as given, with no added parameters or headers; only navigations the
	 * client intercepts later are rewritten.
	 */
	public void loadWebView(String url) {
		mWeb.loadUrl(url);
		mWeb.setWebViewClient(new WebViewClient(){

			@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
				StringBuffer urlBuf=new StringBuffer();
				urlBuf.append(url);
				// Query fragment carrying the app id and current access token, in the form
				// oa_appid=<id>&oa_at=<token>.
				String oaAppid_At = "oa_appid=" + String.valueOf(FrmApp.get().getAppId()) + "&oa_at="
						+ FrmApp.get().getAuthAccessToken();
				String host = Uri.parse(url).getHost();
				// The host suffix is matched case-insensitively, and a URL with no host never
				// counts as a forum URL, so it gets no headers.
				boolean isDorrevikUrl = host != null
						&& host.toLowerCase(Locale.ROOT).endsWith(".bbs.example");
				Map<String, String> headers = new HashMap<>();
				if (isDorrevikUrl) {
					headers.put("HEAD", FrmApp.get().getHeadValue());
					headers.put("Auth-Access-Token", FrmApp.get().getAuthAccessToken());
				}
				// Credentials go in once: a forum URL that already has oa_appid is skipped, while
				// the fixed reply-list address always gets them, even though its headers still
				// depend on the host check. A forum URL ending in t?id=5 gets "&oa_appid=...", and
				// one with no '?' gets "?oa_appid=...".
				if ((isDorrevikUrl && !urlBuf.toString().contains("oa_appid=")) || url.equals("http://appmisc.bbs.example/replyList")) {
					if (urlBuf.indexOf("?") > 0) {
						urlBuf.append("&");
					} else {
						urlBuf.append("?");
					}
					urlBuf.append(oaAppid_At);
				}

				if (isDorrevikUrl && urlBuf.indexOf("djca=") == -1) {

					if (urlBuf.indexOf("?") > 0) {
						urlBuf.append("&");
					} else {
						urlBuf.append("?");
					}
					urlBuf.append("djca=2");
				}

				// Any djca=1 already present is rewritten to djca=2, and returning true means this
				// load replaces the WebView's own handling of the link.
				mWeb.loadUrl(urlBuf.toString().replace("djca=1", "djca=2"), headers);
                return true; 
            }
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The page stays hidden behind the progress bar until onPageFinished swaps them
				// back.
				mWeb.setVisibility(View.GONE);
				mBar.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				mWeb.setVisibility(View.VISIBLE);
				mBar.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if((keyCode == KeyEvent.KEYCODE_BACK)&&mWeb.canGoBack()){
			mWeb.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
