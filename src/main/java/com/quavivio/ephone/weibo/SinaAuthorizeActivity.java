package com.quavivio.ephone.weibo;

import android.net.Uri;

/**
 * Sina weibo sign-in (type "S"; the account is identified by uid).
 */
public class SinaAuthorizeActivity extends WeiboAuthorizeActivity {

	@Override
	protected String getType() {
		return "S";
	}

	@Override
	protected String getAuthorizeUrl() {
		return "http://api.weibo.example/oauth2/authorize?client_id=YOUR_APP_KEY&response_type=token&display=mobile&redirect_uri="
				+ Uri.encode(REDIRECT_URI);
	}

	@Override
	protected String getTitleText() {
		return "新浪微博授权";
	}
}
