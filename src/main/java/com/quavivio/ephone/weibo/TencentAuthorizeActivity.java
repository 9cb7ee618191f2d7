package com.quavivio.ephone.weibo;

import android.net.Uri;

/**
 * Tencent weibo sign-in (type "Q"; the account is identified by openid).
 */
public class TencentAuthorizeActivity extends WeiboAuthorizeActivity {

	@Override
	protected String getType() {
		return "Q";
	}

	@Override
	protected String getAuthorizeUrl() {
		return "http://open.t.qq.example/cgi-bin/oauth2/authorize?client_id=YOUR_APP_KEY&response_type=token&redirect_uri="
				+ Uri.encode(REDIRECT_URI);
	}

	@Override
	protected String getTitleText() {
		return "腾讯微博授权";
	}
}
