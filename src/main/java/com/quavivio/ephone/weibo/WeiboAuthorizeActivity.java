package com.quavivio.ephone.weibo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.ephone.EPhoneApp;
import com.quavivio.ephone.ExActivity;
import com.quavivio.ephone.R;
import com.quavivio.ephone.bean.AccessToken;
import com.quavivio.ephone.bean.WeiboBind;
import com.quavivio.ephone.db.WeiboDatabaseImpl;
import com.quavivio.ephone.service.Result;
import com.quavivio.ephone.service.ServiceAdapter;
import com.quavivio.ephone.util.TimeUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Signs in to a weibo platform in a WebView (OAuth2, response_type=token) and reads the token
 * from the redirect to REDIRECT_URI (#access_token=..&expires_in=..&uid|openid=..). Signed out,
 * it only returns the token; signed in, it first binds the account on the server (1040) and
 * stores it. The result carries WEIBO_BIND_SUCCESS, WEIBO_BIND_TYPE and WEIBO_BIND_TOKEN.
 */
public abstract class WeiboAuthorizeActivity extends ExActivity implements ServiceAdapter.ServiceAdapterCallback {

	static final String REDIRECT_URI = "http://social.example/oauth2/callback";

	private ServiceAdapter mServiceAdapter;
	private View progress;
	private WebView webView;
	private AccessToken pending;
	private boolean handled;

	/** "S" or "Q". */
	protected abstract String getType();

	protected abstract String getAuthorizeUrl();

	protected abstract String getTitleText();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_authorize);
		((TextView) findViewById(R.id.titleTv)).setText(getTitleText());
		findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		progress = findViewById(R.id.progress);
		webView = (WebView) findViewById(R.id.weiboWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return onRedirect(url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (onRedirect(url)) {
					view.stopLoading();
				} else {
					progress.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (pending == null) {
					progress.setVisibility(View.GONE);
				}
			}
		});
		if (EPhoneApp.uid != null) {
			mServiceAdapter = new ServiceAdapter(this, this);
			mServiceAdapter.doBindService();
		}
		webView.loadUrl(getAuthorizeUrl());
	}

	/** Returns true for the redirect URI, which is handled here and never loaded. */
	private boolean onRedirect(String url) {
		if (url == null || !url.startsWith(REDIRECT_URI)) {
			return false;
		}
		if (handled) {
			return true;
		}
		handled = true;
		long now = EPhoneApp.serverTime == null ? System.currentTimeMillis()
				: TimeUtil.syncServerTime(EPhoneApp.firstSyncelapsedRealtime, EPhoneApp.serverTime.getTime());
		AccessToken at = parseRedirect(url, getType(), now);
		if (at == null) {
			fail("授权失败");
		} else if (mServiceAdapter == null) {
			finishWith(at);
		} else {
			pending = at;
			progress.setVisibility(View.VISIBLE);
			if (mServiceAdapter.isServiceReady()) {
				bind();
			}
		}
		return true;
	}

	/**
	 * Reads the token from a redirect URL (fragment or query). Sina is identified by uid, Tencent
	 * by openid. expiresIn is the lifetime in seconds, expiresIn2 the expiry in ms from now.
	 * Returns null for an error redirect or missing values.
	 */
	static AccessToken parseRedirect(String url, String type, long now) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : url.substring(REDIRECT_URI.length()).split("[?#&]")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				params.put(pair.substring(0, i), Uri.decode(pair.substring(i + 1)));
			}
		}
		String token = params.get("access_token");
		String id = params.get("S".equals(type) ? "uid" : "openid");
		if (TextUtils.isEmpty(token) || TextUtils.isEmpty(id)) {
			return null;
		}
		AccessToken at = new AccessToken();
		try {
			at.expiresIn = Long.parseLong(params.get("expires_in"));
		} catch (NumberFormatException e) {
			return null;
		}
		at.type = type;
		at.accessToken = token;
		if ("S".equals(type)) {
			at.uid = id;
		} else {
			at.openId = id;
		}
		at.expiresIn2 = now + at.expiresIn * 1000;
		return at;
	}

	private void bind() {
		mServiceAdapter.weiboBind(getType(), pending.accessToken,
				"S".equals(getType()) ? pending.uid : pending.openId, pending.expiresIn);
	}

	@Override
	public void serviceReady() {
		if (pending != null) {
			bind();
		}
	}

	@Override
	public void callback(int messageId, Result result) {
		if (result == null || result.requestType != 1040 || pending == null) {
			return;
		}
		WeiboBind weiboBind = (WeiboBind) result.obj;
		if (weiboBind == null || !weiboBind.success) {
			fail("绑定失败");
			return;
		}
		// Stored as the login screen stores it: expiresIn holds the expiry time.
		pending.userID = EPhoneApp.uid;
		pending.isBind = true;
		pending.isShare = true;
		pending.expiresIn = pending.expiresIn2;
		new WeiboDatabaseImpl(this).addAccessToken(pending);
		finishWith(pending);
	}

	private void fail(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		finish();
	}

	private void finishWith(AccessToken at) {
		Intent data = new Intent();
		data.putExtra("com.quavivio.ephone.WEIBO_BIND_SUCCESS", true);
		data.putExtra("com.quavivio.ephone.WEIBO_BIND_TYPE", getType());
		data.putExtra("com.quavivio.ephone.WEIBO_BIND_TOKEN", at);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onDestroy() {
		if (mServiceAdapter != null) {
			mServiceAdapter.doUnbindService();
		}
		webView.destroy();
		super.onDestroy();
	}
}
